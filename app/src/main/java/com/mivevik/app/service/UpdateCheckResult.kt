package com.mivevik.app.service

/**
 * Kết quả kiểm tra cập nhật.
 */
sealed class UpdateCheckResult {
    /**
     * The three outcomes of an update check, matchable exhaustively by callers.
     */
    data class UpdateAvailable(val info: AppUpdateInfo) : UpdateCheckResult()
    object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
