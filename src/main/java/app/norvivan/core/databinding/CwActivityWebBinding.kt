/*
 * Looks up every view of the inflated layout once, when the binding is built, and keeps each one
 * in a field. The constructor is private, so `inflate` is the only way to get one. The `!!` on
 * each lookup makes a missing id fail at construction instead of at first use.
 */
package app.norvivan.core.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.norvivan.core.R

import com.google.android.material.appbar.MaterialToolbar

/** As views de `cw_activity_web.xml`, como o gerador de view binding as daria. */
class CwActivityWebBinding private constructor(val root: LinearLayout) {
    val barra: MaterialToolbar = root.findViewById(R.id.barra)!!
    val progresso: ProgressBar = root.findViewById(R.id.progresso)!!
    val containerWeb: FrameLayout = root.findViewById(R.id.container_web)!!
    val painelErro: LinearLayout = root.findViewById(R.id.painel_erro)!!
    val textoErro: TextView = root.findViewById(R.id.texto_erro)!!
    val botaoTentarNovamente: Button = root.findViewById(R.id.botao_tentar_novamente)!!
    val botaoSair: Button = root.findViewById(R.id.botao_sair)!!
    val botaoConfiguracoes: Button = root.findViewById(R.id.botao_configuracoes)!!

    companion object {
        /**
         * Inflates with no parent and does not attach, so the caller sets `root` as the content
         * view; the cast requires the layout's root to be a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            CwActivityWebBinding(inflater.inflate(R.layout.cw_activity_web, null, false) as LinearLayout)
    }
}
