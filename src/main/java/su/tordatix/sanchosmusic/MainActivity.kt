/*
 * Runs the app's single screen: it builds the view model from the application's container, applies
 * a dark Material colour scheme, and draws AppScreen, which shows the login screen while the state
 * has no user and the home screen once it has one. Sign-in redirects can arrive in the launching
 * intent or in a later one, and both paths go through handleAuthLink into the view model. The
 * player held by the view model reconnects on every start and is released only when the activity
 * is really finishing. View-model messages reach the snackbar through a one-shot effect that
 * clears them right after launching.
 */
package su.tordatix.sanchosmusic

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import su.tordatix.sanchosmusic.ui.MainViewModel
import su.tordatix.sanchosmusic.ui.screens.HomeScreen
import su.tordatix.sanchosmusic.ui.screens.LoginScreen
import su.tordatix.sanchosmusic.ui.theme.ice
import su.tordatix.sanchosmusic.ui.theme.neon
import su.tordatix.sanchosmusic.ui.theme.night
import su.tordatix.sanchosmusic.ui.theme.violet

class MainActivity : ComponentActivity() {
    /**
     * A factory is needed because MainViewModel takes the container as a constructor argument;
     * viewModels keeps one instance across configuration changes, so the player inside it outlives
     * a rotation.
     */
    private val viewModel: MainViewModel by viewModels {
        // The cast requires the manifest's application class to be TordatixMusicApp, otherwise
        // creating the view model throws ClassCastException.
        viewModelFactory { initializer { MainViewModel((application as TordatixMusicApp).container) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A redirect that cold-starts the app is only in the launching intent, while onNewIntent
        // covers links delivered to an instance that is already running.
        handleAuthLink(intent)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = neon, onPrimary = night, secondary = violet,
                    background = night, onBackground = ice, surface = night, onSurface = ice,
                ),
            ) {
                AppScreen(viewModel, ::openInBrowser)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on each return to the foreground, not only on the first start.
        viewModel.player.reconnectIfNeeded()
    }

    override fun onDestroy() {
        // isFinishing is false during a configuration change, so the player survives recreation
        // and is released only on a real exit.
        if (isFinishing) viewModel.player.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthLink(intent)
    }

    /** The Tordatix ID sign-in comes back as sanchosmusic://auth with a token or an error. */
    private fun handleAuthLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Any other data URI, such as one from an ordinary launcher intent, is ignored.
        if (uri.scheme != "sanchosmusic" || uri.host != "auth") return
        val token = uri.getQueryParameter("token")
        val error = uri.getQueryParameter("error")
        when {
            !token.isNullOrBlank() -> viewModel.loginWithTordatixToken(token)
            !error.isNullOrBlank() -> viewModel.failTordatixAuth(error)
            else -> viewModel.closeTordatixAuth()
        }
    }

    private fun openInBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

@Composable
private fun AppScreen(viewModel: MainViewModel, openUrl: (String) -> Unit) {
    // Collection stops while the lifecycle is below STARTED and resumes with the latest value.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each message is shown once: the snackbar runs on its own while the state is cleared at once.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        scope.launch { snackbar.showSnackbar(message) }
        // Clearing sets message to null, which restarts this effect, and the restarted run then
        // exits at the null check above.
        viewModel.clearMessage()
    }
    // Signed in, the home screen hosts the messages, above its tabs and player bar.
    Scaffold(containerColor = night, snackbarHost = { if (state.user == null) SnackbarHost(snackbar) }) { padding ->
        Box(Modifier.padding(padding)) {
            // HomeScreen gets the same snackbar host as a slot, so messages keep working after
            // signing in.
            if (state.user == null) {
                LoginScreen(
                    loading = state.authLoading,
                    error = state.authError,
                    baseUrl = state.baseUrl,
                    onTordatixLogin = { viewModel.startTordatixAuth(onReady = openUrl) },
                    onLegacyAuth = viewModel::login,
                    onBaseUrlChange = viewModel::updateBaseUrl,
                    onBaseUrlSave = viewModel::saveBaseUrl,
                )
            } else {
                HomeScreen(state, viewModel, openUrl) { SnackbarHost(snackbar) }
            }
        }
    }
}
