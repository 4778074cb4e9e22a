/*
 * Converts a flow of stored message rows into a flow of chat message models.
 */
package ru.syvano.app.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.syvano.app.data.db.entities.MessageEntity
import ru.syvano.app.data.model.ChatMessage

/**
 * Every emitted list is mapped element by element, so order and size stay the same.
 */
internal fun ChatRepository.observeMessagesMapped(flow: Flow<List<MessageEntity>>): Flow<List<ChatMessage>> =
    flow.map { list -> list.map { it.toModel() } }
