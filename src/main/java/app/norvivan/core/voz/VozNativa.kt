package app.norvivan.core.voz

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * Fala (TextToSpeech) e ditado (SpeechRecognizer) em português do Brasil para a página.
 * O microfone só é pedido quando um ditado é pedido ([pedirMicrofone]).
 */
class VozNativa(private val activity: Activity, private val pedirMicrofone: () -> Unit) {

    private var tts: TextToSpeech? = null
    private var ttsPronto = false
    private var proximaFala = 0

    /** Falas à espera do fim (ou do TextToSpeech ficar pronto), por id: texto e resposta. */
    private val falas = LinkedHashMap<String, Pair<String, (String) -> Unit>>()

    private var reconhecedor: SpeechRecognizer? = null
    private var ditado: ((String) -> Unit)? = null

    /** Ditado guardado enquanto a permissão do microfone é pedida. */
    private var ditadoPendente: ((String) -> Unit)? = null

    fun executar(comando: ProtocoloVoz.Comando, responder: (String) -> Unit) {
        when (comando) {
            is ProtocoloVoz.Comando.Falar -> {
                val id = "fala${proximaFala++}"
                falas[id] = comando.texto to responder
                val t = tts ?: TextToSpeech(activity) { activity.runOnUiThread { ttsIniciado(it) } }.also { tts = it }
                if (ttsPronto) t.speak(comando.texto, TextToSpeech.QUEUE_ADD, null, id)
            }
            ProtocoloVoz.Comando.Ditar ->
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    ditar(responder)
                } else {
                    ditadoPendente = responder
                    pedirMicrofone()
                }
            ProtocoloVoz.Comando.Parar -> {
                pararTudo()
                responder(ProtocoloVoz.ok("parar"))
            }
        }
    }

    /** Resposta do pedido do microfone: roda o ditado guardado, ou responde o motivo da recusa. */
    fun permissaoRespondida(concedida: Boolean, bloqueada: Boolean) {
        val responder = ditadoPendente ?: return
        ditadoPendente = null
        if (concedida) ditar(responder)
        else responder(ProtocoloVoz.erro("ditar", if (bloqueada) "microfone_bloqueado" else "microfone_negado"))
    }

    private fun ttsIniciado(status: Int) {
        val t = tts ?: return
        if (status != TextToSpeech.SUCCESS) return responderFalas("tts_indisponivel")
        ttsPronto = true
        t.language = Locale("pt", "BR")
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = Unit
            override fun onDone(id: String) = fim(id, ProtocoloVoz.ok("falar"))
            @Deprecated("Deprecated in Java")
            override fun onError(id: String) = fim(id, ProtocoloVoz.erro("falar", "fala_falhou"))
        })
        for ((id, fala) in falas) t.speak(fala.first, TextToSpeech.QUEUE_ADD, null, id)
    }

    private fun fim(id: String, json: String) = activity.runOnUiThread { falas.remove(id)?.second?.invoke(json) }

    private fun responderFalas(motivo: String) {
        val pendentes = falas.values.toList()
        falas.clear()
        pendentes.forEach { it.second(ProtocoloVoz.erro("falar", motivo)) }
    }

    private fun ditar(responder: (String) -> Unit) {
        val r = reconhecedor ?: SpeechRecognizer.createSpeechRecognizer(activity).also {
            it.setRecognitionListener(Ouvinte())
            reconhecedor = it
        }
        ditado = responder
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"),
        )
    }

    private fun responderDitado(json: String) {
        val responder = ditado ?: return
        ditado = null
        responder(json)
    }

    /** Para a fala e o ditado em andamento (ao pausar a tela ou perder o renderizador). */
    fun pararTudo() {
        tts?.stop()
        reconhecedor?.cancel()
        responderFalas("interrompido")
        responderDitado(ProtocoloVoz.erro("ditar", "interrompido"))
    }

    /** Para tudo e libera o TextToSpeech e o reconhecedor. */
    fun destruir() {
        pararTudo()
        ditadoPendente = null
        tts?.shutdown()
        tts = null
        ttsPronto = false
        reconhecedor?.destroy()
        reconhecedor = null
    }

    private inner class Ouvinte : RecognitionListener {
        override fun onResults(resultados: Bundle) {
            val texto = resultados.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            responderDitado(
                if (texto.isNullOrBlank()) ProtocoloVoz.erro("ditar", "sem_resultado") else ProtocoloVoz.ok("ditar", texto),
            )
        }

        override fun onError(erro: Int) = responderDitado(ProtocoloVoz.erro("ditar", "reconhecimento_$erro"))
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rms: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(parciais: Bundle?) = Unit
        override fun onEvent(tipo: Int, params: Bundle?) = Unit
    }
}
