package com.mivevik.app.service

/**
 * Model to track remote manual security configuration controls
 */
data class SecurityConfig(
    val isMaintenance: Boolean,
    val isLocked: Boolean,
    val maintenanceTitle: String,
    val maintenanceMessage: String,
    val emergencyContact: String,
    val minAllowedVersionCode: Int
)
