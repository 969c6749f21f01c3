package com.mivevik.app.service

/**
 * Model to track remote version details
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val downloadUrl: String,
    val changelog: String,
    val forceUpdate: Boolean,
    val fileSize: String,
    val releaseDate: String,
    val minSdkVersion: Int
)
