/*
 * Renders the sign-in screen and leaves every action to the caller. The caller supplies loading,
 * error and baseUrl and receives callbacks, while the screen keeps only its own UI state: which
 * panels are open, the typed credentials and the sign-in/register choice. The gear button opens a
 * server-address panel whose save button calls onBaseUrlSave and then closes the panel. The main
 * button calls onTordatixLogin. The text button reveals a direct form that sends username,
 * password and registerMode through onLegacyAuth. The error message and progress bar appear below
 * all of these.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import su.tordatix.sanchosmusic.R
import su.tordatix.sanchosmusic.ui.components.GlassCard
import su.tordatix.sanchosmusic.ui.theme.ice as Ice
import su.tordatix.sanchosmusic.ui.theme.neon as Neon
import su.tordatix.sanchosmusic.ui.theme.night as Night

/**
 * The screen makes no network calls. While loading is true, both submit buttons are disabled, but
 * the panel toggles, the address field and the save button stay usable.
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    error: String?,
    baseUrl: String,
    onTordatixLogin: () -> Unit,
    onLegacyAuth: (String, String, Boolean) -> Unit,
    onBaseUrlChange: (String) -> Unit,
    onBaseUrlSave: () -> Unit
) {
    // rememberSaveable keeps the open panels and typed text through configuration changes such as
    // rotation, so a half-filled form is not lost.
    var showLegacy by rememberSaveable { mutableStateOf(false) }
    var showServerSettings by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // false means sign in and true means create an account. The value is passed unchanged as the
    // third argument of onLegacyAuth.
    var registerMode by rememberSaveable { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Night)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = "Logo",
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title column all leftover row width, which keeps the
                // settings button pinned to the end.
                Column(Modifier.weight(1f)) {
                    Text("TordatixMusic", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
                    Text("Музыка в твоем облаке", color = Ice.copy(alpha = 0.72f), style = MaterialTheme.typography.bodyMedium)
                }
                IconButton(onClick = {
                    showServerSettings = !showServerSettings
                }) {
                    // The tint shows whether the panel is open: Neon while it is open, and dimmed
                    // Ice otherwise.
                    Icon(
                        Icons.Rounded.Settings,
                        contentDescription = "Настройки сервера",
                        tint = if (showServerSettings) Neon else Ice.copy(alpha = 0.72f)
                    )
                }
            }

            AnimatedVisibility(
                visible = showServerSettings,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                Column {
                    Spacer(Modifier.height(16.dp))
                    // The field is controlled by the caller. Typed text appears only if the caller
                    // updates baseUrl in response to onBaseUrlChange, otherwise the field keeps
                    // showing the old value.
                    PillTextField(
                        value = baseUrl,
                        onValueChange = onBaseUrlChange,
                        label = "Адрес сервера",
                        trailing = "https://music.cloud.example"
                    )
                    Spacer(Modifier.height(10.dp))
                    // Saving runs before the panel collapses. Nothing here checks the address, so
                    // any text, including an empty one, is handed to onBaseUrlSave.
                    OutlinedButton(
                        onClick = {
                            onBaseUrlSave()
                            showServerSettings = false
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Сохранить адрес")
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // Disabling the button while loading stops repeated taps from starting a second
            // request before the first finishes.
            Button(onClick = onTordatixLogin, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
                Icon(Icons.Rounded.Language, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Войти через cloud.example")
            }

            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = {
                    showLegacy = !showLegacy
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label tracks showLegacy, so the same button both opens and hides the direct
                // form.
                Text(if (showLegacy) "Скрыть прямой вход" else "Войти напрямую (для разработчика)")
            }

            AnimatedVisibility(
                visible = showLegacy,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                Column {
                    Spacer(Modifier.height(16.dp))
                    // The toggle only reports the tapped side, and this lambda stores it.
                    // Switching modes keeps the typed username and password.
                    SegmentedToggle("Вход", "Регистрация", registerMode) { registerMode = it }
                    Spacer(Modifier.height(12.dp))
                    PillTextField(value = username, onValueChange = { username = it }, label = "Логин")
                    Spacer(Modifier.height(10.dp))
                    PillTextField(value = password, onValueChange = { password = it }, label = "Пароль", password = true)
                    Spacer(Modifier.height(12.dp))
                    // The current fields are sent exactly as typed, with no trimming or empty
                    // check. For example, blank fields with registerMode false reach onLegacyAuth
                    // as ("", "", false).
                    Button(onClick = { onLegacyAuth(username, password, registerMode) }, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
                        Text(if (registerMode) "Создать аккаунт" else "Войти")
                    }
                }
            }

            // isNullOrBlank hides null, empty and whitespace-only messages. It also smart-casts
            // error to String, so Text can take it directly.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            if (loading) {
                Spacer(Modifier.height(16.dp))
                // No progress value is given, so the bar runs in indeterminate mode for as long as
                // loading stays true.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Neon)
            }
        }
    }
}

/**
 * A stateless two-option switch: selectedRight false highlights the left option, and true
 * highlights the right. Tapping the side that is already selected still calls onChange with the
 * same value.
 */
@Composable
private fun SegmentedToggle(left: String, right: String, selectedRight: Boolean, onChange: (Boolean) -> Unit) {
    // The 4dp inner padding leaves a rim of the 24dp track around the 20dp highlight. Both halves
    // use weight(1f), so they split the remaining width evenly.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(Ice.copy(alpha = 0.05f), RoundedCornerShape(24.dp))
            .padding(4.dp)
    ) {
        // clip comes before background and clickable, so both the tinted highlight and the touch
        // ripple follow the rounded shape rather than a square.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize()
                .clip(RoundedCornerShape(20.dp))
                .background(if (!selectedRight) Neon.copy(alpha = 0.20f) else Color.Transparent)
                .clickable { onChange(false) },
            contentAlignment = Alignment.Center
        ) {
            Text(left, fontWeight = FontWeight.Bold, color = if (!selectedRight) Neon else Ice.copy(alpha = 0.55f))
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize()
                .clip(RoundedCornerShape(20.dp))
                .background(if (selectedRight) Neon.copy(alpha = 0.20f) else Color.Transparent)
                .clickable { onChange(true) },
            contentAlignment = Alignment.Center
        ) {
            Text(right, fontWeight = FontWeight.Bold, color = if (selectedRight) Neon else Ice.copy(alpha = 0.55f))
        }
    }
}

/**
 * A rounded single-line field; trailing is a hint shown while the field is empty, and password
 * hides what is typed.
 */
@Composable
fun PillTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    trailing: String? = null,
    password: Boolean = false,
) {
    // trailing?.let wraps the hint in a composable lambda only when it is non-null. A null
    // trailing therefore yields a null placeholder, and no hint slot is drawn.
    // PasswordVisualTransformation changes only what is displayed, so onValueChange still receives
    // the real characters.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = trailing?.let { { Text(it, color = Ice.copy(alpha = 0.4f)) } },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(24.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}
