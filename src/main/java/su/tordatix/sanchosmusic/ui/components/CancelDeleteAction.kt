/*
 * Dismisses the delete confirmation by setting confirmDelete to false, without deleting anything.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(private val confirmDelete: MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmDelete.value = false } }
