/*
 * Renders a traffic-usage card in Compose: a header with a summary and an overflow menu, a two-way
 * kind switch, a row of period chips, and a ranked list of rows with received/sent bars. UsageCard
 * reads everything from UsageCardState and UsageWords and reports taps only through onKind,
 * onPeriod, onCopy and onClear, so the caller must supply new state for a selection to change.
 * Only two values live here: whether the menu is open and how many rows are shown. Each row is
 * drawn by UsageRowView against a scale shared by the whole list, so bar lengths compare across
 * rows.
 */
package ip.alexe.phantomtunnel.lens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import ip.alexe.phantomtunnel.R

// Строка рейтинга: иконка приложения или буква-бейдж, имя/«когда» с полосой ↓/↑,
// справа сумма и точка «живости», если трафик был за последние LIVE_MS.
@Composable
private fun UsageRowView(
    item: UsageItem, most: Long, nowMs: Long, words: UsageWords,
    bytes: (Long) -> String, ago: (Long) -> String,
    title: Color, label: Color, received: Color, sent: Color, track: Color, mono: TextStyle, colors: LensPalette,
) {
    // A lastSeenMs later than nowMs gives a negative difference and is not counted as fresh; only
    // fresh rows get the small dot on the right.
    val fresh = nowMs - item.lastSeenMs in 0..LIVE_MS
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, a tinted circle shows the label's first letter or digit, uppercased, or
        // "·" when the label has none; its colour is colors.hue applied to hueOf of the label.
        if (item.icon == null) {
            val hue = colors.hue(hueOf(item.label))
            Box(Modifier.size(28.dp).clip(CircleShape).background(hue.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center) {
                val ch = item.label.firstOrNull { it.isLetterOrDigit() }
                BasicText(if (ch != null) ch.toString().uppercase() else "·",
                    style = TextStyle(color = hue, fontSize = 13.sp, fontWeight = FontWeight.Bold))
            }
        } else {
            // The icon gets rounded square corners, unlike the circular badge; contentDescription
            // is null because the label text follows it.
            Image(bitmap = item.icon, contentDescription = null,
                modifier = Modifier.size(28.dp).clip(RoundedCornerShape(7.dp)))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            BasicText(item.label, style = TextStyle(color = title, fontSize = 14.sp),
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            // Less than a minute since the last traffic shows words.now instead of the ago text; a
            // negative difference also falls into this branch.
            val whenText = if (nowMs - item.lastSeenMs < 60_000L) words.now
                           else ago(item.lastSeenMs)
            BasicText("↓ ${bytes(item.bytesIn)}  ↑ ${bytes(item.bytesOut)} · $whenText",
                style = mono, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(5.dp))
            // Полная длина шкалы = `most` (общая для всех строк списка):
            // сначала принятое, за ним отправленное.
            Box(Modifier.fillMaxWidth().height(3.dp).drawBehind {
                // A corner radius of half the height makes the ends of the 3 dp bar fully round.
                val r = size.height / 2f
                val corner = CornerRadius(r, r)
                drawRoundRect(track, cornerRadius = corner)
                // Worked example: most 1000, total 500, bytesIn 400, width 200 px gives w 100 and
                // inW 80, so 80 px received and 20 px sent. With total 0 both widths are 0 and
                // only the track shows; the total > 0 check keeps the split from dividing by zero.
                // As called from UsageCard, most is the list maximum, so w never exceeds the
                // width.
                val w = size.width * (item.total.toFloat() / most)
                val inW = if (item.total > 0L) item.bytesIn * w / item.total else 0f
                drawRoundRect(received, size = Size(inW, size.height), cornerRadius = corner)
                drawRoundRect(sent, topLeft = Offset(inW, 0f),
                    size = Size(w - inW, size.height), cornerRadius = corner)
            })
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            BasicText(bytes(item.total), style = mono.copy(color = title, fontSize = 12.sp))
            if (fresh) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.size(6.dp).clip(CircleShape).background(received))
            }
        }
    }
}

// FIRST — сколько строк открыто сразу; PAGE — шаг «показать ещё».
private const val PAGE = 50
private const val FIRST = 6
/**
 * Window in milliseconds during which a row counts as live and shows the dot.
 */
private const val LIVE_MS = 10_000L
/**
 * Kind index 0 is words.apps and 1 is words.sites; tapping a tab or chip only passes its index to
 * onKind or onPeriod, and the highlight moves once state.kind or state.period changes.
 */
@Composable
fun UsageCard(
    state: UsageCardState, words: UsageWords,
    bytes: (Long) -> String, ago: (Long) -> String,
    onKind: (Int) -> Unit, onPeriod: (Int) -> Unit,
    onCopy: () -> Unit, onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = lensPalette()
    val panel = colors.panel; val title = colors.title; val label = colors.label
    val received = colors.received; val sent = colors.sent
    val accent = colorResource(R.color.chat_accent)
    val accentText = colorResource(R.color.accent_text)
    val track = colors.track
    // Сколько строк показано: сбрасывается при смене фильтра/периода.
    var limit by remember(state.kind, state.period) { mutableStateOf(FIRST) }
    // Remembered without keys, so an open menu is not closed by a filter or period change.
    var menu by remember { mutableStateOf(false) }
    val mono = TextStyle(color = label, fontSize = 11.sp, fontFamily = FontFamily.Monospace)

    Column(
        modifier.fillMaxWidth()
            .background(panel)
            .drawBehind {
                // Тонкая линия по верхнему краю.
                drawLine(label.copy(alpha = 0.15f), Offset(20.dp.toPx(), 0f),
                    Offset(size.width - 20.dp.toPx(), 0f), strokeWidth = 1f)
            }
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 28.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                BasicText(words.title.uppercase(),
                    style = TextStyle(color = label, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium, letterSpacing = 1.sp))
                Spacer(Modifier.height(4.dp))
                BasicText(state.summary, style = mono.copy(color = title, fontSize = 12.sp))
            }
            Box {
                BasicText("⋯",
                    Modifier.clip(CircleShape)
                        .clickable(role = Role.Button) { menu = true }
                        .semantics { contentDescription = words.more }
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    style = TextStyle(color = title, fontSize = 22.sp))
                // The popup anchors to the top end of the ⋯ box; a tap outside closes it through
                // onDismissRequest.
                if (menu) Popup(alignment = Alignment.TopEnd, offset = IntOffset(0, 0),
                    onDismissRequest = { menu = false }) {
                    Column(Modifier.width(160.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.menu)
                        .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                        .padding(horizontal = 0.dp, vertical = 4.dp)) {
                        // Each item closes the menu before running its callback; Copy appears only
                        // when state.canCopy, Clear always.
                        if (state.canCopy) MenuItem(words.copy, title, { menu = false; onCopy() })
                        MenuItem(words.clear, colors.danger, { menu = false; onClear() })
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Segmented switch: the selected segment is filled with accent and gets white text, and
        // semantics selected exposes the choice to accessibility services.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(track).padding(3.dp)) {
            listOf(words.apps, words.sites).forEachIndexed { i, name ->
                val on = state.kind == i
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (on) accent else Color.Transparent)
                        .semantics { selected = on }
                        .clickable(role = Role.Tab) { onKind(i) }
                        .padding(horizontal = 0.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(name, style = TextStyle(color = if (on) Color.White else label,
                        fontSize = 13.sp, fontWeight = FontWeight.Medium))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow the order of words.periods, and the tapped position is what onPeriod
            // receives.
            words.periods.forEachIndexed { i, name ->
                val on = state.period == i
                BasicText(name,
                    Modifier.clip(RoundedCornerShape(14.dp))
                        .border(1.dp, if (on) accent else colors.border, RoundedCornerShape(14.dp))
                        .background(if (on) accent.copy(alpha = 0.18f) else Color.Transparent)
                        .semantics { selected = on }
                        .clickable(role = Role.Tab) { onPeriod(i) }
                        .padding(horizontal = 11.dp, vertical = 5.dp),
                    style = TextStyle(color = if (on) title else label, fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.Medium else FontWeight.Normal))
            }
        }
        Spacer(Modifier.height(10.dp))

        // An empty list shows state.empty and hides both the pager and the retention note.
        if (state.items.isEmpty()) {
            BasicText(state.empty, Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                style = TextStyle(color = label, fontSize = 13.sp))
        } else {
            val n = state.items.size
            // Общая шкала полос — максимум по списку (не меньше 1, чтобы не делить на 0).
            val most = state.items.maxOf { it.total }.coerceAtLeast(1L)
            // Rows past limit are not composed at all; take also copes with a limit larger than
            // the list.
            state.items.take(limit).forEach { item ->
                UsageRowView(item, most, state.nowMs, words, bytes, ago, title, label,
                    received, sent, track, mono, colors)
            }
            // The pager appears only with more than FIRST rows. With n 30: 6 shows "show all 30",
            // then 30 shows "show less" back to 6. With n 120: 6 goes to 50 (44 more), 50 to 100,
            // 100 to 120 (20 more, capped by n - limit), then "show less".
            if (n > FIRST) {
                val (text, next) = if (limit >= n) {
                    words.showLess to FIRST
                } else if (limit == FIRST && n <= PAGE) {
                    String.format(words.showAll, n) to n
                } else {
                    // From FIRST the first step jumps straight to PAGE, so the count shown is PAGE
                    // - FIRST; later steps add up to PAGE each and never pass n.
                    val more = minOf(if (limit == FIRST) PAGE - FIRST else PAGE, n - limit)
                    String.format(words.showMore, more) to (if (limit != FIRST) limit + more else PAGE)
                }
                BasicText(text,
                    Modifier.clickable(role = Role.Button) { limit = next.coerceAtMost(n) }
                        .padding(top = 8.dp, end = 2.dp, bottom = 5.dp),
                    style = TextStyle(color = accentText, fontSize = 13.sp, fontWeight = FontWeight.Medium))
            }
        }
        // The retention note under the list appears only when there are rows.
        if (state.items.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            BasicText(words.kept, style = TextStyle(color = label.copy(alpha = 0.7f), fontSize = 11.sp))
        }
    }
}

@Composable
private fun MenuItem(text: String, color: Color, onClick: () -> Unit) {
    // Shared menu row with a full-width tap target; the caller picks the colour, which lets Clear
    // use colors.danger.
    BasicText(text,
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        style = TextStyle(color = color, fontSize = 14.sp))
}
