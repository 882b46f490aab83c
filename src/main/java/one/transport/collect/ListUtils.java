/*
 * Static helpers over lists: one drops repeated elements in place through the iterator, the other
 * walks two ascending lists in one pass and collects what only the second one holds.
 */
package one.transport.collect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ListUtils {

    public static <T> void removeDuplicates(Iterable<T> list) {
        Set<T> set = new HashSet<T>();
        for (Iterator<T> iterator = list.iterator(); iterator.hasNext(); ) {
            T value = iterator.next();
            // The first occurrence stays; later equal values are removed, so the list's iterator
            // must support remove.
            if (!set.add(value)) {
                iterator.remove();
            }
        }
    }

    /**
     * Walks two sorted lists and returns the elements of the second one that the first one lacks.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<T>> List<T> merge(List<T> list1, List<T> list2) {
        List<T> result = new ArrayList<T>();

        Iterator<T> i0 = list1.iterator();
        Iterator<T> i1 = list2.iterator();

        // If either list is empty the loop is skipped and all of list2 is copied by the trailing
        // loop.
        if (i0.hasNext() && i1.hasNext()) {
            T e0 = i0.next();
            T e1 = i1.next();

            while (true) {
                int cmp = e0.compareTo(e1);
                if (cmp < 0) {
                    if (i0.hasNext()) {
                        e0 = i0.next();
                    } else {
                        // list1 is used up, so the pending e1 can't match anything; the rest of
                        // list2 follows.
                        result.add(e1);
                        break;
                    }
                } else if (cmp > 0) {
                    result.add(e1);
                    if (i1.hasNext()) {
                        e1 = i1.next();
                    } else {
                        break;
                    }
                } else {
                    // Equal elements are skipped together; e.g. list1 [1,3], list2 [2,3,4]: 2 is
                    // added, 3 matches, i0 ends and the trailing loop adds 4, giving [2,4].
                    if (i0.hasNext() && i1.hasNext()) {
                        e0 = i0.next();
                        e1 = i1.next();
                    } else {
                        break;
                    }
                }
            }
        }
        while (i1.hasNext()) {
            result.add(i1.next());
        }
        return result;
    }
}
