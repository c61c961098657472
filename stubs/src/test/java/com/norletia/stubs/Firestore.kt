// Stand-in for the Firestore REST server (firestore.googleapis.com/v1/projects/*/databases/*/documents/…) that
// the app's Fs reads: documents come from data files, stubs/data/firestore/<document path>.json, each holding the
// document's "fields" in Firestore's REST form. The licence server refuses: purchase and member records
// (subscriptions/…, members/…) can't be read, and no write is taken.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

object Firestore : StubHandler {
    private val REFUSED = listOf("subscriptions/", "members/")

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.substringAfter("/v1/", "")
        val m = Regex("""projects/([^/]+)/databases/([^/]+)/documents(:\w+|/.*)?""").matchEntire(path)
            ?: return ex.googleError(404, "Not Found", "NOT_FOUND")
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (bearer != null && IdentityToolkit.accountFor(bearer) == null)
            return ex.googleError(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
        if (bearer == null && ex.query()["key"].isNullOrBlank())
            return ex.googleError(403, "Missing or insufficient permissions.", "PERMISSION_DENIED")
        val doc = m.groupValues[3].removePrefix("/")
        // Writes (commit, PATCH, DELETE) and the licence records are refused.
        if (ex.requestMethod != "GET" || m.groupValues[3].startsWith(":") || REFUSED.any { doc.startsWith(it) })
            return ex.googleError(403, "Missing or insufficient permissions.", "PERMISSION_DENIED")
        val name = "projects/${m.groupValues[1]}/databases/${m.groupValues[2]}/documents/$doc"
        val f = File(StubServer.data, "firestore/$doc.json")
        if (doc.isEmpty() || doc.contains("..") || !f.isFile)
            return ex.googleError(404, "Document \"$name\" not found.", "NOT_FOUND")
        val time = java.time.Instant.ofEpochMilli(f.lastModified()).toString()
        ex.json(200, JSONObject().put("name", name).put("fields", JSONObject(f.readText()))
            .put("createTime", time).put("updateTime", time))
    }
}
