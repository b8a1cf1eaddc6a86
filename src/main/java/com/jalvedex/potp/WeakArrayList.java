/*
 * Keeps elements by identity through weak references. add prunes collected entries first, but size
 * and get still count entries collected since then, and get returns null for them.
 */
package com.jalvedex.potp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list that holds its elements weakly: get(i) answers null once an element was collected.
 * Not synchronized; callers lock around it.
 */
public class WeakArrayList<T> {
    private final ArrayList<WeakReference<T>> refs;

    public WeakArrayList(int capacity) {
        refs = new ArrayList<WeakReference<T>>(capacity);
    }

    public boolean add(T o) {
        if (o == null)
            return false;
        // Walks backward, so removing by index doesn't skip entries.
        for (int i = refs.size() - 1; i >= 0; i--) {
            if (refs.get(i).get() == null)
                refs.remove(i);
        }
        return refs.add(new WeakReference<T>(o));
    }

    /**
     * Removes only the first entry that is the same object (==), not one that is merely equal.
     */
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0)
            return false;
        refs.remove(i);
        return true;
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    private int indexOf(Object o) {
        // A null argument never matches, so a collected entry can't be found by contains or
        // removed by remove.
        if (o != null) {
            for (int i = 0; i < refs.size(); i++) {
                if (refs.get(i).get() == o)
                    return i;
            }
        }
        return -1;
    }

    public void clear() {
        refs.clear();
    }

    public int size() {
        return refs.size();
    }

    public T get(int i) {
        return refs.get(i).get();
    }
}
