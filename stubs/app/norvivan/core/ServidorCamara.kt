package app.norvivan.core

import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.json.JSONObject

/**
 * Stand-in do servidor da câmara (o real não existe aqui): por https, `/.well-known/camara.json`
 * com o [nome] e os [modulos] (sem nome, 404). Roda nesta máquina como proxy de túnel: a JVM é
 * apontada para ele (`https.proxyHost`) e confia no seu certificado.
 */
class ServidorCamara(dominio: String, var nome: String?, private val modulos: Map<String, String>) : AutoCloseable {

    private val servidor = MockWebServer()

    init {
        val certificado = HeldCertificate.Builder().addSubjectAlternativeName(dominio).build()
        servidor.useHttps(HandshakeCertificates.Builder().heldCertificate(certificado).build().sslSocketFactory(), true)
        servidor.dispatcher = object : Dispatcher() {
            // O peek() diz ao MockWebServer que o túnel (CONNECT) vira TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse {
                val nome = nome
                return when {
                    request.method == "CONNECT" -> peek()
                    request.path == "/.well-known/camara.json" && nome != null -> MockResponse()
                        .setHeader("Content-Type", "application/json")
                        .setBody(JSONObject().put("nome", nome).put("modulos", JSONObject(modulos)).toString())
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        servidor.start()
        System.setProperty("https.proxyHost", servidor.hostName)
        System.setProperty("https.proxyPort", servidor.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificado.certificate).build().sslSocketFactory(),
        )
    }

    override fun close() = servidor.shutdown()
}
