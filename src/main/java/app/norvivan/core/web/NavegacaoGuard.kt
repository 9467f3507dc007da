/*
 * Sorts a URL into one of five outcomes through checks in a fixed order. An unparsable URL or an
 * unlisted scheme is blocked, and anything that is not https on the câmara's host opens outside.
 * Document extensions become files, and only after that do the area's prefixes choose between
 * loading and restricted.
 */
package app.norvivan.core.web

import java.net.URI
import java.net.URISyntaxException

/** Decide o destino de cada endereço: só https no domínio da câmara e dentro da área carrega. */
class NavegacaoGuard(private val dominio: String, private val area: AreaDoApp.Area) {

    enum class Decisao { CARREGAR, ARQUIVO, ABRIR_FORA, RESTRITO, BLOQUEAR }

    fun decidir(url: String): Decisao {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return Decisao.BLOQUEAR
        }
        val esquema = uri.scheme?.lowercase()
        if (esquema !in ESQUEMAS) return Decisao.BLOQUEAR
        if (esquema != "https" || !uri.host.equals(dominio, ignoreCase = true)) return Decisao.ABRIR_FORA
        val caminho = uri.path.orEmpty()
        // The extension is taken after the last dot of the path and is not case-sensitive:
        // "/docs/Ata.PDF" gives "pdf", so ARQUIVO even outside the area.
        if (caminho.substringAfterLast('.', "").lowercase() in DOCUMENTOS) return Decisao.ARQUIVO
        // Matches whole segments only: "/vereadores" does not match the prefix "/vereador".
        if (area.prefixos.any { caminho == it || caminho.startsWith("$it/") }) return Decisao.CARREGAR
        return Decisao.RESTRITO
    }

    private companion object {
        val ESQUEMAS = setOf("https", "http", "mailto", "tel")
        val DOCUMENTOS = setOf("pdf", "doc", "docx", "xls", "xlsx", "odt", "ods", "csv", "zip")
    }
}
