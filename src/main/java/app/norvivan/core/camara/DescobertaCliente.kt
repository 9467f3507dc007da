package app.norvivan.core.camara

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/** Pergunta ao servidor da câmara quem ele é: `https://<dominio>/.well-known/camara.json`. */
class DescobertaCliente(private val userAgent: String) {

    /** O documento; null quando o servidor responde sem ele. [IOException]: sem conexão, ou 5xx. */
    suspend fun descobrir(dominio: String): JSONObject? = withContext(Dispatchers.IO) {
        val con = URL("https://$dominio/.well-known/camara.json").openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 10_000
            con.readTimeout = 10_000
            con.setRequestProperty("User-Agent", userAgent)
            val codigo = con.responseCode
            if (codigo >= 500) throw IOException("HTTP $codigo")
            if (codigo !in 200..299) return@withContext null
            try {
                JSONObject(con.inputStream.bufferedReader().use { it.readText() })
            } catch (_: JSONException) {
                null
            }
        } finally {
            con.disconnect()
        }
    }
}
