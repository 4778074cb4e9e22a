/*
 * Collects HomeViewModel's state and lays the page out as a large title over one lazily built
 * list. The list holds four fixed items followed by one row per product. Every fixed item except
 * the city and sky ones receives only onNavigate, while those two also get the State holder.
 * Product rows get neither callback.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.ui.components.iOSLargeTitle

/**
 * Home: the broadcast banner, the city and sky showcases, the suggestion card, then the products.
 * The items take the state object itself, so each reads only what it shows.
 */
@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val state = viewModel.state.collectAsState()
    // Reading state.value in the screen body subscribes the whole screen to every state change,
    // not just to product changes.
    val products = state.value.products
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        iOSLargeTitle(title = "Главная")
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { HomeScreenBroadcastItem(onNavigate) }
            item { HomeScreenCityItem(state, onNavigate) }
            item { HomeScreenSkyItem(state, onNavigate) }
            item { HomeScreenSuggestionItem(onNavigate) }
            // Rows are built by index, so ProductItemContent gets the list and the position. An
            // empty list adds no rows after the four fixed items.
            items(products.size, contentType = ItemContentTypeWrapper(NullContentType, products)) { i ->
                ProductItemContent(products, i)
            }
        }
    }
}
