package app.norvivan.core.camara

/** A câmara: nome (título da janela), host (sem esquema nem porta) e caminho do módulo ("" sem ele). */
data class InfoCamara(val nome: String, val dominio: String, val caminhoModulo: String)
