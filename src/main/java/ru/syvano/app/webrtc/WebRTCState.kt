package ru.syvano.app.webrtc

/**
 * Состояние звонка: соединение, микрофон, камера, удалённое видео и динамик.
 */
data class WebRTCState(
    val isConnected: Boolean = false,
    val isMicOn: Boolean = true,
    val isCameraOn: Boolean = false,
    val remoteVideoEnabled: Boolean = false,
    val isSpeakerOn: Boolean = false
)
