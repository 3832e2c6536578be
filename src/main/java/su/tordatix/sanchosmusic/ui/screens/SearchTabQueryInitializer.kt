/*
 * Supplies a new observable query state holding an empty string on each call.
 */
package su.tordatix.sanchosmusic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SearchTabQueryInitializer : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
