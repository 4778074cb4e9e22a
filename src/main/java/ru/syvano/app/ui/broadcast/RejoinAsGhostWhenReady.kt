/*
 * Sends a ghost join for the id only after ensureWsReady succeeds.
 */
package ru.syvano.app.ui.broadcast

suspend fun rejoinAsGhostWhenReady(model: BroadcastViewModel, id: String): Boolean {
    if (!model.ws.ensureWsReady(10000L)) return false
    return model.ws.sendGhostJoin(id)
}
