// A plain stand-in for the gateway, a server that commands other machines: it follows shared/PROTOCOL.md on a
// loopback port and computes its answers from what it is sent. It has no IP database: org and asn are options.
package stubs

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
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
  private val devices = ConcurrentHashMap<Any, Int>()
  private val sessions = ConcurrentHashMap<Int, Socket>()
  private val states = ConcurrentHashMap<Int, JSONObject>()
  private val waiting = ConcurrentHashMap<Int, (Socket) -> Unit>()
  private val bytes = ConcurrentHashMap<String, Long>()
  private val ids = AtomicInteger()

  init {
    println(payload)
    thread { runCatching { while (true) server.accept().let { thread { runCatching { handle(it) } } } } }
  }

  fun close() { server.close(); sessions.values.forEach { it.close() } }

  private fun handle(s: Socket) {
    // Unbuffered: the rest stays in the stream.
    val m = JSONObject(DataInputStream(s.getInputStream()).readLine())
    if (m.has("pair")) reply(s, if (m["pair"] != code) error("unknown pairing code") else ids.incrementAndGet().let {
      JSONObject().put("id", it).put("name", "${m["platform"]}-$it").put("token", "${UUID.randomUUID()}".also { t -> devices[t] = it })
    })
    if (m.has("hello")) session(s, devices[m["hello"]] ?: return reply(s, error("unknown token")), m.getBoolean("cellular"))
    waiting.remove(m.optInt("stream", m.optInt("check")))?.invoke(s)
    if (m.has("connect")) {
      val id = sessions.keys.firstOrNull { states[it]?.opt("state") == "READY" } ?: return reply(s, error("no ready device"))
      open(id, m.getString("connect")) { stream ->
        listOf(pipe(s, stream, id), pipe(stream, s, id)).forEach { it.join() }
        s.close(); stream.close()
        state(id, "READY")
      }
    }
  }

  private fun session(s: Socket, id: Int, cellular: Boolean) {
    sessions.put(id, s)?.let { reply(it, JSONObject().put("kick", "connected again")) }
    if (!cellular) state(id, "NO_CELLULAR")
    else {
      state(id, "VERIFYING")
      val check = ids.incrementAndGet()
      waiting[check] = { synchronized(this) { states[id]!!.put("ip", it.inetAddress.hostAddress) }; it.close(); state(id, "READY") }
      open(id, address) { send(it, JSONObject().put("check", check)) }
      thread { Thread.sleep(3000); if (waiting.remove(check) != null) state(id, "EGRESS_FAIL") }
    }
    runCatching { s.getInputStream().read() }
    sessions.remove(id, s)
  }

  @Synchronized private fun state(id: Int, state: String) {
    val today = bytes[day(id)] ?: 0
    val s = states.getOrPut(id) { JSONObject().put("org", org).put("asn", asn).put("limit", limit) }
    s.put("state", if (state == "READY" && limit in 1..today) "QUOTA" else state).put("today", today)
    sessions[id]?.let { send(it, s) }
  }

  private fun open(id: Int, to: String, then: (Socket) -> Unit) {
    val stream = ids.incrementAndGet()
    waiting[stream] = then
    sessions[id]?.let { send(it, JSONObject().put("open", stream).put("to", to)) }
  }

  private fun day(id: Int) = "$id ${System.currentTimeMillis() / 86_400_000}"
  private fun error(why: String) = JSONObject().put("error", why)
  private fun reply(s: Socket, m: JSONObject) { send(s, m); s.close() }
  private fun send(s: Socket, m: JSONObject) = synchronized(s) { s.getOutputStream().write("$m\n".toByteArray()) }

  private fun pipe(from: Socket, to: Socket, id: Int) = thread {
    runCatching { bytes.merge(day(id), from.getInputStream().copyTo(to.getOutputStream()), Long::plus); to.shutdownOutput() }
  }
}
