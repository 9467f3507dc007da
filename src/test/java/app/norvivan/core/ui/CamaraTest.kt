/*
 * Robolectric tests of the câmara flow, with ServidorCamara set up for DOMINIO. They cover
 * choosing the domain, full-screen mode with its shortcut and back-press options, revalidation of
 * the saved domain when WebActivity opens, and the Configurações buttons handed back to
 * WebActivity.
 */
package app.norvivan.core.ui

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutManagerCompat

import app.norvivan.core.*
import app.norvivan.core.camara.*
import app.norvivan.core.web.WebActivity

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CamaraTest {

    private val servidor = ServidorCamara(DOMINIO, "Câmara de Teste", mapOf("vereador" to "/vereador"))
    /**
     * Created for each test before any câmara is saved, so the screen stays open instead of
     * starting WebActivity.
     */
    private val tela = Robolectric.setupActivity(EscolherCamaraActivity::class.java)

    @After
    fun fechar() = servidor.close()

    @Test
    fun `dominio autorizado abre o sistema da camara e fica salvo`() {
        assertEquals(WebActivity::class.java.name, (entrar(tela, " https://Teste.leg.br/") as Intent).component?.className)
        assertEquals(InfoCamara("Câmara de Teste", DOMINIO, "/vereador"), CamaraRepositorio(tela).atual())
        // With the câmara saved, a new launch of the choosing screen starts an activity right
        // away.
        assertNotNull(shadowOf(Robolectric.setupActivity(EscolherCamaraActivity::class.java)).nextStartedActivity)
    }

    @Test
    fun `campo vazio e dominio recusado mostram a mensagem e nao abrem nada`() {
        assertEquals(tela.getString(R.string.cw_camara_vazio), entrar(tela, "").toString())
        // "exemploleg.br" ends in "leg.br" but not in ".leg.br", so the dot in the suffix check
        // rejects it.
        assertEquals(tela.getString(R.string.cw_falha_nao_autorizado), entrar(tela, "exemploleg.br").toString())
        assertNull(shadowOf(tela).nextStartedActivity)
    }

    @Test
    fun `tela cheia sem barra, com atalho e opcoes no voltar, revalida o dominio`() {
        // With the name cleared, the revalidation is expected to fail with the NAO_CAMARA message
        // waited for below.
        servidor.nome = null
        ConfigApp.salvarTelaCheia(tela, true)
        val web = abrirWeb().get()
        assertEquals(View.GONE, web.view(R.id.barra).visibility)
        assertEquals(1, ShortcutManagerCompat.getDynamicShortcuts(web).size)
        // Recusado: suspensão; aceito de novo, o botão reabre o início. Sem conexão: mantém.
        val suspenso = web.getString(R.string.cw_web_suspenso, web.getString(R.string.cw_falha_nao_camara))
        // Waits because the revalidation answers from another thread.
        esperar { (web.view(R.id.texto_erro) as TextView).text.takeIf { it == suspenso } }
        servidor.nome = "Câmara de Teste"
        web.webView().loadUrl("$INICIO/x")
        web.view(R.id.botao_tentar_novamente).performClick()
        // With the name restored, the retry button is expected to load the start of the area
        // again.
        esperar { shadowOf(web.webView()).lastLoadedUrl.takeIf { it == INICIO } }
        assertFalse(web.painel())
        web.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(ConfiguracoesActivity::class.java.name, shadowOf(web).nextStartedActivity.component?.className)
        // With the server closed, the next revalidation cannot connect. Abertura maps SEM_CONEXAO
        // to MANTER, so no panel may appear.
        servidor.close()
        val outra = abrirWeb().get()
        // There is no condition to wait for, so the looper runs for a fixed 20 rounds of about 25
        // ms.
        repeat(20) { ocioso(); Thread.sleep(25) }
        assertFalse(outra.painel())
    }

    @Test
    fun `configuracoes devolvem recarregar e sair a WebActivity, e a chave liga a tela cheia`() {
        val web = abrirWeb()
        fun clicar(id: Int) = Robolectric.setupActivity(ConfiguracoesActivity::class.java).let {
            it.view(id).performClick()
            shadowOf(it).nextStartedActivity
        }
        // Each started intent is handed to the running WebActivity as a new intent, the way
        // pedir's SINGLE_TOP flag delivers it.
        web.newIntent(clicar(R.id.botao_recarregar))
        assertEquals(1, shadowOf(web.get().webView()).reloadInvocations)
        web.newIntent(clicar(R.id.botao_sair))
        assertTrue(shadowOf(web.get().webView()).lastEvaluatedJavascript.contains("/logout"))
        // The switch's intent carries no SINGLE_TOP flag, so a new WebActivity is built from it;
        // the click has already saved full screen as on.
        val nova = Robolectric.buildActivity(WebActivity::class.java, clicar(R.id.chave_tela_cheia)).setup().get()
        assertEquals(View.GONE, nova.view(R.id.barra).visibility)
    }
}
