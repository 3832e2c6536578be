/*
 * Runs the library delete callback, then clears confirmDelete so the confirmation closes
 * afterwards.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(private val onDeleteFromLibrary: () -> Unit, private val confirmDelete: MutableState<Boolean>) : () -> Unit { override fun invoke() { onDeleteFromLibrary(); confirmDelete.value = false } }
