/*
 * Runs the add-to-playlist callback, then hides the menu by setting the shared showMenu state to
 * false.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class AddToPlaylistAction(private val onAddToPlaylist: () -> Unit, private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { onAddToPlaylist(); showMenu.value = false } }
