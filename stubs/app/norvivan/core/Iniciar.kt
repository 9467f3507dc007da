package app.norvivan.core

import android.content.Intent
import android.widget.EditText
import android.widget.TextView

import app.norvivan.core.ui.EscolherCamaraActivity
import app.norvivan.core.web.WebActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Digita o domínio na tela de entrada e toca o botão: dá a WebActivity pedida ou a mensagem mostrada. */
fun entrar(inicio: EscolherCamaraActivity, dominio: String): Any {
    inicio.findViewById<EditText>(R.id.campo_dominio)!!.setText(dominio)
    inicio.view(R.id.botao_entrar).performClick()
    val texto = inicio.findViewById<TextView>(R.id.texto_mensagem)!!
    return esperar { shadowOf(inicio).nextStartedActivity ?: texto.text.takeIf { it.isNotEmpty() } }
}

/** O app no Robolectric pela tela de entrada, com o [ServidorCamara]: `mvn test -Dtest=Iniciar -Ddominio=…`. */
@RunWith(RobolectricTestRunner::class)
class Iniciar {

    @Test
    fun iniciar() = ServidorCamara("camara.exemplo.leg.br", "Câmara Municipal de Exemplo", mapOf("vereador" to "/vereador")).use {
        val web = entrar(Robolectric.setupActivity(EscolherCamaraActivity::class.java), System.getProperty("dominio", "camara.exemplo.leg.br"))
        if (web !is Intent) return println("Tela de entrada: $web")
        val tela = Robolectric.buildActivity(WebActivity::class.java, web).setup().get()
        println("WebActivity: ${tela.supportActionBar?.title} — ${shadowOf(tela.webView()).lastLoadedUrl}")
    }
}
