/*
 * Function object that returns null as the key for every item.
 */
package ru.syvano.app.ui.city

private object DefaultLiveKey : (Any?) -> Nothing? {

    override operator fun invoke(item: Any?): Nothing? {
        return null
    }

}
