/*
 * Shows a browsable deck of learning cards, one card at a time, with a row of category chips and
 * back/forward buttons. LearnTab keeps two pieces of remembered state: the selected category key
 * and a position counter. It filters the view model's card list into a deck by that key. A filter
 * change resets the counter through an effect, and the counter is wrapped into the deck's range to
 * pick the card to show. LearnCardView draws that card's category, title, body and optional
 * takeaway inside a scrollable card.
 */
package com.example.parkdaily.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.LearnCard
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.ParkDailyRadius

@Composable
fun LearnTab(modifier: Modifier = Modifier) {
    val vm = LocalAppViewModel.current
    val colors = AppTheme.colors
    // A null filter means all categories; any other value is compared with each card's category
    // field.
    var filter by remember { mutableStateOf<String?>(null) }
    // The counter is not clamped when the deck changes size, so every read wraps it into range
    // instead of trusting it.
    var index by remember { mutableIntStateOf(0) }

    // Each pair is a category key and its chip label; the null key comes first, so the chips start
    // with the all-cards choice.
    val categories = listOf(
        null to "Alle",
        "disease" to "Krankheit",
        "dbs" to "THS",
        "hope" to "Hoffnung",
        "caregivers" to "Angehörige",
        "therapy" to "Therapie",
        "daily" to "Alltag",
    )

    // The deck is recomputed only when the card list or the filter changes, not on every
    // recomposition.
    val deck = remember(vm.learnCards, filter) {
        if (filter == null) vm.learnCards else vm.learnCards.filter { it.category == filter }
    }
    // The effect runs after composition, so for one frame the old counter is wrapped into the new
    // deck: counter 5 on a 3-card deck gives 5 % 3 = 2, the third card, before it resets to 0.
    LaunchedEffect(filter) { index = 0 }

    // Wrap the index into the deck's range, also for negative values
    val card = deck.getOrNull(if (deck.isEmpty()) 0 else ((index % deck.size) + deck.size) % deck.size)

    Column(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.canvasTop, colors.canvasBottom))),
    ) {
        Text(
            "Wissen",
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for ((id, label) in categories) {
                // Because null == null, the all-cards chip is the selected one while no filter is
                // set.
                val selected = filter == id
                Surface(
                    modifier = Modifier.clickable { filter = id },
                    shape = RoundedCornerShape(50),
                    color = if (selected) colors.primary else colors.cardFill,
                    border = if (selected) null else BorderStroke(1.dp, colors.hairline),
                ) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The weight lets the card area take the height left over, which keeps the button row at
        // the bottom of the column.
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            // A category that matches no card gets a hint here instead of a card.
            if (deck.isEmpty()) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Keine Karten in dieser Kategorie", fontWeight = FontWeight.SemiBold)
                    Text("Wähle „Alle“ oder eine andere Kategorie.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
            } else if (card != null) {
                LearnCardView(card, Modifier.fillMaxSize())
            }
        }

        // This guard means the button lambdas below never take a modulo by a deck size of zero.
        if (deck.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BigButton(
                    "Zurück",
                    onClick = { index = (index - 1 + deck.size) % deck.size },
                    variant = BigButtonVariant.SECONDARY,
                )
                Text(
                    if (deck.isEmpty()) "0 / 0" else "${((index % deck.size) + deck.size) % deck.size + 1} / ${deck.size}",
                    style = MaterialTheme.typography.labelLarge,
                )
                BigButton(
                    "Weiter",
                    onClick = { index = (index + 1) % deck.size },
                    variant = BigButtonVariant.PRIMARY,
                )
            }
        }
    }
}

/**
 * Renders one card, and the whole card scrolls vertically when its text is taller than the space
 * the caller gives it.
 */
@Composable
private fun LearnCardView(card: LearnCard, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    ParkDailyCard(modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                card.categoryLabel.uppercase(),
                color = colors.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                card.title,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                card.body,
                style = MaterialTheme.typography.bodyLarge,
                lineHeight = 24.sp,
            )
            // When takeaway is null, neither the spacer nor the tinted box is drawn.
            card.takeaway?.let { take ->
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = RoundedCornerShape(ParkDailyRadius.M),
                    color = colors.primary.copy(alpha = 0.10f),
                ) {
                    Text(
                        take,
                        modifier = Modifier.padding(14.dp),
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}
