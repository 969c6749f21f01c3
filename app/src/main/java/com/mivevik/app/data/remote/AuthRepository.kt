/*
 * Wraps Firebase Auth and the Firestore users collection in suspend calls that return Result
 * instead of throwing. Email sign-in, sign-up and credential sign-in all go through userOf, which
 * logs the error and turns a null user or any exception into a failure. Auth state comes as a
 * snapshot through currentUserId and currentUserEmail, and as currentUserFlow, which pushes each
 * change to its collectors. Profiles live at users/{uid} and are read and written as whole
 * documents.
 */
package com.mivevik.app.data.remote

import android.util.Log
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.mivevik.app.data.model.UserProfile
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Both dependencies default to the process-wide Firebase instances, so a caller can pass its own
 * instead.
 */
class AuthRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * Người dùng hiện tại, phát lại mỗi khi đăng nhập hoặc đăng xuất.
     */
    val currentUserFlow: Flow<FirebaseUser?> = callbackFlow {
        // trySend does not suspend, so it can run inside the listener callback, and its result is
        // ignored; Firebase also calls the listener once on registration, so a new collector gets
        // the current user at once.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(listener)
        // awaitClose keeps the flow open until the collector cancels, then unregisters the
        // listener; each collector registers a listener of its own.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    val currentUserId: String?
        get() = auth.currentUser?.uid

    val currentUserEmail: String?
        get() = auth.currentUser?.email

    suspend fun signInWithEmailAndPassword(email: String, password: String): Result<FirebaseUser> =
        userOf("Lỗi đăng nhập") { auth.signInWithEmailAndPassword(email, password).await().user }

    suspend fun createUserWithEmailAndPassword(email: String, password: String): Result<FirebaseUser> =
        userOf("Lỗi đăng ký") { auth.createUserWithEmailAndPassword(email, password).await().user }

    suspend fun signInWithCredential(credential: AuthCredential): Result<FirebaseUser> =
        userOf("Lỗi đăng nhập Google") { auth.signInWithCredential(credential).await().user }

    fun signOut() {
        auth.signOut()
    }

    /**
     * ID token của người dùng hiện tại, gửi kèm làm Bearer token cho Worker.
     */
    suspend fun getIdToken(): Result<String> {
        return try {
            val user = auth.currentUser ?: throw IllegalStateException("Not signed in")
            // Passing false reuses the cached token unless it has expired; a null token string is
            // thrown and so becomes a failure.
            Result.success(user.getIdToken(false).await().token ?: throw IllegalStateException("No ID token"))
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi lấy ID token", e)
            Result.failure(e)
        }
    }

    /**
     * Hồ sơ users/{uid}, hoặc `null` nếu chưa có.
     */
    suspend fun getUserProfile(uid: String): Result<UserProfile?> {
        return try {
            val snapshot = firestore.collection("users").document(uid).get().await()
            // A missing document gives null data and so success(null), which callers can tell
            // apart from a failed read.
            Result.success(snapshot.data?.let { UserProfile.fromFirestoreMap(uid, it) })
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi đọc hồ sơ $uid", e)
            Result.failure(e)
        }
    }

    suspend fun saveUserProfile(profile: UserProfile): Result<Unit> {
        return try {
            // set with no merge options replaces the whole document with the map.
            firestore.collection("users").document(profile.uid)
                .set(profile.toFirestoreMap()).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi lưu hồ sơ ${profile.uid}", e)
            Result.failure(e)
        }
    }

    /**
     * A null user from the block is thrown and caught here as well, so callers see a single
     * failure path.
     */
    private suspend fun userOf(errorLog: String, block: suspend () -> FirebaseUser?): Result<FirebaseUser> {
        return try {
            Result.success(block() ?: throw IllegalStateException("No user"))
        } catch (e: Exception) {
            Log.e(TAG, errorLog, e)
            Result.failure(e)
        }
    }
}
