package app.norvivan.core.web

/** O que o "tentar novamente" faz: recarregar a página ou reabrir o início. */
object PoliticaRecarga {

    enum class Acao { RECARREGAR, ABRIR_INICIO }

    /** Depois de um POST que falhou, recarregar reenviaria o formulário: vai ao início. */
    fun acao(falhaFoiPost: Boolean, url: String?): Acao =
        if (falhaFoiPost || url.isNullOrBlank() || !url.startsWith("https://")) Acao.ABRIR_INICIO
        else Acao.RECARREGAR
}
