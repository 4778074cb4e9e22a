package ru.syvano.app.ui.broadcast

suspend fun startCeremonyWhenReady(model: BroadcastViewModel): Boolean {
    // Starts a multi broadcast flagged as a ceremony, with a fixed title, no cover and no angels,
    // and the host's camera and mic, as a multi room needs.
    if (!model.ws.ensureWsReady(10000L)) return false
    // Hosting is started before the start message and is not stopped here if that send returns
    // false.
    model.rtc.startHost(useVideo = true)
    return model.ws.sendBroadcastStart("Церемония пары", "multi", "", emptyList(), ceremony = true)
}
