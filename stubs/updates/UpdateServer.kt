// Stand-in for the update server, which can't be had here: the JDK's HttpServer on loopback, holding
// one APK. GET /counter-app/version.json answers the manifest that describes it (versionCode and
// versionName read from the APK by aapt, sha256 of the file as it was taken up); GET of its url
// answers the file as it is on disk; anything else 404.
package stubs.updates

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(private val apk: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The origin to point the app's update setting at. */
    val origin = "http://${server.address.hostString}:${server.address.port}"

    private val manifest: String

    init {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start()
            .inputStream.bufferedReader().readText()
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("${apk.name}: no $name")
        manifest = JSONObject()
            .put("versionCode", field("versionCode").toInt())
            .put("versionName", field("versionName"))
            .put("url", "$origin$APK_PATH")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
                .joinToString("") { "%02x".format(it) })
            .toString()
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                MANIFEST_PATH -> manifest.toByteArray()
                APK_PATH -> apk.readBytes()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        const val MANIFEST_PATH = "/counter-app/version.json"
        const val APK_PATH = "/counter-app/counter.apk"
    }
}
