/*
 * Runs the view once outside the unit tests: it lays CustomView out in a Robolectric Activity,
 * builds one face from landmark points read from system properties, lets the view apply the makeup
 * and writes the result as a PNG. The input photo, the landmarks and the output path all come from
 * the "photo", "landmarks" and "out" properties.
 */
package com.km.facemakeup.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.km.facemakeup.view.CustomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's part, run by the README's example command: shows CustomView in an Activity, fits it to
 * one face whose landmarks are given as "x,y x,y ..." in the photo's pixels, and saves the made-up
 * photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomView view = new CustomView(activity, null);
        activity.setContentView(view);
        // Runs the queued main-looper work so the layout has been applied and the view has a size
        // before setFaceData uses it.
        ShadowLooper.idleMainLooper();

        String photoPath = System.getProperty("photo");
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        List<Landmark> landmarks = new ArrayList<>();
        // An unset or blank property splits into one empty string, which the next line skips; a
        // token without a comma, or with a part that is not a number, fails with an exception.
        for (String xy : System.getProperty("landmarks", "").trim().split("\\s+")) {
            if (xy.isEmpty()) continue;
            String[] parts = xy.split(",");
            landmarks.add(new Landmark(new PointF(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]))));
        }
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(0, new Face(landmarks));
        // No face or eye overlay is passed; if the view rejects the face, the callback only
        // prints, and the save below still runs and writes the photo unchanged.
        view.setFaceData(photo, faces, null, null, photoPath,
                () -> System.out.println("No face detected in " + photoPath));

        try (FileOutputStream out = new FileOutputStream(System.getProperty("out"))) {
            // getBitmap gives a result at the photo's size; PNG is lossless, so the quality of 100
            // has no effect.
            view.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + System.getProperty("out"));
    }
}
