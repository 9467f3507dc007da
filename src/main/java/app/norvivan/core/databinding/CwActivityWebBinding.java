package app.norvivan.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.norvivan.core.R;

import com.google.android.material.appbar.MaterialToolbar;

/** Vínculo das views de {@code cw_activity_web.xml}, como o gerador de view binding o faria. */
public final class CwActivityWebBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar barra;
    public final ProgressBar progresso;
    public final FrameLayout containerWeb;
    public final LinearLayout painelErro;
    public final TextView textoErro;
    public final Button botaoTentarNovamente;
    public final Button botaoSair;
    public final Button botaoConfiguracoes;

    private CwActivityWebBinding(LinearLayout rootView) {
        this.rootView = rootView;
        barra = rootView.findViewById(R.id.barra);
        progresso = rootView.findViewById(R.id.progresso);
        containerWeb = rootView.findViewById(R.id.container_web);
        painelErro = rootView.findViewById(R.id.painel_erro);
        textoErro = rootView.findViewById(R.id.texto_erro);
        botaoTentarNovamente = rootView.findViewById(R.id.botao_tentar_novamente);
        botaoSair = rootView.findViewById(R.id.botao_sair);
        botaoConfiguracoes = rootView.findViewById(R.id.botao_configuracoes);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static CwActivityWebBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.cw_activity_web, null, false);
        return new CwActivityWebBinding((LinearLayout) root);
    }
}
