/*
 * Shows a reward card over a dimmed full-screen backdrop. The card scales and fades in when a
 * non-null reward arrives, and it dismisses itself after a timed hold. RewardPopView keeps a local
 * visibility flag tied to the reward. A coroutine effect sets the flag true, waits, sets it false,
 * then waits out the exit animation before calling onDismiss, where the caller is expected to
 * clear or replace the reward. Behind the card, ParticleBurst moves a ring of dots outward from
 * the centre once per reward, fading and shrinking them as they spread.
 */
package com.example.parkdaily.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.amberBase
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Reward pop-up UI.
 */
@Composable
fun RewardPopView(
    reward: RewardPopData?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember(reward) rebuilds the flag whenever a different reward object arrives, so it starts
    // true for a non-null reward and false for null before the effect below runs.
    var visible by remember(reward) { mutableStateOf(reward != null) }

    // Keyed on reward, so a new reward cancels the pending delays of the previous one and restarts
    // the 3200 ms hold; a null reward does nothing here, and onDismiss is not called for it.
    LaunchedEffect(reward) {
        if (reward != null) {
            visible = true
            delay(3200)
            visible = false
            delay(300)         // waits for the fade-out to finish
            // Reached only after the whole 3200 + 300 ms sequence finishes without the reward
            // changing; an earlier change cancels the effect during a delay and skips this call.
            onDismiss()
        }
    }

    // Both the flag and a non-null reward are required, so passing null hides the card at once,
    // even if the timer has not run out.
    AnimatedVisibility(
        visible = visible && reward != null,
        modifier = modifier,
        enter = scaleIn(initialScale = 0.7f, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)) +
                fadeIn(initialAlpha = 0f),
        exit = scaleOut(targetScale = 0.8f) + fadeOut(targetAlpha = 0f),
    ) {
        // If reward becomes null while the exit animation is still playing, the content recomposes
        // and draws nothing instead of reading a null reward.
        if (reward == null) return@AnimatedVisibility

        // Full-screen translucent backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.25f))
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Particle burst; keyed on reward, so a new reward replays it in its own tint.
            key(reward) { ParticleBurst(tint = reward.tint) }

            // Card body
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(AppTheme.colors.cardFill)
                    .border(1.5.dp, reward.tint.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
                    .padding(horizontal = 32.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Icon
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(CircleShape)
                        .background(reward.tint.copy(alpha = 0.16f))
                        .border(2.dp, reward.tint.copy(alpha = 0.35f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(reward.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = reward.tint,
                    )
                }

                Spacer(Modifier.height(16.dp))

                Text(
                    text = reward.title,
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )

                // The 6 dp spacer sits inside the let, so a card without a subtitle has no
                // trailing gap under the title.
                reward.subtitle?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** 14 particles spreading out behind the card */
@Composable
private fun ParticleBurst(tint: Color) {
    // The state starts at false and is flipped to true once after the first composition, so
    // progress runs from 0 to 1 a single time; it replays only when this composable re-enters
    // composition, which the caller's key(reward) causes.
    val transition = remember { MutableTransitionState(false) }
    LaunchedEffect(Unit) { transition.targetState = true }
    val t = updateTransition(transition, label = "ParticleBurst")
    val progress by t.animateFloat(
        label = "progress",
        transitionSpec = { tween(800, easing = FastOutSlowInEasing) },
    ) { if (it) 1f else 0f }

    // Particle directions stay fixed (remember)
    val particles = remember {
        (0 until 14).map { i ->
            val angle = i * (2 * PI / 14)
            // Distance (70 to 110) and size (6 to 11 dp) are drawn once per burst from inclusive
            // ranges, so each reward gets a slightly different pattern.
            val dist  = (70..110).random().toFloat()
            val size  = (6..11).random().dp
            // Indices 0, 3, 6, 9 and 12 use the amber colour, which is five of the 14 dots; the
            // rest take the reward tint.
            val color = if (i % 3 == 0) amberBase else tint
            Triple(angle, dist, size to color)
        }
    }

    // The 240 dp box gives a 120 dp half-width, which holds the farthest travel of 110 dp.
    Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
        particles.forEach { (angle, dist, pair) ->
            val (size, color) = pair
            // Offsets are treated as dp. Example: particle 0 has angle 0; with dist 90 at progress
            // 0.5 it sits 45 dp right and 0 dp down, while particle 7 (angle π) moves left by the
            // same share of its own distance.
            val offsetX = (progress * dist * cos(angle)).toFloat()
            val offsetY = (progress * dist * sin(angle)).toFloat()
            // Alpha falls from 1 to 0 as progress rises, so each dot is invisible at full travel;
            // the scale below shrinks from 1 to 0.5 over the same span.
            val alpha   = (1f - progress).coerceIn(0f, 1f)

            Box(
                modifier = Modifier
                    .offset(offsetX.dp, offsetY.dp)
                    .size(size)
                    .scale(1f - progress * 0.5f)
                    .clip(CircleShape)
                    .background(color.copy(alpha = alpha)),
            )
        }
    }
}
