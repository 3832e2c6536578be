package su.tordatix.sanchosmusic

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import su.tordatix.sanchosmusic.ui.MainViewModel

/** MainActivity driven as a user would, against the music server's stand-in. */
abstract class ScreenTest {
    @get:Rule(order = 0)
    val playerHost = PlayerHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    protected lateinit var scenario: ActivityScenario<MainActivity>

    protected fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits, letting the app's clock run as a phone's would, until the condition holds. */
    protected fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    protected fun waitFor(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    protected fun directAuth(name: String, password: String, register: Boolean) {
        compose.onNodeWithText("Войти напрямую (для разработчика)").performClick()
        if (register) compose.onNodeWithText("Регистрация").performClick()
        field("Логин").performTextInput(name)
        field("Пароль").performTextInput(password)
        compose.onNodeWithText(if (register) "Создать аккаунт" else "Войти").performClick()
    }

    /** The address of the page the app last opened in the browser, once it has opened one. */
    protected fun lastBrowserUrl(): String {
        var url: String? = null
        waitUntil {
            scenario.onActivity { url = shadowOf(it).nextStartedActivity?.dataString }
            url != null
        }
        return url!!
    }

    protected fun deliver(link: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    protected fun viewModel(): MainViewModel {
        var vm: MainViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm!!
    }

    protected fun state() = viewModel().uiState.value

    /** Launches the app for a user already signed up and waits for the home screen and its loads. */
    protected fun launchSignedIn() {
        launch()
        waitFor("Аккаунт")
        waitForRequests()
    }

    /** Waits until no request to the server is under way, twice in a row. */
    protected fun waitForRequests() {
        val dispatcher = app().container.networkModule.getSharedClient(app().container.sessionStore).dispatcher
        var quiet = 0
        waitUntil {
            quiet = if (dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0) quiet + 1 else 0
            quiet >= 2
        }
    }

    protected fun upload(vararg names: String, seconds: Int = 1) = runBlocking {
        app().container.musicRepository.uploadUris(names.map { AudioFiles.uri(it, seconds) })
    }

    protected fun trackMenu(title: String, action: String) {
        compose.onNode(hasContentDescription("Меню") and hasAnyAncestor(hasText(title))).performClick()
        compose.onNodeWithText(action).performClick()
    }
}
