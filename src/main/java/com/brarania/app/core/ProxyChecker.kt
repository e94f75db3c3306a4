package com.brarania.app.core

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Проверка прокси: SOCKS5/HTTP-туннель, TLS поверх туннеля
 * и HTTP-запрос к YouTube через него.
 *
 * Результат бинарный: HTTP-ответ от YouTube по туннелю пришёл или нет.
 */
object ProxyChecker {

    private const val TEST_HOST = "www.youtube.com"
    private const val TEST_PORT = 443

    /**
     * Catching Throwable turns any failure, including Errors, into null. On success the latency
     * covers connect, both handshakes and the request; for example, 1,250,000,000 ns elapsed gives
     * 1250 ms.
     */
    fun check(proxy: ProxyInfo, timeoutMs: Int = 6000): ProxyInfo? {
        val t0 = System.nanoTime()
        return try {
            val tunnel = when (proxy.type) {
                ProxyType.SOCKS5 -> openSocks5Tunnel(proxy, timeoutMs)
                ProxyType.HTTP -> openHttpConnectTunnel(proxy, timeoutMs)
            }
            // use closes the raw socket even when wrapInTls throws. On the success path the TLS
            // socket is closed first, inside the finally block.
            tunnel.use { raw ->
                val wrapped = wrapInTls(raw, timeoutMs)
                try {
                    verifyYoutube(wrapped)
                } finally {
                    wrapped.runCatching { close() }
                }
            }
            // Integer division truncates, so 999,999 ns counts as 0 ms.
            val ms = ((System.nanoTime() - t0) / 1_000_000L).toInt()
            proxy.copy(latencyMs = ms)
        } catch (e: Throwable) {
            null
        }
    }

    // ---- SOCKS5 с доменным ATYP — DNS резолвит сам прокси ----
    private fun openSocks5Tunnel(proxy: ProxyInfo, timeoutMs: Int): Socket {
        val raw = Socket()
        try {
            raw.tcpNoDelay = true
            raw.connect(InetSocketAddress(proxy.host, proxy.port), timeoutMs)
            raw.soTimeout = timeoutMs
            val out = raw.getOutputStream()
            val ins = raw.getInputStream()

            // The proxy must answer with two bytes: version 5 and the chosen method.
            out.write(byteArrayOf(0x05, 0x01, 0x00))            // SOCKS5, один метод: без авторизации
            out.flush()
            val greet = ByteArray(2)
            readFully(ins, greet)
            check(greet[0].toInt() == 0x05) { "" }
            // Any other method fails the check, including 0xFF, which means no acceptable method.
            check(greet[1].toInt() == 0x00) { "нужна авторизация" }

            val hostBytes = TEST_HOST.toByteArray(Charsets.US_ASCII)
            val req = ByteArray(7 + hostBytes.size)
            req[0] = 0x05
            req[1] = 0x01                                          // CONNECT
            req[2] = 0x00
            req[3] = 0x03                                          // ATYP=домен
            // A single length byte limits the domain to 255 bytes.
            req[4] = hostBytes.size.toByte()
            hostBytes.copyInto(req, 5)
            // порт назначения, big-endian
            req[req.size - 2] = ((TEST_PORT shr 8) and 0xff).toByte()
            // 443 is 0x01BB, so the last two bytes are 0x01 and 0xBB.
            req[req.size - 1] = (TEST_PORT and 0xff).toByte()
            out.write(req)
            out.flush()

            // VER REP RSV ATYP
            val head = ByteArray(4)
            readFully(ins, head)
            check(head[0].toInt() == 0x05) { "битый ответ SOCKS5" }
            // Masking with 0xff prints the reply code as unsigned.
            check(head[1].toInt() == 0x00) { "CONNECT отклонён (0x${head[1].toInt() and 0xff})" }
            // BND.ADDR + BND.PORT добрасываем
            when (head[3].toInt()) {
                // The bound address is 4 bytes plus a 2-byte port.
                0x01 -> readFully(ins, ByteArray(6))               // ipv4 + port
                // The bound address is 16 bytes plus a 2-byte port.
                0x04 -> readFully(ins, ByteArray(18))              // ipv6 + port
                0x03 -> {
                    val ln = ByteArray(1)
                    readFully(ins, ln)
                    // The length byte is followed by the domain and 2 port bytes; length 9 means
                    // 11 more bytes.
                    readFully(ins, ByteArray((ln[0].toInt() and 0xff) + 2))
                }
                else -> error("неизвестный ATYP")
            }
            // The whole reply has been consumed, so the next byte on the stream belongs to the
            // tunnelled connection.
            return raw
        } catch (t: Throwable) {
            raw.runCatching { close() }
            throw t
        }
    }

    // ---- CONNECT-диалог с HTTP-прокси ----
    private fun openHttpConnectTunnel(proxy: ProxyInfo, timeoutMs: Int): Socket {
        val raw = Socket()
        try {
            raw.tcpNoDelay = true
            raw.connect(InetSocketAddress(proxy.host, proxy.port), timeoutMs)
            raw.soTimeout = timeoutMs
            val out = raw.getOutputStream()
            val request =
                "CONNECT $TEST_HOST:$TEST_PORT HTTP/1.1\r\n" +
                    "Host: $TEST_HOST:$TEST_PORT\r\n" +
                    "Proxy-Connection: keep-alive\r\n" +
                    "User-Agent: Mozilla/5.0 (Linux; Android 10) BraraNia/1.0\r\n\r\n"
            out.write(request.toByteArray(Charsets.US_ASCII))
            out.flush()

            val ins = raw.getInputStream()
            // первая строка ответа — статус-код
            val status = readStatusLine(ins)
            // readStatusLine returns an empty string when the stream ends before any byte arrives.
            check(status.isNotEmpty()) { "прокси закрыл соединение без ответа" }
            val parts = status.split(' ')
            // For example, "HTTP/1.1 200 Connection established" splits so that index 1 is "200".
            val code = parts.getOrNull(1)?.toIntOrNull()
                ?: error("непонятный ответ: $status")
            check(code == 200) { "CONNECT вернул $code" }
            // дочитываем заголовки до пустой строки, чтобы они не попали в хендшейк TLS
            raw.soTimeout = 400
            try {
                // The first empty line, or end of stream, stops the loop. A blank CRLF line ends
                // the headers.
                while (readStatusLine(ins).isNotEmpty()) { /* прочитали */ }
            } catch (_: SocketTimeoutException) {
                // хвост заголовков не пришёл за таймаут — идём дальше
            }
            // Restores the normal read timeout for the TLS stage.
            raw.soTimeout = timeoutMs
            return raw
        } catch (t: Throwable) {
            raw.runCatching { close() }
            throw t
        }
    }

    private fun wrapInTls(raw: Socket, timeoutMs: Int): SSLSocket {
        val ctx = SSLContext.getInstance("TLS")              // системное хранилище доверенных CA
        // Null arguments select the default key managers, trust managers and random source.
        ctx.init(null, null, null)
        val ssl = ctx.socketFactory.createSocket(raw, TEST_HOST, TEST_PORT, true) as SSLSocket
        // явная проверка имени хоста
        val params = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        // sslParameters returns a copy, so the modified object must be assigned back before the
        // handshake.
        ssl.sslParameters = params
        ssl.soTimeout = timeoutMs
        ssl.startHandshake()                                 // проверка цепочки CA и имени хоста
        check(ssl.session.isValid) { "TLS-сессия невалидна" }
        val certs = ssl.session.peerCertificates
        check(certs.isNotEmpty()) { "нет сертификата сервера" }
        return ssl
    }

    private fun verifyYoutube(ssl: SSLSocket) {
        val out = ssl.getOutputStream()
        // GET с Connection: close — минимум байт, предсказуемый EOF
        val request =
            "GET /generate_204 HTTP/1.1\r\n" +
                "Host: $TEST_HOST\r\n" +
                "User-Agent: Mozilla/5.0 (Linux; Android 10) BraraNia/1.0\r\n" +
                "Accept: */*\r\n" +
                "Connection: close\r\n\r\n"
        out.write(request.toByteArray(Charsets.US_ASCII))
        out.flush()

        // Only the status line is read; headers and body are left unread.
        val status = readStatusLine(ssl.getInputStream())
        check(status.startsWith("HTTP/")) { "не HTTP-ответ: $status" }
        val code = status.split(' ').getOrNull(1)?.toIntOrNull()
            ?: error("непонятный статус: $status")
        // The expected 204 passes, and so do other 2xx answers and redirects.
        check(code in 200..399) { "YouTube ответил $code" }
    }

    // ---- мелкие вспомогалки ----
    private fun readFully(inp: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = inp.read(buf, off, buf.size - off)
            // EOF appears as -1. A short read just advances the offset and loops.
            if (n <= 0) error("соединение закрыто")
            off += n
        }
    }

    private fun readStatusLine(inp: InputStream): String {
        val sb = StringBuilder(64)
        // Longer lines come back cut at 512 characters, and the remaining bytes stay in the
        // stream.
        while (sb.length < 512) {                // ограничение длины строки
            val c = inp.read()
            if (c < 0) break
            if (c == '\n'.code) break
            // Each byte becomes one char directly, and CR is dropped so CRLF and bare LF line
            // endings both work.
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }
}
