package b.b.c.a.f;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-maps-utils' ClusterManager (scrambled names as ShowCustomItemLocation calls them):
 * f = addItem, g = cluster, n = setRenderer, l = setOnClusterItemClickListener, k = setOnClusterClickListener,
 * m = setOnClusterItemInfoWindowClickListener (the map stand-in has no info-window taps). Without zoom
 * levels, cluster() hands all items to the renderer as one cluster; a marker tap reaches the listener of
 * the item or cluster the marker stands for.
 */
public class c_2<T extends b_2> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    private final List<T> items = new ArrayList<>();
    private b.b.c.a.f.e.b_2<T> renderer;
    private e_2<T> itemClickListener;
    private c_3<T> clusterClickListener;

    public c_2(Context context, GoogleMap map) {
    }

    public void f(T item) {
        items.add(item);
    }

    public void g() {
        renderer.render(new a_2<>(items));
    }

    public void n(b.b.c.a.f.e.b_2<T> renderer) {
        this.renderer = renderer;
    }

    public void l(e_2<T> listener) {
        itemClickListener = listener;
    }

    public void k(c_3<T> listener) {
        clusterClickListener = listener;
    }

    public void m(f_2<T> listener) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onMarkerClick(Marker marker) {
        Object tag = marker.getTag();
        if (tag instanceof a_2)
            return clusterClickListener != null && clusterClickListener.a((a_2<T>) tag);
        return itemClickListener != null && itemClickListener.a((T) tag);
    }

    public interface e_2<T extends b_2> {
        boolean a(T item);
    }

    public interface c_3<T extends b_2> {
        boolean a(a_2<T> cluster);
    }

    public interface f_2<T extends b_2> {
        void a(T item);
    }
}
