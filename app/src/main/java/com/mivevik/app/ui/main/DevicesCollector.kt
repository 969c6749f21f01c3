/*
 * Copies each emitted device list straight into the view model's devices state, replacing the
 * previous list.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.data.model.DeviceInfo

import kotlinx.coroutines.flow.FlowCollector

internal class DevicesCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<DeviceInfo>> {
    override suspend fun emit(value: List<DeviceInfo>) {
        viewModel.devices.value = value
    }
}
