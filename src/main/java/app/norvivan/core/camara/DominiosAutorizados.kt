package app.norvivan.core.camara

import android.content.Context

import app.norvivan.core.R

/** Os domínios em que uma câmara pode estar (ex.: `leg.br`): o próprio ou um subdomínio. */
class DominiosAutorizados(private val dominios: List<String>) {

    fun autoriza(dominio: String): Boolean =
        HOST.matches(dominio) && dominios.any { dominio == it || dominio.endsWith(".$it") }

    companion object {
        private val HOST = Regex("[a-z0-9.-]+")

        fun carregar(context: Context) =
            DominiosAutorizados(context.resources.getStringArray(R.array.cw_dominios_autorizados).toList())
    }
}
