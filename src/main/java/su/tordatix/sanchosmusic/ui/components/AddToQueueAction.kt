/*
 * Runs the add-to-queue callback first, then closes the menu by setting showMenu to false.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class AddToQueueAction(private val onAddToQueue: () -> Unit, private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { onAddToQueue(); showMenu.value = false } }
