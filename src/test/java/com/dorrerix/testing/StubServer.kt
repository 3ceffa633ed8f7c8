package com.dorrerix.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The API server stand-in (stubs/server.py) for one test: its own process on a free port of
 * 127.0.0.1, so every start begins from its data file (stubs/data.json unless a test gives its own)
 * with no tokens, favourites or history. Maven runs tests in the project root, where stubs/ lies.
 */
class StubServer private constructor(private val port: Int, qrTtlSeconds: Int, data: File?) : AutoCloseable {
    val url = "http://127.0.0.1:$port"

    private val process: Process = ProcessBuilder(
        listOf("python3", "stubs/server.py", "--port", "$port", "--qr-ttl", "$qrTtlSeconds") +
            (if (data != null) listOf("--data", data.path) else emptyList()),
    )
        .directory(File(System.getProperty("user.dir")))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    // A test that dies before close() must not leave the server running after the JVM.
    private val reaper = Thread { process.destroyForcibly() }.also { Runtime.getRuntime().addShutdownHook(it) }

    init {
        // The process takes a moment to bind; until it answers, calls would fail with refusals.
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { call("GET", "/api/tv/vod/sources") }.isFailure) {
            check(process.isAlive) { "stubs/server.py exited with ${process.exitValue()}" }
            check(System.currentTimeMillis() < deadline) { "stubs/server.py did not answer on $url" }
            Thread.sleep(50)
        }
    }

    /**
     * Stands for the phone that scans [code]: a sign-in QR is confirmed for the data file's
     * account; a search QR is paired, and with [query] or [filmId] that command is sent.
     */
    fun confirmQr(code: String, query: String = "", filmId: Long = 0) {
        val extra = (if (query.isNotEmpty()) "&query=${query.encoded()}" else "") +
            (if (filmId > 0) "&film_id=$filmId" else "")
        call("POST", "/stub/qr/confirm?code=${code.encoded()}$extra")
    }

    /** Ends [code]'s life now, so its next poll reports it expired. */
    fun expireQr(code: String) {
        call("POST", "/stub/qr/expire?code=${code.encoded()}")
    }

    fun stop() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        runCatching { Runtime.getRuntime().removeShutdownHook(reaper) }
    }

    override fun close() = stop()

    /** The stand-in's own steps answer in the app's envelope; anything but code 200 fails the test. */
    private fun call(method: String, path: String): String {
        val connection = URI(url + path).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 1_000
            connection.readTimeout = 5_000
            val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
                .bufferedReader().use { it.readText() }
            check(body.startsWith("{\"code\": 200,")) { "$method $path: $body" }
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun String.encoded() = URLEncoder.encode(this, Charsets.UTF_8)

    companion object {
        /**
         * [qrTtlSeconds] is how long a QR code lives before it expires by itself; [data] replaces
         * stubs/data.json, for tests that need data of their own.
         */
        fun start(qrTtlSeconds: Int = 300, data: File? = null): StubServer =
            StubServer(ServerSocket(0).use { it.localPort }, qrTtlSeconds, data)
    }
}
