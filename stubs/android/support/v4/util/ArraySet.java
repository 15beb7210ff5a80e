/*
 * Stand-in for the support library's ArraySet, which no registry serves here: a Set kept in an ArrayList,
 * with the members the app calls (add, remove, contains, isEmpty).
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Insertion order here; the library's ArraySet orders by hash.
 */
public final class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E e) {
        if (items.contains(e)) {
            return false;
        }
        return items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
