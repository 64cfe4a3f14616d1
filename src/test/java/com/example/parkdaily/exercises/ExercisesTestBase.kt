/*
 * Shared setup for the Exercises tests: two JUnit rules run in a fixed order, and helpers wait
 * either on view-model state or on the semantics tree.
 */
package com.example.parkdaily.exercises

import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.UserProfile
import org.junit.Rule
import org.junit.rules.ExternalResource

/** Starts the app past onboarding and opens the Exercises tab once the content is loaded. */
abstract class ExercisesTestBase {
    /**
     * Order 0 runs before the compose rule launches MainActivity, so the finished profile is
     * stored at startup and onboarding is skipped.
     */
    @get:Rule(order = 0)
    val profile = object : ExternalResource() {
        override fun before() {
            DataStore(ApplicationProvider.getApplicationContext()).saveProfile(UserProfile(completedProfile = true))
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up from the running activity on each access, so it is the same view model the screens
     * use.
     */
    val vm: AppViewModel get() = rule.activity.viewModels<AppViewModel>().value

    /** Waits for view-model state; waitForIdle runs the main looper, where the view model publishes. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs) { rule.waitForIdle(); condition() }

    fun openExercisesTab() {
        waitFor { vm.isReady }
        // runOnIdle switches the tab on the main thread once Compose is idle, after isReady has
        // been awaited.
        rule.runOnIdle { vm.selectedTab = AppTab.EXERCISES }
    }

    /**
     * Passes as soon as any node with exactly this text exists; otherwise waitUntil throws after
     * the timeout.
     */
    fun waitForText(text: String, timeoutMs: Long = 5_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling first lets items below the visible part of a list be clicked.
     */
    fun clickScrolled(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
}
