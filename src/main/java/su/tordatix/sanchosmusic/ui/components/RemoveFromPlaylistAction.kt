/*
 * Runs the remove-from-playlist callback, then closes the menu by setting showMenu to false.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class RemoveFromPlaylistAction(private val onRemoveFromPlaylist: () -> Unit, private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { onRemoveFromPlaylist(); showMenu.value = false } }
