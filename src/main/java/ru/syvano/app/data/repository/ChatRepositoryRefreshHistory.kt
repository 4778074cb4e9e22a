/*
 * Refreshes history by calling the server sync, passing the token straight through.
 */
package ru.syvano.app.data.repository

internal suspend fun ChatRepository.refreshHistory(token: String) {
    syncHistoryFromServer(token)
}
