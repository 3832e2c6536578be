/*
 * Holds a lambda that builds a new Compose boolean state, starting false, on each call, so callers
 * never share one.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.runtime.mutableStateOf

private val ShowLegacyState = {
    mutableStateOf(value = false)
}
