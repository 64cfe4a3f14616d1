/*
 * Supplies the icon and label composables for five main-screen tabs: home, meds, learn, exercises
 * and nutrition. Each is a lambda value on one object, so callers reuse the same instances instead
 * of building new lambdas. Icons draw bundled drawables at a fixed 22 dp, and labels pass
 * hard-coded German text to NavLabel.
 */
package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.parkdaily.R

/**
 * As a Kotlin object, these vals are initialised once on first access and shared by every caller.
 */
internal object MainScreenTabItems {
    val homeIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription makes accessibility services skip the icon, so the tab's
        // readable name exists only in the matching label lambda.
        Icon(
            painter = painterResource(id = R.drawable.tabler_sun_filled),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }

    val homeLabel: @Composable () -> Unit = @Composable {
        // The text is a literal, not a string resource, so it does not change with the device
        // locale.
        NavLabel(text = "Heute")
    }

    val medsIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.tabler_pill),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }

    val medsLabel: @Composable () -> Unit = @Composable {
        NavLabel(text = "Meds")
    }

    val learnIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.tabler_info_circle),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }

    val learnLabel: @Composable () -> Unit = @Composable {
        NavLabel(text = "Wissen")
    }

    /**
     * Changing the size here without changing the other four icons would leave the tabs at uneven
     * sizes.
     */
    val exercisesIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.tabler_barbell),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }

    val exercisesLabel: @Composable () -> Unit = @Composable {
        NavLabel(text = "Üben")
    }

    val nutritionIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.tabler_leaf),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }

    val nutritionLabel: @Composable () -> Unit = @Composable {
        NavLabel(text = "Essen")
    }
}
