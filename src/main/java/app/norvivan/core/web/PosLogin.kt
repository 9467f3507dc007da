package app.norvivan.core.web

/** Depois do login, o servidor pode mandar para fora da área: então o início é reaberto, uma vez. */
object PosLogin {

    fun deveReabrirPainel(
        area: AreaDoApp.Area,
        decisao: NavegacaoGuard.Decisao,
        vindoDoLogin: Boolean,
        reabriuAposLogin: Boolean,
    ): Boolean = vindoDoLogin && !reabriuAposLogin && area.painel != null &&
        decisao == NavegacaoGuard.Decisao.RESTRITO
}
