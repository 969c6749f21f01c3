package com.mivevik.app.ui.main

import com.mivevik.app.data.model.ClipItem

/** Delete a single clip from the repository. */
internal suspend fun MainViewModel.deleteClipFromRepo(uid: String, clip: ClipItem) {
    // Only the clip's id is passed along with uid; its other fields are not used.
    clipboardRepo.deleteClip(uid, clip.id)
}
