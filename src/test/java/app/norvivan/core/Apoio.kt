package app.norvivan.core

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import app.norvivan.core.camara.CamaraRepositorio
import app.norvivan.core.camara.InfoCamara
import app.norvivan.core.web.WebActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val DOMINIO = "teste.leg.br"
const val INICIO = "https://$DOMINIO/vereador"

/** Salva a câmara de teste e abre a WebActivity como o app a abre. */
fun abrirWeb(caminhoModulo: String = "/vereador") = Robolectric.buildActivity(WebActivity::class.java).also {
    CamaraRepositorio(RuntimeEnvironment.getApplication()).salvar(InfoCamara("Câmara de Teste", DOMINIO, caminhoModulo))
    it.setup()
}

fun WebActivity.webView() = findViewById<FrameLayout>(R.id.container_web)!!.getChildAt(0) as WebView

fun pedido(url: String, metodo: String = "GET") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = metodo
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Roda o laço principal até [pronto] dar algo (as corrotinas esperam a rede em outra thread). */
fun <T> esperar(pronto: () -> T?): T {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        pronto()?.let { return it }
        Thread.sleep(25)
    }
    error("tempo esgotado")
}
