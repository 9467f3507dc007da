package app.norvivan.core.voz

import org.json.JSONException
import org.json.JSONObject

/**
 * Mensagens da página à voz nativa (`window.NorviVanVoz`): `{"acao": "falar", "texto": …}`, `ditar` ou
 * `parar`; as respostas: `{"acao": …, "ok": true}` (com `"texto"` no ditado) ou `"ok": false, "erro": …`.
 */
object ProtocoloVoz {

    sealed class Comando {
        class Falar(val texto: String) : Comando()
        object Ditar : Comando()
        object Parar : Comando()
    }

    /** A única origem em que a ponte é instalada: o sistema da câmara. */
    fun origemPermitida(dominio: String) = "https://$dominio"

    /** O comando, só da página principal da origem permitida; qualquer outra coisa: null. */
    fun aceitar(dados: String?, origem: String, principal: Boolean, dominio: String): Comando? {
        if (!principal || origem != origemPermitida(dominio) || dados == null) return null
        val json = try {
            JSONObject(dados)
        } catch (_: JSONException) {
            return null
        }
        return when (json.optString("acao")) {
            "falar" -> json.optString("texto").takeIf { it.isNotBlank() }?.let { Comando.Falar(it) }
            "ditar" -> Comando.Ditar
            "parar" -> Comando.Parar
            else -> null
        }
    }

    fun ok(acao: String, texto: String? = null): String =
        JSONObject().put("acao", acao).put("ok", true).apply { texto?.let { put("texto", it) } }.toString()

    fun erro(acao: String, motivo: String): String =
        JSONObject().put("acao", acao).put("ok", false).put("erro", motivo).toString()
}
