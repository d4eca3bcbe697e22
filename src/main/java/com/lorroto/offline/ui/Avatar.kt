/*
 * Draws an animated face avatar on a Compose Canvas whose pose follows an AvatarState, and tracks
 * the system animator duration scale so motion can be reduced. rememberReduceMotion reads that
 * setting once and re-reads it from a ContentObserver while it stays in composition; its Boolean
 * can be passed as SaathAvatar's reduceMotion flag. SaathAvatar runs a blink loop, three infinite
 * transitions and a mouth spring, then paints in fixed order: listening rings, face disc,
 * vermilion pill, eyes, and either thinking dots or a drawMouth path. Later layers cover earlier
 * ones.
 */
package com.lorroto.offline.ui

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorroto.offline.AvatarState
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // The first read happens inside remember, so the first frame is already correct before the
    // observer is registered.
    var reduce by remember { mutableStateOf(readReduceMotion(context)) }
    // Keyed on context, so a new context unregisters the old observer and registers a fresh one;
    // the main-looper Handler makes onChange write the state on the main thread, which triggers
    // recomposition.
    DisposableEffect(context) {
        val handler = Handler(Looper.getMainLooper())
        val uri = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reduce = readReduceMotion(context)
            }
        }
        context.contentResolver.registerContentObserver(uri, false, observer)
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    return reduce
}

/**
 * A missing setting falls back to 1f, so motion stays on; only an exact 0 counts as reduced, and a
 * scale such as 0.5 still animates.
 */
private fun readReduceMotion(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f

@Composable
fun SaathAvatar(
    state: AvatarState,
    mouth: Float,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 224.dp,
) {
    val c = LocalSaath.current

    // Idle blink cycle, independent from any audio.
    val blink = remember { Animatable(1f) }
    // Restarting on a reduceMotion change first snaps the eyes open, so a blink caught midway
    // never freezes half shut; in reduced mode the loop returns with the eyes open.
    LaunchedEffect(reduceMotion) {
        blink.snapTo(1f)
        if (reduceMotion) return@LaunchedEffect
        while (true) {
            // Waits 2.2 to just under 5.2 seconds, closes to 6% height in 70 ms, then reopens in
            // 110 ms; 0.06 rather than 0 leaves a thin slit visible.
            delay(Random.nextLong(2_200, 5_200))
            blink.animateTo(0.06f, tween(70, easing = LinearEasing))
            blink.animateTo(1f, tween(110, easing = FastOutSlowInEasing))
        }
    }

    val transition = rememberInfiniteTransition(label = "avatar")
    // Rises from 0 to 1 over 3.8 s, then falls back over the same time.
    val breathe by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe",
    )
    val pulse by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse",
    )
    // Counts from 0 up to 3 every 1.2 s and wraps, giving each of the three dots one third of the
    // cycle.
    val dots by transition.animateFloat(
        initialValue = 0f, targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "dots",
    )
    // Snap the mouth in reduced-motion mode.
    val mouthAnim by animateFloatAsState(
        targetValue = if (reduceMotion) (if (state == AvatarState.Speaking) 0.4f else 0f) else mouth,
        animationSpec = if (reduceMotion) tween(0) else spring(dampingRatio = 0.8f, stiffness = 1_500f),
        label = "mouth",
    )

    val description = when (state) {
        AvatarState.Idle -> "Saath is ready"
        AvatarState.Listening -> "Saath is listening"
        AvatarState.Thinking -> "Saath is thinking"
        AvatarState.Speaking -> "Saath is speaking"
    }

    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = description },
    ) {
        // Using half the smaller side keeps every layer inside a non-square canvas; the centre
        // still sits at the true middle.
        val radius = this.size.minDimension / 2f
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        val center = Offset(cx, cy)
        // Only Idle breathes, by at most 1.4%; breathe at 0.5 gives a scale of 1.007.
        val breatheScale = if (reduceMotion || state != AvatarState.Idle) 1f
        else 1f + breathe * 0.014f
        // In Listening the brows sit 0.30 pillRadius above the eyes instead of 0.27.
        val stateFace = if (state == AvatarState.Listening) -0.03f else 0f

        // 1. Listening pulse
        if (state == AvatarState.Listening) {
            if (reduceMotion) {
                // A single static ring replaces the expanding pulse.
                drawCircle(c.teal, radius * 0.99f, center, style = Stroke(radius * 0.045f))
            } else {
                // The ring grows from 0.92 to 1.0 of radius while its alpha fades from 0.75 to 0.
                val expand = radius * (0.92f + 0.08f * pulse)
                drawCircle(c.teal.copy(alpha = 0.75f * (1f - pulse)), expand, center, style = Stroke(radius * 0.04f))
                drawCircle(c.teal, radius * 0.9f, center, style = Stroke(radius * 0.03f))
            }
        }

        // 2. Face canvas: opaque relief colour with a crisp engraved edge.
        val faceRadius = radius * 0.88f * breatheScale
        val faceBase = if (c.dark) c.ruleStrong else c.rule
        drawCircle(faceBase, faceRadius, center)
        drawCircle(c.ink3, faceRadius, center, style = Stroke(radius * 0.018f))

        // 3. Vermilion pill
        val pillRadius = faceRadius * 0.8f
        drawCircle(c.vermilion, pillRadius, center)
        val faceFill = c.onVermilion
        // Only the eyes move, up and left; the dots below keep their place.
        val dataShift = if (state == AvatarState.Thinking) Offset(-0.04f * pillRadius, -0.06f * pillRadius) else Offset.Zero

        // 4. Eyes
        for (side in listOf(-1f, 1f)) {
            val ex = cx + side * pillRadius * 0.36f + dataShift.x
            val ey = cy - pillRadius * 0.1f + dataShift.y
            // Opposite signs per side raise each brow's outer end and lower its inner end, 0.024
            // pillRadius apart in total.
            val upTilt = side * pillRadius * 0.012f
            val knitY = ey - pillRadius * (0.27f - stateFace)

            drawLine(
                color = faceFill.copy(alpha = 0.85f),
                start = Offset(ex - pillRadius * 0.12f, knitY + upTilt),
                end = Offset(ex + pillRadius * 0.12f, knitY - upTilt),
                strokeWidth = pillRadius * 0.05f,
                cap = StrokeCap.Round,
            )

            // At full blink closure the eye is 0.015 pillRadius tall; a corner radius of half the
            // width rounds it into a pill.
            val eyeH = pillRadius * 0.25f * blink.value
            val eyeW = pillRadius * 0.13f
            drawRoundRect(
                color = faceFill,
                topLeft = Offset(ex - eyeW / 2f, ey - eyeH / 2f),
                size = Size(eyeW, eyeH),
                cornerRadius = CornerRadius(eyeW / 2f),
            )
        }

        // 5. Data dots or mouth
        if (state == AvatarState.Thinking) {
            for (d in 0..2) {
                // A dot is brightest when dots equals its index and dims until the cycle returns;
                // at dots 1.5 the alphas are 0.65, 0.88 and 0.42. Adding 3 keeps the left operand
                // non-negative, since Kotlin's % keeps the dividend's sign.
                val phase = if (reduceMotion) 1f else 1f - ((dots - d + 3f) % 3f) / 3f
                val alpha = if (reduceMotion) 0.9f else 0.3f + 0.7f * phase
                drawCircle(
                    color = faceFill.copy(alpha = alpha),
                    radius = pillRadius * 0.05f,
                    center = Offset(cx + (d - 1) * pillRadius * 0.16f, cy + pillRadius * 0.4f),
                )
            }
        } else {
            // coerceIn caps the spring's overshoot and any caller value outside 0 to 1.
            drawMouth(cx, cy + pillRadius * 0.4f, pillRadius, mouthAnim.coerceIn(0f, 1f), faceFill)
        }
    }
}

/**
 * Fills a closed lens between two quadratic curves, out along the top lip and back along the
 * bottom; its width grows from 0.40 to 0.46 of radius as open goes from 0 to 1.
 */
private fun DrawScope.drawMouth(cx: Float, cy: Float, radius: Float, open: Float, color: Color) {
    val size = (0.20f + 0.03f * open) * radius
    // Lowers the whole closed mouth by 0.05 radius, fading to no shift when fully open.
    val yNeutral = 0.05f * radius * (1f - open)
    val thickness = 0.026f * radius
    val path = Path().apply {
        moveTo(cx - size, cy)
        // Control offsets are doubled because a quadratic's midpoint lies halfway to its control
        // point. Closed (open=0), the top lip's middle sits 0.024·radius below cy and the bottom
        // lip's 0.076·radius below. Fully open, they sit 0.126 above and 0.226 below.
        quadraticTo(cx, cy + (yNeutral - thickness - 0.10f * radius * open) * 2f, cx + size, cy)
        quadraticTo(cx, cy + (yNeutral + thickness + 0.20f * radius * open) * 2f, cx - size, cy)
        close()
    }
    drawPath(path, color)
}
