package ru.syvano.app.ui.profile

import kotlinx.coroutines.delay

/** Авто-сброс сообщения пары через 4 секунды */
internal suspend fun clearPairMsgAfterDelay(viewModel: UserProfileViewModel) {
    // Delay is in milliseconds: 4000 gives the four seconds named above.
    delay(4000)
    viewModel.clearPairMsg()
}
