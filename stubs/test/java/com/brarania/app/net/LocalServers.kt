// Stand-ins, for runs and tests only, for the servers the app reaches that cannot be had here:
// the proxy lists, free SOCKS5 and HTTP CONNECT proxies, www.youtube.com and the covers on i.ytimg.com. Everything listens on
// loopback on ports the system picks; the proxies resolve www.youtube.com to the local TLS endpoint.
package com.brarania.app.net

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

private val LOOPBACK: InetAddress = InetAddress.getLoopbackAddress()

/** Accepts connections on a loopback port and serves each on its own daemon thread. */
abstract class LoopbackServer(private val server: ServerSocket = ServerSocket(0, 50, LOOPBACK)) : Closeable {
    val port: Int get() = server.localPort

    fun start(): LoopbackServer {
        thread(isDaemon = true, name = javaClass.simpleName) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
            }
        }
        return this
    }

    protected abstract fun serve(client: Socket)

    override fun close() = server.close()
}

/** HTTP server for proxy lists: path -> body; a path with no body answers 500. */
class ProxyListServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0)
    val lists = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/") { ex ->
            val body = lists[ex.requestURI.path]
            val bytes = (body ?: "сломано").toByteArray()
            ex.sendResponseHeaders(if (body == null) 500 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/**
 * i.ytimg.com: /vi/<id>/mqdefault.jpg answers covers[id], else 404. Once loaded it sends the JVM's
 * https requests for that host here; other https hosts keep the JVM's own handler.
 */
object CoverServer {
    val covers = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0)

    init {
        server.createContext("/vi/") { ex ->
            val body = covers[ex.requestURI.path.split('/')[2]]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
        val system = URL("https://i.ytimg.com/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == "i.ytimg.com") URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                    else URL(system, u.toString()).openConnection()
            }
        }
    }
}

/** www.youtube.com over TLS: GET /generate_204 answers 204, anything else 404. */
class YouTubeEndpoint(keyStorePath: String = System.getProperty("javax.net.ssl.trustStore")) : LoopbackServer(
    run {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { java.io.File(keyStorePath).inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        ctx.serverSocketFactory.createServerSocket(0, 50, LOOPBACK)
    },
) {
    override fun serve(client: Socket) {
        val request = readLine(client.getInputStream())
        while (readLine(client.getInputStream()).isNotEmpty()) Unit
        val status = if (request.startsWith("GET /generate_204 ")) "204 No Content" else "404 Not Found"
        client.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        client.getOutputStream().flush()
    }
}

/** Where the proxies send a requested host: www.youtube.com goes to the local endpoint. */
class HostMap(private val youtube: YouTubeEndpoint) {
    fun resolve(host: String, port: Int): InetSocketAddress? =
        if (host == "www.youtube.com" && port == 443) InetSocketAddress(LOOPBACK, youtube.port) else null
}

/** A SOCKS5 proxy (no auth, CONNECT by domain name) that relays bytes; [refuse] answers every CONNECT with an error. */
class Socks5Proxy(private val hosts: HostMap, @Volatile var refuse: Boolean = false) : LoopbackServer() {
    override fun serve(client: Socket) {
        val ins = client.getInputStream()
        val out = client.getOutputStream()
        val head = readN(ins, 2)
        readN(ins, head[1].toInt() and 0xff)
        out.write(byteArrayOf(5, 0))
        val req = readN(ins, 4)
        check(req[0].toInt() == 5 && req[1].toInt() == 1 && req[3].toInt() == 3) { "только CONNECT по имени" }
        val host = String(readN(ins, readN(ins, 1)[0].toInt() and 0xff))
        val portBytes = readN(ins, 2)
        val port = ((portBytes[0].toInt() and 0xff) shl 8) or (portBytes[1].toInt() and 0xff)
        val target = hosts.resolve(host, port)?.takeIf { !refuse }
        if (target == null) {
            out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
            return
        }
        Socket().use { upstream ->
            upstream.connect(target)
            out.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
            relay(client, upstream)
        }
    }
}

/** An HTTP proxy that answers CONNECT and relays bytes; [refuse] answers 403. */
class HttpConnectProxy(private val hosts: HostMap, @Volatile var refuse: Boolean = false) : LoopbackServer() {
    override fun serve(client: Socket) {
        val ins = client.getInputStream()
        val line = readLine(ins)
        while (readLine(ins).isNotEmpty()) Unit
        val parts = line.split(' ')
        val authority = parts.getOrNull(1).orEmpty()
        val target = if (parts.firstOrNull() == "CONNECT" && !refuse) {
            hosts.resolve(authority.substringBeforeLast(':'), authority.substringAfterLast(':').toIntOrNull() ?: 0)
        } else null
        val out = client.getOutputStream()
        if (target == null) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        Socket().use { upstream ->
            upstream.connect(target)
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            relay(client, upstream)
        }
    }
}

/** Accepts connections and never answers: a proxy that times out. */
class SilentServer : LoopbackServer() {
    override fun serve(client: Socket) {
        runCatching { client.getInputStream().read(ByteArray(1024)) }
        Thread.sleep(30_000)
    }
}

private fun relay(a: Socket, b: Socket) {
    val back = thread(isDaemon = true) { pump(b.getInputStream(), a.getOutputStream()) }
    pump(a.getInputStream(), b.getOutputStream())
    runCatching { b.shutdownOutput() }
    back.join(10_000)
}

private fun pump(from: InputStream, to: OutputStream) {
    runCatching {
        val buf = ByteArray(8192)
        while (true) {
            val n = from.read(buf)
            if (n < 0) break
            to.write(buf, 0, n)
            to.flush()
        }
    }
}

private fun readN(ins: InputStream, n: Int): ByteArray {
    val buf = ByteArray(n)
    var off = 0
    while (off < n) {
        val r = ins.read(buf, off, n - off)
        check(r > 0) { "соединение закрыто" }
        off += r
    }
    return buf
}

private fun readLine(ins: InputStream): String {
    val sb = StringBuilder()
    while (true) {
        val c = ins.read()
        if (c < 0 || c == '\n'.code) break
        if (c != '\r'.code) sb.append(c.toChar())
    }
    return sb.toString()
}

/** The whole local network of a run: list server, endpoint and both proxies. */
class LocalNet : Closeable {
    val youtube = YouTubeEndpoint().also { it.start() }
    val hosts = HostMap(youtube)
    val socks = Socks5Proxy(hosts).also { it.start() }
    val http = HttpConnectProxy(hosts).also { it.start() }
    val lists = ProxyListServer()

    override fun close() {
        lists.close(); socks.close(); http.close(); youtube.close()
    }
}
