// Stand-in for Google Play services' vision Landmark, which no registry reachable here serves: one
// point of a detected face, in the photo's pixels. Only the members CustomView calls.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {

    private final PointF position;

    /**
     * Takes no landmark type, unlike the real Landmark, which also takes one and reports it.
     */
    public Landmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
