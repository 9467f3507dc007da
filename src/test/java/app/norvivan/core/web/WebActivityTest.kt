/*
 * Robolectric tests of WebActivity through its WebView shadow. Every field below is built again
 * for each test: the activity opens with the test câmara saved, and the test takes the
 * WebViewClient the activity installed. The tests call the client's callbacks directly with fake
 * requests from `pedido`. They then check loaded URLs, reload and back counts, dialogs, toasts,
 * download requests and the error panel. The last test drives VozNativa through
 * ProtocoloVoz.aceitar directly, because the page bridge cannot run here.
 */
package app.norvivan.core.web

import android.app.DownloadManager
import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.net.ConnectivityManager
import android.view.View
import android.view.WindowManager
import android.webkit.*

import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebViewFeature

import app.norvivan.core.*
import app.norvivan.core.voz.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    // Fields are initialised in order: the activity must exist before its WebView and client can
    // be read.
    private val controle = abrirWeb()
    private val tela = controle.get()
    private val w = tela.webView()
    private val sw = shadowOf(w)
    private val cliente = sw.webViewClient

    // Runs the looper after the click, so work posted by the handler is done before the
    // assertions.
    private fun clicar(id: Int) = tela.view(id).performClick().also { ocioso() }

    // Fakes an HTTP error for "$INICIO/x"; only the status code and the method vary.
    private fun http(codigo: Int, metodo: String = "GET") =
        cliente.onReceivedHttpError(w, pedido("$INICIO/x", metodo), WebResourceResponse(null, null, codigo, "x", null, null))

    // Loads a page first, so there is a URL to retry, then reports a main-frame error with code
    // -2.
    private fun falhar() {
        w.loadUrl("$INICIO/x")
        cliente.onReceivedError(w, pedido("$INICIO/x"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "falhou"
        })
    }

    // Shadow of the system DownloadManager, used to count and read the enqueued requests.
    private fun downloads() = shadowOf(tela.getSystemService(DownloadManager::class.java))

    @Test
    fun `abre o inicio da area com o nome da camara`() {
        // The first load, made during setup, is expected to be the area start built from the saved
        // module path "/vereador".
        assertEquals(INICIO, sw.lastLoadedUrl)
        assertEquals("Câmara de Teste", tela.supportActionBar?.title)
    }

    @Test
    fun `cada decisao do guard tem o seu efeito`() {
        // false lets the WebView load the page itself; true means the activity took over.
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido("$INICIO/sessoes")))
        // A ".pdf" path is ARQUIVO, so a download request is expected.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/ata.pdf")))
        assertEquals(1, downloads().requestCount)
        // The javascript scheme is not in ESQUEMAS, so the guard returns BLOQUEAR and a toast is
        // expected.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("javascript:alert(1)")))
        assertEquals(tela.getString(R.string.cw_web_bloqueado), ShadowToast.getTextOfLatestToast())
        // Another host is ABRIR_FORA, for which a dialog is expected.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://outro.gov.br/")))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // "/admin" is outside every prefix, so the guard returns RESTRITO and the error panel is
        // expected.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/admin")))
        assertTrue(tela.painel())
    }

    @Test
    fun `download leva cookie e user agent, e so do proprio dominio`() {
        CookieManager.getInstance().setCookie("https://$DOMINIO", "sessao=1")
        sw.downloadListener.onDownloadStart("https://$DOMINIO/a.pdf", "UA", null, "application/pdf", 1)
        // The request must carry the cookie stored for the domain and the user agent passed to the
        // listener.
        val cabecalhos = shadowOf(downloads().getRequest(0)).requestHeaders.map { "${it.first}: ${it.second}" }
        assertTrue(cabecalhos.containsAll(listOf("Cookie: sessao=1", "User-Agent: UA")))
        // A file on another host adds no request, so the count stays at 1.
        sw.downloadListener.onDownloadStart("https://outro.gov.br/a.pdf", "UA", null, null, 1)
        assertEquals(1, downloads().requestCount)
    }

    @Test
    fun `erro mostra o painel e tentar de novo recarrega, ou reabre o inicio apos POST e 419`() {
        falhar()
        assertTrue(tela.painel())
        // After a GET failure, retry is expected to reload, as PoliticaRecarga gives RECARREGAR.
        clicar(R.id.botao_tentar_novamente)
        assertEquals(1, sw.reloadInvocations)
        // After a failed POST a reload would resubmit the form, so retry loads INICIO instead.
        http(500, "POST")
        clicar(R.id.botao_tentar_novamente)
        assertEquals(INICIO, sw.lastLoadedUrl)
        w.loadUrl("$INICIO/x")
        // A 419 on a GET is expected to reopen the start on its own, without the button.
        http(419)
        ocioso()
        assertEquals(INICIO, sw.lastLoadedUrl)
    }

    @Test
    fun `403 mostra a restricao com Sair, e o botao volta ao inicio`() {
        w.loadUrl("$INICIO/x")
        // A 403 shows the panel with Sair visible, and retry goes to the start instead of
        // reloading.
        http(403)
        assertTrue(tela.painel())
        assertEquals(View.VISIBLE, tela.view(R.id.botao_sair).visibility)
        clicar(R.id.botao_tentar_novamente)
        assertEquals(INICIO, sw.lastLoadedUrl)
    }

    @Test
    fun `sair envia o logout da pagina, ou apaga os cookies e reabre o inicio`() {
        CookieManager.getInstance().setCookie("https://$DOMINIO", "sessao=1")
        // The 403 is only a way to show the panel with its Sair button.
        http(403)
        clicar(R.id.botao_sair)
        assertTrue(sw.lastEvaluatedJavascript.contains("/logout"))
        // Plays the page script answering "false". The activity is then expected to clear the
        // cookies and load INICIO itself.
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        ocioso()
        assertNull(CookieManager.getInstance().getCookie("https://$DOMINIO"))
        assertEquals(INICIO, sw.lastLoadedUrl)
    }

    @Test
    fun `depois do login um endereco fora da area reabre o inicio uma vez`() {
        // Finishing on /login marks the next navigation as coming from the login.
        cliente.onPageFinished(w, "https://$DOMINIO/login")
        w.loadUrl("https://$DOMINIO/perfil")
        // "/perfil" is RESTRITO, and right after the login PosLogin asks for a reopen, so INICIO
        // is loaded instead of the panel.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/perfil")))
        ocioso()
        assertEquals(INICIO, sw.lastLoadedUrl)
        // The reopen has already happened, so the same address now shows the panel.
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://$DOMINIO/perfil")))
        assertTrue(tela.painel())
    }

    @Test
    fun `confirm da pagina vira dialogo e responde uma so vez`() {
        // onJsConfirm must return true to take over the confirm; a dialog button is then clicked,
        // and the looper runs.
        fun confirmar(botao: Int) = JsResult {}.also {
            assertTrue(sw.webChromeClient.onJsConfirm(w, INICIO, "Excluir?", it))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(botao).performClick()
            ocioso()
        }
        // The negative button must cancel the result.
        assertTrue(shadowOf(confirmar(AlertDialog.BUTTON_NEGATIVE)).wasCancelled())
        // OK, e o fechamento depois não cancela.
        assertFalse(shadowOf(confirmar(AlertDialog.BUTTON_POSITIVE)).wasCancelled())
    }

    @Test
    fun `menu recarrega, e o voltar volta no historico fora da raiz`() {
        // The reload menu item is expected to call reload once.
        shadowOf(tela).clickMenuItem(R.id.cw_menu_recarregar)
        assertEquals(1, sw.reloadInvocations)
        // The history is forced to allow going back. Away from the root, back must step back in
        // the history.
        sw.setCanGoBack(true)
        w.loadUrl("$INICIO/x")
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, sw.goBackInvocations)
        // At the start, which is a root, back is expected to finish the activity even though the
        // history could go back.
        w.loadUrl(INICIO)
        tela.onBackPressedDispatcher.onBackPressed()
        assertTrue(tela.isFinishing)
    }

    @Test
    fun `a volta da rede recarrega a pagina em erro`() {
        falhar()
        // Every registered network callback is told that a network is available. With the page in
        // error, one reload and a hidden panel are expected.
        shadowOf(tela.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        ocioso()
        assertEquals(1, sw.reloadInvocations)
        assertFalse(tela.painel())
    }

    @Test
    fun `queda do renderizador cria outro WebView no inicio`() {
        // Returning true tells the WebView that the app handled the renderer loss. A new WebView
        // is expected in the container, loading the start.
        assertTrue(cliente.onRenderProcessGone(w, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertNotSame(w, tela.webView())
        assertEquals(INICIO, shadowOf(tela.webView()).lastLoadedUrl)
    }

    @Test
    fun `no painel a tela fica acesa e o historico e limpo`() {
        // In this area the start is also the panel path, so finishing it is expected to keep the
        // screen on and to clear the history.
        cliente.onPageFinished(w, INICIO)
        assertTrue(tela.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(sw.wasClearHistoryCalled())
    }

    // Collects every JSON answer the voice sends back, in order.
    private val respostas = mutableListOf<String>()
    private var pedidosMicrofone = 0
    // The callback counts microphone requests instead of asking for the permission.
    private val voz = VozNativa(tela) { pedidosMicrofone++ }

    // Imitates the bridge: aceitar filters by origin and frame, accepted commands go to `voz`, and
    // a refused message returns null.
    private fun enviar(dados: String, origem: String = "https://$DOMINIO", principal: Boolean = true) =
        ProtocoloVoz.aceitar(dados, origem, principal, DOMINIO)?.also { voz.executar(it) { r -> respostas += r } }

    @Test
    fun `sem WEB_MESSAGE_LISTENER no Robolectric, o caminho do listener fala, dita, para e recusa outras origens`() {
        // Confirms that the feature is absent here, which is why the messages go through `enviar`
        // instead of the page.
        assertFalse(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Triggers a successful init by hand, so `pronta` becomes true and the progress listener
        // is installed.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        enviar("""{"acao":"falar","texto":"Bom dia"}""")
        // The answer is posted to the UI thread by fim, so the looper must run before it is
        // checked.
        ocioso()
        assertEquals("Bom dia", tts.lastSpokenText)
        assertEquals("""{"acao":"falar","ok":true}""", respostas.last())
        enviar("""{"acao":"ditar"}""")
        // Without RECORD_AUDIO the responder is parked and the microphone is requested once.
        assertEquals(1, pedidosMicrofone)
        // A refusal that is not blocked answers "microfone_negado" to the parked responder.
        voz.permissaoRespondida(concedida = false, bloqueada = false)
        assertEquals("""{"acao":"ditar","ok":false,"erro":"microfone_negado"}""", respostas.last())
        shadowOf(tela.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission granted, dictation starts right away, and the recognizer's result
        // becomes the answer.
        enviar("""{"acao":"ditar"}""")
        val resultados = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("olá")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(resultados)
        assertEquals("""{"acao":"ditar","ok":true,"texto":"olá"}""", respostas.last())
        // Stops the speech; no dictation is open any more, so no answer is added.
        voz.pararTudo()
        assertTrue(tts.isStopped)
        val falar = """{"acao":"falar","texto":"x"}"""
        // Another origin, a frame that is not the main one, and an unknown "acao" all give null,
        // so no command runs.
        assertNull(enviar(falar, origem = "https://outra.leg.br"))
        assertNull(enviar(falar, principal = false))
        assertNull(enviar("""{"acao":"apagar"}"""))
    }
}
