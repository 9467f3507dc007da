package app.norvivan.core.web

import app.norvivan.core.*

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Test
    fun `abre o inicio da area com o nome da camara`() {
        val tela = abrirWeb().get()
        assertEquals(INICIO, shadowOf(tela.webView()).lastLoadedUrl)
        assertEquals("Câmara de Teste", tela.supportActionBar?.title)
    }
}
