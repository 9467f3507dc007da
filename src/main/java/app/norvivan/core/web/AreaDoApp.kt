package app.norvivan.core.web

/** A área do sistema da câmara que este app abre: onde começa e por onde pode navegar. */
object AreaDoApp {

    enum class Modo { AUTENTICADO, DEMONSTRACAO }

    /**
     * @param inicio caminho aberto primeiro.
     * @param painel caminho do painel do módulo (null quando não há).
     * @param prefixos caminhos (e o que fica abaixo deles) que podem carregar no WebView.
     */
    data class Area(val inicio: String, val painel: String?, val prefixos: List<String>)

    /**
     * No modo autenticado a área é a do módulo (caminho vindo da descoberta; num app municipal,
     * sem ele, `/<modulo>`); na demonstração, os prefixos de demonstração. Sem área: null.
     */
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
