/*
 * Holds a lambda that builds a new Compose string state, starting empty, on each call, so callers
 * never share one.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.runtime.mutableStateOf

private val UsernameState = {
    mutableStateOf(value = "")
}
