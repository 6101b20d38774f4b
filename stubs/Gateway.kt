// A plain stand-in for the gateway, a server that commands other machines: it follows shared/PROTOCOL.md on one
// loopback port and computes its answers from what it is sent. It has no IP database: org and asn are options.
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

class Gateway(port: Int = 0, val limit: Long = 0, val org: String = "", val asn: String = "") {
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
  val port = server.localPort
  private val address = "${server.inetAddress.hostAddress}:${this.port}"
  private val code = "${UUID.randomUUID()}"
  val payload = "${JSONObject().put("gw", address).put("code", code)}"
  private val devices = ConcurrentHashMap<Any, Any>() // token -> device id
  private val sessions = ConcurrentHashMap<Any, Socket>()
  private val states = ConcurrentHashMap<Any, JSONObject>()
  private val waiting = ConcurrentHashMap<Int, (Socket) -> Unit>() // stream or check id -> its handler
  private val bytes = ConcurrentHashMap<String, Long>()
  private val ids = AtomicInteger()

  init {
    println(payload)
    thread { runCatching { while (true) server.accept().let { thread { runCatching { handle(it) } } } } }
  }

  fun close() { server.close(); sessions.values.forEach { it.close() } }

  private fun handle(s: Socket) {
    val m = JSONObject(readLine(s))
    if (m.has("pair")) reply(s, if (m["pair"] != code) error("unknown pairing code") else ids.incrementAndGet().let {
      JSONObject().put("id", it).put("name", "${m["platform"]}-$it").put("token", "${UUID.randomUUID()}".also { t -> devices[t] = it })
    })
    if (m.has("hello")) session(s, devices[m["hello"]] ?: return reply(s, error("unknown token")), m.getBoolean("cellular"))
    if (m.has("stream") || m.has("check")) waiting.remove(m.optInt("stream", m.optInt("check")))?.invoke(s)
    if (m.has("connect")) connect(s, m.getString("connect"))
  }

  private fun session(s: Socket, id: Any, cellular: Boolean) {
    sessions.put(id, s)?.let { reply(it, JSONObject().put("kick", "the device connected again")) }
    if (!cellular) state(id, "NO_CELLULAR")
    else {
      state(id, "VERIFYING")
      val check = ids.incrementAndGet()
      waiting[check] = { states[id]!!.put("ip", it.inetAddress.hostAddress); it.close(); verdict(id) }
      open(id, address) { send(it, JSONObject().put("check", check)) }
      thread { Thread.sleep(3000); if (waiting.remove(check) != null) state(id, "EGRESS_FAIL") }
    }
    runCatching { s.getInputStream().read() }
    sessions.remove(id, s)
  }

  /** Pipes a client through a ready device. */
  private fun connect(client: Socket, to: String) {
    val id = sessions.keys.firstOrNull { states[it]?.opt("state") == "READY" } ?: return reply(client, error("no ready device"))
    open(id, to) { stream ->
      listOf(pipe(client, stream, id), pipe(stream, client, id)).forEach { it.join() }
      verdict(id)
    }
  }

  private fun verdict(id: Any) = state(id, if (limit in 1..(bytes[day(id)] ?: 0)) "QUOTA" else "READY")

  private fun state(id: Any, state: String) {
    val s = states.getOrPut(id) { JSONObject().put("org", org).put("asn", asn).put("limit", limit) }
    sessions[id]?.let { send(it, s.put("state", state).put("today", bytes[day(id)] ?: 0)) }
  }

  private fun open(id: Any, to: String, then: (Socket) -> Unit) {
    val stream = ids.incrementAndGet()
    waiting[stream] = then
    sessions[id]?.let { send(it, JSONObject().put("open", stream).put("to", to)) }
  }

  private fun day(id: Any) = "$id ${LocalDate.now()}"
  private fun error(why: String) = JSONObject().put("error", why)
  private fun reply(s: Socket, m: JSONObject) { send(s, m); s.close() }
  private fun send(s: Socket, m: JSONObject) = synchronized(s) { s.getOutputStream().write("$m\n".toByteArray()) }

  /** Byte by byte, so as to take nothing after the line. */
  private fun readLine(s: Socket): String {
    val line = ByteArrayOutputStream()
    while (true) s.getInputStream().read().let { if (it < 0 || it == 10) return "$line"; line.write(it) }
  }

  /** Counts the device's bytes of the day. */
  private fun pipe(from: Socket, to: Socket, id: Any) = thread {
    runCatching {
      val buf = ByteArray(16384)
      while (true) {
        val n = from.getInputStream().read(buf)
        if (n < 0) break
        to.getOutputStream().write(buf, 0, n)
        bytes.merge(day(id), n.toLong(), Long::plus)
      }
    }
    from.close(); to.close()
  }
}
