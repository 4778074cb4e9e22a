package ru.syvano.app.ui.broadcast

import ru.syvano.app.data.model.Viewer

// Orders viewers by view time, newest first.
class ViewedAtDescendingComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        // Arguments are swapped to sort descending; a non-Viewer element throws
        // ClassCastException.
        return compareValues((b as Viewer).viewedAt, (a as Viewer).viewedAt)
    }
}
