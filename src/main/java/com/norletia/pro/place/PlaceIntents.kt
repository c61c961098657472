package com.norletia.pro.place

import android.content.Intent
import android.net.Uri
import java.util.Locale

// External intents for Place Details. Pure Intent/Uri construction only;
// the caller starts them.
object PlaceIntents {

    /** "+00 12345 67890" → "+001234567890"; keeps only the first of several
     *  numbers and drops everything but digits, '+', '*' and '#'. */
    fun cleanNumber(raw: String): String =
        raw.split(';', ',', '/').first().trim()
            .filter { it.isDigit() || it == '+' || it == '*' || it == '#' }

    /**
     * Uri.encode keeps '#' as %23 so it isn't read as a URI fragment. ACTION_DIAL only prefills
     * the dialer and needs no call permission.
     */
    fun dial(number: String): Intent =
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(cleanNumber(number))}"))

    /** geo: intent pointing at lat/lon, labelled with the place name. */
    fun directions(lat: Double, lon: Double, name: String): Intent =
        Intent(Intent.ACTION_VIEW,
            Uri.parse("geo:%.6f,%.6f?q=%.6f,%.6f(%s)".format(Locale.US, lat, lon, lat, lon, Uri.encode(name))))

    /** Google Maps directions URL to lat/lon. */
    fun mapsUrl(lat: Double, lon: Double): String =
        "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f".format(Locale.US, lat, lon)

    /** Share sheet payload: name, phone, hours, site — whatever exists. */
    fun shareText(p: Overpass.Poi): String = buildString {
        // The name line is always written. The optional lines follow only when non-blank, and the
        // maps link always ends the text, with no trailing newline.
        append(p.name).append('\n')
        if (p.phone.isNotBlank()) append("☎ ").append(p.phone).append('\n')
        if (p.hours.isNotBlank()) append("🕒 ").append(p.hours).append('\n')
        if (p.website.isNotBlank()) append(p.website).append('\n')
        append(mapsUrl(p.lat, p.lon))
    }

    fun share(text: String): Intent =
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            "Share")
}
