/*
 * Gives a view an outline with rounded corners that covers its full bounds.
 */
package ru.syvano.app.ui.calls

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Закругляет углы представления радиусом 16dp */
class RoundedOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Converts 16dp to pixels: at density 2.0 the radius is 32px.
        val radius = 16f * view.resources.displayMetrics.density
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
