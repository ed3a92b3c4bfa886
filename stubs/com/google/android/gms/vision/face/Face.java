// Stand-in for Google Play services' vision Face, which no registry reachable here serves: a face
// that the caller's detector found, holding its landmarks. Only the members CustomView calls.
package com.google.android.gms.vision.face;

import java.util.List;

public class Face {

    private final List<Landmark> landmarks;

    /**
     * Takes only landmarks, unlike the real Face, whose constructor also takes an id, position,
     * size and angles.
     */
    public Face(List<Landmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
