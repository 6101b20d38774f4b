/*
 * Runs a foreground service that hosts an Agent on a background thread and mirrors its status into
 * AgentBus and one notification. A start command first tears down any earlier agent. It then
 * starts a new one at once, or waits for a cellular network when CredStore asks for cellular
 * tunnelling. The agent's outbound sockets are bound to that network, and its status objects are
 * mapped key by key into UiState.
 */
package com.bravefen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkRequest
import com.bravefen.core.mobile.Agent
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.thread

/**
 * Only CONNECTED looks further at gatewayState, and any unmatched value, including the default
 * empty string, shows the verifying text; RETRYING passes retryInSec as the format argument.
 */
fun statusText(ctx: Context, s: UiState): String = when (s.phase) {
    Phase.STARTING -> ctx.getString(R.string.st_starting)
    Phase.CONNECTING -> ctx.getString(R.string.st_connecting)
    Phase.RETRYING -> ctx.getString(R.string.st_retrying, s.retryInSec)
    Phase.KICKED -> ctx.getString(R.string.st_kicked)
    Phase.STOPPED, Phase.IDLE -> ctx.getString(R.string.st_stopped)
    Phase.ERROR -> ctx.getString(R.string.st_error)
    Phase.CONNECTED -> when (s.gatewayState) {
        "NO_CELLULAR" -> ctx.getString(R.string.st_no_cellular)
        "QUOTA" -> ctx.getString(R.string.st_quota)
        "EGRESS_FAIL" -> ctx.getString(R.string.st_egress_fail)
        "READY" -> ctx.getString(R.string.st_ready)
        else -> ctx.getString(R.string.st_verifying)
    }
}

class ProxyService : Service() {
    companion object {
        fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, ProxyService::class.java)) }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, ProxyService::class.java)) }
    }

    /**
     * Starts when the service object is built and fires every 1000 ms; getAndSet(0) reads and
     * resets the agent's counter, so each tick reports bytes since the last one, or 0 while no
     * agent exists.
     */
    private val ticker = fixedRateTimer(period = 1000) { AgentBus.tick(agent?.bytes?.getAndSet(0) ?: 0) }
    private var agent: Agent? = null
    private var cellularRequest: NetworkCallback? = null
    private val connectivity get() = getSystemService(ConnectivityManager::class.java)
    private val notifications get() = getSystemService(NotificationManager::class.java)

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clearing first means a repeated start command does not leave an earlier agent or network
        // request running.
        release()
        notifications.createNotificationChannel(NotificationChannel("agent", "Agent", NotificationManager.IMPORTANCE_LOW))
        AgentBus.state.value = UiState(Phase.STARTING)
        // The channel must exist before this, since the notification is built on channel "agent".
        startForeground(1, notification())
        if (!CredStore(this).tunnelViaCellular) run(null)
        else cellularRequest = object : NetworkCallback() {
            override fun onAvailable(network: Network) = run(network)
        }.also { connectivity.requestNetwork(NetworkRequest.Builder().addTransportType(TRANSPORT_CELLULAR).build(), it) }
        return START_NOT_STICKY
    }

    private fun run(network: Network?) {
        // True when bound to a requested network, otherwise true only if the current default
        // network has cellular transport.
        val cellular = network != null ||
            connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(TRANSPORT_CELLULAR) == true
        // Without saved credentials no agent is created and the phase stays STARTING.
        agent = Agent(CredStore(this).load() ?: return, cellular, { host, port ->
            Socket().apply { network?.bindSocket(this); connect(InetSocketAddress(host, port)) }
        }) { s ->
            AgentBus.state.value = UiState(Phase.valueOf(s.getString("phase")), s.optString("state"), s.optString("ip"),
                s.optString("org"), s.optString("asn"), s.optString("message"), s.optLong("today"), s.optLong("limit"),
                s.optLong("streams"), cellular, s.optInt("retry"))
            // Reuses id 1 to replace the foreground notification; notification() reads
            // AgentBus.state after the assignment above, so it shows the new status.
            notifications.notify(1, notification())
        }.also { thread(block = it::run) }
    }

    private fun notification() = Notification.Builder(this, "agent").setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentText(statusText(this, AgentBus.state.value)).build()

    private fun release() {
        agent?.stop()
        // Unregisters and nulls the callback in one step, so a second call does nothing for it.
        cellularRequest = cellularRequest?.let { connectivity.unregisterNetworkCallback(it); null }
    }

    override fun onDestroy() {
        release()
        ticker.cancel()
        // Publishing STOPPED makes observers see running as false once the service is gone.
        AgentBus.state.value = UiState(Phase.STOPPED)
    }
}
