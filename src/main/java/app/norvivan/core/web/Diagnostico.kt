package app.norvivan.core.web

import android.content.Context
import android.util.Log

/** Registro das quedas do renderizador do WebView. */
object Diagnostico {

    fun registrarQuedaRenderizador(context: Context, caiu: Boolean) {
        Log.w("Diagnostico", "${context.packageName}: renderizador do WebView " + if (caiu) "caiu" else "encerrado pelo sistema")
    }
}
