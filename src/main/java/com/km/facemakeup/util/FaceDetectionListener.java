/*
 * Callback contract through which the view reports a photo without a usable face.
 */
package com.km.facemakeup.util;

/**
 * Told by CustomView.setFaceData when the photo holds no usable face. The app that shows the view
 * implements it.
 */
public interface FaceDetectionListener {

    void onFaceNotDetected();
}
