package app.norvivan.core.web

/** A área do sistema da câmara que este app abre: onde começa e por onde pode navegar. */
object AreaDoApp {

    enum class Modo { AUTENTICADO, DEMONSTRACAO }

    /** O caminho aberto primeiro, o do painel (se houver) e os prefixos que podem carregar. */
    data class Area(val inicio: String, val painel: String?, val prefixos: List<String>)

    /** Autenticado: o módulo (num app municipal sem ele, `/<modulo>`); demonstração: seus prefixos. */
    fun area(
        modo: Modo,
        caminhoModulo: String,
        prefixosDemonstracao: List<String>,
        modulo: String,
        municipal: Boolean,
        prefixosExtras: List<String>,
    ): Area? = when (modo) {
        Modo.AUTENTICADO -> {
            val caminho = caminhoModulo.ifBlank { if (municipal) "/$modulo" else return null }
            Area(caminho, caminho, listOf(caminho, "/login", "/logout") + prefixosExtras)
        }
        Modo.DEMONSTRACAO -> prefixosDemonstracao.firstOrNull()?.let {
            Area(it, null, prefixosDemonstracao + prefixosExtras)
        }
    }

    /** O caminho (sem a barra final) é o início ou o painel da área. */
    fun ehRaiz(area: Area, caminho: String): Boolean {
        val c = caminho.trimEnd('/')
        return c == area.inicio.trimEnd('/') || c == area.painel?.trimEnd('/')
    }
}
