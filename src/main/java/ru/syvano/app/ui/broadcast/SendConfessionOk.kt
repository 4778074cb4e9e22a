/*
 * Sends a confession with a fresh client id once ensureWsReady succeeds.
 */
package ru.syvano.app.ui.broadcast

suspend fun sendConfessionOk(model: BroadcastViewModel, id: String, t: String): Boolean {
    if (!model.ws.ensureWsReady(10000L)) return false
    // Prefers the UI's currentId, falling back to the id argument when it is null.
    val targetId = model._ui.value.currentId ?: id
    val clientId = "cf" + System.currentTimeMillis() + (0..999).random()
    return model.ws.sendConfess(targetId, t, clientId)
}
