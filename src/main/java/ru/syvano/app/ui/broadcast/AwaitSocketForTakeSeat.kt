/*
 * Returns the Boolean result of model.ws.ensureWsReady called with 10000L.
 */
package ru.syvano.app.ui.broadcast

suspend fun awaitSocketForTakeSeat(model: BroadcastViewModel): Boolean = model.ws.ensureWsReady(10000L)
