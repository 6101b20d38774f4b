package com.bravefen.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import com.bravefen.core.mobile.Agent
import com.bravefen.core.mobile.Mobile
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import stubs.Gateway

/** The host's part (README). */
@RunWith(RobolectricTestRunner::class)
open class Host {
  @get:Rule val rule = createAndroidComposeRule<MainActivity>()
  private var service: ProxyService? = null

  fun tap(text: String, scan: String? = null) {
    rule.onAllNodesWithText(text).onLast().performClick()
    val activity = shadowOf(rule.activity)
    activity.nextStartedActivityForResult?.intent?.takeIf { it.action == "com.google.zxing.client.android.SCAN" }?.let {
      activity.receiveResult(it, if (scan == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scan))
    }
    val app = shadowOf(rule.activity.application)
    app.nextStoppedService?.let { service?.onDestroy() }
    app.nextStartedService?.let {
      service = Robolectric.buildService(ProxyService::class.java, it).create().startCommand(0, 1).get()
      shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }
  }

  fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

  val connectivity get() = rule.activity.getSystemService(ConnectivityManager::class.java)!!
}

/** The start (README). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : Host() {
  @Test fun start() {
    val gateway = Gateway(org = "Stand-in")
    (System.getProperty("taps", "").split(",").filter { it.isNotBlank() } + "").forEachIndexed { step, text ->
      Thread.sleep(1500)
      rule.waitForIdle()
      println("screen $step: " + rule.onAllNodes(keyIsDefined(Text)).fetchSemanticsNodes().flatMap { it.config[Text] })
      val png = rule.activity.window.decorView.drawToBitmap()
      File("target/screen-$step.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
      if (text.isNotEmpty()) tap(text.trim(), gateway.payload)
    }
  }
}

class AppTest : Host() {
  private val gateway = Gateway(limit = 10)
  private val creds get() = CredStore(rule.activity).load()

  @Test fun pairsAndUnpairs() {
    see("Pair with a gateway")
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
    tap("Scan QR", gateway.payload.replace("code\":\"", "code\":\"wrong"))
    see("unknown pairing code")
    tap("Scan QR")
    see("unknown pairing code")
    assertEquals(null, creds)
    tap("Scan QR", gateway.payload)
    see("ANDROID-1")
    see(Mobile.version())
    tap("Run in background")
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.bravefen.app",
      shadowOf(rule.activity).nextStartedActivity.run { "$action $dataString" })
    tap("Unpair")
    tap("Cancel")
    tap("Unpair")
    tap("Unpair")
    see("Pair with a gateway")
    assertEquals(null, creds)
  }

  @Test fun agentRunsAndRecovers() {
    // On Wi-Fi only the tunnel makes the egress cellular.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
      NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
    tap("Scan QR", gateway.payload)
    see("ANDROID-1")
    tap("Start")
    see("No cellular")
    thread(block = Agent(creds!!, false, ::Socket) {}::run)
    see("Kicked")
    rule.onNode(isToggleable()).performClick()
    tap("Start")
    see("Ready")
    val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
    assertEquals("Ready", notifications.allNotifications[0].extras.getString("android.text"))
    val target = ServerSocket(0)
    thread { target.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
    Socket("127.0.0.1", gateway.port).use {
      it.getOutputStream().write("{\"connect\":\"127.0.0.1:${target.localPort}\"}\nping\n".toByteArray())
      assertEquals("ping", it.getInputStream().bufferedReader().readLine())
      see("1")
    }
    see("10 B / 10 B")
    see("Daily limit reached")
    rule.waitUntil(3000) { AgentBus.speed.value.any { it > 0 } }
    tap("Stop")
    see("Stopped")
    tap("Start")
    see("Daily limit reached")
    gateway.close()
    see("Retrying in 1 s")
    Gateway(gateway.port)
    see("unknown token")
    see("Error")
  }

  @Test fun units() = assertEquals("1.5 KB", formatBytes(1536))
}
