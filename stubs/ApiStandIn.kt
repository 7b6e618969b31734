// Stand-in for the back end's API server behind AlertService's "api" base URL, which can't be had here.
// It answers the two requests that AlertService makes, from a JSON data file read on each request:
// {"token": "...", "pending_orders": [...], "jobs": [...]}. A list missing from the file is answered
// with "ok": false. It listens on loopback only, on a free port.
package expo.modules.wongwaialert.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class ApiStandIn(private val dataFile: File) : AutoCloseable {

  private val lists = mapOf("/merchant/dashboard.php" to "pending_orders", "/rider/jobs/list.php" to "jobs")

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      val key = lists[exchange.requestURI.path]
      val data = JSONObject(dataFile.readText())
      val (status, answer) = when {
        key == null -> 404 to JSONObject().put("ok", false).put("error", "not found")
        exchange.requestHeaders.getFirst("Authorization") != "Bearer ${data.optString("token")}" ->
          401 to JSONObject().put("ok", false).put("error", "unauthorized")
        !data.has(key) -> 200 to JSONObject().put("ok", false).put("error", "no $key")
        else -> 200 to JSONObject().put("ok", true).put(key, data.getJSONArray(key))
      }
      val bytes = answer.toString().toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    start()
  }

  /** The base URL, ending in "/", that the app passes as "api". */
  val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

  override fun close() = server.stop(0)
}
