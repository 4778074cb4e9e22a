/*
 * Function object that gives every item a null content type.
 */
package ru.syvano.app.ui.city

private object DefaultLiveContentType : (Any?) -> Nothing? {

    override operator fun invoke(item: Any?): Nothing? {
        return null
    }

}
