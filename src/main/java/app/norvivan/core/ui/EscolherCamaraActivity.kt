/*
 * Entry screen that takes a typed domain, runs it through ValidadorCamara inside the lifecycle
 * scope, saves an accepted câmara in CamaraRepositorio and starts WebActivity. A refusal shows the
 * text of its Falha under the field. When a câmara is already saved, its domain fills the field
 * and WebActivity starts at once, but only on a fresh start. Each click builds a new ConfigApp and
 * validator, so the resources are read again on every attempt.
 */
package app.norvivan.core.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import app.norvivan.core.ConfigApp
import app.norvivan.core.R
import app.norvivan.core.camara.CamaraRepositorio
import app.norvivan.core.camara.DescobertaCliente
import app.norvivan.core.camara.DominiosAutorizados
import app.norvivan.core.camara.Resultado
import app.norvivan.core.camara.ValidadorCamara
import app.norvivan.core.web.WebActivity

import kotlinx.coroutines.launch

/** Início: valida e salva a câmara e abre a `WebActivity` (direto, com uma já salva). */
class EscolherCamaraActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cw_activity_escolher_camara)
        val campo = ActivityCompat.requireViewById<EditText>(this, R.id.campo_dominio)
        val texto = ActivityCompat.requireViewById<TextView>(this, R.id.texto_mensagem)
        val botao = ActivityCompat.requireViewById<Button>(this, R.id.botao_entrar)
        val repositorio = CamaraRepositorio(this)
        repositorio.atual()?.let {
            campo.setText(it.dominio)
            // A non-null savedInstanceState means the activity is being recreated, for example
            // after rotation; the check keeps WebActivity from being started again each time,
            // while the field is still refilled.
            if (savedInstanceState == null) abrirSistema()
        }
        botao.setOnClickListener {
            val digitado = campo.text.toString().trim()
            // Input that is blank after trimming shows the empty-field message and never reaches
            // validation or the network.
            if (digitado.isEmpty()) {
                texto.setText(R.string.cw_camara_vazio)
                return@setOnClickListener
            }
            val cfg = ConfigApp.de(this)
            // Clears the message from an earlier attempt before the new one starts.
            texto.text = ""
            // validar suspends while DescobertaCliente waits on the network; lifecycleScope
            // cancels it if the activity is destroyed.
            lifecycleScope.launch {
                val r = ValidadorCamara(
                    DominiosAutorizados.carregar(this@EscolherCamaraActivity), DescobertaCliente(cfg.userAgent), cfg.modulo,
                ).validar(digitado)
                when (r) {
                    is Resultado.Ok -> {
                        // Saved before opening, so a later launch of this screen finds it in
                        // onCreate and goes straight to the system.
                        repositorio.salvar(r.info)
                        abrirSistema()
                    }
                    is Resultado.Erro -> texto.text = r.falha.mensagem(this@EscolherCamaraActivity)
                }
            }
        }
    }

    private fun abrirSistema() {
        startActivity(Intent(this, WebActivity::class.java))
    }
}
