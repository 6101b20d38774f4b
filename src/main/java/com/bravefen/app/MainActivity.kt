package com.bravefen.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.bravefen.core.mobile.Mobile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun App() {
  val ctx = LocalContext.current
  val store = remember { CredStore(ctx) }
  var creds by remember { mutableStateOf(store.load()) }
  val scope = rememberCoroutineScope()

  var pairing by remember { mutableStateOf(false) }
  var pairErr by remember { mutableStateOf("") }

  // Notification permission (Android 13+)
  val notif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
  // Keyed on Unit, so the request runs once per entry into composition. Below Android 13 nothing
  // is asked, and the result is ignored either way.
  LaunchedEffect(Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      notif.launch(android.Manifest.permission.POST_NOTIFICATIONS)
  }

  // A null result.contents means the scan was cancelled, so pairing state and any earlier error
  // stay untouched.
  val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
    val payload = result.contents ?: return@rememberLauncherForActivityResult
    // The button is disabled and the old error cleared before the pairing call begins.
    pairing = true; pairErr = ""
    scope.launch {
      try {
        // Mobile.pair runs on the IO dispatcher so the pairing call does not block the UI thread.
        // Any exception it throws becomes the on-screen error.
        val json = withContext(Dispatchers.IO) {
          Mobile.pair(payload, "ANDROID", BuildConfigVersion.name(ctx))
        }
        // Saved before creds is set, so if saving throws, the screen stays on pairing and shows
        // the error instead of running unsaved.
        store.save(json); creds = json
      } catch (e: Exception) { pairErr = e.message ?: "pairing failed" }
      finally { pairing = false }
    }
  }

  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))

    // Copied into a local val so the delegated creds can be smart-cast to non-null below.
    val c = creds
    if (c == null) {
      PairScreen(
        pairing = pairing, error = pairErr,
        scan = {
          scanLauncher.launch(
            ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
              .setPrompt(ctx.getString(R.string.scan_prompt))
              .setBeepEnabled(false).setOrientationLocked(false)
          )
        }
      )
    } else {
      Text(Mobile.deviceName(c), color = Color.Gray)
      Spacer(Modifier.height(24.dp))
      // The service is stopped before the credentials are cleared. Setting creds to null then
      // brings back the pairing screen.
      RunScreen(store, onUnpair = {
        ProxyService.stop(ctx); store.clear(); creds = null
      })
    }
  }
}

@Composable
fun PairScreen(pairing: Boolean, error: String, scan: () -> Unit) {
  Spacer(Modifier.height(48.dp))
  Text(stringResource(R.string.pair_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
  Spacer(Modifier.height(8.dp))
  Text(stringResource(R.string.pair_hint), color = Color.Gray)
  Spacer(Modifier.height(32.dp))
  // Disabled while pairing so a second scan cannot start a parallel pair call.
  Button(onClick = scan, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !pairing) {
    Text(if (pairing) stringResource(R.string.pairing) else stringResource(R.string.scan_qr))
  }
  if (error.isNotEmpty()) {
    Spacer(Modifier.height(16.dp))
    Text(error, color = Color(0xFFF87171))
  }
}

@Composable
fun RunScreen(store: CredStore, onUnpair: () -> Unit) {
  val ctx = LocalContext.current
  val state by AgentBus.state.collectAsStateWithLifecycle()
  val running = state.running
  // Green means connected, which needs both the CONNECTED phase and a gateway state of exactly
  // "READY". A running agent without both shows amber.
  val connected = state.phase == Phase.CONNECTED && state.gatewayState == "READY"
  val ringColor = when {
    connected -> Color(0xFF22C55E)
    running   -> Color(0xFFF59E0B)
    else      -> Color(0xFF374151)
  }
  // Big main toggle button
  Box(
    modifier = Modifier.size(200.dp).clip(CircleShape)
      .background(ringColor)
      .clickable {
        // The tap follows the running flag from AgentBus, so the ring starts or stops the service
        // according to the reported state, not a local toggle.
        if (running) ProxyService.stop(ctx) else ProxyService.start(ctx)
      },
    contentAlignment = Alignment.Center
  ) {
    Box(
      modifier = Modifier.size(176.dp).clip(CircleShape)
        .background(Color(0xFF111827)),
      contentAlignment = Alignment.Center
    ) {
      Text(
        if (running) stringResource(R.string.stop) else stringResource(R.string.start),
        fontSize = 30.sp, fontWeight = FontWeight.Bold, color = Color.White
      )
    }
  }

  Spacer(Modifier.height(20.dp))
  Text(statusText(ctx, state), fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
    color = if (running || connected) ringColor else Color.LightGray)
  if (state.message.isNotEmpty()) {
    Spacer(Modifier.height(6.dp))
    Text(state.message, color = Color.Gray, fontSize = 13.sp)
  }

  Spacer(Modifier.height(20.dp))
  // Info card
  Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
    Column(Modifier.padding(16.dp)) {
      // Empty values show a dash instead of a blank.
      InfoRow(stringResource(R.string.info_ip), state.ip.ifEmpty { "—" })
      InfoRow(stringResource(R.string.info_operator), state.org.ifEmpty { "—" })
      InfoRow(stringResource(R.string.info_sim), if (state.cellular) stringResource(R.string.yes) else stringResource(R.string.no))
      // A dailyLimit of 0 or less omits the " / limit" part, leaving only today's total.
      InfoRow(
        stringResource(R.string.info_traffic),
        formatBytes(state.todayBytes) +
          if (state.dailyLimit > 0) " / " + formatBytes(state.dailyLimit) else ""
      )
      InfoRow(stringResource(R.string.info_streams), state.activeStreams.toString())
    }
  }

  Spacer(Modifier.height(12.dp))
  Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
    SpeedGraph(
      modifier = Modifier
        .fillMaxWidth()
        .padding(14.dp),
    )
  }

  Spacer(Modifier.height(12.dp))
  // Read from the store once and then kept in memory. Each toggle writes both the local state and
  // the store.
  var tunnelCell by remember { mutableStateOf(store.tunnelViaCellular) }
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(stringResource(R.string.tunnel_cell_title))
      Text(stringResource(R.string.tunnel_cell_hint), color = Color.Gray, fontSize = 12.sp)
    }
    // Disabled while running, so the setting cannot change under an active session.
    Switch(
      checked = tunnelCell,
      onCheckedChange = { tunnelCell = it; store.tunnelViaCellular = it },
      enabled = !running
    )
  }

  Spacer(Modifier.height(12.dp))
  // battery optimization exemption
  val pm = ctx.getSystemService(PowerManager::class.java)
  // Checked during composition and not observed, so after the exemption is granted the button goes
  // away only on a later recomposition.
  val exempt = pm.isIgnoringBatteryOptimizations(ctx.packageName)
  if (!exempt) {
    OutlinedButton(
      onClick = {
        ctx.startActivity(
          Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${ctx.packageName}")
          )
        )
      },
      modifier = Modifier.fillMaxWidth()
    ) { Text(stringResource(R.string.battery_exempt)) }
    Spacer(Modifier.height(8.dp))
  }

  // Unpair asks for confirmation first.
  var showConfirm by remember { mutableStateOf(false) }
  TextButton(onClick = { showConfirm = true }) { Text(stringResource(R.string.settings_unpair)) }
  // Unpairing runs only from the dialog's confirm button. Dismissing or cancelling just closes it.
  if (showConfirm) {
    AlertDialog(
      onDismissRequest = { showConfirm = false },
      confirmButton = {
        TextButton(onClick = { showConfirm = false; onUnpair() }) {
          Text(stringResource(R.string.settings_unpair))
        }
      },
      dismissButton = {
        TextButton(onClick = { showConfirm = false }) { Text(stringResource(R.string.cancel)) }
      },
      text = { Text(stringResource(R.string.unpair_confirm)) }
    )
  }

  Spacer(Modifier.height(8.dp))
  Text(Mobile.version(), color = Color.DarkGray, fontSize = 11.sp)
}

@Composable
fun InfoRow(label: String, value: String) {
  Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
    Text(label, color = Color.Gray, modifier = Modifier.weight(1f))
    Text(value, fontWeight = FontWeight.Medium)
  }
}

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Black keeps every text readable.
    setContent { MaterialTheme(darkColorScheme(surface = Color.Black)) { Surface { App() } } }
  }
}

@Composable
fun SpeedGraph(modifier: Modifier) {
  val speed by AgentBus.speed.collectAsStateWithLifecycle()
  Column(modifier) {
    Text(formatBytes(speed.last()) + "/s", color = Color.Gray)
    Canvas(Modifier.fillMaxWidth().height(60.dp)) {
      val top = maxOf(speed.max(), 1L).toFloat()
      fun at(i: Int) = Offset(i * size.width / (speed.size - 1), size.height * (1 - speed[i] / top))
      for (i in 1 until speed.size) drawLine(Color(0xFF22C55E), at(i - 1), at(i), 2.dp.toPx())
    }
  }
}

fun formatBytes(bytes: Long): String {
  val unit = (1..3).lastOrNull { bytes >= 1L shl 10 * it } ?: return "$bytes B"
  return "%.1f %cB".format(bytes / (1L shl 10 * unit).toDouble(), "KMG"[unit - 1])
}
