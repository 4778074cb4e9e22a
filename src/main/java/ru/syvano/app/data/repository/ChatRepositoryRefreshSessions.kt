/*
 * Refreshes sessions by calling the server sync, which takes no token here.
 */
package ru.syvano.app.data.repository

internal suspend fun ChatRepository.refreshSessions() {
    syncSessionsFromServer()
}
