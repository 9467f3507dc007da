package app.norvivan.core.web

/** Se o login mandou para fora da área, o início é reaberto, uma vez. */
object PosLogin {

    fun deveReabrirPainel(
        area: AreaDoApp.Area,
        decisao: NavegacaoGuard.Decisao,
        vindoDoLogin: Boolean,
        reabriuAposLogin: Boolean,
    ): Boolean = vindoDoLogin && !reabriuAposLogin && area.painel != null &&
        decisao == NavegacaoGuard.Decisao.RESTRITO
}
