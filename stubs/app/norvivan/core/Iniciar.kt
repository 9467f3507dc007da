package app.norvivan.core

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import app.norvivan.core.ui.EscolherCamaraActivity
import app.norvivan.core.web.WebActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Inicia o app no Robolectric pela tela de entrada, com o [ServidorCamara] rodando, digita o
 * domínio (`-Ddominio=…`) e mostra o que cada tela exibe. Fora dos testes: `mvn test -Dtest=Iniciar`.
 */
@RunWith(RobolectricTestRunner::class)
class Iniciar {

    @Test
    fun iniciar() = ServidorCamara("camara.exemplo.leg.br", "Câmara Municipal de Exemplo", mapOf("vereador" to "/vereador")).use {
        val inicio = Robolectric.buildActivity(EscolherCamaraActivity::class.java).setup().get()
        inicio.findViewById<EditText>(R.id.campo_dominio)!!.setText(System.getProperty("dominio", "camara.exemplo.leg.br"))
        inicio.findViewById<Button>(R.id.botao_entrar)!!.performClick()
        val mensagem = inicio.findViewById<TextView>(R.id.texto_mensagem)!!
        val web = esperar { shadowOf(inicio).nextStartedActivity ?: mensagem.text.takeIf { it.isNotEmpty() } }
        if (web !is android.content.Intent) return println("Tela de entrada: $web")
        val tela = Robolectric.buildActivity(WebActivity::class.java, web).setup().get()
        println("WebActivity: ${tela.supportActionBar?.title} — ${shadowOf(tela.webView()).lastLoadedUrl}")
    }
}
