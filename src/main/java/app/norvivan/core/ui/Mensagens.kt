package app.norvivan.core.ui

import android.content.Context

import app.norvivan.core.R
import app.norvivan.core.camara.Falha

/** O texto de cada falha de validação da câmara. */
fun Falha.mensagem(context: Context): String = context.getString(
    when (this) {
        Falha.NAO_AUTORIZADO -> R.string.cw_falha_nao_autorizado
        Falha.SEM_CONEXAO -> R.string.cw_falha_sem_conexao
        Falha.NAO_CAMARA -> R.string.cw_falha_nao_camara
    },
)
