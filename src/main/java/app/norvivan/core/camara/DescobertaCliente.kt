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

    /**
     * O documento da câmara; null quando o servidor responde sem ele (4xx, não é JSON).
     * @throws IOException sem conexão com o servidor, ou falha dele (5xx).
     */
    suspend fun descobrir(dominio: String): JSONObject? = withContext(Dispatchers.IO) {
        val con = URL("https://$dominio/.well-known/camara.json").openConnection() as HttpURLConnection
        try {
            con.connectTimeout = TEMPO_MS
            con.readTimeout = TEMPO_MS
            con.setRequestProperty("User-Agent", userAgent)
            con.setRequestProperty("Accept", "application/json")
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

    private companion object {
        const val TEMPO_MS = 10_000
    }
}
