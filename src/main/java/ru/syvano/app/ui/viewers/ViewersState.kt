/*
 * Screen state for the viewers list: loading flag, loaded viewers, or an error message.
 */
package ru.syvano.app.ui.viewers

import ru.syvano.app.data.model.Viewer

data class ViewersState(
    val isLoading: Boolean = true,
    val viewers: List<Viewer> = emptyList(),
    val error: String? = null
)
