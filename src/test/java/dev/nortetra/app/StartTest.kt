/*
 * Launches MainActivity under Robolectric with nobody signed in, and checks that the application
 * instance is NortetraApplication. It then checks that the login form shows the Server and
 * Password fields with Sign in disabled.
 */
package dev.nortetra.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as README starts it: NortetraApplication from the manifest, MainActivity launched. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun signedOutStartShowsTheLoginScreen() {
        // Robolectric builds the application from the manifest, so this fails if the manifest
        // names any other application class.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is NortetraApplication)
        compose.onNodeWithText("Server").assertIsDisplayed()
        compose.onNodeWithText("Password").assertIsDisplayed()
        compose.onNodeWithText("Sign in").assertIsDisplayed().assertIsNotEnabled()
    }
}
