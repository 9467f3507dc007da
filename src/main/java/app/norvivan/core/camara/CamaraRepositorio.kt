package app.norvivan.core.camara

import android.content.Context

import app.norvivan.core.ConfigApp

/** A câmara escolhida, guardada nas preferências do app. */
class CamaraRepositorio(context: Context) {

    private val prefs = ConfigApp.preferencias(context)

    /** A câmara salva, ou null enquanto nenhuma foi escolhida. */
    fun atual(): InfoCamara? {
        val dominio = prefs.getString(DOMINIO, null) ?: return null
        return InfoCamara(prefs.getString(NOME, null).orEmpty(), dominio, prefs.getString(MODULO, null).orEmpty())
    }

    fun salvar(info: InfoCamara) {
        prefs.edit()
            .putString(NOME, info.nome)
            .putString(DOMINIO, info.dominio)
            .putString(MODULO, info.caminhoModulo)
            .apply()
    }

    private companion object {
        const val NOME = "camara_nome"
        const val DOMINIO = "camara_dominio"
        const val MODULO = "camara_caminho_modulo"
    }
}
