/*
 * Opens the menu by setting the shared showMenu state to true.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class OpenMenu(private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { showMenu.value = true } }
