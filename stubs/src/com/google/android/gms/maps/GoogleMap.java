package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' (play-services-maps) GoogleMap, with the scrambled names ShowCustomItemLocation
 * calls: g = moveCamera, n = setOnMapLoadedCallback (e_2.q = onMapLoaded), o = setOnMarkerClickListener,
 * k = setOnCameraIdleListener and l = setOnInfoWindowClickListener (kept for their types only: this map
 * neither moves by itself nor has info-window taps); InfoWindowAdapter a = getInfoWindow,
 * d = getInfoContents. It draws nothing: it keeps the markers added, the camera moved to and the info
 * window shown; click(Marker) and click(LatLng) are the user's taps.
 */
public class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public CameraUpdate camera;
    public View infoWindow;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void g(CameraUpdate update) {
        camera = update;
    }

    public void n(final e_2 callback) {
        new Handler(Looper.getMainLooper()).post(callback::q);
    }

    public void k(OnCameraIdleListener listener) {
    }

    public void l(OnInfoWindowClickListener listener) {
    }

    public void o(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** A tap on a marker: its listener first; unless that takes the tap, the marker's info window opens. */
    public void click(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.a(marker);
            if (infoWindow == null) infoWindow = infoWindowAdapter.d(marker);
        }
    }

    /** A tap on the map away from markers: the open info window closes. */
    public void click(LatLng point) {
        infoWindow = null;
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface e_2 {
        void q();
    }

    public interface InfoWindowAdapter {
        View a(Marker marker);

        View d(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
    }

    public interface OnInfoWindowClickListener {
    }
}
