/*
 * Robolectric tests of MainActivity's sign-in paths and account tab against the local test music
 * server. Before launch, each test sets the server address or a stored session through the app
 * container's repository and session store. It then acts through the UI or delivers auth deep
 * links as new intents. Being signed in is judged by the Account tab appearing; being signed out
 * is judged by the browser sign-in button.
 */
package su.tordatix.sanchosmusic

import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest : ScreenTest() {
    @Test
    fun signedOutStartShowsTheSignInScreen() {
        launch()
        compose.onNodeWithText("Войти через cloud.example").assertExists()
        // Without a stored token, home tabs such as Account are absent.
        compose.onNodeWithText("Аккаунт").assertDoesNotExist()
    }

    @Test
    fun savedServerAddressIsUsedByTheNextSignIn() {
        val name = signUp()
        runBlocking {
            // Signs the new user out and saves an address where the test expects no server.
            // Sign-in then works only if the settings dialog replaces that address.
            app().container.musicRepository.logout()
            app().container.musicRepository.saveBaseUrl("http://127.0.0.1:9/")
        }
        launch()
        compose.onNodeWithContentDescription("Настройки сервера").performClick()
        field("Адрес сервера").performTextReplacement(MusicServer.url)
        compose.onNodeWithText("Сохранить адрес").performClick()
        // Waits for the edited address to reach the session store before signing in.
        waitUntil { runBlocking { app().container.sessionStore.baseUrl.first() } == MusicServer.url }

        // Signs in with the same password that signUp registered.
        directAuth(name, "secret", register = false)
        waitFor("Аккаунт")
    }

    @Test
    fun registrationLandsOnTheHomeScreen() {
        runBlocking { app().container.musicRepository.saveBaseUrl(MusicServer.url) }
        launch()
        val name = MusicServer.newUserName()
        directAuth(name, "secret", register = true)
        waitFor("Аккаунт")
        compose.onNodeWithText("Аккаунт").performClick()
        // The Account tab shows the signed-in user's name.
        waitFor(name)
    }

    @Test
    fun wrongPasswordShowsTheServerError() {
        val name = signUp()
        runBlocking { app().container.musicRepository.logout() }
        launch()
        directAuth(name, "wrong", register = false)
        // The server's error text is shown inside a longer message, so a substring match is used.
        waitFor("Incorrect username or password", substring = true)
        compose.onNodeWithText("Аккаунт").assertDoesNotExist()
    }

    @Test
    fun tordatixSignInReturnsALinkThatSignsIn() {
        runBlocking { app().container.musicRepository.saveBaseUrl(MusicServer.url) }
        launch()
        compose.onNodeWithText("Войти через cloud.example").performClick()
        val startUrl = lastBrowserUrl()
        // The button opens the server's start page in the browser. It asks for the mobile flow
        // that returns to the app's own URL scheme.
        assertEquals("${MusicServer.url}auth/tordatix/start?mobile=1&return_uri=sanchosmusic%3A%2F%2Fauth", startUrl)

        val (_, _, page) = MusicServer.fetch(startUrl)
        assertTrue(page.contains("<form"))
        // Turns each hidden form field into a query parameter: the field's &amp; is unescaped,
        // then the value is URL-encoded. For example, value a&amp;b under name x becomes &x=a%26b.
        val hidden = Regex("""<input type="hidden" name="([^"]+)" value="([^"]*)">""").findAll(page)
            .joinToString("") { "&${it.groupValues[1]}=${Uri.encode(it.groupValues[2].replace("&amp;", "&"))}" }
        // With an empty user name the finish step still redirects to the app, and its Location
        // carries an error.
        val blank = MusicServer.fetch("${MusicServer.url}auth/tordatix/finish?username=$hidden").second!!
        // Delivered as a new intent, the way the browser hands the redirect back to the app.
        deliver(blank)
        waitFor("User name is required")

        val name = MusicServer.newUserName()
        // With a name, the redirect is the app link holding a token, which signs the app in.
        val link = MusicServer.fetch("${MusicServer.url}auth/tordatix/finish?username=$name$hidden").second!!
        assertTrue(link.startsWith("sanchosmusic://auth?token="))
        deliver(link)
        waitFor("Аккаунт")
    }

    @Test
    fun storedTokenSignsInAtTheNextStartAndAnInvalidOneDoesNot() {
        signUp()
        launch()
        waitFor("Аккаунт")
        // Closes the activity so the next launch starts again from stored state.
        scenario.close()

        // Stores a token the server will reject, as if it were left from an earlier session.
        runBlocking { app().container.sessionStore.saveAuth("not-a-token", "ghost") }
        launch()
        // Once booting ends, the rejected token must have been dropped from the state.
        waitUntil { viewModel().uiState.value.run { !booting && authToken.isEmpty() } }
        compose.onNodeWithText("Войти через cloud.example").assertExists()
        compose.onNodeWithText("Аккаунт").assertDoesNotExist()
    }

    @Test
    fun accountTabShowsStatsConnectsTordatixAndSignsOut() {
        val name = signUp()
        // The token is read before launch because the connect link must carry it.
        val token = runBlocking { app().container.musicRepository.currentToken() }
        runBlocking { app().container.musicRepository.uploadUris(listOf(AudioFiles.uri("A - One.wav"), AudioFiles.uri("A - Two.wav"))) }
        launch()
        waitFor("Аккаунт")
        compose.onNodeWithText("Аккаунт").performClick()
        waitFor("треков")
        // The stats show the two tracks uploaded before launch.
        waitFor("2")

        compose.onNodeWithText("Подключить Tordatix").performClick()
        val connect = lastBrowserUrl()
        // The connect link adds link=1 and the app token. The URL is also the assertion message,
        // so a failure shows it.
        assertTrue(connect, connect.contains("auth/tordatix/start?mobile=1&return_uri=sanchosmusic%3A%2F%2Fauth&link=1&app_token=$token"))
        compose.onNodeWithText("Аккаунт Tordatix").performClick()
        // The account button opens the profile page for this user name.
        assertEquals("https://accounts.musicsite.example/u/$name/", lastBrowserUrl())

        // Signing out returns to the sign-in screen.
        compose.onNodeWithText("Выйти").performClick()
        waitFor("Войти через cloud.example")
    }

    @Test
    fun messageIsShownOnceAndCleared() {
        // Takes the new user's token, then signs out, so only the deep link can sign the app in.
        val token = runBlocking { signUp(); app().container.musicRepository.currentToken() }
        runBlocking { app().container.musicRepository.logout() }
        launch()
        deliver("sanchosmusic://auth?token=$token")
        waitFor("Вход выполнен")
        // Once shown, the message is cleared from state so it is not shown again.
        assertNull(viewModel().uiState.value.message)
        // The app stays usable after the message: the playlists tab shows its new-playlist field.
        compose.onNodeWithText("Плейлисты").performClick()
        field("Новый плейлист").assertExists()
    }
}
