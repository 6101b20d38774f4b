package com.bravefen.app

import android.content.Context

fun statusText(ctx: Context, s: UiState): String = when (s.phase) {
    Phase.STARTING -> ctx.getString(R.string.st_starting)
    Phase.CONNECTING -> ctx.getString(R.string.st_connecting)
    // retryInSec fills the string's format argument.
    Phase.RETRYING -> ctx.getString(R.string.st_retrying, s.retryInSec)
    Phase.KICKED -> ctx.getString(R.string.st_kicked)
    Phase.STOPPED, Phase.IDLE -> ctx.getString(R.string.st_stopped)
    Phase.ERROR -> ctx.getString(R.string.st_error)
    // While connected, the text follows gatewayState, and any unlisted value, including the empty
    // default, shows as verifying.
    Phase.CONNECTED -> when (s.gatewayState) {
        "NO_CELLULAR" -> ctx.getString(R.string.st_no_cellular)
        "QUOTA" -> ctx.getString(R.string.st_quota)
        "EGRESS_FAIL" -> ctx.getString(R.string.st_egress_fail)
        "READY" -> ctx.getString(R.string.st_ready)
        else -> ctx.getString(R.string.st_verifying)
    }
}
