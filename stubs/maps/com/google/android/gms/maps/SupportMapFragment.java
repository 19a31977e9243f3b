// Stand-in for the Google Maps Android API, which no registry here serves: only the members this app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Its view is a plain solid area naming the map type and the camera target. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xffa5d6a7);
        view.setTextColor(0xff1b5e20);
        view.setGravity(Gravity.CENTER);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    map.tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
                return true;
            }
        });
        map.setView(view);
        return view;
    }
}
