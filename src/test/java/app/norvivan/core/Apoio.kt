/*
 * Robolectric helpers shared by the UI and web tests. They open WebActivity with a saved test
 * câmara, reach its WebView and views, build fake main-frame requests, and run the main looper
 * until pending work is done.
 */
package app.norvivan.core

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.*
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import app.norvivan.core.camara.*
import app.norvivan.core.web.WebActivity

import org.robolectric.*
import org.robolectric.Shadows.shadowOf

const val DOMINIO = "teste.leg.br"
const val INICIO = "https://$DOMINIO/vereador"

/** Salva a câmara de teste e abre a WebActivity. */
fun abrirWeb() = Robolectric.buildActivity(WebActivity::class.java).also {
    // Saved before setup, so the activity already finds the câmara when it is created.
    CamaraRepositorio(RuntimeEnvironment.getApplication()).salvar(InfoCamara("Câmara de Teste", DOMINIO, "/vereador"))
    it.setup()
}

/**
 * Expects the WebView to be the first child of container_web.
 */
fun WebActivity.webView() = findViewById<FrameLayout>(R.id.container_web)!!.getChildAt(0) as WebView

fun AppCompatActivity.view(id: Int) = findViewById<View>(id)!!

fun WebActivity.painel() = view(R.id.painel_erro).visibility == View.VISIBLE

fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

fun pedido(url: String, metodo: String = "GET") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = metodo
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Roda o laço principal até [pronto] dar algo (a rede responde em outra thread). */
fun <T> esperar(pronto: () -> T?): T {
    // Up to 200 rounds with 25 ms sleeps, about 5 s plus looper time, before failing with "tempo
    // esgotado".
    repeat(200) {
        ocioso()
        // The first non-null value ends the wait and is returned.
        pronto()?.let { return it }
        Thread.sleep(25)
    }
    error("tempo esgotado")
}
