package b.b.c.a.f.e;

import android.content.Context;

import b.b.c.a.f.a_2;
import b.b.c.a.f.c_2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for android-maps-utils' DefaultClusterRenderer (scrambled names as ShowCustomItemLocation overrides
 * them): I = onBeforeClusterRendered, L = shouldRenderAsCluster, H = onBeforeClusterItemRendered. render adds
 * one marker for a cluster drawn as such, else one per item, each tagged with what it stands for.
 */
public abstract class b_2<T extends b.b.c.a.f.b_2> {
    private final GoogleMap map;

    public b_2(Context context, GoogleMap map, c_2<T> clusterManager) {
        this.map = map;
    }

    protected abstract void I(a_2<T> cluster, MarkerOptions markerOptions);

    protected abstract boolean L(a_2<T> cluster);

    protected abstract void H(T item, MarkerOptions markerOptions);

    public void render(a_2<T> cluster) {
        if (L(cluster)) {
            MarkerOptions options = new MarkerOptions();
            I(cluster, options);
            map.addMarker(options).setTag(cluster);
        } else for (T item : cluster.b()) {
            MarkerOptions options = new MarkerOptions();
            H(item, options);
            map.addMarker(options).setTag(item);
        }
    }
}
