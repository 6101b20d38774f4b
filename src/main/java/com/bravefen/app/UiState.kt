/*
 * Shared status that ProxyService writes and the UI observes: the latest UiState and a rolling
 * window of per-second byte counts.
 */
package com.bravefen.app

import kotlinx.coroutines.flow.MutableStateFlow

enum class Phase { IDLE, STARTING, CONNECTING, CONNECTED, RETRYING, KICKED, STOPPED, ERROR }

object AgentBus {
    val state = MutableStateFlow(UiState())
    val speed = MutableStateFlow(List(60) { 0L })

    /**
     * Drop one, append one keeps the list at 60 entries; with 60 entries, tick(7) discards the
     * oldest and puts 7 last.
     */
    fun tick(bytes: Long) { speed.value = speed.value.drop(1) + bytes }
}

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
     * KICKED, ERROR, STOPPED and IDLE all count as not running.
     */
    val running: Boolean get() = phase in setOf(Phase.STARTING, Phase.CONNECTING, Phase.CONNECTED, Phase.RETRYING)
}
