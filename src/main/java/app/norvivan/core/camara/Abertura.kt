package app.norvivan.core.camara

/** O que a revalidação do domínio faz com a câmara aberta. */
object Abertura {

    enum class Efeito { ATUALIZAR, MANTER, SUSPENDER }

    /** Falta de rede não é motivo para suspender: mantém a câmara como está. */
    fun efeitoDaRevalidacao(resultado: Resultado): Efeito = when (resultado) {
        is Resultado.Ok -> Efeito.ATUALIZAR
        is Resultado.Erro ->
            if (resultado.falha == Falha.SEM_CONEXAO) Efeito.MANTER else Efeito.SUSPENDER
    }
}
