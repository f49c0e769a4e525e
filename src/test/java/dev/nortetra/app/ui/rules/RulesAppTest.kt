/*
 * Runs the rules list and editor in the full app against the test server. It checks switch toggles
 * with rollback, pull-to-refresh, editor validation, saving, test-firing and deleting a rule, and
 * the server's refusal to delete a built-in rule. The server's rules map, keyed by id, is read
 * under its lock to confirm each change.
 */
package dev.nortetra.app.ui.rules

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import dev.nortetra.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesAppTest : AppTest() {
    private fun openRules() {
        signIn()
        compose.onNodeWithText("Rules").performClick()
        // "Big 5m move" is a rule already on the server, so its row shows the list has loaded.
        waitForText("Big 5m move")
    }

    /**
     * Switches follow screen order: index 0 is rule 1 and index 1 is rule 2.
     */
    private fun switches() = compose.onAllNodes(isToggleable())

    @Test fun toggleReachesTheStandInRollsBackWhenRefusedAndPullRefreshes() {
        openRules()
        waitForText("|5m move| ≥ 3%")
        waitForText("Universe · All sessions · 15 min cooldown")
        // The switch turns off right away and the server then records enabled = false.
        switches()[0].performClick()
        switches()[0].assertIsOff()
        waitFor { server.locked { server.store.rules[1]?.enabled == false } }

        // With rule 2 gone from the server, the toggle is refused: the error names the rule and
        // the switch goes back on.
        server.locked { server.store.rules.remove(2) }
        switches()[1].performClick()
        waitForText("No rule 2")
        switches()[1].assertIsOn()
        // Refreshing reloads the list, and the deleted rule's row disappears.
        compose.onNode(hasScrollToKeyAction()).performTouchInput { swipeDown() }
        waitFor { compose.onAllNodesWithText("Volume surge").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun newRuleSavedFromTheEditorAppearsInTheList() {
        openRules()
        compose.onNodeWithText("New rule").performClick()
        waitForText("Name")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Saving an empty form shows the errors for name and condition value, and nothing reaches
        // the server.
        waitForText("Name is required")
        assertTrue(compose.onAllNodesWithText("Condition 1: value must be a number").fetchSemanticsNodes().isNotEmpty())
        assertEquals(3, server.locked { server.store.rules.size })

        compose.onNodeWithText("Name").performTextReplacement("My move")
        compose.onNodeWithText("Value").performTextReplacement("2")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("Big 5m move")
        // Retried until the list has an item with key 4, the id the new rule gets.
        waitFor { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey(4) }.isSuccess }
        // The new rule's summary shows the default 5m pct_move condition with the entered value.
        waitForText("5m move ≥ +2%")
        val saved = server.locked { server.store.rules[4] }
        assertNotNull(saved)
        assertEquals("My move", saved!!.name)

        compose.onNodeWithText("My move").performClick()
        waitForText("Test fire")
        // Test fire from the editor shows a confirmation; Delete removes the rule on the server
        // and from the list.
        compose.onNodeWithText("Test fire").performScrollTo().performClick()
        waitForText("Test alert sent")
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithText("My move").fetchSemanticsNodes().isEmpty() }
        assertFalse(server.locked { 4 in server.store.rules })
    }

    @Test fun deletingABuiltinTheClientHasNotSyncedShowsTheMessage() {
        signIn()
        // The app's route entry opens the editor before any rules sync, so the form doesn't know rule 1 is built-in.
        graph.pendingRoute.value = "rule/1"
        waitForText("Delete")
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        // The server refuses the delete, and the rule is still there.
        waitForText("Built-in rules can't be deleted")
        assertNotNull(server.locked { server.store.rules[1] })
    }
}
