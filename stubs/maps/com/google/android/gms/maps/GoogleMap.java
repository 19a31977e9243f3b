// Stand-in for the Google Maps Android API, which no registry here serves: only the members this app calls.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final String[] TYPE_NAMES = { "NONE", "NORMAL", "SATELLITE", "TERRAIN", "HYBRID" };

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    final List<Marker> markers = new ArrayList<Marker>() {
        @Override
        public boolean remove(Object marker) { // Marker.remove: the map no longer shows it
            boolean removed = super.remove(marker);
            refresh();
            return removed;
        }
    };
    private TextView view;

    GoogleMap() {
    }

    void setView(TextView view) {
        this.view = view;
        refresh();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), markers);
        markers.add(marker);
        refresh();
        return marker;
    }

    /**
     * A tap at (x, y) of a view w x h pixels: 256 x 2^zoom pixels span 360 degrees both ways. A tap
     * within a few pixels of a marker clicks the marker instead of the map.
     */
    void tap(float x, float y, int w, int h) {
        // Pixels map to degrees linearly on both axes here, with 256 pixels spanning 360 degrees
        // at zoom 0; Google Maps itself uses Web Mercator, where latitude is not linear in pixels.
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, camera.zoom));
        LatLng point = new LatLng(camera.target.latitude - (y - h / 2.0) * degreesPerPixel,
                camera.target.longitude + (x - w / 2.0) * degreesPerPixel);
        for (Marker marker : markers)
            if (Math.hypot(marker.getPosition().latitude - point.latitude,
                    marker.getPosition().longitude - point.longitude) / degreesPerPixel <= 10) {
                // The listener's return value is ignored here, whereas Google Maps runs its
                // default marker behaviour (info window, camera move) when the listener returns
                // false.
                if (markerClickListener != null)
                    markerClickListener.onMarkerClick(marker);
                return;
            }
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }

    private void refresh() {
        if (view == null)
            return;
        StringBuilder text = new StringBuilder("Map " + TYPE_NAMES[mapType] + "\n" + camera.target.latitude + ", "
                + camera.target.longitude);
        for (Marker marker : markers)
            text.append("\nMarker ").append(marker.getPosition().latitude).append(", ")
                    .append(marker.getPosition().longitude);
        view.setText(text);
    }
}
