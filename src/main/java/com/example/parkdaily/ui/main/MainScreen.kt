/*
 * Shows a five-tab main screen whose bottom bar and content area share the selected tab stored on
 * the view model from LocalAppViewModel. Tapping a bar item writes vm.selectedTab, and the content
 * area reads the same property to pick which tab composable to show. Tabs never navigate on their
 * own: they receive lambdas that turn user actions into NavKey routes passed to onNavigate, so the
 * caller owns the back stack. A reward popup sits over the tab content and is cleared by writing
 * null to vm.rewardPop.
 */
package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalDining
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation3.runtime.NavKey
import com.example.parkdaily.ExerciseFlow
import com.example.parkdaily.FingerTapTest
import com.example.parkdaily.GuidedExerciseRoute
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.Logopedics
import com.example.parkdaily.LsvtLoud
import com.example.parkdaily.MedicationPZNScan
import com.example.parkdaily.MedicationPlanScan
import com.example.parkdaily.MeditationHub
import com.example.parkdaily.ProfileHub
import com.example.parkdaily.SosRoute
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.RewardPopView
import com.example.parkdaily.ui.components.clearFocusOnTap
import com.example.parkdaily.ui.learn.LearnTab

/**
 * Callers supply onNavigate to handle every route raised from the tabs; the modifier is applied to
 * the Scaffold with fillMaxSize appended.
 */
@Composable
fun MainScreen(
    onNavigate: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read from a composition local, so this screen must be hosted under a provider of
    // LocalAppViewModel. The bar and the content both read and write selectedTab and rewardPop on
    // this one instance.
    val vm = LocalAppViewModel.current

    // With safeDrawing as contentWindowInsets, the innerPadding given to the content covers the
    // bottom bar plus system insets, so tab content is not drawn beneath them.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        contentWindowInsets = WindowInsets.safeDrawing,
        bottomBar = {
            val selectedIconColor = AppTheme.colors.primary
            val selectedTextColor = AppTheme.colors.primary
            val unselectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.50f)
            val unselectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.50f)
            val itemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = selectedIconColor,
                selectedTextColor = selectedTextColor,
                indicatorColor = Color.Transparent,
                unselectedIconColor = unselectedIconColor,
                unselectedTextColor = unselectedTextColor,
            )
            NavigationBar(containerColor = AppTheme.colors.canvasBottom.copy(alpha = 0.92f)) {
                // Each item compares selectedTab with one fixed AppTab value, so only the item for
                // the current tab reports selected. Because the indicator is transparent,
                // selection shows only as primary colour against onSurface at 50% alpha.
                NavigationBarItem(
                    selected = vm.selectedTab == AppTab.HOME,
                    onClick = { vm.selectedTab = AppTab.HOME },
                    icon = { Icon(Icons.Filled.Home, contentDescription = "Home") },
                    label = { NavLabel("Home") },
                    colors = itemColors,
                )
                NavigationBarItem(
                    selected = vm.selectedTab == AppTab.MEDS,
                    onClick = { vm.selectedTab = AppTab.MEDS },
                    icon = { Icon(Icons.Filled.MedicalServices, contentDescription = "Meds") },
                    label = { NavLabel("Meds") },
                    colors = itemColors,
                )
                NavigationBarItem(
                    selected = vm.selectedTab == AppTab.LEARN,
                    onClick = { vm.selectedTab = AppTab.LEARN },
                    icon = { Icon(Icons.Filled.School, contentDescription = "Learn") },
                    label = { NavLabel("Learn") },
                    colors = itemColors,
                )
                NavigationBarItem(
                    selected = vm.selectedTab == AppTab.EXERCISES,
                    onClick = { vm.selectedTab = AppTab.EXERCISES },
                    icon = { Icon(Icons.Filled.MonitorHeart, contentDescription = "Exercises") },
                    label = { NavLabel("Exercises") },
                    colors = itemColors,
                )
                NavigationBarItem(
                    selected = vm.selectedTab == AppTab.NUTRITION,
                    onClick = { vm.selectedTab = AppTab.NUTRITION },
                    icon = { Icon(Icons.Filled.LocalDining, contentDescription = "Nutrition") },
                    label = { NavLabel("Nutrition") },
                    colors = itemColors,
                )
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .clearFocusOnTap(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading the tab once keeps the key and the when branch on the same value within one
            // composition.
            val tab = vm.selectedTab
            // Keying on the tab gives each tab its own identity, so leaving a tab drops its
            // remembered state. For example, HOME to MEDS and back to HOME builds HomeTab afresh.
            key(tab) {
                when (tab) {
                    // ExerciseFlow receives the name of the block's blockId plus the balance flag,
                    // not the block itself. The Exercises tab builds the same route the same way.
                    AppTab.HOME -> HomeTab(
                        onOpenProfile = { onNavigate(ProfileHub) },
                        onOpenSOS = { onNavigate(SosRoute) },
                        onStartExercise = { block, isBalance ->
                            onNavigate(ExerciseFlow(block.blockId.name, isBalance))
                        },
                    )
                    // Both scan entry points map to fixed routes that carry no arguments.
                    AppTab.MEDS -> MedsTab(
                        onNavigateToScan = { onNavigate(MedicationPlanScan) },
                        onNavigateToPzn = { onNavigate(MedicationPZNScan) },
                    )
                    // LearnTab and NutritionTab get no callbacks, so nothing inside them reaches
                    // onNavigate from this screen.
                    AppTab.LEARN -> LearnTab()
                    // Only onOpenExercise passes data through, forwarding the id and the
                    // isLogopedics flag into GuidedExerciseRoute. The other callbacks open fixed
                    // routes.
                    AppTab.EXERCISES -> ExercisesTab(
                        onStartExercise = { block, isBalance ->
                            onNavigate(ExerciseFlow(block.blockId.name, isBalance))
                        },
                        onOpenVoiceExercises = { onNavigate(LsvtLoud) },
                        onOpenLogopedics = { onNavigate(Logopedics) },
                        onOpenMeditation = { onNavigate(MeditationHub) },
                        onOpenFingerTap = { onNavigate(FingerTapTest) },
                        onOpenExercise = { id, isLogopedics ->
                            onNavigate(GuidedExerciseRoute(id, isLogopedics))
                        },
                    )
                    AppTab.NUTRITION -> NutritionTab()
                }
            }

            // Declared after the keyed tab content in the same Box, so it is drawn on top of it.
            // Because it sits outside key(tab), it stays in place across tab switches. Dismissing
            // writes null back to vm.rewardPop.
            RewardPopView(
                reward = vm.rewardPop,
                onDismiss = { vm.rewardPop = null },
            )
        }
    }
}

/**
 * Shared by all bar items; internal, so other code in the module can reuse it.
 */
@Composable
internal fun NavLabel(text: String) {
    // Turning off wrapping and limiting the text to one line with an ellipsis keeps labels such as
    // "Nutrition" from breaking onto a second line in narrow bar items.
    Text(
        text = text,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelMedium,
    )
}
