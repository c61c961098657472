/*
 * Builds the TV channel browser in code: a top bar with search and menu, a Home list of channel
 * rows, a filtered three-column grid under a count line, and the bottom [Nav]. Repo state reaches
 * [render], which stores the index and calls [refreshViews]; that rebuilds Home through buildHome
 * and reruns the grid filter. A change to [filter], from search, the menu pickers or a tab switch,
 * reruns the filter except while Home is shown. All coroutines run in [scope] on the main thread
 * and end in onDestroy.
 */
package com.norletia.pro.aviantv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norletia.pro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Norletia TV: Home rows, the channel grid (All / Favourites / Last watched) with filter, sort,
 * count line and badges, and the menu for pickers, playlists and the dead-stream ledger. Views
 * are built in code, like [ChannelVH].
 */
class MainActivity : Activity() {

    /** A Home row: its title, channels and what "see all" opens. */
    class Row(val title: String, val list: List<Channel>, val action: () -> Unit)

    /** Bottom navigation: 0 Home, 1 All, 2 Favourites, 3 Last watched. */
    inner class Nav : LinearLayout(this@MainActivity) {
        private val labels = listOf("Home", "All", "★ Favourites", "Last watched")
        private val items = labels.mapIndexed { i, l ->
            U.tv(context, 13f, U.SUB, true).apply {
                text = l; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(12))
                // A tap assigns selectedItemId, whose setter recolours the labels and calls the
                // activity's select.
                setOnClickListener { selectedItemId = i }
            }
        }
        /**
         * Starts at -1 and onCreate sets it to 0. Assigning the current value again still runs
         * select.
         */
        var selectedItemId: Int = -1
            set(v) { field = v; items.forEachIndexed { i, t -> t.setTextColor(if (i == v) U.ACCENT else U.SUB) }; select(v) }
        init {
            orientation = HORIZONTAL; setBackgroundColor(U.CARD)
            // A width of 0 with weight 1 gives the four labels equal widths across the bar.
            items.forEach { addView(it, LayoutParams(0, -2, 1f)) }
        }
    }

    /** Header (summary line) at position 0, then one horizontal channel row per [Row]. */
    inner class HomeAdapter(private var rows: List<Row>, private var summary: String) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Title up to the first " (", so "News (42)" and "News (43)" give the same key "News". It
         * is set as the row view's tag in onBindViewHolder.
         */
        fun key(row: Row): String = row.title.substringBefore(" (")
        fun update(newRows: List<Row>, newSummary: String) {
            // The diff compares the old rows and summary with the new ones, so the fields are
            // replaced only after it runs. Dispatching last means rebinds read the new data.
            val diff = DiffUtil.calculateDiff(HomeDiffCallback(rows, newRows, this, summary, newSummary))
            rows = newRows; summary = newSummary
            diff.dispatchUpdatesTo(this)
        }
        /**
         * The extra item is the summary header at position 0, so row i sits at position i + 1.
         */
        override fun getItemCount() = rows.size + 1
        override fun getItemViewType(position: Int) = if (position == 0) 0 else 1
        override fun onCreateViewHolder(p: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val col = LinearLayout(p.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                setPadding(dp(8), dp(8), dp(8), dp(4))
            }
            // The header column holds only one TextView. onBindViewHolder reads it as child 0.
            if (type == 0) { col.addView(U.tv(p.context, 12f, U.SUB)); return HomeSummaryHolder(col) }
            col.addView(U.tv(p.context, 16f, U.TEXT, true).apply { setPadding(dp(6), 0, 0, dp(4)) })
            // Each row view gets its own horizontal ChannelAdapter. A bind only hands it a new
            // list through submitList.
            col.addView(RecyclerView(p.context).apply {
                layoutManager = LinearLayoutManager(p.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = ChannelAdapter(132, ActivityIndex(this@MainActivity), PlayChannelsAction(this@MainActivity), ChannelMenuAction(this@MainActivity))
            })
            return HomeRowHolder(col)
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val col = h.itemView as LinearLayout
            if (position == 0) { (col.getChildAt(0) as TextView).text = summary; return }
            // Minus one skips the header.
            val row = rows[position - 1]
            col.setTag(R.id.atv_row_key, key(row))
            (col.getChildAt(0) as TextView).apply { text = "${row.title}  ›"; setOnClickListener { row.action() } }
            // Child 1 is the horizontal RecyclerView made in onCreateViewHolder.
            @Suppress("UNCHECKED_CAST")
            ((col.getChildAt(1) as RecyclerView).adapter as ChannelAdapter).submitList(row.list)
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the collectors and the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The pending grid-filter run. Each applyFilter cancels it before launching a new one.
     */
    private var filterJob: Job? = null

    /**
     * Null until the first Ready state. Until then the filter, the Home build and the menu pickers
     * do nothing.
     */
    var idx: Index? = null
    /**
     * Its setter reruns the grid filter with the 150 ms delay, but only when tab > 0. On Home the
     * new filter waits for the next tab switch or refresh.
     */
    var filter: Filter = Filter()
        set(v) { field = v; if (tab > 0) applyFilter(false) }
    /**
     * 0 Home, 1 All, 2 Favourites, 3 Last watched; only select sets it.
     */
    var tab: Int = 0
    var homeAdapter: HomeAdapter? = null
    lateinit var homeRv: RecyclerView
    lateinit var grid: RecyclerView
    internal lateinit var gridAdapter: ChannelAdapter
    lateinit var countTv: TextView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var nav: Nav
    private lateinit var gridBox: LinearLayout
    private lateinit var search: EditText

    fun dp(v: Int): Int = U.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to this activity's views.
        setTheme(R.style.Theme_NxtLiveTv)
        super.onCreate(savedInstanceState)
        // Repo gets the application context before any collector or load touches it.
        Repo.app = applicationContext
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(U.BG) }
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(10), dp(8), dp(6)) }
        bar.addView(U.tv(this, 20f, U.TEXT, true).apply { text = U.wordmark() }, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(U.tv(this, 22f, U.TEXT, true).apply { text = "⋮"; setPadding(dp(12), 0, dp(12), 0); setOnClickListener { menu() } })
        root.addView(bar)
        search = EditText(this).apply {
            hint = "Search channels, countries…"; setSingleLine(); setTextColor(U.TEXT); setHintTextColor(U.SUB)
            addTextChangedListener(object : android.text.TextWatcher {
                override fun afterTextChanged(s: android.text.Editable?) {
                    // The comparison stops a loop: "Clear filters" resets the query, then
                    // setText("") arrives here equal to it and changes nothing. Typing while on
                    // Home switches to All, so the results show.
                    if (s.toString() != filter.query) { filter = filter.copy(query = s.toString()); if (tab == 0) nav.selectedItemId = 1 }
                }
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            })
        }
        root.addView(search, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(10), 0, dp(10), dp(4)) })
        val content = FrameLayout(this)
        homeRv = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@MainActivity) }
        // Home and the grid share one FrameLayout; select shows exactly one of them.
        gridBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        countTv = U.tv(this, 12f, U.SUB).apply { setPadding(dp(12), dp(4), dp(12), dp(4)) }
        gridAdapter = ChannelAdapter(null, ActivityIndex(this), PlayChannelsAction(this), ChannelMenuAction(this))
        grid = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@MainActivity, 3); adapter = gridAdapter }
        swipe = SwipeRefreshLayout(this).apply {
            addView(grid)
            // The refresh runs in scope and gets the SwipeRefreshLayout itself.
            setOnRefreshListener { scope.launch { refreshFromSwipe(this@apply) } }
        }
        gridBox.addView(countTv)
        // A height of 0 with weight 1 lets the grid fill the space under the count line.
        gridBox.addView(swipe, LinearLayout.LayoutParams(-1, 0, 1f))
        content.addView(homeRv, FrameLayout.LayoutParams(-1, -1))
        content.addView(gridBox, FrameLayout.LayoutParams(-1, -1))
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        nav = Nav()
        root.addView(nav)
        setContentView(root)
        // Set after setContentView, this runs select(0), showing Home without a filter run.
        nav.selectedItemId = 0
        scope.launch { Repo.state.collect(RenderCollector(this@MainActivity)) }
        scope.launch { Repo.tick.collect(RefreshViewsCollector(this@MainActivity)) }
        scope.launch { Health.badges.collect(BadgeCollector(this@MainActivity)) }
        // The default load starts after the collectors, so its first state reaches render.
        scope.launch { loadRepoDefault() }
    }

    /**
     * Cancelling the scope first stops the collectors and any pending filter or Home build before
     * the views go.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun select(t: Int) {
        // tab is set before filter is touched, so the filter setter sees the new tab. Example:
        // choosing Favourites (2) sets favOnly true, and because 2 > 0 the setter runs
        // applyFilter(false).
        tab = t
        homeRv.visibility = if (t == 0) View.VISIBLE else View.GONE
        gridBox.visibility = if (t == 0) View.GONE else View.VISIBLE
        // Favourites is a tab of its own: the filter's favourites flag follows it.
        if (t > 0) filter = filter.copy(favOnly = t == 2)
    }

    private fun applyFilter(keepOrder: Boolean) {
        // Nothing to filter until an index arrived.
        val index = idx ?: return
        filterJob?.cancel()
        // keepOrder passes a 0 ms delay, any other change 150 ms. Cancelling first means a quick
        // run of edits leaves only the last call's job.
        filterJob = scope.launch { applyFilterDelayed(this@MainActivity, if (keepOrder) 0 else 150, keepOrder, index) }
    }

    /** Up to 30 channels for a Home row: favourites, then with a logo, then more streams, then by name. */
    fun top(list: List<Channel>): List<Channel> =
        list.sortedWith(compareBy(TopFavouriteOrder, TopLogoOrder, TopStreamCountOrder, TopSortKeyOrder)).take(30)

    /**
     * Loading writes its step to the count line, and to the Home header only while no index
     * exists. The first such state creates the HomeAdapter. Failed always empties Home and shows
     * the message. Idle changes nothing.
     */
    fun render(s: Repo.State) {
        when (s) {
            is Repo.State.Loading -> { countTv.text = s.step; if (idx == null) homeAdapter?.update(emptyList(), s.step) ?: run { homeRv.adapter = HomeAdapter(emptyList(), s.step).also { homeAdapter = it } } }
            is Repo.State.Ready -> {
                // Stored before refreshViews, which returns early without it.
                idx = s.idx
                s.note?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
                refreshViews()
            }
            is Repo.State.Failed -> { countTv.text = s.msg; homeAdapter?.update(emptyList(), s.msg) ?: run { homeRv.adapter = HomeAdapter(emptyList(), s.msg).also { homeAdapter = it } } }
            Repo.State.Idle -> Unit
        }
    }

    fun refreshViews() {
        val index = idx ?: return
        // Home is rebuilt in a coroutine while the grid filter reruns with keepOrder true (no
        // delay).
        scope.launch { buildHome(index, this@MainActivity) }
        applyFilter(true)
    }

    fun rebindBadges() {
        // The "badges" payload lets ChannelAdapter rebind only its badges. Home rebinds every
        // position, header included, with no payload.
        gridAdapter.notifyItemRangeChanged(0, gridAdapter.itemCount, "badges")
        homeAdapter?.let { it.notifyItemRangeChanged(0, it.itemCount) }
    }

    fun play(c: Channel, list: List<Channel>) {
        // The list is shared through Repo; PlayerActivity looks the channel id up in it.
        Repo.queue = list
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("id", c.id))
    }

    fun channelMenu(c: Channel) {
        // Read once when the menu opens, so the label shows the favourite state at that moment.
        val fav = c.id in Repo.favourites
        val actions = listOf<Pair<String, () -> Unit>>(
            (if (fav) "Remove from favourites" else "Add to favourites") to { Repo.toggleFav(c.id) },
            "Now / next" to { nowNext(c) },
            "Record stream" to {
                // Records the first stream in Repo.streamOrder. A channel with no streams starts
                // nothing.
                val s = Repo.streamOrder(c).firstOrNull()
                if (s != null) startService(Intent(this, StreamRecordService::class.java)
                    .putExtra("url", s.url).putExtra("ref", s.referrer).putExtra("ua", s.userAgent).putExtra("title", c.name))
            },
        )
        // The tapped index i runs actions[i], so labels and actions stay paired by order.
        AlertDialog.Builder(this).setTitle(c.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }.show()
    }

    private fun nowNext(c: Channel) {
        scope.launch {
            // The guide is fetched on Bg.work. Any exception becomes an empty list and so "No
            // guide for this channel.".
            val progs = withContext(Bg.work) { runCatching { Epg.nowNext(c) }.getOrDefault(emptyList()) }
            // Times show as 24-hour HH:mm in the device locale.
            val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            val text = if (progs.isEmpty()) "No guide for this channel."
                       else progs.joinToString("\n\n") { "${fmt.format(it.start)}  ${it.title}" + (it.desc?.let { d -> "\n$d" } ?: "") }
            AlertDialog.Builder(this@MainActivity).setTitle(c.name).setMessage(text).setPositiveButton("OK", null).show()
        }
    }

    /** Menu: filter pickers, sort, playlists, refresh and the dead-stream ledger. */
    private fun menu() {
        // The index is taken when the menu opens; with none, the four pickers do nothing.
        val index = idx
        val items = listOf<Pair<String, () -> Unit>>(
            "Country…" to { if (index != null) pick("Country", counts(index, CountryKeys), { index.countryBy[it]?.let { c -> "${c.flag} ${c.name}" } ?: it }) { filter = filter.copy(country = it) } },
            "Language…" to { if (index != null) pick("Language", counts(index, LanguageKeys), LanguageLabel(index)) { filter = filter.copy(language = it) } },
            "Category…" to { if (index != null) pick("Category", counts(index, CategoryKeys), CategoryLabel(index)) { filter = filter.copy(category = it) } },
            "Source…" to { if (index != null) pick("Source", counts(index, SourceKeys), { Sources.name(it) }) { filter = filter.copy(source = it) } },
            "Sort…" to {
                // The picked position maps back to Sort.entries in declaration order.
                AlertDialog.Builder(this).setTitle("Sort").setItems(Sort.entries.map { it.label }.toTypedArray()) { _, i ->
                    filter = filter.copy(sort = Sort.entries[i])
                }.show()
            },
            "Clear filters" to { filter = Filter(sort = filter.sort, favOnly = tab == 2); search.setText("") },
            "Playlists…" to { playlists() },
            "Refresh channels" to { scope.launch { reloadWithSpinner() } },
            (if (Repo.hideDead) "Show offline in place" else "Offline channels last") to { Repo.hideDead = !Repo.hideDead; applyFilter(false) },
            "Clear dead-stream marks" to { Repo.clearDead() },
        )
        // A tap on position i runs items[i].
        AlertDialog.Builder(this).setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }.show()
    }

    /**
     * Counts channels per key. A channel with two keys counts once in each, and empty keys are
     * skipped. Example: keys ["US"], ["US","CA"], [""] give ("US","US",2), ("CA","CA",1), highest
     * count first. The label slot is filled in pick.
     */
    private fun counts(index: Index, keys: (Channel) -> List<String>): List<Triple<String, String, Int>> {
        val n = HashMap<String, Int>()
        index.channels.forEach { c -> keys(c).forEach { if (it.isNotEmpty()) n[it] = (n[it] ?: 0) + 1 } }
        return n.entries.sortedByDescending { it.value }.map { Triple(it.key, it.key, it.value) }
    }

    /** Searchable picker over (key, label, count); choosing an entry hands its key to [onPick]. */
    private fun pick(title: String, raw: List<Triple<String, String, Int>>, label: (String) -> CharSequence, onPick: (String) -> Unit) {
        // Labels are resolved once here. The search then filters these ready-made triples.
        val items = raw.map { Triple(it.first, label(it.first).toString(), it.third) }
        // One mutable holder shared by the adapter's lambda, the search watcher and the click
        // handler. A click position therefore indexes the filtered list, not the full one.
        val shown = Ref.ObjectRef<List<Triple<String, String, Int>>>().apply { element = items }
        val ad = SearchablePickAdapter({ shown.element }, this)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val q = EditText(this).apply { hint = "Search"; setSingleLine() }
        q.addTextChangedListener(SearchTextWatcher(shown, items, ad))
        val lv = ListView(this).apply { adapter = ad }
        // The list is fixed at 360 dp high inside the dialog.
        box.addView(q); box.addView(lv, LinearLayout.LayoutParams(-1, dp(360)))
        val dlg = AlertDialog.Builder(this).setTitle(title).setView(box).setNegativeButton("Cancel", null).create()
        // After onPick sets the filter, switching to All runs select(1). That clears favOnly and
        // applies the filter even when the pick was made on Home.
        lv.setOnItemClickListener { _, _, pos, _ -> onPick(shown.element[pos].first); nav.selectedItemId = 1; dlg.dismiss() }
        dlg.show()
    }

    private fun playlists() {
        val pls = Repo.playlists()
        // Entry 0 is the add action, so playlist entries start at 1.
        val names = listOf("+ Add playlist URL") + pls.map { "${it.name} (${it.count})" }
        AlertDialog.Builder(this).setTitle("Playlists").setItems(names.toTypedArray()) { _, i ->
            if (i == 0) {
                val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
                val name = EditText(this).apply { hint = "Name" }
                val url = EditText(this).apply { hint = "https://…/playlist.m3u" }
                box.addView(name); box.addView(url)
                AlertDialog.Builder(this).setTitle("Add playlist").setView(box).setPositiveButton("Add") { _, _ ->
                    work(AddPlaylistMessage(name.text.toString().ifBlank { "Playlist" }, url.text.toString().trim()))
                }.setNegativeButton("Cancel", null).show()
            } else {
                // Minus one skips the "+ Add playlist URL" entry.
                val pl = pls[i - 1]
                // Refresh goes through work and toasts its result. Remove acts at once on the main
                // thread.
                AlertDialog.Builder(this).setTitle(pl.name).setItems(arrayOf("Refresh", "Remove")) { _, j ->
                    if (j == 0) work(PlaylistUpdatedText(pl)) else { Repo.removePlaylist(pl.id); Toast.makeText(this, "Removed", Toast.LENGTH_SHORT).show() }
                }.show()
            }
        }.show()
    }

    /**
     * Runs the task on Dispatchers.IO through runWork, then shows the returned text as a long
     * toast on the main thread.
     */
    private fun work(w: () -> String) {
        scope.launch {
            val msg = withContext(Dispatchers.IO) { runWork(w) }
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
