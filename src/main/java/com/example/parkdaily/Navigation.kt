/*
 * Chooses the app's root navigation. It shows a spinner until the view model is ready, then builds
 * a Navigation 3 back stack that starts at Main or Onboarding depending on whether the profile is
 * complete. A launched effect turns the view model's pending-open flags into pushes onto that
 * stack, clearing each flag it consumes. The entry provider maps each route key to its screen, and
 * most screens pop the stack from their back or dismiss callbacks. NavDisplay renders the top
 * entry and uses the same pop for system back.
 */
package com.example.parkdaily

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.BlockID
import com.example.parkdaily.data.ExerciseBlock
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.MovementExerciseItem
import com.example.parkdaily.data.ParsedBMPPlan
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.clinic.ClinicShareScreen
import com.example.parkdaily.ui.exercises.ExerciseFlowScreen
import com.example.parkdaily.ui.exercises.FingerTapTestScreen
import com.example.parkdaily.ui.exercises.GuidedExerciseScreen
import com.example.parkdaily.ui.exercises.LogopedicsScreen
import com.example.parkdaily.ui.exercises.LsvtLoudScreen
import com.example.parkdaily.ui.exercises.MeditationHubScreen
import com.example.parkdaily.ui.legal.PrivacyLegalScreen
import com.example.parkdaily.ui.main.MainScreen
import com.example.parkdaily.ui.main.ProgressTab
import com.example.parkdaily.ui.meds.MedicationPZNScanScreen
import com.example.parkdaily.ui.meds.MedicationPlanReviewScreen
import com.example.parkdaily.ui.meds.MedicationPlanScanScreen
import com.example.parkdaily.ui.meds.MedicationTimesWizardScreen
import com.example.parkdaily.ui.notes.NotesScreen
import com.example.parkdaily.ui.onboarding.OnboardingScreen
import com.example.parkdaily.ui.profile.ProfileHubScreen
import com.example.parkdaily.ui.settings.SettingsScreen
import com.example.parkdaily.ui.sos.SosScreen

@Composable
fun MainNavigation() {
    val vm = LocalAppViewModel.current
    // Returning here means the back stack is not created before the view model is ready, so the
    // start destination is read from the loaded profile.
    if (!vm.isReady) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        return
    }
    // The start key only seeds the stack when it is first created; later, onboarding swaps itself
    // for Main in its own onFinished.
    val startDestination = if (vm.profile.completedProfile) Main else Onboarding
    val backStack = rememberNavBackStack(startDestination)

    // Open a pending sub screen once the profile is complete
    LaunchedEffect(
        vm.pendingOpenNotes,
        vm.pendingOpenProgress,
        vm.pendingOpenSettings,
        vm.pendingOpenClinic,
        vm.pendingOpenSos,
        vm.isReady,
        vm.profile.completedProfile,
    ) {
        // Nothing opens until onboarding is done. Because completedProfile is a key, the effect
        // reruns when it flips and then consumes any waiting flags.
        if (!vm.isReady || !vm.profile.completedProfile) return@LaunchedEffect
        // Flags are handled in priority order: SOS, then clinic, then the profile hub group. Each
        // branch clears only its own flag and returns, and that change of key reruns the effect
        // for the next flag. With both SOS and clinic set, the first run pushes SosRoute and the
        // rerun pushes ClinicShare on top of it.
        if (vm.pendingOpenSos) {
            backStack.add(SosRoute)
            vm.pendingOpenSos = false
            return@LaunchedEffect
        }
        if (vm.pendingOpenClinic) {
            backStack.add(ClinicShare)
            vm.pendingOpenClinic = false
            return@LaunchedEffect
        }
        // Notes, progress and settings are pushed above ProfileHub, so going back from them lands
        // on the hub.
        if (!vm.pendingOpenNotes && !vm.pendingOpenProgress && !vm.pendingOpenSettings) return@LaunchedEffect
        backStack.add(ProfileHub)
        // Only the first set flag is handled per run. With notes and settings both set, the stack
        // becomes Main, ProfileHub, NotesRoute, ProfileHub, SettingsRoute after two runs.
        when {
            vm.pendingOpenNotes -> { backStack.add(NotesRoute); vm.pendingOpenNotes = false }
            vm.pendingOpenProgress -> { backStack.add(ProgressRoute); vm.pendingOpenProgress = false }
            vm.pendingOpenSettings -> { backStack.add(SettingsRoute); vm.pendingOpenSettings = false }
        }
    }

    // Remembering the pop against the back stack keeps one lambda instance across recompositions;
    // removeLastOrNull yields null rather than throwing on an empty stack.
    val onBack: () -> Unit = remember(backStack) { { backStack.removeLastOrNull() } }

    val entries = entryProvider<NavKey> {
        entry<Onboarding> {
            // Onboarding is replaced rather than covered, so going back from Main cannot return to
            // it.
            OnboardingScreen(onFinished = {
                backStack.removeLastOrNull()
                backStack.add(Main)
            })
        }
        entry<Main> {
            // Any route key the main screen passes is pushed unchanged.
            MainScreen(onNavigate = { route -> backStack.add(route) })
        }
        entry<ProfileHub> {
            ProfileHubScreen(
                onDismiss = remember(backStack) { { backStack.removeLastOrNull() } },
                onOpenNotes = remember(backStack) { { backStack.add(NotesRoute) } },
                onOpenProgress = remember(backStack) { { backStack.add(ProgressRoute) } },
                onOpenSettings = remember(backStack) { { backStack.add(SettingsRoute) } },
                onOpenClinic = remember(backStack) { { backStack.add(ClinicShare) } },
            )
        }
        entry<NotesRoute> {
            NotesScreen(
                onBack = remember(backStack) { { backStack.removeLastOrNull() } },
                onOpenLearn = remember(backStack, vm) {
                    {
                        vm.selectedTab = AppTab.LEARN
                        // Sets the Learn tab and pops down to the single root entry, so Main,
                        // ProfileHub, NotesRoute becomes Main with Learn selected.
                        while (backStack.size > 1) backStack.removeLastOrNull()
                    }
                },
            )
        }
        entry<ProgressRoute> {
            ProgressTab(onBack = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        entry<SettingsRoute> {
            SettingsScreen(
                onBack = remember(backStack) { { backStack.removeLastOrNull() } },
                onOpenPrivacy = remember(backStack) { { backStack.add(PrivacyLegal) } },
            )
        }
        entry<ClinicShare> {
            ClinicShareScreen(onBack = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        entry<SosRoute> {
            SosScreen(
                onBack = remember(backStack) { { backStack.removeLastOrNull() } },
                onOpenSettings = remember(backStack) { { backStack.add(SettingsRoute) } },
            )
        }
        entry<PrivacyLegal> {
            PrivacyLegalScreen(onBack = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        // The route carries the block as a name string; a name that matches no BlockID falls back
        // to big.
        entry<ExerciseFlow> { route ->
            val blockId = BlockID
                .entries.find { it.name == route.blockId } ?: BlockID.big
            // Balance and big come from their own view model properties, and other blocks are
            // looked up in today's plan. If nothing is found, a 10-minute block with no steps
            // stands in, so the screen always receives a block.
            val block = when (blockId) {
                BlockID.balance -> vm.balanceBlock
                BlockID.big -> vm.bigBlock
                else -> vm.todayPlan?.blocks?.find { it.blockId == blockId }
            } ?: ExerciseBlock(
                blockId = blockId,
                label = blockId.label,
                durationMin = 10,
                steps = emptyList(),
            )
            ExerciseFlowScreen(
                block = block,
                isBalance = route.isBalance,
                onDismiss = remember(backStack) { { backStack.removeLastOrNull() } },
            )
        }
        entry<LsvtLoud> {
            LsvtLoudScreen(onDismiss = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        entry<Logopedics> {
            LogopedicsScreen(onBack = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        entry<MeditationHub> {
            MeditationHubScreen(onBack = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        entry<FingerTapTest> {
            FingerTapTestScreen(onDismiss = remember(backStack) { { backStack.removeLastOrNull() } })
        }
        entry<MedicationPlanScan> {
            // The parsed plan lives in this entry's remembered state, so a successful scan
            // switches the same route to the review screen without pushing a new key. Going back
            // from the review pops the whole route.
            var scannedPlan by remember { mutableStateOf<ParsedBMPPlan?>(null) }
            val plan = scannedPlan
            if (plan != null) {
                MedicationPlanReviewScreen(
                    plan = plan,
                    viewModel = vm,
                    onNavigateBack = remember(backStack) { { backStack.removeLastOrNull() } },
                )
            } else {
                MedicationPlanScanScreen(
                    onParsed = { plan -> scannedPlan = plan },
                    onBack = remember(backStack) { { backStack.removeLastOrNull() } },
                )
            }
        }
        entry<MedicationPZNScan> {
            // As with the plan scan, a picked result switches this route to the times wizard in
            // place; onComplete saves a copy with the chosen times and then pops.
            var wizardMed by remember { mutableStateOf<MedicationItem?>(null) }
            val pending = wizardMed
            if (pending != null) {
                MedicationTimesWizardScreen(
                    medicationName = pending.name,
                    medicationDose = pending.dose,
                    initialTimes = pending.times,
                    onComplete = remember(vm, pending, backStack) {
                        { times -> vm.saveMedication(pending.copy(times = times)); backStack.removeLastOrNull() }
                    },
                    onCancel = remember(backStack) { { backStack.removeLastOrNull() } },
                )
            } else {
                MedicationPZNScanScreen(
                    onPick = remember {
                        { result, _ ->
                            wizardMed = MedicationItem(
                                name = result.name,
                                dose = result.dose ?: "",
                                times = listOf("08:00"),
                                isLevodopa = result.drugClass == MedDrugClass.levodopa ||
                                    result.substances.any { it.contains("levodopa", ignoreCase = true) },
                                catalogId = result.catalogId,
                                drugClass = result.drugClass ?: MedDrugClass.other,
                                stockUnits = result.packSize,
                            )
                        }
                    },
                    onCancel = remember(backStack) { { backStack.removeLastOrNull() } },
                )
            }
        }
        entry<GuidedExerciseRoute> { route ->
            val exercise = if (route.isLogopedics) {
                vm.logopedicsExercises.firstOrNull { it.id == route.exerciseId }
            } else {
                vm.movementExercises.firstOrNull { it.id == route.exerciseId }
            }
            // If the id matches no exercise, the entry renders nothing and the user must go back.
            exercise ?: return@entry
            // Only movement items can be seated; logopedics exercises get false here and use the
            // theme accent colour instead.
            val seated = (exercise as? MovementExerciseItem)?.seated == true
            GuidedExerciseScreen(
                exercise = exercise,
                onBack = remember(backStack) { { backStack.removeLastOrNull() } },
                seated = seated,
                accentOverride = if (route.isLogopedics) AppTheme.colors.accent else null,
            )
        }
    }

    // NavDisplay shows the entry for the top key and routes system back through the same single
    // pop used by the screens.
    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entries,
    )
}
