package app.norvivan.core

import android.content.Context
import android.content.SharedPreferences

import app.norvivan.core.web.AreaDoApp
import app.norvivan.vereador.BuildConfig

/** Configuração do app: a dos recursos de cada build e a tela cheia escolhida pelo usuário. */
class ConfigApp private constructor(
    val modo: AreaDoApp.Modo,
    val modulo: String,
    val nomeModulo: String,
    val municipal: Boolean,
    val prefixosDemonstracao: List<String>,
    val prefixosExtras: List<String>,
    val telaCheia: Boolean,
) {
    /** O app e a versão: no fim do user agent do WebView e na descoberta. */
    val userAgent = "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}"

    companion object {
        private const val TELA_CHEIA = "tela_cheia"

        fun de(context: Context): ConfigApp {
            val r = context.resources
            return ConfigApp(
                if (r.getString(R.string.cw_modo_area) == "demonstracao") AreaDoApp.Modo.DEMONSTRACAO
                else AreaDoApp.Modo.AUTENTICADO,
                r.getString(R.string.cw_modulo),
                r.getString(R.string.cw_nome_modulo),
                r.getBoolean(R.bool.cw_municipal),
                r.getStringArray(R.array.cw_prefixos_demonstracao).toList(),
                r.getStringArray(R.array.cw_prefixos_extras).toList(),
                preferencias(context).getBoolean(TELA_CHEIA, false),
            )
        }

        /** Grava a escolha de tela cheia (lida pela `WebActivity` ao ser criada). */
        fun salvarTelaCheia(context: Context, ligada: Boolean) {
            preferencias(context).edit().putBoolean(TELA_CHEIA, ligada).apply()
        }

        /** As preferências do app: a câmara e a tela cheia. */
        fun preferencias(context: Context): SharedPreferences =
            context.getSharedPreferences("cw_app", Context.MODE_PRIVATE)
    }
}
