/*
 * Lists the home screen tabs, each paired with the label shown for it.
 */
package su.tordatix.sanchosmusic.ui

enum class HomeTab(val label: String) {
    Library("Музыка"),
    Search("Поиск"),
    Playlists("Плейлисты"),
    Profile("Аккаунт"),
}
