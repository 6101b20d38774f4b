package com.bravefen.app

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

enum class Phase { IDLE, STARTING, CONNECTING, CONNECTED, RETRYING, KICKED, STOPPED, ERROR }

/** Where the agent's state lives: ProxyService writes it, the screen and the notification read it. */
object AgentBus {
    val state = MutableStateFlow(UiState())
    /** Bytes piped in each of the last 60 seconds. */
    val speed = MutableStateFlow(List(60) { 0L })
    val bytes = AtomicLong()

    fun tick() { speed.value = speed.value.drop(1) + bytes.getAndSet(0) }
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
     * KICKED, ERROR, STOPPED and IDLE count as not running.
     */
    val running: Boolean get() = phase in setOf(Phase.STARTING, Phase.CONNECTING, Phase.CONNECTED, Phase.RETRYING)
}
