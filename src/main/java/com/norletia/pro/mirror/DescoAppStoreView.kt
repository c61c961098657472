/*
 * Builds a two-column store screen in code: a fixed-width sidebar of navigation entries, and a
 * right column with a search field above a scrolling content area. Three local variables in create
 * (section, category and query) hold the view state. Every sidebar click and every search edit
 * updates them and then calls render, which clears the content area and rebuilds it from the
 * catalog and a fresh read of the installed apps. Install, import and uninstall actions go through
 * NxtPackageStore, re-render with the same state, then call onChanged. Opening an installed app is
 * handed to the caller through onOpen with the app id.
 */
package com.norletia.pro.mirror

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * DesCo App Store shell.
 *
 * A small sidebar-style store for .nxt packages. Browse the catalog,
 * install apps (bundled or imported from a file), and open or remove
 * installed ones.
 */
object DescoAppStoreView {

    /**
     * Shared palette: TEXT and MUTED sit on the dark BG, SIDE and CARD backgrounds, and ACCENT
     * marks the logo and the primary buttons.
     */
    private val BG = Color.parseColor("#11131A")
    private val SIDE = Color.parseColor("#1B1E27")
    private val CARD = Color.parseColor("#23262F")
    private val ACCENT = Color.parseColor("#60CDFF")
    private val TEXT = Color.parseColor("#F3F3F3")
    private val MUTED = Color.parseColor("#B0B4BE")

    /**
     * Returns the root view for the caller to attach. onOpen receives the id of an installed app,
     * and onChanged runs after each successful install or removal; it does nothing by default.
     */
    fun create(
        activity: Activity,
        onOpen: (appId: String) -> Unit,
        onChanged: () -> Unit = {},
    ): View {
        val dp = activity.resources.displayMetrics.density
        // Converts dp to pixels by multiplying by density and truncating, so 16 at density 2.75
        // gives 44.
        fun px(v: Int) = (v * dp).toInt()

        // State
        var section = "home"
        // The closures below capture these as shared mutable variables, so a handler that changes
        // them is seen by the render call that follows it. Section is "home" or "library", and an
        // empty category means no category filter.
        var category = ""
        var query = ""

        // A failing catalog load is swallowed and yields an empty list. The sidebar then shows no
        // categories, and Home shows only the Import button and the empty message.
        val catalog = try {
            NxtPackageStore.catalog(activity, "app")
        } catch (t: Throwable) {
            emptyList()
        }

        // Root horizontal layout: sidebar | content
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(BG)
        }

        // Content area (right side)
        val contentWrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(12), px(16), px(12))
        }

        // fillViewport lets contentWrap stretch to the scroll view's height when its content is
        // shorter.
        val contentScroll = ScrollView(activity).also {
            it.addView(contentWrap)
            it.isFillViewport = true
        }

        // Sidebar
        val sidebar = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(SIDE)
            setPadding(px(8), px(12), px(8), px(12))
        }

        // Sets section and category before running onClick, so the render it triggers reads the
        // new values. cat defaults to empty, which is how Home clears a category filter.
        fun navItem(label: String, key: String, cat: String = "", onClick: () -> Unit): TextView {
            return TextView(activity).apply {
                text = label
                setTextColor(TEXT)
                textSize = 14f
                setPadding(px(10), px(10), px(10), px(10))
                setOnClickListener {
                    section = key
                    category = cat
                    onClick()
                }
            }
        }

        val logo = TextView(activity).apply {
            text = "NxT Store"
            setTextColor(ACCENT)
            typeface = Typeface.DEFAULT_BOLD
            textSize = 16f
            setPadding(px(10), 0, 0, px(10))
        }
        sidebar.addView(logo)

        // Each nav lambda passes the state as it is at click time, not the values from when the
        // view was created.
        sidebar.addView(navItem("\uD83C\uDFE0  Home", "home") { render(contentWrap, query, section, catalog,
            category, activity, dp, onChanged, onOpen) })
        sidebar.addView(navItem("\uD83D\uDCDA  Library", "library") { render(contentWrap, query, section, catalog,
            category, activity, dp, onChanged, onOpen) })

        val catHeader = TextView(activity).apply {
            text = "Categories"
            setTextColor(MUTED)
            textSize = 12f
            setPadding(px(10), px(14), 0, px(4))
        }
        sidebar.addView(catHeader)

        // Takes distinct values in case-sensitive String order, so Tools, Games, Tools becomes
        // Games, Tools; render then compares categories ignoring case. Every category entry
        // switches to section "home" with that category set.
        val cats = catalog.map { it.category }.distinct().sorted()
        for (c in cats) {
            sidebar.addView(navItem(c, "home", c) { render(contentWrap, query, section, catalog, category, activity, dp, onChanged, onOpen) })
        }

        // Right column: search bar + contentScroll
        val right = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        val search = EditText(activity).apply {
            hint = "Search apps"
            setHintTextColor(MUTED)
            setTextColor(TEXT)
            setSingleLine()
            setBackgroundColor(Color.parseColor("#2A2E38"))
            setPadding(px(12), px(10), px(12), px(10))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                // Runs on every edit, so each keystroke rebuilds the whole content area; a null
                // Editable becomes an empty query.
                override fun afterTextChanged(s: Editable?) {
                    query = s?.toString() ?: ""
                    render(contentWrap, query, section, catalog, category, activity, dp, onChanged, onOpen)
                }
            })
        }
        val searchLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(px(16), px(10), px(16), px(4)) }
        right.addView(search, searchLp)
        // A height of 0 with weight 1 gives the scroll area all the vertical space left under the
        // search field.
        right.addView(contentScroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1f,
        ))

        // The sidebar keeps a fixed 170 dp width, while the right column takes the remaining width
        // through weight 1.
        root.addView(sidebar, LinearLayout.LayoutParams(
            px(170),
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        root.addView(right, LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f,
        ))

        // First render, with section "home", no category and an empty query.
        render(contentWrap, query, section, catalog, category, activity, dp, onChanged, onOpen)
        return root
    }

    /**
     * Rebuilds the content area from scratch: it removes all children, reads the installed apps
     * anew, filters, then adds a header, the Import button and one card per app. It keeps no state
     * of its own, so every caller must pass the current section, category and query.
     */
    private fun render(
        wrap: LinearLayout,
        query: String,
        section: String,
        catalog: List<NxtManifest>,
        category: String,
        activity: Activity,
        dp: Float,
        onChanged: () -> Unit,
        onOpen: (String) -> Unit,
    ) {
        fun px(v: Int) = (v * dp).toInt()
        wrap.removeAllViews()

        val installed = installedApps(activity)

        // The query is trimmed, so a search of "  calc " matches a name "Calculator" ignoring
        // case.
        val q = query.trim()
        // Library lists installed manifests in the order installedApps keeps; any other section
        // lists the catalog. An entry is dropped when a category is set outside Library and
        // differs from the entry's category, ignoring case. The remaining entries must match the
        // query in name, description or category, unless the query is empty. For example, category
        // "games" with an empty query keeps a "Games" entry and drops a "Tools" one.
        val list = when {
            section == "library" -> installed.values.toList()
            else -> catalog
        }.filter { man ->
            (category.isNotEmpty() && section != "library" && !man.category.equals(category, true)).let { excluded ->
                !excluded && (q.isEmpty() || man.name.contains(q, true) || man.description.contains(q, true) || man.category.contains(q, true))
            }
        }

        // Home gets the gradient banner; other sections get a plain title, and a blank category
        // falls back to "Apps".
        if (section == "home") {
            val hero = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(16), px(16), px(16), px(16))
                val bg = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(Color.parseColor("#003E6B"), Color.parseColor("#1B1E27")),
                )
                bg.cornerRadius = px(14).toFloat()
                background = bg
            }
            hero.addView(TextView(activity).apply {
                text = "DesCo App Store"
                setTextColor(TEXT)
                textSize = 22f
                typeface = Typeface.DEFAULT_BOLD
            })
            hero.addView(TextView(activity).apply {
                text = "Free offline .nxt apps. Install once, then open them in a DeSco window. No AI and no internet required."
                setTextColor(MUTED)
                textSize = 13f
                setPadding(0, px(6), 0, 0)
            })
            wrap.addView(hero, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = px(12) })
        } else {
            wrap.addView(TextView(activity).apply {
                text = if (section == "library") "Library" else category.ifBlank { "Apps" }
                setTextColor(TEXT)
                textSize = 20f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 0, 0, px(8))
            })
        }

        // Install from file button
        wrap.addView(btn(activity, dp, "Import .nxt", false) {
            try {
                // The listener is stored before the picker starts, so it is in place when a
                // document uri comes back. It opens the uri, installs from the stream, re-renders
                // with the state captured in this render, then calls onChanged. A null stream does
                // nothing, and errors thrown later inside the listener are not caught by this try.
                NxtAppWebView.importListener = { uri ->
                    activity.contentResolver.openInputStream(uri)?.use { input ->
                        val man = NxtPackageStore.installFromStream(activity, input)
                        toast(activity, "Installed ${man.name}")
                        render(wrap, query, section, catalog, category, activity, dp, onChanged, onOpen)
                        onChanged()
                    }
                }
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                // Starting the picker throws when no activity can handle the intent; the catch
                // below reports that as no file picker being available.
                activity.startActivityForResult(intent, 3942)
            } catch (t: Throwable) {
                toast(activity, "No file picker available")
            }
        })

        // Returns early so no cards are built; the message depends on whether Library is showing.
        if (list.isEmpty()) {
            wrap.addView(TextView(activity).apply {
                text = if (section == "library") "No apps installed yet. Open Home and tap Get."
                else "No apps match this search."
                setTextColor(MUTED)
                textSize = 14f
                setPadding(0, px(16), 0, 0)
            })
            return
        }

        for (man in list) {
            // Decided per entry from the installed map, so a catalog entry that is already
            // installed shows Open and Uninstall instead of Get. In Library every entry is
            // installed.
            val installedAlready = installed.containsKey(man.id)
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(12), px(12), px(12), px(12))
                val bg = GradientDrawable().apply {
                    cornerRadius = px(12).toFloat()
                    setColor(CARD)
                }
                background = bg
            }

            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(activity).apply {
                // A blank icon falls back to a fixed glyph.
                text = man.icon.ifBlank { "\uD83D\uDCE6" }
                textSize = 26f
            }, LinearLayout.LayoutParams(px(40), ViewGroup.LayoutParams.WRAP_CONTENT))

            val textCol = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            textCol.addView(TextView(activity).apply {
                text = man.name
                setTextColor(TEXT)
                typeface = Typeface.DEFAULT_BOLD
                textSize = 15f
            })
            val meta = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            meta.addView(pill(activity, dp, man.category), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { rightMargin = px(6) })
            meta.addView(pill(activity, dp, ".nxt", Color.parseColor("#3D2F6B")), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { rightMargin = px(6) })
            meta.addView(pill(activity, dp, "Free", Color.parseColor("#0B6A4A")))
            textCol.addView(meta)
            // A width of 0 with weight 1 makes the text column fill the space right of the 40 dp
            // icon slot.
            row.addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(row)

            card.addView(TextView(activity).apply {
                text = man.description
                setTextColor(MUTED)
                textSize = 12f
                setPadding(0, px(6), 0, px(8))
            })

            val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            if (!installedAlready) {
                actions.addView(btn(activity, dp, "Get", true) {
                    // Installs the bundled package by id. Its own catch prefixes the message, so
                    // install failures never reach btn's generic handler.
                    try {
                        val installedManifest = NxtPackageStore.installFromAssets(activity, man.id)
                        toast(activity, "Installed ${installedManifest.name}")
                        render(wrap, query, section, catalog, category, activity, dp, onChanged, onOpen)
                        onChanged()
                    } catch (t: Throwable) {
                        toast(activity, "Could not install: ${t.message}")
                    }
                })
            } else {
                actions.addView(btn(activity, dp, "Open", true) { onOpen(man.id) })
                // Uninstall has no local catch. A failure from NxtPackageStore.uninstall reaches
                // btn's handler and shows as the exception message, and neither the re-render nor
                // onChanged runs.
                val uninstall = btn(activity, dp, "Uninstall", false) {
                    NxtPackageStore.uninstall(activity, man.id)
                    toast(activity, "Removed ${man.name}")
                    render(wrap, query, section, catalog, category, activity, dp, onChanged, onOpen)
                    onChanged()
                }
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { leftMargin = px(8) }
                actions.addView(uninstall, lp)
            }
            card.addView(actions)

            wrap.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = px(10) })
        }
    }

    /**
     * Maps installed manifests by id, and LinkedHashMap keeps the store's order. A repeated id
     * keeps its first position but takes the later manifest as its value. Any failure gives an
     * empty map, so every card then offers Get.
     */
    private fun installedApps(activity: Activity): Map<String, NxtManifest> {
        return try {
            val list = NxtPackageStore.installed(activity)
            val out = LinkedHashMap<String, NxtManifest>()
            for (m in list) out[m.id] = m
            out
        } catch (t: Throwable) {
            emptyMap()
        }
    }

    /**
     * Small rounded label; its color defaults to a neutral gray when none is given.
     */
    private fun pill(activity: Activity, dp: Float, text: String, color: Int = Color.parseColor("#2F3542")): TextView {
        fun px(v: Int) = (v * dp).toInt()
        return TextView(activity).apply {
            this.text = text
            setTextColor(TEXT)
            textSize = 11f
            setPadding(px(8), px(3), px(8), px(3))
            val bg = GradientDrawable().apply {
                cornerRadius = px(8).toFloat()
                setColor(color)
            }
            background = bg
        }
    }

    /**
     * Wraps every click handler so that an exception becomes a short toast with its message, or
     * "Error" when the message is null, instead of propagating. accent selects the light-blue fill
     * with black text; otherwise the button gets a gray fill with light text.
     */
    private fun btn(
        activity: Activity,
        dp: Float,
        text: String,
        accent: Boolean,
        onClick: () -> Unit,
    ): Button {
        fun px(v: Int) = (v * dp).toInt()
        return Button(activity).apply {
            this.text = text
            // Keeps labels such as "Get" and "Import .nxt" in their written case.
            isAllCaps = false
            setTextColor(if (accent) Color.BLACK else TEXT)
            val bg = GradientDrawable().apply {
                cornerRadius = px(8).toFloat()
                setColor(if (accent) ACCENT else Color.parseColor("#3A3F4C"))
            }
            background = bg
            setOnClickListener {
                try {
                    onClick()
                } catch (t: Throwable) {
                    toast(activity, t.message ?: "Error")
                }
            }
            minHeight = px(36)
        }
    }

    private fun toast(activity: Activity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
