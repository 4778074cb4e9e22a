package ru.syvano.app.ui.broadcast

import ru.syvano.app.data.model.Viewer

// Orders viewers by view time, newest first.
class ViewedAtDescendingComparator : Comparator<Any?> {

    override fun compare(o: Any?, o1: Any?): Int {
        // Arguments are swapped to sort descending; a non-Viewer element throws
        // ClassCastException.
        return compareValues((o1 as Viewer).viewedAt, (o as Viewer).viewedAt)
    }
}
