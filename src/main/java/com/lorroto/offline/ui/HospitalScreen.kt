/*
 * Builds the app's single hospital screen from the view model's state flows and sends every user
 * action back to the view model. The top shows the language choice, an offline badge and a network
 * line. The middle shows the avatar and its caption. A panel below changes with the model status:
 * the download setup, loading progress, a load failure, or the conversation. The bottom holds
 * either a hold-to-talk button or a text field. Permission dialogs for the microphone and for
 * notifications sit in front of listening and downloading. Local state for typing mode, the typed
 * text and the Wi-Fi choice is remembered here, not in the view model.
 */
package com.lorroto.offline.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorroto.offline.AvatarState
import com.lorroto.offline.DownloadUi
import com.lorroto.offline.HospitalViewModel
import com.lorroto.offline.ModelStatus
import com.lorroto.offline.ai.ModelDownloader

/**
 * Each flow is collected into state, so any emission from the view model recomposes only the parts
 * that read it.
 */
@Composable
fun HospitalScreen(vm: HospitalViewModel, modifier: Modifier = Modifier) {
    // The theme palette used for every colour below.
    val c = LocalSaath.current
    val context = LocalContext.current

    val avatar by vm.avatar.collectAsStateCompat()
    val mouth by vm.mouth.collectAsStateCompat()
    val model by vm.model.collectAsStateCompat()
    val heard by vm.heard.collectAsStateCompat()
    val answer by vm.answer.collectAsStateCompat()
    val note by vm.note.collectAsStateCompat()
    val lang by vm.language.collectAsStateCompat()
    val download by vm.download.collectAsStateCompat()
    val reduceMotion = rememberReduceMotion()

    val net = rememberNetState()

    var typing by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }

    // Asks for the microphone; a refusal is reported to the view model.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // A grant does nothing here, so the person has to press the talk button again before
        // listening starts.
        if (!it) vm.micDenied()
    }

    // Whether the download waits for Wi-Fi. True until the person says
    // otherwise. Kept here so it survives the notification permission dialog.
    var wifiOnly by remember { mutableStateOf(true) }

    // Apps may only ask to post on Android 13+. If the person refuses, we still
    // download.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The result is ignored, so the download starts whether notifications were granted or
        // refused. It reads wifiOnly as it stands when the dialog closes.
        vm.startDownload(wifiOnly)
    }

    val ready = model is ModelStatus.Ready || model is ModelStatus.Preview
    // On Android 13 and above, when notifications are not yet granted, this shows the dialog
    // first, and notifyLauncher's callback then starts the download. In every other case it starts
    // the download at once. In both paths wifiOnly is read at the moment the download starts, not
    // when this lambda is created.
    val onDownload = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            vm.startDownload(wifiOnly)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ---------- Top bar: brand, offline badge, language ----------
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Saath", color = c.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("  Hospital Mode", color = c.ink3, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            LanguageToggle(lang) { vm.setLanguage(it) }
        }

        Spacer(Modifier.height(10.dp))
        // With the Preview status the badge carries a warning label and a true flag. Any other
        // status gets the default badge.
        if (model is ModelStatus.Preview) OfflineBadge("Preview · scripted, not Gemma", true) else OfflineBadge()

        // The network state, said in words.
        val whisper = when {
            // Airplane mode is checked before connectivity, so it wins even when the net state
            // also reports no connection.
            net.airplane -> "Airplane mode is on. Nothing leaves this phone."
            !net.online -> "No signal. Saath does not need one."
            else -> "A network is connected, but Saath is not using it."
        }
        Text(
            whisper,
            color = c.ink3,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp),
        )

        // ---------- Middle stage: avatar area ----------------------------
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The caption below repeats the avatar state as text, so the state is readable even
            // when reduceMotion stills the animation.
            SaathAvatar(avatar, mouth, reduceMotion)

            // The avatar state in words, shown whether or not motion is reduced.
            val caption = when (avatar) {
                // Idle with no model ready gives an empty caption. The heightIn minimum on the
                // Text keeps its 22dp slot, so the layout does not jump when a caption appears.
                AvatarState.Idle -> if (ready) "Ready" else ""
                AvatarState.Listening -> "Listening"
                AvatarState.Thinking -> "Thinking"
                AvatarState.Speaking -> "Speaking"
            }
            Text(
                caption,
                color = c.ink2,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp).heightIn(min = 22.dp),
            )
        }

        // --- The words: setup, loading, or the conversation. ------------------
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp, max = 220.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(c.panel)
                .border(1.dp, c.rule, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            // Copying the delegated model into m gives a stable value, which Kotlin can smart-cast
            // to reach name, sizeMb and message.
            when (val m = model) {
                is ModelStatus.Missing -> SetupCard(
                    download,
                    onDownload = {
                        wifiOnly = it
                        onDownload()
                    },
                    onPause = vm::pauseDownload,
                    onPreview = vm::usePreview,
                    onRetry = vm::refreshModel,
                )
                is ModelStatus.Loading -> Column {
                    // With reduceMotion set, the spinner is left out and the text loses its two
                    // leading spaces, so it stays flush left.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (!reduceMotion) {
                            CircularProgressIndicator(
                                color = c.vermilion,
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        Text(
                            "${if (reduceMotion) "" else "  "}Waking Gemma on this phone",
                            color = c.ink,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 16.sp,
                        )
                    }
                    Text(
                        "${m.name}, ${m.sizeMb} MB. The first load can take a minute.",
                        color = c.ink3,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                is ModelStatus.Failed -> Column {
                    // The failure message comes straight from the status. The only way on offered
                    // here is the scripted preview.
                    Text("Gemma would not load", color = c.vermilion, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    Text(m.message, color = c.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    TextButton(onClick = vm::usePreview) { Text("Preview without Gemma", color = c.ink2) }
                }
                else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    // This is reached for Ready, Preview and any other status. A conversation with
                    // no heard text and no answer shows a sample question in the current language.
                    if (heard.isEmpty() && answer.isEmpty()) {
                        Text("Hold the button and ask, for example:", color = c.ink3, fontSize = 14.sp)
                        Text(
                            if (lang == "hi") "“Cashless ke liye desk par kya bolna hai?”"
                            else "“What do I tell the insurance desk?”",
                            color = c.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    } else {
                        // Either part may be empty on its own, for example heard text while the
                        // answer has not arrived yet.
                        if (heard.isNotEmpty()) {
                            Text("You: $heard", color = c.ink3, fontSize = 14.sp)
                        }
                        if (answer.isNotEmpty()) {
                            Text(
                                answer,
                                color = c.ink,
                                fontSize = 19.sp,
                                lineHeight = 26.sp,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                }
            }
        }

        // The note line is shown only while the view model holds a non-null note.
        note?.let {
            Text(it, color = c.ink3, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }

        Spacer(Modifier.height(14.dp))

        // ---------- Talk button, or the typed question ----------
        if (!typing) {
            // Permission is checked on every press, so a grant made between presses takes effect
            // at once. A press without permission only opens the dialog and does not start
            // listening.
            TalkButton(
                enabled = ready,
                active = avatar == AvatarState.Listening,
                onPress = {
                    if (hasMic(context)) vm.startListening()
                    else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },
                onRelease = { vm.stopListening() },
            )
            // Switching modes keeps typed, so text left in the field is still there when the
            // person comes back to typing.
            TextButton(onClick = { typing = true }) {
                Text("Type instead", color = c.ink2, fontSize = 14.sp)
            }
        } else {
            // Disabled until ready. Send with blank or whitespace-only text is ignored, and the
            // field is cleared only after a question is passed to the view model.
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it },
                enabled = ready,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Type your question", color = c.ink3) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    if (typed.isNotBlank()) { vm.ask(typed); typed = "" }
                }),
                singleLine = true,
            )
            TextButton(onClick = { typing = false }) {
                Text("Use voice instead", color = c.ink2, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Reads the current RECORD_AUDIO grant without asking for it.
 */
private fun hasMic(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Two-way toggle between the codes "en" and "hi". onChange fires even when the option already
 * selected is tapped.
 */
@Composable
private fun LanguageToggle(current: String, onChange: (String) -> Unit) {
    val c = LocalSaath.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, c.ruleStrong, RoundedCornerShape(50)),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair is a language code and its label. The code is compared with current and handed
        // to onChange.
        listOf("en" to "EN", "hi" to "हिं").forEach { (code, label) ->
            val selected = current == code
            // Modifier order matters: background and clickable come before padding, so the fill
            // and the touch area cover the padded pill, not just the glyphs.
            Text(
                label,
                color = if (selected) c.onVermilion else c.ink2,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                modifier = Modifier
                    .background(if (selected) c.vermilion else Color.Transparent)
                    .clickable(role = Role.RadioButton) { onChange(code) }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .heightIn(min = 24.dp),
            )
        }
    }
}

/**
 * Shows the download controls for whichever DownloadUi state the model is in while missing.
 * onDownload takes the Wi-Fi-only choice, true from the main button and false from the mobile-data
 * button. onRetry is meant to run after a manual adb push.
 */
@Composable
private fun SetupCard(
    download: DownloadUi,
    onDownload: (Boolean) -> Unit,
    onPause: () -> Unit,
    onPreview: () -> Unit,
    onRetry: () -> Unit,
) {
    val c = LocalSaath.current
    // Whether the adb instructions are expanded. This is remembered per card, so it resets when
    // the card leaves composition.
    var showAdb by remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        when (download) {
            is DownloadUi.Running -> {
                // Fraction done, clamped to 0..1. For example, doneBytes equal to half of
                // ModelDownloader.SIZE gives 0.5, which shows as 50%. A byte count above SIZE
                // still shows 100%.
                val pct = (download.doneBytes.toFloat() / ModelDownloader.SIZE).coerceIn(0f, 1f)
                Text(
                    if (download.verifying) "Checking the file (SHA-256)" else "Downloading Gemma",
                    color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                )
                LinearProgressIndicator(
                    progress = { pct },
                    color = c.vermilion,
                    trackColor = c.panel2,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                )
                // Integer division truncates to whole megabytes, so 1,294,567,890 bytes shows as
                // 1294.
                Text(
                    "${download.doneBytes / 1_000_000} of 2588 MB · ${(pct * 100).toInt()}%",
                    color = c.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp),
                )
                // Pause is hidden while the finished file is being hash-checked, so only the
                // transfer itself can be paused.
                if (!download.verifying) TextButton(onClick = onPause) { Text("Pause", color = c.ink2) }
            }
            is DownloadUi.Waiting -> {
                Text(
                    if (download.wifiOnly) "Waiting for Wi-Fi" else "Waiting for a connection",
                    color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                )
                // The saved amount is mentioned only when more than 0 MB has already been kept
                // from an earlier attempt.
                Text(
                    (if (download.resumedMb > 0) "${download.resumedMb} MB already saved. " else "") +
                        "The download starts by itself and picks up where it stopped.",
                    color = c.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
                )
                Row(verticalAlignment = Alignment.Top) {
                    // Offered only while waiting for Wi-Fi. It restarts the download through
                    // onDownload(false), which also sets the screen's wifiOnly to false.
                    if (download.wifiOnly) {
                        TextButton(onClick = { onDownload(false) }) {
                            Text("Use mobile data instead", color = c.ink2)
                        }
                    }
                    TextButton(onClick = onPause) { Text("Pause", color = c.ink2) }
                }
            }
            else -> {
                // Covers Failed and every other DownloadUi state besides Running and Waiting. A
                // failure swaps the hint text for the error message.
                Text("Gemma is not on this phone yet", color = c.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                when (download) {
                    is DownloadUi.Failed -> Text(download.message, color = c.vermilion, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    else -> Text(
                        "Download it once on Wi-Fi. After that Saath works with no signal at all.",
                        color = c.ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // The main button always asks for Wi-Fi only. Mobile data is offered later, while
                // the download waits.
                Button(
                    onClick = { onDownload(true) },
                    colors = ButtonDefaults.buttonColors(containerColor = c.vermilion, contentColor = c.onVermilion),
                    modifier = Modifier.padding(top = 10.dp).height(48.dp),
                ) { Text("Download Gemma (2.5 GB)") }
                Row(verticalAlignment = Alignment.Top) {
                    // Toggles the adb steps. The label flips with the current state.
                    TextButton(onClick = { showAdb = !showAdb }) {
                        Text(if (showAdb) "Hide adb steps" else "Or push it with adb", color = c.ink2)
                    }
                    TextButton(onClick = onPreview) { Text("Preview without Gemma", color = c.ink2) }
                }
                if (showAdb) {
                    // Monospace. This is the literal command.
                    Text(
                        ADB_PUSH,
                        color = c.ink,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(c.panel2)
                            .padding(10.dp),
                    )
                    // Calls onRetry, which in this screen is vm::refreshModel, so the view model
                    // can look for a file pushed by hand.
                    TextButton(onClick = onRetry) {
                        Text("I pushed it", color = c.vermilion, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }

}

/**
 * The round talk button and its hint text. Touch uses press and hold, while accessibility services
 * get a toggle.
 */
@Composable
private fun TalkButton(enabled: Boolean, active: Boolean, onPress: () -> Unit, onRelease: () -> Unit) {
    val c = LocalSaath.current
    // Press to start listening, release to send.
    val bg = when {
        // Disabled wins over active, so a button that is still listening but no longer enabled is
        // drawn grey.
        !enabled -> c.rule
        active -> c.teal
        else -> c.vermilion
    }
    val fg = when {
        !enabled -> c.ink3
        active -> c.onTeal
        else -> c.onVermilion
    }
    // A fixed 84dp circle filled with the colour chosen above.
    Box(
        modifier = Modifier
            .size(84.dp)
            .clip(CircleShape)
            .background(bg)
            // Exposed to accessibility services as one button.
            .semantics {
                role = Role.Button
                contentDescription = "Hold to talk to Saath"
                // A double-tap toggles listening.
                onClick(label = "Start or stop listening") {
                    if (enabled) {
                        if (active) onRelease() else onPress()
                    }
                    true
                }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // One press and release per gesture. A cancel, such as the finger sliding off,
                // still reaches onRelease, so listening always stops and sends.
                awaitEachGesture {
                    awaitFirstDown()
                    onPress()
                    waitForUpOrCancellation()
                    onRelease()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // A mic drawn in the foreground colour.
        MicIcon(fg)
    }
    // The hint follows active, so it reads "Release to send" only while the view model reports
    // Listening.
    Text(
        if (active) "Release to send" else "Hold to talk",
        color = c.ink2, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** The adb command for copying the model onto the phone by hand. */
internal const val ADB_PUSH =
    "adb push gemma-4-E2B-it.litertlm /sdcard/Android/data/com.lorroto.offline/files/"

/** A microphone, the colour you hand it. */
@Composable
fun MicIcon(color: Color, modifier: Modifier = Modifier.size(34.dp)) {
    // Every coordinate is a fraction of the canvas, so the icon scales with any modifier size. At
    // the default 34dp the stroke is about 2.4dp.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Capsule head.
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.36f, h * 0.08f),
            size = Size(w * 0.28f, h * 0.5f),
            cornerRadius = CornerRadius(w * 0.14f, w * 0.14f),
        )
        // Cradle, stand, base.
        val stroke = w * 0.07f
        // Angles run clockwise from three o'clock, so sweeping 0 to 180 draws the lower half of
        // the oval. That oval spans 0.28 to 0.68 of the height, so its bottom meets the stand at
        // 0.68.
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.22f, h * 0.28f),
            size = Size(w * 0.56f, h * 0.4f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The stand runs from the cradle's lowest point down to 0.9 of the height.
        drawLine(
            color, Offset(w * 0.5f, h * 0.68f), Offset(w * 0.5f, h * 0.9f),
            strokeWidth = stroke, cap = StrokeCap.Round,
        )
        // The base sits at 0.9 of the height and spans the same 0.36 to 0.64 as the capsule.
        drawLine(
            color, Offset(w * 0.36f, h * 0.9f), Offset(w * 0.64f, h * 0.9f),
            strokeWidth = stroke, cap = StrokeCap.Round,
        )
    }
}
