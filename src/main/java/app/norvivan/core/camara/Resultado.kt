package app.norvivan.core.camara

/** Por que um domínio não foi aceito. */
enum class Falha { NAO_AUTORIZADO, SEM_CONEXAO, NAO_CAMARA }

/** Resultado da validação de um domínio. */
sealed class Resultado {
    data class Ok(val info: InfoCamara) : Resultado()
    data class Erro(val falha: Falha) : Resultado()
}
