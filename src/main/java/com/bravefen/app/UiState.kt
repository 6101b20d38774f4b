package com.bravefen.app

data class UiState(
    val phase: Phase = Phase.IDLE,
    val gatewayState: String = "",
    val ip: String = "",
    val org: String = "",
    val asn: String = "",
    val message: String = "",
    val todayBytes: Long = 0,
    val dailyLimit: Long = 0,
    val activeStreams: Long = 0,
    val cellular: Boolean = false,
    val retryInSec: Int = 0
) {
    /**
     * KICKED, ERROR, STOPPED and IDLE count as not running.
     */
    val running: Boolean get() = phase in setOf(Phase.STARTING, Phase.CONNECTING, Phase.CONNECTED, Phase.RETRYING)
}
