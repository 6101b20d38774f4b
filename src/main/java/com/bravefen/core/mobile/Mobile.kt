package com.bravefen.core.mobile

import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

object Mobile {
  fun version() = "bravefen core 1.0"

  fun pair(payload: String, platform: String, version: String): String {
    val qr = JSONObject(payload)
    dial(qr.getString("gw"), ::Socket).use {
      send(it, JSONObject().put("pair", qr["code"]).put("platform", platform).put("version", version))
      val reply = JSONObject(it.getInputStream().bufferedReader().readLine()!!)
      if (reply.has("error")) throw IOException(reply.getString("error"))
      return "${reply.put("gw", qr["gw"])}"
    }
  }

  fun deviceName(creds: String): String = JSONObject(creds).getString("name")

  internal fun dial(hostPort: String, open: (String, Int) -> Socket) =
    open(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt())

  internal fun send(s: Socket, message: JSONObject) = s.getOutputStream().write("$message\n".toByteArray())
}

/** [listener] hears the status: phase, gateway fields, streams. */
class Agent(creds: String, val cellular: Boolean, val dial: (String, Int) -> Socket, val listener: (JSONObject) -> Unit) {
  val bytes = AtomicLong()
  private val creds = JSONObject(creds)
  private val status = JSONObject()
  private val sockets = ConcurrentHashMap.newKeySet<Socket>()
  private val streams = AtomicInteger()
  @Volatile private var stopped = false

  fun run() {
    var backoff = 1
    while (!stopped) {
      tell("CONNECTING")
      runCatching {
        gateway().use {
          Mobile.send(it, JSONObject().put("hello", creds["token"]).put("cellular", cellular))
          for (text in it.getInputStream().bufferedReader().lineSequence()) {
            val line = JSONObject(text)
            backoff = 1
            if (line.has("kick")) return tell("KICKED", line.put("message", line["kick"]))
            if (line.has("error")) return tell("ERROR", line.put("message", line["error"]))
            if (line.has("open")) thread { relay(line["open"], line.getString("to")) }
            if (line.has("state")) tell("CONNECTED", line)
          }
        }
      }
      for (left in backoff downTo 1) {
        tell("RETRYING", JSONObject().put("retry", left))
        Thread.sleep(1000)
      }
      backoff = minOf(backoff * 2, 60)
    }
  }

  fun stop() {
    synchronized(this) { stopped = true }
    sockets.forEach { it.close() }
  }

  private fun relay(id: Any, to: String) = runCatching {
    val target = keep(Mobile.dial(to, dial))
    val stream = gateway()
    Mobile.send(stream, JSONObject().put("stream", id))
    tell(null, JSONObject().put("streams", streams.incrementAndGet()))
    thread { pipe(target, stream) }
    pipe(stream, target)
    tell(null, JSONObject().put("streams", streams.decrementAndGet()))
  }

  private fun pipe(from: Socket, to: Socket) {
    runCatching {
      val buf = ByteArray(16384)
      while (true) {
        val n = from.getInputStream().read(buf)
        if (n < 0) break
        to.getOutputStream().write(buf, 0, n)
        bytes.addAndGet(n.toLong())
      }
    }
    for (s in listOf(from, to)) { s.close(); sockets -= s }
  }

  private fun gateway() = keep(Mobile.dial(creds.getString("gw"), ::Socket))

  private fun keep(s: Socket) = s.also { sockets += it; if (stopped) it.close() }

  private fun tell(phase: String?, fields: JSONObject = JSONObject()) = synchronized(this) {
    if (phase != null) status.put("phase", phase)
    for (key in fields.keys()) status.put(key, fields[key])
    if (!stopped) listener(status)
  }
}
