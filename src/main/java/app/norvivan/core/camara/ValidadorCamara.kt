package app.norvivan.core.camara

import java.io.IOException

/** Confere se o endereço digitado é de uma câmara autorizada e descobre os seus dados. */
class ValidadorCamara(
    private val dominios: DominiosAutorizados,
    private val descoberta: DescobertaCliente,
    private val modulo: String,
) {

    suspend fun validar(digitado: String): Resultado {
        val dominio = digitado.trim().lowercase().removePrefix("https://").removeSuffix("/")
        if (!dominios.autoriza(dominio)) return Resultado.Erro(Falha.NAO_AUTORIZADO)
        val doc = try {
            descoberta.descobrir(dominio)
        } catch (_: IOException) {
            return Resultado.Erro(Falha.SEM_CONEXAO)
        }
        val nome = doc?.optString("nome").orEmpty()
        if (nome.isBlank()) return Resultado.Erro(Falha.NAO_CAMARA)
        // Sem este módulo também é aceita: a `AreaDoApp` decide.
        val caminho = doc?.optJSONObject("modulos")?.optString(modulo).orEmpty()
        return Resultado.Ok(InfoCamara(nome, dominio, caminho))
    }
}
