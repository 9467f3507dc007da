/*
 * Carries out the page's voice commands with Android TextToSpeech and SpeechRecognizer, and
 * answers each one through its responder with a JSON string from ProtocoloVoz. Speech answers are
 * matched by utterance id in `falas`. One dictation responder is held in `ditado`, and one that is
 * waiting for microphone permission is held in `ditadoPendente`. The owner requests the permission
 * when `pedirMicrofone` runs, then reports the outcome to permissaoRespondida. TTS can be used
 * only after its asynchronous init sets `pronta`. pararTudo stops both engines and answers any
 * open dictation with "interrompido"; destruir also releases them.
 */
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

/** Fala e ditado em português do Brasil para a página; o microfone só é pedido no uso. */
class VozNativa(private val activity: Activity, private val pedirMicrofone: () -> Unit) {

    /**
     * Source of unique utterance ids: "fala0", "fala1", and so on. It is never reset.
     */
    private var proximaFala = 0

    /** Falas à espera do fim, por id (a fala é criada com a ponte, antes do 1º pedido). */
    private val falas = HashMap<String, (String) -> Unit>()

    /**
     * The init result is handed to the UI thread, where iniciada sets `pronta` and installs the
     * progress listener.
     */
    private val tts = TextToSpeech(activity) { activity.runOnUiThread { iniciada(it) } }
    private var pronta = false
    /**
     * Created on the first dictation and reused by every later one.
     */
    private var reconhecedor: SpeechRecognizer? = null
    private var ditado: ((String) -> Unit)? = null

    /** Ditado guardado enquanto a permissão do microfone é pedida. */
    private var ditadoPendente: ((String) -> Unit)? = null

    fun executar(comando: ProtocoloVoz.Comando, responder: (String) -> Unit) {
        when (comando) {
            is ProtocoloVoz.Comando.Falar -> {
                // The responder is registered under its id before speak is called, so a completion
                // callback for that id can find it.
                val id = "fala${proximaFala++}"
                falas[id] = responder
                // If TTS is not initialised or speak does not return SUCCESS, the same id is
                // finished at once with "fala_indisponivel". QUEUE_ADD puts the text after any
                // speech already queued instead of cutting it off.
                if (!pronta || tts.speak(comando.texto, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
                    fim(id, ProtocoloVoz.erro("falar", "fala_indisponivel"))
                }
            }
            // With RECORD_AUDIO granted, dictation starts now. Otherwise the responder is parked
            // until permissaoRespondida settles it.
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
        // Returns when nothing is parked. The parked responder is cleared before it is used, so a
        // repeated call does nothing.
        val responder = ditadoPendente ?: return
        ditadoPendente = null
        if (concedida) ditar(responder)
        else responder(ProtocoloVoz.erro("ditar", if (bloqueada) "microfone_bloqueado" else "microfone_negado"))
    }

    private fun iniciada(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        pronta = true
        // Runs only after a successful init. With a failed status `pronta` stays false, and every
        // Falar answers "fala_indisponivel".
        tts.language = Locale("pt", "BR")
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = Unit
            override fun onDone(id: String) = fim(id, ProtocoloVoz.ok("falar"))
            override fun onStop(id: String, interrompida: Boolean) = fim(id, ProtocoloVoz.erro("falar", "interrompido"))
            override fun onError(id: String) = fim(id, ProtocoloVoz.erro("falar", "fala_falhou"))
        })
    }

    /**
     * The entry is removed before it is invoked, so each id is answered at most once on the UI
     * thread, even if several callbacks arrive for it.
     */
    private fun fim(id: String, json: String) = activity.runOnUiThread { falas.remove(id)?.invoke(json) }

    private fun ditar(responder: (String) -> Unit) {
        ditado = responder
        // Reuses the existing recognizer, or creates one and attaches the listener once.
        val r = reconhecedor ?: SpeechRecognizer.createSpeechRecognizer(activity).also {
            it.setRecognitionListener(Ouvinte())
            reconhecedor = it
        }
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"),
        )
    }

    /**
     * Takes the responder and clears it before calling, so each dictation gets one answer. When no
     * dictation is open the call does nothing, which lets pararTudo call it unconditionally.
     */
    private fun responderDitado(json: String) {
        val responder = ditado ?: return
        ditado = null
        responder(json)
    }

    /** Para a fala e o ditado (ao pausar a tela ou perder o renderizador). */
    fun pararTudo() {
        tts.stop()
        reconhecedor?.cancel()
        // Answers an open dictation; a responder still waiting for permission is left in place.
        responderDitado(ProtocoloVoz.erro("ditar", "interrompido"))
    }

    fun destruir() {
        pararTudo()
        // A responder still waiting for permission is dropped without an answer.
        ditadoPendente = null
        tts.shutdown()
        reconhecedor?.destroy()
    }

    private inner class Ouvinte : RecognitionListener {
        override fun onResults(resultados: Bundle) {
            // Only the first candidate is used. A missing list or a blank text gives
            // "sem_resultado".
            val texto = resultados.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            responderDitado(
                if (texto.isNullOrBlank()) ProtocoloVoz.erro("ditar", "sem_resultado") else ProtocoloVoz.ok("ditar", texto),
            )
        }

        /**
         * The raw error code is appended to the reason: an error of 3 gives "reconhecimento_3".
         */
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
