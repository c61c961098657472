/*
 * Draws one row of the mail list. The row shows the subject in bold on one line, the sender in
 * grey, and the codes that TempMail.otps pulls from the subject and intro. Tapping the row passes
 * the mail to onOpen, and OtpRow receives onOtp for acting on each code.
 */
package com.norletia.pro.tempmail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.TempMailPanelItem(
    items: List<TempMail.Mail>,
    index: Int,
    onOpen: (TempMail.Mail) -> Unit,
    onOtp: (String) -> Unit,
) {
    // Throws if index is outside items, so the caller must pass a valid position.
    val mail = items[index]
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable { onOpen(mail) }
            .padding(8.dp)
            .testTag(tag = "tm_mail_${mail.id}"),
        Arrangement.Top,
        Alignment.Start,
    ) {
        Text(
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            text = mail.subject.ifBlank { "(no subject)" },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            color = Color(0xFF78909C),
            fontSize = 11.sp,
            maxLines = 1,
            text = mail.from,
        )
        OtpRow(TempMail.otps(mail.subject, mail.intro), onOtp)
    }
}
