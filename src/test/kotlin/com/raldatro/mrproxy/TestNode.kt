/*
 * Starts a local v2ray node (VLESS over WebSocket and TLS) at most once per JVM and returns its
 * address. start reads the saved node from a system property, or calls launch, which makes a
 * certificate with openssl, writes a config, starts v2ray and waits for its port. Every start then
 * installs a trust store that holds only that certificate as the JVM's default SSLContext, so
 * later TLS connections that use the default context trust this node and nothing else.
 */
package com.raldatro.mrproxy

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A local v2ray (VLESS + WebSocket + TLS) node for tests, started once per JVM, with its self-signed
 * certificate installed as the default SSLContext's trust.
 */
object TestNode {
    /**
     * host is always "localhost", which matches the certificate's CN and SAN.
     */
    data class Info(val host: String, val port: Int, val path: String, val uuid: String)

    // Kept in system properties, not in fields: Robolectric may load this class once per sandbox.
    private const val KEY = "mrproxy.testnode"

    /**
     * Locking on the system properties object, which class loaders share, stops two starts from
     * launching two nodes. trust runs on every call, not only after launch.
     */
    fun start(): Info = synchronized(System.getProperties()) {
        // The saved list holds the port, the path, the uuid and the directory, in that order.
        val saved = System.getProperty(KEY)?.split('|') ?: launch()
        trust(File(saved[3], "cert.pem"))
        Info("localhost", saved[0].toInt(), saved[1], saved[2])
    }

    private fun launch(): List<String> {
        val dir = Files.createTempDirectory("mrproxy-node").toFile()
        run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
            "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", "key.pem", "-out", "cert.pem")
        // Binding port 0 gets a free port, which is closed again and then handed to v2ray.
        val port = ServerSocket(0).use { it.localPort }
        val path = "/ws"
        val uuid = UUID.randomUUID().toString()
        val config = File(dir, "config.json")
        // The inbound listens only on loopback and accepts only the generated uuid. The freedom
        // outbound sends proxied traffic straight out.
        config.writeText("""{
          "log": {"loglevel": "warning"},
          "policy": {"levels": {"0": {"handshake": 120, "connIdle": 300}}},
          "inbounds": [{"listen": "127.0.0.1", "port": $port, "protocol": "vless",
            "settings": {"clients": [{"id": "$uuid"}], "decryption": "none"},
            "streamSettings": {"network": "ws", "security": "tls",
              "tlsSettings": {"certificates": [{"certificateFile": "${dir}/cert.pem", "keyFile": "${dir}/key.pem"}]},
              "wsSettings": {"path": "$path"}}}],
          "outbounds": [{"protocol": "freedom"}]
        }""")
        val log = File(dir, "v2ray.log")
        val proc = ProcessBuilder("/usr/bin/v2ray", "-config", config.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        // At JVM exit the hook kills v2ray, waits for it to end, and then deletes the temporary
        // directory.
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroyForcibly().waitFor(); dir.deleteRecursively() })
        // Polls the port every 100 ms with a 500 ms connect timeout, for up to 15 s. If v2ray
        // exits or never listens, the test fails with v2ray's log.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            if (!proc.isAlive) error("v2ray exited (${proc.exitValue()}):\n${log.readText()}")
            val up = try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }; true }
                catch (_: Exception) { false }
            if (up) break
            if (System.currentTimeMillis() > deadline) { proc.destroyForcibly(); error("v2ray not listening:\n${log.readText()}") }
            Thread.sleep(100)
        }
        // The fields are joined with "|", so none of them may contain that character.
        return listOf("$port", path, uuid, dir.path).also { System.setProperty(KEY, it.joinToString("|")) }
    }

    private fun run(dir: File, vararg cmd: String) {
        val p = ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).start()
        // The output is read to its end before waitFor, so the process cannot stall on a full
        // pipe.
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) error("${cmd[0]} failed:\n$out")
    }

    private fun trust(cert: File) {
        // load(null, null) makes an empty store, so the certificate added next is its only entry.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        cert.inputStream().use { ks.setCertificateEntry("node", CertificateFactory.getInstance("X.509").generateCertificate(it)) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })
    }
}
