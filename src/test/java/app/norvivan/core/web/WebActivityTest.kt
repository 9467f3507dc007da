package app.norvivan.core.web

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse

import androidx.appcompat.app.AlertDialog

import app.norvivan.core.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    private val controle = abrirWeb()
    private val tela = controle.get()
    private val w = tela.webView()
    private val sw = shadowOf(w)
    private val cliente = sw.webViewClient
    private val painel get() = tela.findViewById<View>(R.id.painel_erro)!!.visibility == View.VISIBLE
    private val erro = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "falhou"
    }

    private fun clicar(id: Int) {
        tela.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun downloads() = shadowOf(tela.getSystemService(DownloadManager::class.java))

    @Test
    fun `abre o inicio da area com o nome da camara`() {
        assertEquals(INICIO, sw.lastLoadedUrl)
        assertEquals("Câmara de Teste", tela.supportActionBar?.title)
    }

    @Test
    fun `cada decisao do guard tem o seu efeito`() {
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido("$INICIO/sessoes")))
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/ata.pdf")))
        assertEquals(1, downloads().requestCount)
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("javascript:alert(1)")))
        assertEquals(tela.getString(R.string.cw_web_bloqueado), ShadowToast.getTextOfLatestToast())
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://outro.gov.br/")))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/admin")))
        assertTrue(painel)
    }

    @Test
    fun `download leva cookie e user agent, e so do proprio dominio`() {
        CookieManager.getInstance().setCookie("https://$DOMINIO", "sessao=1")
        sw.downloadListener.onDownloadStart("https://$DOMINIO/a.pdf", "UA", null, "application/pdf", 1)
        val pedido = shadowOf(downloads().getRequest(0))
        assertTrue(pedido.requestHeaders.any { it.first == "Cookie" && it.second.contains("sessao=1") })
        assertTrue(pedido.requestHeaders.any { it.first == "User-Agent" && it.second == "UA" })
        sw.downloadListener.onDownloadStart("https://outro.gov.br/a.pdf", "UA", null, null, 1)
        assertEquals(1, downloads().requestCount)
    }

    @Test
    fun `erro mostra o painel e tentar de novo recarrega, ou reabre o inicio apos um POST`() {
        w.loadUrl("$INICIO/x")
        cliente.onReceivedError(w, pedido("$INICIO/x"), erro)
        assertTrue(painel)
        clicar(R.id.botao_tentar_novamente)
        assertEquals(1, sw.reloadInvocations)
        cliente.onReceivedHttpError(w, pedido("$INICIO/x", "POST"), WebResourceResponse(null, null, 500, "x", null, null))
        clicar(R.id.botao_tentar_novamente)
        assertEquals(INICIO, sw.lastLoadedUrl)
        w.loadUrl("$INICIO/x")
        cliente.onReceivedHttpError(w, pedido("$INICIO/x"), WebResourceResponse(null, null, 419, "x", null, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(INICIO, sw.lastLoadedUrl)
    }

    @Test
    fun `403 mostra a restricao com Sair, e o botao volta ao inicio`() {
        w.loadUrl("$INICIO/x")
        cliente.onReceivedHttpError(w, pedido("$INICIO/x"), WebResourceResponse(null, null, 403, "x", null, null))
        assertTrue(painel)
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.botao_sair)!!.visibility)
        clicar(R.id.botao_tentar_novamente)
        assertEquals(INICIO, sw.lastLoadedUrl)
    }

    @Test
    fun `sair envia o logout da pagina, ou apaga os cookies e reabre o inicio`() {
        CookieManager.getInstance().setCookie("https://$DOMINIO", "sessao=1")
        w.loadUrl("$INICIO/x")
        controle.newIntent(android.content.Intent().putExtra(WebActivity.EXTRA_ACAO, WebActivity.ACAO_SAIR))
        assertTrue(sw.lastEvaluatedJavascript.contains("/logout"))
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, CookieManager.getInstance().getCookie("https://$DOMINIO"))
        assertEquals(INICIO, sw.lastLoadedUrl)
    }

    @Test
    fun `depois do login um endereco fora da area reabre o inicio uma vez`() {
        cliente.onPageFinished(w, "https://$DOMINIO/login")
        w.loadUrl("https://$DOMINIO/perfil")
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/perfil")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(INICIO, sw.lastLoadedUrl)
        assertFalse(painel)
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/perfil")))
        assertTrue(painel)
    }

    @Test
    fun `confirm da pagina vira dialogo e responde uma so vez`() {
        fun confirmar(botao: Int) = JsResult {}.also {
            assertTrue(sw.webChromeClient.onJsConfirm(w, INICIO, "Excluir?", it))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(botao).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(shadowOf(confirmar(AlertDialog.BUTTON_NEGATIVE)).wasCancelled())
        // OK e depois o fechamento do diálogo: o fechamento não responde de novo (cancelando).
        assertFalse(shadowOf(confirmar(AlertDialog.BUTTON_POSITIVE)).wasCancelled())
    }

    @Test
    fun `menu recarrega, e o voltar volta no historico fora da raiz`() {
        shadowOf(tela).clickMenuItem(R.id.cw_menu_recarregar)
        assertEquals(1, sw.reloadInvocations)
        sw.setCanGoBack(true)
        w.loadUrl("$INICIO/x")
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, sw.goBackInvocations)
        w.loadUrl(INICIO)
        tela.onBackPressedDispatcher.onBackPressed()
        assertTrue(tela.isFinishing)
    }

    @Test
    fun `a volta da rede recarrega a pagina em erro`() {
        w.loadUrl("$INICIO/x")
        cliente.onReceivedError(w, pedido("$INICIO/x"), erro)
        val cm = tela.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sw.reloadInvocations)
        assertFalse(painel)
    }

    @Test
    fun `queda do renderizador cria outro WebView no inicio`() {
        val queda = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(cliente.onRenderProcessGone(w, queda))
        assertNotSame(w, tela.webView())
        assertEquals(INICIO, shadowOf(tela.webView()).lastLoadedUrl)
    }

    @Test
    fun `no painel a tela fica acesa`() {
        cliente.onPageFinished(w, INICIO)
        assertTrue(tela.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(sw.wasClearHistoryCalled())
    }
}
