package app.norvivan.core.web

import android.content.Context
import android.util.Log

import app.norvivan.core.ConfigApp

/** Registro das quedas do renderizador do WebView. */
object Diagnostico {

    private const val TAG = "Diagnostico"
    private const val QUEDAS = "quedas_renderizador"

    fun registrarQuedaRenderizador(context: Context, caiu: Boolean) {
        Log.w(TAG, if (caiu) "O renderizador do WebView caiu" else "O sistema encerrou o renderizador do WebView")
        val p = ConfigApp.preferencias(context)
        p.edit().putInt(QUEDAS, p.getInt(QUEDAS, 0) + 1).apply()
    }
}
