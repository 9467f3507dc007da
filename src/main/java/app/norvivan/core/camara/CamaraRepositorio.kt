package app.norvivan.core.camara

import android.content.Context

import app.norvivan.core.ConfigApp

/** A câmara escolhida, guardada nas preferências do app. */
class CamaraRepositorio(context: Context) {

    private val prefs = ConfigApp.preferencias(context)

    /** A câmara salva, ou null enquanto nenhuma foi escolhida. */
    fun atual(): InfoCamara? {
        val dominio = prefs.getString("camara_dominio", null) ?: return null
        return InfoCamara(prefs.getString("camara_nome", "")!!, dominio, prefs.getString("camara_modulo", "")!!)
    }

    fun salvar(info: InfoCamara) {
        prefs.edit()
            .putString("camara_nome", info.nome)
            .putString("camara_dominio", info.dominio)
            .putString("camara_modulo", info.caminhoModulo)
            .apply()
    }
}
