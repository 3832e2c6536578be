/*
 * Opens the delete confirmation by setting confirmDelete to true, and closes the menu in the same
 * call.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class DeleteRequestAction(private val confirmDelete: MutableState<Boolean>, private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmDelete.value = true; showMenu.value = false } }
