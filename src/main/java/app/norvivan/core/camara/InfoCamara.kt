package app.norvivan.core.camara

/**
 * @param nome nome da câmara (título da janela).
 * @param dominio host do sistema da câmara, sem esquema nem porta.
 * @param caminhoModulo caminho do módulo deste app no servidor da câmara ("" quando não há).
 */
data class InfoCamara(val nome: String, val dominio: String, val caminhoModulo: String)
