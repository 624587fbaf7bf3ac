package b.b.c.a.f;

import java.util.Collection;

/** Stand-in for android-maps-utils' Cluster (scrambled name as ShowCustomItemLocation calls it): b = getItems, c = getSize. */
public final class a_2<T extends b_2> {
    private final Collection<T> items;

    a_2(Collection<T> items) {
        this.items = items;
    }

    public Collection<T> b() {
        return items;
    }

    public int c() {
        return items.size();
    }
}
