package b.b.c.a.f;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for android-maps-utils' ClusterItem (scrambled name as ShowCustomItemLocation calls it):
 * a = getSnippet, j = getPosition.
 */
public interface b_2 {
    String a();

    String getTitle();

    LatLng j();
}
