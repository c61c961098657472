package com.norletia.pro.media

/**
 * Fonte de decisão do modo float. Máquina pura — sem Android, sem Compose,
 * sem Media3. Os efeitos (seek/play/pause na página, liga/desliga ExoPlayer)
 * vêm como [Step] para o glue da Activity TRADUZIR — jamais decidir.
 */
object PipHandoff {

    /** Onde a reprodução está. */
    enum class Where { BROWSER, FLOAT_WEB, FLOAT_MEDIA3 }

    /**
     * Efeito na página.
     * PLAY — tocar.
     * PAUSE — pausar.
     * HOLD — segurar enquanto o Media3 está no palco.
     * OFF — desligada.
     */
    enum class Page { PLAY, PAUSE, HOLD, OFF }

    /** Efeitos que o glue aplica no player da Activity. */
    enum class Media3 { NONE, START, PLAY, PAUSE, RELEASE }

    data class State(
        val where: Where = Where.BROWSER,
        val tabId: String = "",
        val wantPlay: Boolean = false,
        val posMs: Long = -1L,
    )

    data class Step(
        val state: State,
        val page: Page,
        val seekMs: Long,      // -1 = manter posição da página
        val windowMs: Long,    // janela do retorno ou 0
        val media3: Media3,
    )

    /** Sentinela de seekMs usada quando não há posição vinda do Media3. */
    const val CAPTURE = -2L

    /** Janela do retorno ao navegador. */
    const val RETURN_WINDOW_MS = 10_000L

    /**
     * CAPTURE tells the glue to keep the page's own position, since no Media3 position exists yet.
     */
    fun enterFloat(s: State, tabId: String, wasPlaying: Boolean) = Step(
        State(Where.FLOAT_WEB, tabId, wasPlaying, s.posMs),
        if (wasPlaying) Page.PLAY else Page.PAUSE,
        seekMs = CAPTURE, windowMs = 0L, media3 = Media3.NONE,
    )

    /**
     * Página quer tocar, está estagnada e há stream disponível → promove
     * ao Media3. Retorna null quando não há promoção a fazer.
     */
    fun check(
        s: State, stalled: Boolean, streamAvailable: Boolean, posMs: Long,
    ): Step? {
        // Promotion happens only from FLOAT_WEB with intent to play, a stall, and a stream. Any
        // other case returns null and the state does not change.
        if (s.where != Where.FLOAT_WEB || !s.wantPlay || !stalled ||
            !streamAvailable) return null
        // The page goes to HOLD so it never plays alongside Media3. A seekMs of -1 leaves the page
        // position as it is.
        return Step(
            s.copy(where = Where.FLOAT_MEDIA3, posMs = posMs),
            Page.HOLD, seekMs = -1L, windowMs = 0L, media3 = Media3.START,
        )
    }

    /** ExoPlayer falhou ⇒ página assume, som não some. */
    fun media3Failed(s: State, posMs: Long?) = Step(
        s.copy(where = Where.FLOAT_WEB, posMs = posMs ?: s.posMs),
        if (s.wantPlay) Page.PLAY else Page.PAUSE,
        seekMs = posMs ?: CAPTURE, windowMs = 0L, media3 = Media3.RELEASE,
    )

    /** ExoPlayer terminou o arquivo ⇒ página volta a tocar. */
    fun media3Ended(s: State, posMs: Long) = Step(
        s.copy(where = Where.FLOAT_WEB, wantPlay = true, posMs = posMs),
        Page.PLAY, seekMs = posMs.coerceAtLeast(0L), windowMs = 0L,
        media3 = Media3.RELEASE,
    )

    /**
     * Toque play/pause do usuário na miniatura.
     * Enquanto FLOAT_MEDIA3 a página fica em HOLD: nunca toca junto.
     */
    fun userPlayPause(s: State, play: Boolean): Step = when (s.where) {
        // Play or pause goes to Media3 only. The page stays held either way.
        Where.FLOAT_MEDIA3 -> Step(
            s.copy(wantPlay = play),
            Page.HOLD, seekMs = -1L, windowMs = 0L,
            media3 = if (play) Media3.PLAY else Media3.PAUSE,
        )
        else -> Step(
            s.copy(wantPlay = play),
            if (play) Page.PLAY else Page.PAUSE,
            seekMs = -1L, windowMs = 0L, media3 = Media3.NONE,
        )
    }

    /**
     * Retorno ao navegador.
     * media3PosMs não-nulo diz se o ExoPlayer esteve no palco.
     */
    fun exitFloat(
        s: State, media3PosMs: Long?, media3Playing: Boolean?, closed: Boolean,
    ): Step {
        // A non-null Media3 position counts as Media3 on stage even when the state says FLOAT_WEB.
        val wasMedia3 = s.where == Where.FLOAT_MEDIA3 || media3PosMs != null
        // Closing always pauses. Otherwise Media3's reported playing state, when known, overrides
        // the stored intent.
        val wantPlay = if (closed) false
            else if (wasMedia3 && media3Playing != null) media3Playing
            else s.wantPlay
        // From Media3 with no position this gives -1, which keeps the page position. From the web
        // float it gives CAPTURE.
        val pos = if (wasMedia3) media3PosMs ?: -1L else CAPTURE
        // Only a non-negative seek replaces the stored position. -1 and CAPTURE both fall back to
        // s.posMs.
        return Step(
            State(Where.BROWSER, s.tabId, wantPlay, pos.takeIf { it >= 0 } ?: s.posMs),
            if (wantPlay) Page.PLAY else Page.PAUSE,
            seekMs = pos, windowMs = RETURN_WINDOW_MS, media3 = if (wasMedia3) Media3.RELEASE else Media3.NONE,
        )
    }

    /**
     * Transições redundantes viram no-op: mesma sessão float, mesma tab,
     * mesma intenção, e a transição não exige efeito no Media3.
     */
    fun redundant(cur: State, next: Step): Boolean =
        cur.where == Where.FLOAT_WEB && next.state.where == Where.FLOAT_WEB &&
            cur.tabId == next.state.tabId && cur.wantPlay == next.state.wantPlay &&
            next.media3 == Media3.NONE

    /** O QUE está produzindo som neste passo? */
    fun playing(step: Step): Set<String> = buildSet {
        if (step.page == Page.PLAY) add("page")
        // Media3 counts as sounding only when it is on stage and wanted, and this step neither
        // releases nor pauses it. NONE, START and PLAY all qualify.
        if (step.state.where == Where.FLOAT_MEDIA3 &&
            step.state.wantPlay && step.media3 != Media3.RELEASE &&
            step.media3 != Media3.PAUSE) add("media3")
    }
}
