/*
 * Classifies a search query by matching it against fixed keyword regexes and builds a QueryIntent
 * holding a category set, a primary category, boolean flags and cleaned search terms. detect runs
 * every pattern on each call and also calls terms, which providers use on their own to get
 * keywords.
 */
package com.norletia.pro.search.engine

/**
 * Rule-based, offline intent detection across English / Bengali / Hindi surface forms.
 * Cheap, deterministic, no network.
 */
internal object IntentDetector {
  /**
   * A match here sets freshSensitive and adds both NEWS and LATEST; the Hacker News provider
   * switches to date-sorted search on this flag.
   */
  private val FRESH = Regex(
    "\\b(latest|today|todays|now|new|newest|trending|breaking|recent|live|this week|update|updates|2025|2026)\\b|\u0986\u099c|\u09b8\u09b0\u09cd\u09ac\u09b6\u09c7\u09b7|\u0924\u093e\u091c\u093c\u093e|\u0906\u091c",
    RegexOption.IGNORE_CASE
  )
  private val NEWS = Regex(
    "\\b(news|headlines|election|results?|score|match|breaking|live)\\b|\u0996\u09ac\u09b0|\u0938\u092e\u093e\u091a\u093e\u0930",
    RegexOption.IGNORE_CASE
  )
  private val PRODUCT = Regex(
    "\\b(buy|price|prices|under|cheap|cheapest|deal|deals|discount|offer|best\\s+\\w+\\s+under|review|reviews|vs|specs|mobile|phone|laptop|headphones?|earbuds|tv|watch|shoes?|kurta|saree|\u20b9|rs\\.?|inr|\\$)\\b",
    RegexOption.IGNORE_CASE
  )
  private val LOCAL = Regex(
    "\\b(near me|nearby|near|around me|in my area|directions|map|maps|restaurant|restaurants|hotel|hotels|hospital|pharmacy|cafe|atm|petrol pump)\\b",
    RegexOption.IGNORE_CASE
  )
  private val CODE = Regex(
    "\\b(kotlin|java|python|javascript|typescript|rust|golang|c\\+\\+|android|api|sdk|github|library|npm|gradle|compose|error|exception|stack ?trace|regex|sql|code)\\b",
    RegexOption.IGNORE_CASE
  )
  private val QUESTION = Regex(
    "^(what|why|how|who|when|where|which|is|are|can|does|do|should|explain|define|meaning)\\b|\\?\$|\u0995\u09bf|\u0995\u09c0|\u0995\u09c7\u09a8|\u0915\u0948\u0938\u0947|\u0915\u094d\u092f\u093e",
    RegexOption.IGNORE_CASE
  )
  private val VIDEO = Regex("\\b(video|videos|watch|trailer|song|full movie|episode|tutorial|youtube)\\b", RegexOption.IGNORE_CASE)
  private val IMAGE = Regex("\\b(image|images|photo|photos|picture|pictures|wallpaper|logo|png|jpg|gif|meme)\\b", RegexOption.IGNORE_CASE)
  private val ACADEMIC = Regex("\\b(paper|papers|research|study|journal|arxiv|doi|thesis|survey)\\b", RegexOption.IGNORE_CASE)
  private val BOOK = Regex("\\b(book|books|novel|author|isbn|ebook)\\b", RegexOption.IGNORE_CASE)
  /**
   * The pattern accepts only digits, whitespace and arithmetic symbols. detect also requires at
   * least one digit, so input such as "( )" is not treated as a sum.
   */
  private val CALC = Regex("^[\\d\\s.+\\-*/()%^]+\$")

  private val STOP = setOf("the", "a", "an", "of", "for", "and", "or", "to", "in", "on", "is", "are",
    "what", "how", "why", "best", "near", "me")

  /**
   * Splits on any run of characters other than letters, digits, + and #, keeps tokens longer than
   * one character that are not in STOP, and removes repeats in first-seen order. For example, "How
   * to learn C++ and C#?" gives [learn, c++, c#].
   */
  fun terms(q: String): List<String> =
    q.lowercase().split(Regex("[^\\p{L}\\p{N}+#]+")).filter { it.length > 1 && it !in STOP }.distinct()

  fun detect(q: String): QueryIntent {
    val cats = mutableSetOf<SearchCategory>()
    val nl = NEWS.containsMatchIn(q)
    val fr = FRESH.containsMatchIn(q)
    val pr = PRODUCT.containsMatchIn(q)
    val lo = LOCAL.containsMatchIn(q)
    val co = CODE.containsMatchIn(q)
    // Trimming lets the ^ anchor see the first word and the trailing question-mark check see the
    // last character.
    val qu = QUESTION.containsMatchIn(q.trim())

    if (CALC.matches(q.trim()) && q.any { it.isDigit() }) cats += SearchCategory.CALCULATOR
    if (nl || fr) cats += SearchCategory.NEWS
    if (fr) cats += SearchCategory.LATEST
    if (pr) { cats += SearchCategory.SHOPPING; cats += SearchCategory.PRODUCT }
    // COMPARISON needs " vs " with spaces around it, or "compare" anywhere, ignoring case.
    if (q.contains(" vs ", true) || q.contains("compare", true)) cats += SearchCategory.COMPARISON
    if (lo) { cats += SearchCategory.LOCAL; cats += SearchCategory.MAPS }
    // These regexes have no word boundaries, so "seafood" adds RESTAURANT and "hotels" adds HOTEL
    // even when LOCAL is not set.
    if (Regex("restaurant|cafe|food", RegexOption.IGNORE_CASE).containsMatchIn(q)) cats += SearchCategory.RESTAURANT
    if (Regex("hotel", RegexOption.IGNORE_CASE).containsMatchIn(q)) cats += SearchCategory.HOTEL
    if (co) { cats += SearchCategory.CODE; if (q.contains("github", true)) cats += SearchCategory.GITHUB }
    if (VIDEO.containsMatchIn(q)) cats += SearchCategory.VIDEO
    if (IMAGE.containsMatchIn(q)) cats += SearchCategory.IMAGE
    if (ACADEMIC.containsMatchIn(q)) { cats += SearchCategory.RESEARCH; cats += SearchCategory.ACADEMIC }
    if (BOOK.containsMatchIn(q)) cats += SearchCategory.BOOK
    if (q.contains("reddit", true)) cats += SearchCategory.REDDIT
    if (q.contains("pdf", true)) cats += SearchCategory.PDF
    if (qu) { cats += SearchCategory.EXPLANATION; cats += SearchCategory.AI_QUESTION }
    if (q.contains("translate", true)) cats += SearchCategory.TRANSLATION

    // cats comes from mutableSetOf, which keeps insertion order, so primary is the first category
    // added in the order of the checks above. "2+2" gives CALCULATOR, and "latest kotlin news"
    // gives NEWS ahead of CODE.
    val primary = cats.firstOrNull() ?: SearchCategory.GENERAL
    return QueryIntent(
      primary = primary,
      categories = if (cats.isEmpty()) setOf(SearchCategory.GENERAL) else cats,
      freshSensitive = fr,
      isQuestion = qu,
      isLocal = lo,
      isProduct = pr,
      isCode = co,
      terms = terms(q)
    )
  }
}
