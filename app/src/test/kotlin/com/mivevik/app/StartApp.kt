/*
 * Launches the app's launcher activity and prints every text on its first screen. The empty
 * compose rule attaches to whatever activity the scenario starts. texts walks the unmerged
 * semantics tree, listing a node's own texts before its children's.
 */
package com.mivevik.app

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start command (README): the app in its host with the stand-ins running; prints the first screen's texts. */
@RunWith(AppTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = standIns.app
        // use closes the scenario, ending the activity when printing is done.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.waitForIdle()
            println("--- ${app.getString(R.string.app_name)}: first screen ---")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
