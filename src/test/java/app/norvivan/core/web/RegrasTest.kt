/*
 * Plain JUnit tests of the rules that need no Android runtime. They cover the five outcomes of
 * NavegacaoGuard, the area AreaDoApp builds for each mode and its root check, PosLogin and
 * PoliticaRecarga.
 */
package app.norvivan.core.web

import app.norvivan.core.web.AreaDoApp.Modo.AUTENTICADO
import app.norvivan.core.web.AreaDoApp.Modo.DEMONSTRACAO
import app.norvivan.core.web.NavegacaoGuard.Decisao.*

import org.junit.Assert.*
import org.junit.Test

class RegrasTest {

    /**
     * The same area AreaDoApp builds for an authenticated municipal app with module "vereador" and
     * a blank module path, as the area test checks.
     */
    private val area = AreaDoApp.Area("/vereador", "/vereador", listOf("/vereador", "/login", "/logout"))

    @Test
    fun `guard decide cada endereco`() {
        // The space in "a b" is illegal in a URI, so parsing fails and the guard returns BLOQUEAR.
        mapOf(
            "https://TESTE.leg.br/vereador/sessoes" to CARREGAR,
            "https://teste.leg.br/vereadores" to RESTRITO,
            "https://teste.leg.br/docs/Ata.PDF" to ARQUIVO,
            "http://teste.leg.br/vereador" to ABRIR_FORA,
            "https://teste.leg.br/a b" to BLOQUEAR,
        ).forEach { (url, decisao) -> assertEquals(url, decisao, NavegacaoGuard("teste.leg.br", area).decidir(url)) }
    }

    @Test
    fun `area de cada modo e sua raiz`() {
        assertEquals(area, AreaDoApp.area(AUTENTICADO, "", emptyList(), "vereador", true, emptyList()))
        // A blank module path outside a municipal app leaves no area to open.
        assertNull(AreaDoApp.area(AUTENTICADO, "", emptyList(), "vereador", false, emptyList()))
        assertEquals(
            AreaDoApp.Area("/demo", null, listOf("/demo", "/pub")),
            AreaDoApp.area(DEMONSTRACAO, "", listOf("/demo"), "vereador", false, listOf("/pub")),
        )
        // Demonstration mode with no prefixes gives null, even when a module path exists.
        assertNull(AreaDoApp.area(DEMONSTRACAO, "/vereador", emptyList(), "vereador", false, emptyList()))
        assertTrue(AreaDoApp.ehRaiz(area, "/vereador/"))
        // ehRaiz trims only the trailing slash; a subpath is never a root.
        assertFalse(AreaDoApp.ehRaiz(area, "/vereador/x"))
    }

    @Test
    fun `pos login so reabre quando ha painel e a pagina saiu da area`() {
        assertFalse(PosLogin.deveReabrirPainel(area.copy(painel = null), RESTRITO, true, false))
        assertFalse(PosLogin.deveReabrirPainel(area, CARREGAR, true, false))
        // "about:blank" is not https, so the retry reopens the start even without a failed POST.
        assertEquals(PoliticaRecarga.Acao.ABRIR_INICIO, PoliticaRecarga.acao(false, "about:blank"))
    }
}
