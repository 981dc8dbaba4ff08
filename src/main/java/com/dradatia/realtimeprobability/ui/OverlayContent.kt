/*
 * Draws the overlay card from two state flows: the probability snapshot feeds the project and
 * match pickers, the status line, the outcome percentages, the series lines and a small history
 * chart, and the chat state decides whether ChatPanel appears below the buttons. Every user action
 * goes up through a callback and nothing here changes the flows, so the card changes only when its
 * owner pushes a new snapshot, chat state or scale. Picker, Outcome and SeriesLine hold no data of
 * their own. ChatPanel keeps only the draft text and the chosen point tier, and both reset when
 * the room changes.
 */
package com.dradatia.realtimeprobability.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradatia.realtimeprobability.R
import com.dradatia.realtimeprobability.data.ChatState
import com.dradatia.realtimeprobability.data.HistoryPoint
import com.dradatia.realtimeprobability.data.OutcomeColors
import com.dradatia.realtimeprobability.data.Probabilities
import com.dradatia.realtimeprobability.data.ProbabilitySnapshot
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.StateFlow

/**
 * The floating card: the selected match's probabilities, their history and the match's chat.
 * The whole card is laid out at a density multiplied by scale, so the window shrinks and grows
 * with it. For example, scale 0.5 draws a 300 dp card 150 dp wide.
 */
@Composable
fun OverlayContent(
    snapshots: StateFlow<ProbabilitySnapshot>,
    chatState: StateFlow<ChatState>,
    scale: Float,
    onScaleUpdate: (Float) -> Unit,
    onChatFocus: (Boolean) -> Unit,
    onChatSubmit: (String, Int) -> Unit,
    onClose: () -> Unit,
    onStop: () -> Unit,
    onRefresh: () -> Unit,
    onRefreshChat: () -> Unit,
    onHideChat: () -> Unit,
    onRoomLeave: () -> Unit,
    onRoomSend: (String, Int) -> Unit,
    onRoomSelect: (String) -> Unit,
    onProjectSelect: (String) -> Unit,
    onMatchSelect: (String, String) -> Unit,
) {
    // Reading both flows here makes the whole card recompose whenever either the snapshot or the
    // chat state emits.
    val snapshot by snapshots.collectAsState()
    val chat by chatState.collectAsState()
    val density = LocalDensity.current
    // Each colour field goes through parseColor, so a missing or malformed server colour becomes
    // the matching built-in constant.
    val outcomeColors = snapshot.colors ?: OutcomeColors()
    val home = parseColor(outcomeColors.home, HomeGreen)
    val draw = parseColor(outcomeColors.draw, DrawGrey)
    val away = parseColor(outcomeColors.away, AwayOrange)
    val fixture = snapshot.fixture
    // A blank roomSlug keeps the panel off even when hidden is false.
    val chatShown = !chat.hidden && chat.roomSlug.isNotBlank()
    ProbabilityTheme {
        // Only density is multiplied and fontScale is kept, so sp text scales along with dp sizes.
        // For example, scale 1.2 on a density of 3 makes every dp 3.6 px.
        CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
            Surface(Modifier.width(300.dp), RoundedCornerShape(12.dp), shadowElevation = 4.dp) {
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no project list from the server, the current project becomes the
                        // only option so the picker still has a label. With neither, the list is
                        // empty and Picker disables its button.
                        val projects = snapshot.projectOptions.ifEmpty { listOfNotNull(snapshot.project) }
                        // The label follows selectedProjectId when it names an option, and
                        // otherwise falls back to snapshot.project.
                        val project = projects.firstOrNull { it.projectId == snapshot.selectedProjectId } ?: snapshot.project
                        Picker(project?.shortLabel.orEmpty(), projects.map { it.shortLabel }) {
                            // The picked index points into the same projects list that built the
                            // menu, so the menu and the lookup stay aligned.
                            onProjectSelect(projects[it].projectId)
                        }
                        val candidates = snapshot.matchCandidates
                        Picker(fixture?.let { "${it.homeTeam} – ${it.awayTeam}" }.orEmpty(), candidates.map { "${it.homeTeam} – ${it.awayTeam}" }) {
                            // A candidate without its own projectId is sent with the selected
                            // project's id, or an empty string when none is selected.
                            onMatchSelect(candidates[it].projectId ?: snapshot.selectedProjectId.orEmpty(), candidates[it].slug)
                        }
                    }
                    val sports = snapshot.sports
                    // While live, the localised live label replaces the raw status, and the score
                    // is joined to it with a middle dot. Null parts are dropped, so with neither
                    // part the line is empty.
                    Text(
                        listOfNotNull(if (sports?.live == true) stringResource(R.string.live_now) else sports?.status, sports?.score).joinToString(" · "),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Only the first true case is drawn: loading hides any error, and the no-data
                    // line shows only when there is no error either.
                    when {
                        snapshot.status == "loading" -> Text(stringResource(R.string.connecting))
                        snapshot.errorCode != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(errorText(snapshot.errorCode.orEmpty()), Modifier.weight(1f), MaterialTheme.colorScheme.error)
                            // Retry calls the same onRefresh as the Refresh button further down.
                            TextButton(onRefresh) { Text(stringResource(R.string.retry)) }
                        }
                        !snapshot.isReady -> Text(stringResource(R.string.no_data))
                    }
                    // This block does not depend on the status line above, so the last
                    // probabilities stay visible next to a loading or error message.
                    snapshot.probabilities?.let { p ->
                        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                            Outcome(fixture?.homeTeam.orEmpty(), p.home, home)
                            // Markets without a draw skip the middle column, and SpaceBetween
                            // pushes home and away to the edges.
                            if (snapshot.hasDraw) Outcome(stringResource(R.string.draw), p.draw, draw)
                            Outcome(fixture?.awayTeam.orEmpty(), p.away, away)
                        }
                    }
                    // The active game's line comes first, labelled with its name and a decider
                    // mark. The series line follows with a blank label, so it shows only the two
                    // percentages.
                    snapshot.seriesInfo?.let { info ->
                        info.activeSegment?.let { game ->
                            SeriesLine(listOfNotNull(game.label, if (game.isDecider) stringResource(R.string.decider) else null).joinToString(" · "), game.probabilities, home, away)
                        }
                        SeriesLine("", info.seriesProbabilities, home, away)
                    }
                    val history = snapshot.history
                    // A path needs two points. With a single point, history.size - 1 would be zero
                    // and would divide the x position by zero.
                    if (history.size >= 2) {
                        // Each colour is paired with a property reference that reads its outcome
                        // from a HistoryPoint, so one loop draws every line. The draw line is left
                        // out for markets without a draw.
                        val lines = listOfNotNull(home to HistoryPoint::home, if (snapshot.hasDraw) draw to HistoryPoint::draw else null, away to HistoryPoint::away)
                        Canvas(Modifier.fillMaxWidth().height(48.dp)) {
                            for ((color, value) in lines) {
                                val path = Path()
                                // Points are spaced by index, not by time. With 5 points on a 240
                                // px wide canvas, x runs 0, 60, 120, 180, 240.
                                history.forEachIndexed { i, point ->
                                    val x = size.width * i / (history.size - 1)
                                    // Canvas y grows downward, so probability 1 sits at the top
                                    // and 0 at the bottom. On a canvas 48 px tall, 0.25 gives y =
                                    // 36.
                                    val y = size.height * (1f - value(point).toFloat())
                                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                                }
                                // The stroke is converted with the scaled density, so the lines
                                // thicken along with the card.
                                drawPath(path, color, style = Stroke(2.dp.toPx()))
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val compact = PaddingValues(horizontal = 4.dp)
                        // Each press only asks for a 0.1 step. The card resizes once the caller
                        // passes the new scale back in.
                        TextButton({ onScaleUpdate(scale - 0.1f) }, contentPadding = compact) { Text("−") }
                        TextButton({ onScaleUpdate(scale + 0.1f) }, contentPadding = compact) { Text("+") }
                        TextButton(onRefresh, contentPadding = compact) { Text(stringResource(R.string.refresh), fontSize = 12.sp) }
                        // Shows the selected match's room, or hides the chat when that room is shown.
                        IconButton({
                            // The check compares the open room with the selected match. If another
                            // match's room is open, the button switches to this match's room
                            // instead of hiding the chat.
                            if (chatShown && chat.roomSlug == snapshot.selectedMatchSlug) onHideChat()
                            else onRoomSelect(snapshot.selectedMatchSlug.orEmpty())
                        }, Modifier.size(32.dp)) {
                            // Color.Unspecified keeps the drawable's own colours instead of
                            // tinting it.
                            Icon(painterResource(R.drawable.ic_chat), stringResource(R.string.show_messages), Modifier.size(20.dp), Color.Unspecified)
                        }
                    }
                    Row {
                        TextButton(onClose) { Text(stringResource(R.string.close_overlay), fontSize = 12.sp) }
                        TextButton(onStop) { Text(stringResource(R.string.close), fontSize = 12.sp) }
                    }
                    // The panel sits inside the scaled Column, so it shrinks and grows with the
                    // card.
                    if (chatShown) ChatPanel(chat, onChatFocus, onChatSubmit, onRefreshChat, onRoomLeave, onRoomSend)
                }
            }
        }
    }
}

/** The room's messages, newest priority first, and the input for the viewer's own message. */
@Composable
private fun ChatPanel(
    chat: ChatState,
    onChatFocus: (Boolean) -> Unit,
    onChatSubmit: (String, Int) -> Unit,
    onRefreshChat: () -> Unit,
    onRoomLeave: () -> Unit,
    onRoomSend: (String, Int) -> Unit,
) {
    // Keyed on roomSlug, so switching rooms clears the draft.
    var text by remember(chat.roomSlug) { mutableStateOf("") }
    // Zero is a standard message. Any other value is one of the room's tier point amounts, and it
    // also resets to zero on a room change.
    var tierPoints by remember(chat.roomSlug) { mutableIntStateOf(0) }
    val focusManager = LocalFocusManager.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.show_messages), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        TextButton(onRoomLeave) { Text(stringResource(R.string.close)) }
    }
    if (chat.loading) Text(stringResource(R.string.connecting))
    chat.errorMessage?.let { error ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(errorText(error), Modifier.weight(1f), MaterialTheme.colorScheme.error)
            TextButton(onRefreshChat) { Text(stringResource(R.string.retry)) }
        }
    }
    // The list is capped at 160 dp and scrolls past that, so a busy room does not stretch the
    // overlay.
    Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
        for (message in chat.messages) {
            // Paid messages stand out in a larger bold type.
            Text(
                "${message.nickname}: ${message.text}",
                fontSize = if (message.priority > 0) 15.sp else 13.sp,
                fontWeight = if (message.priority > 0) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
    // Without a room config there is no send rule or length limit, so nothing below is drawn. The
    // next two returns do the same for a disabled chat and for a viewer who cannot send.
    val config = chat.config ?: return
    if (!chat.enabled) return
    if (!chat.canSend) {
        // ChatState cannot tell a signed-out viewer from one without VIP, so the room's rule picks the hint.
        when (config.sendAccess) {
            "off" -> Unit
            "vip" -> Text(stringResource(R.string.chat_vip_required))
            else -> Text(stringResource(R.string.chat_login_required))
        }
        // Returning here keeps the text field, tier chips and send button off screen.
        return
    }
    // The keyboard's send action passes onRoomSend and the button passes onChatSubmit. Either way
    // the draft and tier go out, the draft is cleared, and focus is dropped, which reports false
    // through onChatFocus. The tier stays as chosen.
    val send = { submit: (String, Int) -> Unit ->
        submit(text, tierPoints)
        text = ""
        focusManager.clearFocus()
    }
    OutlinedTextField(
        text,
        { text = it.take(config.maxMessageLength) },
        Modifier.fillMaxWidth().onFocusChanged { onChatFocus(it.isFocused) },
        placeholder = { Text(stringResource(R.string.chat_placeholder)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { send(onRoomSend) })
    )
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The standard chip stands for zero points. Each tier chip sets tierPoints to its own
        // amount and shows its label followed by that number.
        FilterChip(tierPoints == 0, { tierPoints = 0 }, { Text(stringResource(R.string.chat_standard)) })
        for (tier in config.pointTiers) {
            FilterChip(tierPoints == tier.points, { tierPoints = tier.points }, { Text("${tier.label} ${tier.points}") })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The viewer's point balance is formatted through the points string resource.
        Text(stringResource(R.string.points, chat.userPoints), Modifier.weight(1f))
        // The button stays disabled for a blank draft and while a send is in progress.
        Button({ send(onChatSubmit) }, enabled = text.isNotBlank() && !chat.sending) { Text(stringResource(R.string.chat_send)) }
    }
}

/** A label button that opens a menu of options; picking one hands on its index. */
@Composable
private fun Picker(label: String, options: List<String>, onPick: (Int) -> Unit) {
    // Each Picker keeps its own open flag, so the project and match menus open independently.
    var open by remember { mutableStateOf(false) }
    Box {
        // With no options the button is disabled, so an empty menu never opens.
        TextButton({ open = true }, enabled = options.isNotEmpty()) { Text(label, maxLines = 1) }
        DropdownMenu(open, { open = false }) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem({ Text(option) }, { open = false; onPick(index) })
            }
        }
    }
}

/**
 * One outcome column: the name in small type above its percentage, drawn large and bold in the
 * outcome colour.
 */
@Composable
private fun Outcome(label: String, probability: Double, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        Text(percent(probability), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** A series or game line: its label, then the home and away chances. */
@Composable
private fun SeriesLine(label: String, probabilities: Probabilities?, home: Color, away: Color) {
    // Without probabilities the whole line is skipped, label included.
    probabilities ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (label.isNotBlank()) Text(label, style = MaterialTheme.typography.labelMedium)
        Text(percent(probabilities.home), color = home, fontWeight = FontWeight.Bold)
        Text(percent(probabilities.away), color = away, fontWeight = FontWeight.Bold)
    }
}

/** Known codes read from their string resource; any other text is shown as the server sent it. */
@Composable
private fun errorText(code: String) = if (code == "network_error") stringResource(R.string.network_error) else code

/**
 * Rounds to the nearest whole percent: 0.284 gives 28% and 0.996 gives 100%.
 */
private fun percent(value: Double) = "${(value * 100).roundToInt()}%"

/** Falls back to the theme colour when the server sends a colour that does not parse. */
private fun parseColor(hex: String, fallback: Color) =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
