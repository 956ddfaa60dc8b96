// Stand-in for Play services' FreezableUtils (Play services can't run here): the stand-in's events
// never change, so freezing is copying them into a list.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {

    public static <E> ArrayList<E> freezeIterable(Iterable<E> iterable) {
        ArrayList<E> frozen = new ArrayList<E>();
        for (E element : iterable) {
            frozen.add(element);
        }
        return frozen;
    }
}
