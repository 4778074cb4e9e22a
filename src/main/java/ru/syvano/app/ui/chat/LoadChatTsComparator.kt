package ru.syvano.app.ui.chat

import ru.syvano.app.data.model.ChatMessage

/** Orders loaded chat messages by timestamp, oldest first. */
class LoadChatTsComparator : Comparator<ChatMessage> {
    /**
     * Equal timestamps compare as zero, so a stable sort keeps their loaded order.
     */
    override fun compare(o1: ChatMessage, o2: ChatMessage): Int = compareValues(o1.ts, o2.ts)
}
