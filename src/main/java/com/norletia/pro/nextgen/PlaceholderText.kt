/*
 * Placeholder for the question field: it asks about the page while the conversation is empty and
 * prompts for a follow-up once any message exists.
 */
package com.norletia.pro.nextgen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.ai.AnswerMsg

@Composable
private fun PlaceholderText(
    msgs: SnapshotStateList<AnswerMsg>
) {
    Text(if (msgs.isEmpty()) "Ask about this page\u2026" else "Ask a follow-up\u2026")
}
