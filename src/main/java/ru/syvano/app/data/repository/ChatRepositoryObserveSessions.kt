/*
 * Converts a flow of stored session rows into a flow of chat session models.
 */
package ru.syvano.app.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.syvano.app.data.db.entities.SessionEntity
import ru.syvano.app.data.model.ChatSession

/**
 * Every emitted list is mapped element by element, so order and size stay the same.
 */
internal fun ChatRepository.observeSessionsMapped(flow: Flow<List<SessionEntity>>): Flow<List<ChatSession>> =
    flow.map { list -> list.map { it.toModel() } }
