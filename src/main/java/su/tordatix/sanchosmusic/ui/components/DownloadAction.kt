/*
 * Runs the download callback, then hides the menu by setting showMenu to false.
 */
package su.tordatix.sanchosmusic.ui.components

import androidx.compose.runtime.MutableState

internal class DownloadAction(private val onDownload: () -> Unit, private val showMenu: MutableState<Boolean>) : () -> Unit { override fun invoke() { onDownload(); showMenu.value = false } }
