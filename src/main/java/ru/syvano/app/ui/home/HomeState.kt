/*
 * Immutable home screen snapshot: loading flag, products, error text, city summary and sky total.
 */
package ru.syvano.app.ui.home

import ru.syvano.app.data.model.CitySummary
import ru.syvano.app.data.model.Product

data class HomeState(
    val isLoading: Boolean = true,
    val products: List<Product> = emptyList(),
    val error: String? = null,
    val city: CitySummary? = null,
    val skyTotal: Int = 0
)
