package ru.syvano.app.ui.broadcast

suspend fun startBroadcastWithMode(model: BroadcastViewModel, mode: String, titleOverride: String?) {
    // Reuses the live room fields when the mode matches the current room, so unsaved edits are
    // kept; other modes load their stored draft.
    val draft = if (mode == model._ui.value.roomMode) BroadcastViewModel.RoomDraft(
        name = model._ui.value.roomName, cover = model._ui.value.roomCover,
        bg = model._ui.value.roomBg, angels = model._ui.value.roomAngels,
    ) else model.loadRoomDraft(mode)
    val title = when {
        !titleOverride.isNullOrBlank() -> titleOverride
        draft.name.isNotBlank() -> draft.name
        else -> "Эфир"
    }
    // Only cover values starting with "http" are sent; anything else goes out as an empty cover.
    val cover = if (draft.cover.startsWith("http")) draft.cover else ""
    val isAudio = mode == "audio"

    val type = when (mode) {
        "audio" -> "audio"
        "multi" -> "multi"
        else -> "video"
    }

    model.rtc.startHost(useVideo = !isAudio)
    model.rtc.setPublishMicEnabled(true)
    if (!isAudio) model.rtc.setPublishCamEnabled(true)

    // Video and multi modes need a local video track; audio mode needs host audio. Without it no
    // broadcast starts, so whatever media did start is stopped again.
    if (!isAudio && model.rtc.hostLocalVideoTrack == null) {
        model.rtc.stopHost()
        model._ui.value = model._ui.value.copy(error = "Не удалось запустить камеру")
        return
    }
    if (isAudio && !model.rtc.hasHostAudio) {
        model.rtc.stopHost()
        model._ui.value = model._ui.value.copy(error = "Не удалось запустить микрофон")
        return
    }

    val ok = model.ws.sendBroadcastStart(title, type, cover, draft.angels)
    if (!ok) {
        // Stops the host media when the server cannot be reached; hosting is set only by the
        // server's broadcast-started.
        model.rtc.stopHost()
        model._ui.value = model._ui.value.copy(error = "Нет подключения к серверу")
    }
}
