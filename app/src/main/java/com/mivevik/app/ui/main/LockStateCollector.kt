/*
 * On each lock-state emission, updates the unlocked flag in crypto state, then reruns clip
 * decryption so the shown content matches.
 */
package com.mivevik.app.ui.main

import kotlinx.coroutines.flow.FlowCollector

internal class LockStateCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._cryptoState.value = viewModel._cryptoState.value.copy(isUnlocked = value)
        viewModel.processDecryption()
    }
}
