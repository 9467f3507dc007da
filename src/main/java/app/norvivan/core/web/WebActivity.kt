package app.norvivan.core.web

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import app.norvivan.core.ConfigApp
import app.norvivan.core.R
import app.norvivan.core.camara.Abertura
import app.norvivan.core.camara.CamaraRepositorio
import app.norvivan.core.camara.DescobertaCliente
import app.norvivan.core.camara.DominiosAutorizados
import app.norvivan.core.camara.InfoCamara
import app.norvivan.core.camara.Resultado
import app.norvivan.core.camara.ValidadorCamara
import app.norvivan.core.databinding.CwActivityWebBinding
import app.norvivan.core.ui.ConfiguracoesActivity
import app.norvivan.core.ui.mensagem
import app.norvivan.core.voz.ProtocoloVoz
import app.norvivan.core.voz.VozNativa

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

/**
 * Janela principal: o sistema da câmara dentro de um WebView.
 *
 * Toda página passa pelo `NavegacaoGuard` (https no domínio da câmara e na área permitida);
 * arquivos vão ao gerenciador de downloads; em caso de erro/sem conexão a tela mostra uma
 * mensagem com a opção de tentar novamente.
 *
 * A voz nativa (`ProtocoloVoz`) só é instalada quando o recurso está ligado E a conta está
 * autenticada.
 */
class WebActivity : AppCompatActivity() {

    private val autenticado get() = cfg.modo == AreaDoApp.Modo.AUTENTICADO
    private val telaCheia get() = cfg.telaCheia

    private lateinit var b: CwActivityWebBinding
    private lateinit var camara: InfoCamara
    private lateinit var cfg: ConfigApp
    private lateinit var area: AreaDoApp.Area
    private lateinit var guard: NavegacaoGuard
    private var web: WebView? = null
    private lateinit var dominio: String
    private lateinit var urlInicial: String

    /** Ponte de voz nativa, criada sob demanda. */
    private var voz: VozNativa? = null

    /** A permissão do microfone só é pedida no momento do uso (falar/ditar). */
    private val pedidoMicrofone: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedida ->
        voz?.permissaoRespondida(
            concedida,
            !concedida &&
                !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO),
        )
    }

    /** A falha foi de um envio de formulário? Então o recarregar não pode "tentar de novo". */
    private var falhaFoiPost = false

    /** Há uma mensagem de erro/restrição/suspensão visível no lugar do painel. */
    private var falhou = false

    /** A causa do impedimento é o PERFIL, não a rede: a recarga precisa ir ao início. */
    private var restrito = false

    /**
     * Suspensa: a revalidação do domínio falhou. O botão revalida em vez de recarregar, e só
     * volta ao conteúdo se o domínio voltar a ser aceito.
     */
    private var suspenso = false

    // Navegação pós-login: controla a reabertura do início logo depois de passar pelo /login.
    private var vindoDoLogin = false
    private var reabriuAposLogin = false

    private var redeCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        camara = CamaraRepositorio(this).atual() ?: run { finish(); return }
        cfg = ConfigApp.de(this)
        dominio = camara.dominio
        area = AreaDoApp.area(
            cfg.modo, camara.caminhoModulo, cfg.prefixosDemonstracao, cfg.modulo,
            cfg.municipal, cfg.prefixosExtras,
        ) ?: run {
            Toast.makeText(this, R.string.cw_web_area_restrita, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        guard = NavegacaoGuard(dominio, area)
        urlInicial = "https://$dominio${area.inicio}"

        if (telaCheia) {
            // Barras escuras com ícones claros.
            enableEdgeToEdge(
                SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT),
            )
        }
        b = CwActivityWebBinding.inflate(layoutInflater)
        setContentView(b.root)

        if (telaCheia) {
            b.barra.visibility = View.GONE
            b.root.setBackgroundColor(ContextCompat.getColor(this, R.color.cw_marinho))
            // Insets cuidando as barras do sistema
            ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
                // Tipos de barras que precisam de recuo
                val barras = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                            WindowInsetsCompat.Type.displayCutout()
                )
                // Mantém o conteúdo acima do teclado quando ele estiver aberto
                val teclado = insets.getInsets(WindowInsetsCompat.Type.ime())
                v.setPadding(
                    barras.left,
                    barras.top,
                    barras.right,
                    maxOf(barras.bottom, teclado.bottom),
                )
                WindowInsetsCompat.CONSUMED
            }
            ConfiguracoesActivity.publicarAtalho(this)
        } else {
            setSupportActionBar(b.barra)
            supportActionBar?.title = camara.nome
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        b.botaoTentarNovamente.setOnClickListener {
            if (suspenso) revalidar() else recarregar()
        }
        b.botaoSair.setOnClickListener { sair() }
        b.botaoConfiguracoes.setOnClickListener {
            startActivity(Intent(this, ConfiguracoesActivity::class.java))
        }

        criarWebView(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                // Na tela cheia, o back na raiz (e em telas de erro) abre o painel de opções
                // em vez de fechar a janela.
                val naRaiz = AreaDoApp.ehRaiz(area, w?.url?.let { Uri.parse(it)?.path }.orEmpty())
                when {
                    w != null && w.canGoBack() && !falhou && !naRaiz -> w.goBack()
                    telaCheia -> opcoesDoPainel()
                    else -> finish()
                }
            }
        })
        observarRede()
        if (telaCheia && savedInstanceState == null) {
            revalidar()
        }
    }

    // ---------------------------------------------------------------------------- WebView

    @SuppressLint("SetJavaScriptEnabled")
    private fun criarWebView(estado: Bundle?) {
        web = WebView(this).also { w ->
            b.containerWeb.addView(w, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            w.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                userAgentString = "$userAgentString ${cfg.userAgent}"
            }
            // Navegação segura onde o motor do aparelho suportar.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                WebSettingsCompat.setSafeBrowsingEnabled(w.settings, true)
            }
            // Renderizador com prioridade alta, dispensada quando a janela não está visível.
            w.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(w, false)
            }
            w.webViewClient = Cliente()
            w.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progresso: Int) {
                    b.progresso.visibility = if (progresso < 100) View.VISIBLE else View.GONE
                    b.progresso.progress = progresso
                }

                // Só no modo autenticado os alertas JS viram diálogos nativos; a página fica
                // pausada até o callback ser respondido.
                override fun onJsAlert(
                    view: WebView, url: String, mensagem: String, resultado: JsResult,
                ): Boolean {
                    return if (!autenticado) {
                        false
                    } else {
                        dialogoJs(mensagem, resultado, comCancelar = false)
                        true
                    }
                }

                override fun onJsConfirm(
                    view: WebView, url: String, mensagem: String, resultado: JsResult,
                ): Boolean {
                    if (!autenticado) return false
                    dialogoJs(mensagem, resultado, comCancelar = true)
                    return true
                }
            }
            w.setDownloadListener { url, ua, disposicao, mime, _ ->
                baixar(url, ua, disposicao, mime)
            }
            instalarPonteVoz(w)
            if (estado == null || w.restoreState(estado) == null) w.loadUrl(urlInicial)
        }
    }

    /**
     * Instala a ponte de voz nativa (somente se o recurso `cw_voz_luiz` está ligado e a conta
     * está autenticada) e expõe `window.NorviVanVoz` na página, restrito à origem permitida
     * do domínio da câmara.
     */
    private fun instalarPonteVoz(w: WebView) {
        if (!autenticado) return
        if (!resources.getBoolean(R.bool.cw_voz_luiz)) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        val v = voz ?: VozNativa(this) { pedidoMicrofone.launch(Manifest.permission.RECORD_AUDIO) }
            .also { voz = it }
        WebViewCompat.addWebMessageListener(
            w,
            "NorviVanVoz",
            setOf(ProtocoloVoz.origemPermitida(dominio)),
        ) { view, mensagem, origem, principal, resposta ->
            // Re-checagem por mensagem: só comandos vindos de uma página PERMITIDA pelo
            // NavegacaoGuard e aceitos pelo protocolo.
            val pagina = view.url ?: return@addWebMessageListener
            if (guard.decidir(pagina) != NavegacaoGuard.Decisao.CARREGAR) return@addWebMessageListener
            val comando = ProtocoloVoz.aceitar(mensagem.data, origem.toString(), principal, dominio)
                ?: return@addWebMessageListener
            v.executar(comando) { json -> if (web === view) resposta.postMessage(json) }
        }
    }

    /**
     * Depois do login, reabre o início da área quando o `PosLogin` assim decidir. Só reabre uma
     * vez por passagem pelo login.
     */
    private fun reabrirPainelAposLogin(url: String): Boolean {
        if (!PosLogin.deveReabrirPainel(area, guard.decidir(url), vindoDoLogin, reabriuAposLogin)) {
            return false
        }
        reabriuAposLogin = true
        vindoDoLogin = false
        val w = web
        if (w != null) w.post {
            w.stopLoading()
            w.loadUrl(urlInicial)
        }
        return true
    }

    /** Mostra alert/confirm da página num diálogo nativo. */
    private fun dialogoJs(mensagem: String, resultado: JsResult, comCancelar: Boolean) {
        if (isFinishing || isDestroyed) {
            resultado.cancel(); return   // janela encerrando: não há onde mostrar
        }
        var respondido = false
        val responder: (Boolean) -> Unit = { ok ->
            if (!respondido) {          // onDismiss pode disparar após um botão: não repetir
                respondido = true
                if (ok) resultado.confirm() else resultado.cancel()
            }
        }
        val dlg = MaterialAlertDialogBuilder(this)
            .setMessage(mensagem)
            .setPositiveButton(R.string.cw_ok) { _, _ -> responder(true) }
        if (comCancelar) dlg.setNegativeButton(R.string.cw_cancelar) { _, _ -> responder(false) }
        dlg.setOnDismissListener { responder(!comCancelar) }   // fechar: confirma o alert, cancela o confirm
            .show()
    }

    /** Aplica o [NavegacaoGuard]; devolve true quando a navegação não deve seguir no WebView. */
    private fun tratar(url: String): Boolean = when (guard.decidir(url)) {
        NavegacaoGuard.Decisao.CARREGAR -> false
        NavegacaoGuard.Decisao.ARQUIVO -> {
            baixar(url, cfg.userAgent, null, null); true
        }
        NavegacaoGuard.Decisao.ABRIR_FORA -> { confirmarAbrirFora(url); true }
        NavegacaoGuard.Decisao.RESTRITO -> { mostrarRestrito(R.string.cw_web_restrito); true }
        NavegacaoGuard.Decisao.BLOQUEAR -> {
            Toast.makeText(this, R.string.cw_web_bloqueado, Toast.LENGTH_SHORT).show(); true
        }
    }

    private fun confirmarAbrirFora(url: String) {
        val host = Uri.parse(url).host
        // Endereço do próprio domínio que não pode abrir aqui: aviso de segurança.
        val mesmoSite = host.equals(dominio, ignoreCase = true)
        MaterialAlertDialogBuilder(this)
            .setTitle(if (mesmoSite) R.string.cw_web_seguranca_titulo
                      else R.string.cw_web_abrir_fora_titulo)
            .setMessage(
                if (mesmoSite) getString(R.string.cw_web_seguranca_mensagem)
                else getString(R.string.cw_web_abrir_fora_mensagem, Uri.parse(url).host ?: url))
            .setNegativeButton(R.string.cw_cancelar, null)
            .setPositiveButton(R.string.cw_web_abrir_fora_confirmar) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.cw_web_sem_app, Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /** Downloads vão ao gerenciador do Android, só do próprio domínio e por https. */
    private fun baixar(url: String, ua: String, disposicao: String?, mime: String?) {
        if (guard.decidir(url) == NavegacaoGuard.Decisao.BLOQUEAR ||
            Uri.parse(url).host != dominio || !url.startsWith("https://")
        ) {
            Toast.makeText(this, R.string.cw_web_bloqueado, Toast.LENGTH_SHORT).show()
            return
        }
        val nome = URLUtil.guessFileName(url, disposicao, mime)
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("User-Agent", ua)
            .setTitle(nome)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        mime?.let { request.setMimeType(it) }
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        // Até a API 28 gravar na pasta Downloads pública exige permissão: usa a pasta do app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome)
        } else {
            @Suppress("DEPRECATION")
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nome)
        }
        ContextCompat.getSystemService(this, DownloadManager::class.java)?.enqueue(request)
        Toast.makeText(this, getString(R.string.cw_web_arquivo, nome), Toast.LENGTH_LONG).show()
    }

    // ------------------------------------------------------------------------------- erro

    private fun revalidar() {
        lifecycleScope.launch {
            val r = ValidadorCamara(
                DominiosAutorizados.carregar(this@WebActivity), DescobertaCliente(cfg.userAgent), cfg.modulo,
            ).validar(camara.dominio)
            when (Abertura.efeitoDaRevalidacao(r)) {
                // Domínio aceito de novo: salva os dados e, se estava suspenso, recarrega no início.
                Abertura.Efeito.ATUALIZAR -> {
                    camara = (r as Resultado.Ok).info
                    CamaraRepositorio(this@WebActivity).salvar(camara)
                    if (suspenso) {
                        suspenso = false
                        restrito = true
                        recarregar()
                    }
                }
                Abertura.Efeito.MANTER -> Unit
                Abertura.Efeito.SUSPENDER ->
                    mostrarSuspenso(
                        getString(R.string.cw_web_suspenso, (r as Resultado.Erro).falha.mensagem(this@WebActivity)),
                    )
            }
        }
    }

    private fun mostrarSuspenso(texto: String) {
        web?.stopLoading()
        falhou = true
        suspenso = true
        restrito = false
        telaAcesa(false)
        b.textoErro.text = texto
        b.botaoTentarNovamente.setText(R.string.cw_web_tentar)
        b.botaoSair.visibility = View.GONE
        b.botaoConfiguracoes.visibility = if (telaCheia) View.VISIBLE else View.GONE
        b.painelErro.visibility = View.VISIBLE
        b.containerWeb.visibility = View.GONE
        b.progresso.visibility = View.GONE
    }

    /** Falha de carregamento: só o botão de tentar de novo, sem "Sair". */
    private fun mostrarErro(@androidx.annotation.StringRes mensagem: Int) {
        falhou = true
        restrito = false
        suspenso = false
        b.botaoConfiguracoes.visibility = if (telaCheia) View.VISIBLE else View.GONE
        telaAcesa(false)
        b.textoErro.setText(mensagem)
        b.botaoTentarNovamente.setText(R.string.cw_web_tentar)
        b.botaoSair.visibility = View.GONE
        b.painelErro.visibility = View.VISIBLE
        b.containerWeb.visibility = View.GONE
        b.progresso.visibility = View.GONE
    }

    /**
     * Perfil impedido: a causa não é a rede, então o botão volta ao início do painel.
     * No modo autenticado também aparece o botão "Sair".
     */
    private fun mostrarRestrito(@androidx.annotation.StringRes mensagem: Int) {
        web?.stopLoading()
        falhou = true
        restrito = true
        suspenso = false
        b.botaoConfiguracoes.visibility = if (telaCheia) View.VISIBLE else View.GONE
        falhaFoiPost = false
        telaAcesa(false)
        val textoErro = if (cfg.municipal && mensagem == R.string.cw_web_restrito) {
            getString(R.string.cw_web_restrito_app, applicationInfo.loadLabel(packageManager))
        } else {
            getString(mensagem, cfg.nomeModulo)
        }
        b.textoErro.text = textoErro
        b.botaoTentarNovamente.setText(R.string.cw_web_voltar_painel)
        b.botaoSair.visibility = if (autenticado) View.VISIBLE else View.GONE
        b.painelErro.visibility = View.VISIBLE
        b.containerWeb.visibility = View.GONE
        b.progresso.visibility = View.GONE
    }

    private fun mostrarConteudo() {
        b.painelErro.visibility = View.GONE
        b.containerWeb.visibility = View.VISIBLE
    }

    private fun recarregar() {
        val w = web ?: return
        val acao = if (restrito) {
            // Restrição de PERFIL: recarregar a mesma página daria o mesmo erro; vai ao início.
            PoliticaRecarga.Acao.ABRIR_INICIO
        } else {
            PoliticaRecarga.acao(falhaFoiPost, w.url)
        }
        restrito = false
        falhou = false
        falhaFoiPost = false
        mostrarConteudo()
        if (acao == PoliticaRecarga.Acao.ABRIR_INICIO) {
            w.loadUrl(urlInicial)
        } else {
            w.reload()
        }
    }

    /** Encerra a sessão pelo formulário de logout da página; se não houver, limpa os cookies localmente. */
    private fun sair() {
        val w = web ?: return
        mostrarConteudo()
        falhou = false
        restrito = false
        w.evaluateJavascript(
            "(function(){var f=document.querySelector('form[action$=\"/logout\"]');if(f){f.submit();return true}return false})()",
        ) { resultado ->
            if (resultado != "true") {
                // Sem o formulário na página: apaga a sessão no lado do aparelho.
                CookieManager.getInstance().removeAllCookies {
                    CookieManager.getInstance().flush()
                    w.loadUrl(urlInicial)
                }
            }
        }
    }

    private fun telaAcesa(ligada: Boolean) {
        if (ligada) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun online(): Boolean {
        val cm = ContextCompat.getSystemService(this, ConnectivityManager::class.java)
            ?: return true
        return cm.activeNetwork != null
    }

    /** Ao voltar a ter rede, recarrega sozinho a página que estava em erro. */
    private fun observarRede() {
        val cm = ContextCompat.getSystemService(this, ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    when {
                        // Restrição de perfil e suspensão não se resolvem com a volta da rede.
                        falhou && !restrito && !suspenso -> recarregar()
                        !falhou -> recuperarPainelOffline()
                    }
                }
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        redeCallback = cb
    }

    /**
     * Um painel aberto sem rede pode ter vindo do cache sem o Livewire carregado; quando a rede
     * volta e o painel está nesse estado, recarrega a página.
     */
    private fun recuperarPainelOffline() {
        val w = web ?: return
        val painel = area.painel ?: return
        if (w.url?.let { Uri.parse(it).path } != painel) return
        w.evaluateJavascript("typeof window.Livewire === 'undefined'") { semLivewire ->
            if (semLivewire == "true") w.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()   // garante sessão gravada em disco
        voz?.pararTudo()                      // para voz, gravação e ditado ao sair do app
        web?.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    // ---------------------------------------------------------------------- tela cheia

    /** Opções do voltar na tela cheia: Configurações / Minimizar (sem fechar o app). */
    private fun opcoesDoPainel() {
        MaterialAlertDialogBuilder(this)
            .setTitle(applicationInfo.loadLabel(packageManager))
            .setItems(arrayOf(
                getString(R.string.cw_configuracoes),
                getString(R.string.cw_minimizar),
            )) { _, item ->
                if (item == 0) {
                    startActivity(Intent(this, ConfiguracoesActivity::class.java))
                } else {
                    moveTaskToBack(true)
                }
            }
            .setNegativeButton(R.string.cw_cancelar, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (telaCheia) return false
        menuInflater.inflate(R.menu.cw_web, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.cw_menu_recarregar ->
                recarregar()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Ações pedidas ao reabrir esta tela ("sair" e "recarregar"). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        when (intent.getStringExtra(EXTRA_ACAO)) {
            ACAO_SAIR -> sair()
            ACAO_RECARREGAR -> recarregar()
        }
    }

    // ----------------------------------------------------------------------- ciclo de vida

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web?.saveState(outState)
    }

    override fun onDestroy() {
        redeCallback?.let { ContextCompat.getSystemService(this,
            ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        voz?.destruir()
        voz = null
        web?.let { w -> b.containerWeb.removeView(w); w.destroy() }
        web = null
        super.onDestroy()
    }

    // -------------------------------------------------------------------------------------

    private inner class Cliente : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (!request.isForMainFrame) return false   // subrecursos não são navegação
            // A reabertura pós-login vem antes do `tratar`.
            if (reabrirPainelAposLogin(request.url.toString())) return true
            return tratar(request.url.toString())
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (guard.decidir(url) != NavegacaoGuard.Decisao.CARREGAR) {
                if (reabrirPainelAposLogin(url)) return
                view.stopLoading()
                tratar(url)
                // Nada para onde voltar: mostra a tela de bloqueio em vez de uma página em branco.
                if (!view.canGoBack() && !falhou) {
                    mostrarErro(R.string.cw_web_bloqueado)
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (falhou) return   // tela de erro não é "a página apareceu"
            mostrarConteudo()
            val caminho = Uri.parse(url).path.orEmpty()
            val noPainel = area.painel != null && caminho == area.painel
            if (caminho == "/login") {
                vindoDoLogin = true
                reabriuAposLogin = false
            }
            if (noPainel) { vindoDoLogin = false; reabriuAposLogin = false }
            // No painel: o back sai do app em vez de retornar às páginas anteriores.
            if (noPainel) view.clearHistory()
            telaAcesa(noPainel)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            falhaFoiPost = request.method.equals("POST", ignoreCase = true)
            mostrarErro(if (online()) R.string.cw_web_erro_carregar else R.string.cw_web_sem_conexao)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, resposta: WebResourceResponse) {
            if (!request.isForMainFrame) return
            // 419 = sessão expirada: volta ao início da área.
            if (resposta.statusCode == 419) view.post { view.loadUrl(urlInicial) }
            // 403 = sem PERMISSÃO: tela de restrição própria.
            else if (resposta.statusCode == 403 && autenticado)
                mostrarRestrito(R.string.cw_web_sem_permissao)
            else if (resposta.statusCode >= 500) {
                falhaFoiPost = request.method.equals("POST", ignoreCase = true)
                mostrarErro(R.string.cw_web_erro_servidor)
            }
        }

        override fun onFormResubmission(view: WebView, naoReenviar: Message, reenviar: Message) {
            naoReenviar.sendToTarget()   // nunca reenviar POST por si
        }

        // Falha de certificado: nunca prosseguir.
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
            mostrarErro(R.string.cw_web_erro_certificado)
        }

        /**
         * O processo de renderização caiu: registra a queda e recria o WebView sem matar o app.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Diagnostico.registrarQuedaRenderizador(this@WebActivity, detail.didCrash())
            voz?.pararTudo()
            b.containerWeb.removeView(view)
            view.destroy()
            web = null
            criarWebView(null)
            return true
        }

    }

    companion object {
        const val EXTRA_ACAO = "app.norvivan.acao"
        const val ACAO_SAIR = "sair"
        const val ACAO_RECARREGAR = "recarregar"
    }
}
