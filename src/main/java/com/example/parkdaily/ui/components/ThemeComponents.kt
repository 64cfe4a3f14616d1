package com.example.parkdaily.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.ParkDailyColors
import com.example.parkdaily.theme.drugIndigo
import com.example.parkdaily.theme.drugTeal
import com.example.parkdaily.theme.primaryButtonForeground

// Theme-aware component vocabulary every screen composes; prefer these
// over MaterialTheme.* so dark mode stays centralised.
//  - BigButton / AppTextButton: the tappable system.
//  - ParkDailyCard: the elevated surface.
//  - TipBanner: inline informational hint (info / warning / success).
//  - SectionHeader: consistent "title + optional subtitle" sub-header.
//  - IconBadge: a circular icon swatch.
//  - MetaChip: a small pill for contextual meta info.

enum class BigButtonVariant { PRIMARY, SECONDARY, SUCCESS, DANGER, HERO_SECONDARY }

/**
 * Action button. Min height 56 / 48 compact; background, label colour, border
 * and haptic kind are chosen by variant. SECONDARY and HERO_SECONDARY share the
 * card fill with a primary-tinted border.
 */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BigButtonVariant = BigButtonVariant.PRIMARY,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // The compact height of 48dp still matches the minimum touch size that
    // `minimumInteractiveComponentSize` enforces below.
    val minHeight = if (compact) 48.dp else 56.dp
    val shape = RoundedCornerShape(ParkDailyRadius.XL)
    val colors = AppTheme.colors
    val isDark = AppTheme.isDark

    // Every variant yields a Brush so one `background(brush, shape)` call serves all of them. A
    // two-stop gradient of the same colour paints as a flat fill.
    val brush: Brush = when (variant) {
        BigButtonVariant.PRIMARY -> Brush.linearGradient(colors.primaryButtonGradient)
        BigButtonVariant.SUCCESS -> Brush.linearGradient(listOf(colors.success, colors.success))
        BigButtonVariant.DANGER -> Brush.linearGradient(listOf(colors.danger, colors.danger))
        BigButtonVariant.SECONDARY,
        BigButtonVariant.HERO_SECONDARY -> Brush.linearGradient(listOf(colors.cardFill, colors.cardFill))
    }

    // The SECONDARY and HERO_SECONDARY labels use the Material onBackground colour, not an
    // AppTheme colour, because they sit on the card fill.
    var labelColor = when (variant) {
        BigButtonVariant.PRIMARY -> primaryButtonForeground
        BigButtonVariant.SUCCESS -> Color.White
        BigButtonVariant.DANGER -> Color.White
        BigButtonVariant.SECONDARY,
        BigButtonVariant.HERO_SECONDARY -> MaterialTheme.colorScheme.onBackground
    }

    // The SECONDARY and HERO_SECONDARY borders are identical. The primary tint is stronger in dark
    // mode (0.4 vs 0.22 alpha). All other variants draw no border.
    val border: BorderStroke? = when (variant) {
        BigButtonVariant.SECONDARY -> BorderStroke(
            1.5.dp,
            colors.primary.copy(alpha = if (isDark) 0.4f else 0.22f),
        )
        BigButtonVariant.HERO_SECONDARY -> BorderStroke(
            1.5.dp,
            colors.primary.copy(alpha = if (isDark) 0.4f else 0.22f),
        )
        else -> null
    }

    // Haptic feedback kind follows the variant.
    val haptic = when (variant) {
        // These strings are passed unchanged to `bouncyClickable` as the haptic kind. DANGER maps
        // to "warning".
        BigButtonVariant.SUCCESS -> "success"
        BigButtonVariant.DANGER -> "warning"
        else -> "click"
    }

    // Modifier order matters. The background and border are painted before `clip`. The
    // touch-target minimum and the clickable come after it, and the padding comes last, so the
    // whole padded area responds to taps. The caller's modifier is applied first.
    Box(
        modifier = modifier
            .heightIn(min = minHeight)
            .background(brush, shape)
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .clip(shape)
            .minimumInteractiveComponentSize()
            .bouncyClickable(enabled = enabled, haptic = haptic, onClick = onClick)
            .padding(horizontal = if (compact) 18.dp else 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button keeps its full background and border and only fades the label to 45%
        // alpha, so this is the one visible disabled cue. This is why `labelColor` is a `var`.
        if (!enabled) labelColor = labelColor.copy(alpha = 0.45f)
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = labelColor,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/** Lightweight inline text action. Primary by default; pass danger=true for destructive. */
@Composable
fun AppTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    // Disabled text fades to 40% of the same tint, so a danger action still reads as danger when
    // disabled.
    val tint = if (danger) AppTheme.colors.danger else AppTheme.colors.primary
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = tint,
            disabledContentColor = tint.copy(alpha = 0.4f),
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * The app-wide elevated surface. `emphasized` thickens the border and tints it
 * with the primary colour. Theme-aware drop shadow, card fill, hairline border
 * and 16dp content padding.
 */
@Composable
fun ParkDailyCard(
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    val isDark = AppTheme.isDark
    val shape = RoundedCornerShape(ParkDailyRadius.L)

    // An emphasized card gets a 1.5dp border tinted with the primary colour. A plain card keeps a
    // 1dp hairline.
    val borderStroke = BorderStroke(
        if (emphasized) 1.5.dp else 1.dp,
        if (emphasized) colors.primary.copy(alpha = if (isDark) 0.45f else 0.28f)
        else colors.hairline,
    )

    // Dark mode needs a much denser shadow (0.35 vs 0.05 alpha) and more elevation (8dp vs 6dp) to
    // stay visible against dark surfaces.
    val shadowColor = Color.Black.copy(alpha = if (isDark) 0.35f else 0.05f)

    // The shadow is drawn with `clip = false` and comes before the background, so it falls under
    // the fill and does not clip the card's children to the rounded shape.
    Column(
        modifier = modifier
            .shadow(
                elevation = if (isDark) 8.dp else 6.dp,
                shape = shape,
                clip = false,
                ambientColor = shadowColor,
                spotColor = shadowColor,
            )
            .background(colors.cardFill, shape)
            .border(borderStroke, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/** Semantic tone for a [TipBanner]. */
enum class TipBannerKind { INFO, WARNING, SUCCESS }

/**
 * Inline informational banner: a soft tinted surface + hairline border with a
 * small leading icon and body text. `iconRes` is a drawable resource id; `text`
 * is the body copy.
 */
@Composable
fun TipBanner(
    iconRes: Int,
    text: String,
    kind: TipBannerKind = TipBannerKind.INFO,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // WARNING reuses the theme accent colour; there is no separate warning colour here.
    val accent = when (kind) {
        TipBannerKind.WARNING -> colors.accent
        TipBannerKind.SUCCESS -> colors.success
        TipBannerKind.INFO -> colors.primary
    }
    val isDark = AppTheme.isDark
    val shape = RoundedCornerShape(ParkDailyRadius.M)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = if (isDark) 0.16f else 0.10f), shape)
            .border(BorderStroke(1.dp, accent.copy(alpha = if (isDark) 0.35f else 0.22f)), shape)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative (no content description), so screen readers announce only the
        // text. The 2dp top padding shifts the drawing down inside its fixed 20dp box, and the Row
        // aligns its children to the top.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(20.dp).padding(top = 2.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * A consistent in-page header: the title on the left, and an optional subtitle
 * shown as a muted pill on the right.
 */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marked as a heading so accessibility services can jump between sections.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.semantics { heading() },
        )
        // A null or empty subtitle draws no pill. SpaceBetween then leaves the title alone at the
        // start.
        if (!subtitle.isNullOrEmpty()) {
            // Muted pill so the subtitle reads as information without shouting.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .background(AppTheme.colors.elevatedFill, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                )
            }
        }
    }
}

/**
 * A circular icon swatch: a soft tinted disc with a centered icon; reacts to
 * theme + tint. `iconRes` is a drawable resource id.
 */
@Composable
fun IconBadge(
    iconRes: Int,
    tint: Color = AppTheme.colors.primary,
    size: Dp = 52.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(tint.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 46% of the disc. For example, the 52dp default gives an icon of about
        // 23.9dp.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(size * 0.46f),
        )
    }
}

/**
 * Per-class accent colour for a medication. `other` falls back to the theme
 * primary, the same as agonist.
 */
fun drugClassColor(colors: ParkDailyColors, cls: MedDrugClass): Color = when (cls) {
    // The `when` is exhaustive, so adding a MedDrugClass value forces a colour choice here.
    MedDrugClass.levodopa -> colors.accent
    MedDrugClass.agonist -> colors.primary
    MedDrugClass.maoB -> drugIndigo
    MedDrugClass.comt -> drugTeal
    MedDrugClass.other -> colors.primary
}

/**
 * Small pill chip for quick contextual info.
 * Swap the tint to recolor by category; defaults to the theme primary.
 */
@Composable
fun MetaChip(
    text: String,
    tint: Color = AppTheme.colors.primary,
    modifier: Modifier = Modifier,
) {
    // The fill is 0.14 alpha of the tint and the border 0.22, while the text uses the full tint,
    // keeping the label the most prominent part.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .background(tint.copy(alpha = 0.14f), CircleShape)
            .border(BorderStroke(1.dp, tint.copy(alpha = 0.22f)), CircleShape)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = tint,
        )
    }
}
