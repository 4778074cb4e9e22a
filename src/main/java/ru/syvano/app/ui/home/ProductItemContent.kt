/*
 * Renders the product at index as a ProductCard, and index must lie within items or the list
 * lookup throws.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.syvano.app.data.model.Product

/**
 * Home screen item: product card.
 */
@Composable
fun LazyItemScope.ProductItemContent(
    items: List<Product>,
    index: Int,
) {
    val product = items[index]
    ProductCard(product = product)
}
