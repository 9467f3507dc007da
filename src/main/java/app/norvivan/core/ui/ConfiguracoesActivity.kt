package app.norvivan.core.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import app.norvivan.core.ConfigApp
import app.norvivan.core.R
import app.norvivan.core.web.WebActivity

import com.google.android.material.switchmaterial.SwitchMaterial

/** Configurações: tela cheia, "Recarregar" e "Sair" (entregues à `WebActivity` em `onNewIntent`). */
class ConfiguracoesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cw_activity_configuracoes)
        val chave = ActivityCompat.requireViewById<SwitchMaterial>(this, R.id.chave_tela_cheia)
        chave.isChecked = ConfigApp.de(this).telaCheia
        chave.setOnCheckedChangeListener { _, ligada ->
            ConfigApp.salvarTelaCheia(this, ligada)
            // A WebActivity só lê a tela cheia ao ser criada: reabre uma nova.
            startActivity(Intent(this, WebActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        ActivityCompat.requireViewById<Button>(this, R.id.botao_recarregar).setOnClickListener { pedir(WebActivity.ACAO_RECARREGAR) }
        ActivityCompat.requireViewById<Button>(this, R.id.botao_sair).setOnClickListener { pedir(WebActivity.ACAO_SAIR) }
    }

    /** Reabre a `WebActivity` em execução com a ação pedida. */
    private fun pedir(acao: String) {
        startActivity(
            Intent(this, WebActivity::class.java)
                .putExtra(WebActivity.EXTRA_ACAO, acao)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    companion object {
        /** Atalho do ícone do app para esta tela: na tela cheia não há barra com menu. */
        fun publicarAtalho(context: Context) {
            ShortcutManagerCompat.pushDynamicShortcut(
                context,
                ShortcutInfoCompat.Builder(context, "configuracoes")
                    .setShortLabel(context.getString(R.string.cw_configuracoes))
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .setIntent(Intent(Intent.ACTION_VIEW, null, context, ConfiguracoesActivity::class.java))
                    .build(),
            )
        }
    }
}
