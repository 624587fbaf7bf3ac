package b.b.c.a.f;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-maps-utils' ClusterManager (scrambled names as ShowCustomItemLocation calls them):
 * f = addItem, g = cluster, n = setRenderer, l = setOnClusterItemClickListener, k = setOnClusterClickListener,
 * m = setOnClusterItemInfoWindowClickListener (the map stand-in has no info-window taps). cluster() groups
 * the items as the library's distance-based algorithm does, at the zoom that frames them all on the screen
 * (where the app moves the camera), and hands each group to the renderer; a marker tap reaches the listener
 * of the item or cluster the marker stands for.
 */
public class c_2<T extends b_2> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    private final List<T> items = new ArrayList<>();
    private b.b.c.a.f.e.b_2<T> renderer;
    private e_2<T> itemClickListener;
    private c_3<T> clusterClickListener;
    private final Context context;

    public c_2(Context context, GoogleMap map) {
        this.context = context;
    }

    public void f(T item) {
        items.add(item);
    }

    /** An item within 100 dp (a square of that side) around a group's first item joins that group; else it starts one. */
    public void g() {
        double[] low = {1, 1}, high = {0, 0};
        for (T item : items)
            for (int i = 0; i < 2; i++) {
                low[i] = Math.min(low[i], point(item)[i]);
                high[i] = Math.max(high[i], point(item)[i]);
            }
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        double half = 50 * screen.density * Math.max((high[0] - low[0]) / screen.widthPixels, (high[1] - low[1]) / screen.heightPixels);
        List<List<T>> groups = new ArrayList<>();
        for (T item : items) {
            List<T> group = null;
            for (List<T> g : groups)
                if (group == null && Math.abs(point(g.get(0))[0] - point(item)[0]) <= half && Math.abs(point(g.get(0))[1] - point(item)[1]) <= half) group = g;
            if (group == null) groups.add(group = new ArrayList<>());
            group.add(item);
        }
        for (List<T> group : groups) renderer.render(new a_2<>(group));
    }

    /** The item's place on a Mercator world 1 wide and 1 high, as the library projects it. */
    private static double[] point(b_2 item) {
        double sin = Math.sin(Math.toRadians(item.j().latitude));
        return new double[]{item.j().longitude / 360 + 0.5, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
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
