package com.norletia.pro.media

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Чистая (без Android SDK) логика 11-секундного окна появления FAB Видео/Музыка
// и дедупа одного события по ключу. Дедуп — статическая LinkedHashMap (переживает
// смену вкладки/навигацию). Map bounded (LRU), чтобы переживать тысячи событий за сессию.
internal object FabWindow {
    /**
     * The window end is exclusive: an event shown at 1000 counts as fresh for now from 1000
     * through 11999.
     */
    const val WINDOW_MS = 11_000L
    private const val MAX_KEYS = 512

    // own-video дедуп/окно: key → момент ПЕРВОГО появления события (повторные вызовы не обновляют).
    private val seen = object : LinkedHashMap<String, Long>(64, 0.75f, true) {
        // The map is access-ordered, so every get or put (peek included) marks a key as recent.
        // When a put takes the size past 512, the least recently used key is dropped. A dropped
        // key gets a fresh start time on its next startedAt.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Long>?) = size > MAX_KEYS
    }
    // music-окно общее для процесса: ключ последнего трека, засветившего Музыку.
    // musicKey = индекс+uri (≤1 засвет за трек: повтор того же трека игнорируем).
    @Volatile
    private var musicKey: String? = null
    // Состояние музыки наблюдаемо: UI может освежать видимость, когда 11с-окно закрылось.
    // Наблюдаемо самим FabWindow → тестируемо без Android-окружения.
    private val _musicAt = MutableStateFlow(0L)
    val musicAt: StateFlow<Long> = _musicAt

    // Одно видео = один ключ: по ЭЛЕМЕНТУ страницы (вкладка + URL + doc + pid).
    fun videoKey(sig: VideoFab.Signal) = "${sig.tabId}|${sig.pageUrl}|${sig.doc}|${sig.pid}"

    // Момент первого появления события по ключу; при первом вызове запоминает now.
    @Synchronized
    fun startedAt(key: String, now: Long): Long {
        var t = seen[key]
        // Only the first call stores now. startedAt(k, 1000) followed by startedAt(k, 5000)
        // returns 1000 both times.
        if (t == null) { t = now; seen[key] = t }
        return t
    }

    // Момент ПЕРВОГО показа БЕЗ side-effect; 0, если событие ещё не встречалось.
    @Synchronized
    fun peek(key: String): Long = seen[key] ?: 0L

    // Ключ текущего трека для дедупа. null при отрицательном индексе или пустом uri —
    // такое событие fab не даёт вовсе.
    fun trackKey(index: Int, uri: String?): String? {
        if (index < 0 || uri.isNullOrBlank()) return null
        return "$index|$uri"
    }

    // Пора ли засветить Музыку: тот же трек (по трек-ключу) повторно не засвечивает;
    // новый играющий трек — засвечивает один раз. null сбрасывает запомненный трек.
    @Synchronized
    fun onMusic(trackKey: String?, playing: Boolean, now: Long): Boolean {
        // After a reset, the same track can light Music again.
        if (trackKey == null) { musicKey = null; return false }
        // A new track that is paused is not remembered, so it still lights Music once it starts
        // playing.
        if (playing && trackKey != musicKey) {
            musicKey = trackKey; _musicAt.value = now; return true
        }
        return false
    }

    // Сбросить ВСЁ состояние (дедуп own-video + окно музыки). ТОЛЬКО для тестов —
    // чтобы порядок тестов не зависел от наполнения map предыдущими тестами
    // (мутабельный синглтон без скоупа). Map-экземпляр НЕ заменяем, только очищаем.
    @Synchronized fun resetForTest() {
        seen.clear(); musicKey = null; _musicAt.value = 0L
    }

    // Чип виден ⇔ видна кнопка И включён Music Pro.
    fun chipVisible(buttonVisible: Boolean, musicProOn: Boolean): Boolean = buttonVisible && musicProOn

    // Видимость FAB. Вне страницы — никогда. Открытая панель при включённом Music Pro
    // держит кнопку. Видео засвечивает, пока пользователь НЕ открывал анализ (opened)
    // И событие свежее (<11с); при stayWithVideo берётся videoPresent как есть.
    // Музыка засвечивает при включённом Music Pro внутри своего окна.
    fun buttonVisible(
        videoShownAt: Long,
        videoPresent: Boolean,
        opened: Boolean,
        musicShownAt: Long,
        musicProOn: Boolean,
        onPage: Boolean,
        now: Long,
        panelOpen: Boolean = false,
        stayWithVideo: Boolean = false,
    ): Boolean {
        if (!onPage) return false
        // An open panel with Music Pro on overrides both windows; only onPage comes first.
        if (panelOpen && musicProOn) return true
        // With stayWithVideo, opened and the 11-second window are ignored.
        val video = if (stayWithVideo) videoPresent else videoPresent && !opened && inWindow(videoShownAt, now)
        // A shownAt of 0 (the initial musicAt) never falls inside the window.
        val music = musicProOn && inWindow(musicShownAt, now)
        return video || music
    }

    // Событие свежее: с момента показа прошло от 0 до 11с (не включая).
    fun inWindow(shownAt: Long, now: Long) =
        shownAt > 0 && (now - shownAt) in 0..(WINDOW_MS - 1)

    // Самая поздняя граница ещё открытых окон (момент, когда событие "остывает") — для
    // планирования пересчёта видимости. null — все окна уже истекли.
    fun nextChangeAt(videoShownAt: Long, musicShownAt: Long, now: Long): Long? =
        listOf(videoShownAt, musicShownAt)
            .filter { inWindow(it, now) }
            .maxOfOrNull { it + WINDOW_MS }

    // Мигает ли fab — пока свежее собственное видео внутри своего окна.
    fun blinking(videoShownAt: Long, now: Long): Boolean = inWindow(videoShownAt, now)
}
