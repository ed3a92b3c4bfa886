/*
 * Checks CustomView end to end by drawing it into bitmaps and reading pixels back. showView builds
 * a fresh Activity, view and patterned photo before each test. setFace feeds the first n rows of
 * LANDMARKS to the view as one face, and draw renders the current state. touch and drag send
 * events through dispatchTouchEvent, so each test calls setFace first and then alternates input
 * with draw. Blue pixels mark visible control points and guide lines, and notDetected counts the
 * view's no-face callbacks.
 */
package com.km.facemakeup.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * CustomView in a 320x400 Activity layout, on a grey 400x400 photo. The face's landmarks 0, 1 and
 * 7 span 80 px, so the scale is 320 / 160 = 2 and landmark 2 (200, 215) lands on the view centre
 * (160, 200). The view coordinates below follow from that and from buildFacePoints, e.g. control
 * point 13 at (160, 245), the blushes centred at (50, 248) and (270, 248).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewTest {

    /**
     * Face points in photo pixels; setFace passes only the first n rows, so counts below 12 drop
     * the later points, as in the 7- and 9-point cases.
     */
    private static final float[][] LANDMARKS = {{160, 170}, {240, 170}, {200, 215}, {200, 250},
            {150, 230}, {250, 230}, {180, 250}, {200, 262}, {130, 180}, {270, 180}, {255, 225},
            {145, 225}};
    private static final int GREY = Color.rgb(128, 128, 128);

    private CustomView view;
    private Bitmap photo;
    /**
     * Counts no-face callbacks; JUnit makes a new instance for each test, so the count starts at 0
     * each time.
     */
    private int notDetected;

    @Before
    public void showView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CustomView(activity, null);
        // The fixed 320x400 size is what gives the scale of 2 and the centre (160, 200) that every
        // expected coordinate assumes.
        activity.setContentView(view, new ViewGroup.LayoutParams(320, 400));
        // Runs the queued main-looper work so the layout has been applied before the tests read
        // the view's size.
        ShadowLooper.idleMainLooper();
        photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GREY);
        // A 10x10 square covering photo (195..204, 210..219), which contains landmark 2, so it
        // shows up at the view centre.
        fill(photo, 195, 210, Color.BLACK);  // at landmark 2
        // At scale 2, 65 px above landmark 2 becomes 130 px above the centre, view y 70.
        fill(photo, 195, 145, Color.WHITE);  // 65 px above it
    }

    // ---- setFaceData ----

    @Test
    public void setFaceDataFitsFirstFaceToView() {
        setFace(12, null, null);
        assertEquals(2f, view.getmAdjustmentScaleFactor(), 0.001f);
        Bitmap shot = draw();
        assertEquals(Color.BLACK, shot.getPixel(160, 200));
        // Photo (200, 150) maps to (160, 200 + (150 - 215) * 2) = (160, 70), inside the white
        // square.
        assertEquals(Color.WHITE, shot.getPixel(160, 70));
        // View y 50 maps back to photo y 140, just above the white square, so the grey shows
        // there.
        assertEquals(GREY, shot.getPixel(160, 50));
        assertTrue(isBlue(shot.getPixel(160, 245)));  // control point 13
    }

    @Test
    public void noFaceIsReportedDrawsNothingAndExportsPhoto() {
        // An empty face array reports no face once and leaves the view transparent (pixel 0), and
        // getBitmap then gives the photo unchanged.
        view.setFaceData(photo, new SparseArray<>(), null, null, "photo.png", () -> notDetected++);
        assertEquals(1, notDetected);
        assertEquals(0, draw().getPixel(160, 200));
        Bitmap saved = view.getBitmap();
        assertTrue(saved.sameAs(photo));

        // A null array and a face of only 7 landmarks each report no face too, which brings the
        // count to 3.
        view.setFaceData(photo, null, null, null, "photo.png", () -> notDetected++);
        setFace(7, null, null);
        assertEquals(3, notDetected);
    }

    // ---- drawing ----

    @Test
    public void drawsOutlineOverlaysAndSampleBlushes() {
        setFace(12, solid(Color.YELLOW), solid(Color.CYAN));
        Bitmap shot = draw();
        // A strongly red pixel on the outline drawn around the face.
        int outline = shot.getPixel(116, 267);
        assertTrue(Color.red(outline) > 150 && Color.green(outline) < 60);
        assertEquals(Color.YELLOW, shot.getPixel(80, 110));   // around points 0-3
        assertEquals(Color.CYAN, shot.getPixel(240, 110));    // around points 4-7
        int left = shot.getPixel(50, 248);
        int right = shot.getPixel(270, 248);
        // Without blush bitmaps the view draws coloured placeholders: the left one pink, with blue
        // well above green, and the right one orange, with green well above blue.
        assertTrue(Color.blue(left) > Color.green(left) + 40);    // pink placeholder at point 19
        assertTrue(Color.green(right) > Color.blue(right) + 40);  // orange placeholder at point 18
    }

    @Test
    public void selectionChoosesWhichPointsShowAndMove() {
        setFace(12, null, null);
        // Selection 1 shows and moves only points 0-3, selection 2 only points 4-7, and 0 all of
        // them, as the checks below show.
        view.setmCurrentSelection(1);
        Bitmap shot = draw();
        assertTrue(isBlue(shot.getPixel(80, 129)));       // point 3
        assertFalse(isBlue(shot.getPixel(240, 129)));     // point 7
        assertFalse(isBlue(shot.getPixel(160, 245)));     // point 13
        // Dragging 80 px right from (120, 293) picks point 3 as the nearest of points 0-3 and
        // moves it from (80, 129) to (160, 129).
        drag(120, 293, 200, 293);                         // nearest of 0-3 is point 3
        shot = draw();
        assertTrue(isBlue(shot.getPixel(160, 129)));
        assertFalse(isBlue(shot.getPixel(80, 129)));

        view.setmCurrentSelection(2);
        shot = draw();
        assertTrue(isBlue(shot.getPixel(240, 129)));
        assertFalse(isBlue(shot.getPixel(160, 129)));

        view.setmCurrentSelection(0);
        shot = draw();
        assertTrue(isBlue(shot.getPixel(160, 129)) && isBlue(shot.getPixel(240, 129))
                && isBlue(shot.getPixel(160, 245)));
    }

    // ---- dragging ----

    @Test
    public void dragMovesNearestPointWithGuideLine() {
        setFace(12, null, null);
        // Touching 20 px above point 13 at (160, 245) picks that point, since it is the nearest.
        touch(MotionEvent.ACTION_DOWN, 160, 225);
        // While the finger moves, a guide line joins the finger at (160, 125) to the point and
        // passes through (160, 130).
        touch(MotionEvent.ACTION_MOVE, 160, 125);
        Bitmap during = draw();
        assertTrue(isBlue(during.getPixel(160, 130)));    // guide from finger to point 13
        // On release the point has moved by the finger's offset, 100 px up to (160, 145), not onto
        // the finger, and the guide line is gone.
        touch(MotionEvent.ACTION_UP, 160, 125);
        Bitmap after = draw();
        assertTrue(isBlue(after.getPixel(160, 145)));
        assertFalse(isBlue(after.getPixel(160, 245)));
        assertFalse(isBlue(after.getPixel(160, 130)));
    }

    @Test
    public void adjustmentModeOffHidesPointsAndIgnoresTouches() {
        setFace(12, null, null);
        // With adjustment mode off the points are hidden, and the drag below leaves point 13 at
        // (160, 245), which shows once the mode is back on.
        view.setAdjustmentMode(false);
        assertFalse(isBlue(draw().getPixel(160, 245)));
        drag(160, 225, 160, 125);
        view.setAdjustmentMode(true);
        Bitmap shot = draw();
        assertTrue(isBlue(shot.getPixel(160, 245)));
        assertFalse(isBlue(shot.getPixel(160, 145)));
    }

    // ---- shader colour and blushes ----

    @Test
    public void shaderColorSetsShadowAndRedraws() {
        setFace(12, null, null);
        // There is no green before a shader colour is set; setShaderColor must invalidate the view
        // and make the shading visibly green.
        assertEquals(0, greenPixels(draw()));
        shadowOf(view).clearWasInvalidated();
        view.setShaderColor("#00FF00");
        assertTrue(shadowOf(view).wasInvalidated());
        assertTrue(greenPixels(draw()) > 50);
        // A string that is not a colour raises IllegalArgumentException instead of being ignored.
        assertThrows(IllegalArgumentException.class, () -> view.setShaderColor("leaf"));
    }

    @Test
    public void setBlushBitmapsDrawsGivenBlushes() {
        setFace(12, null, null);
        // Blush bitmaps that are given replace the placeholders at the same centres, (50, 248) and
        // (270, 248).
        view.setBlushBitmaps(solid(Color.GREEN), solid(Color.MAGENTA));
        Bitmap shot = draw();
        assertEquals(Color.GREEN, shot.getPixel(50, 248));
        assertEquals(Color.MAGENTA, shot.getPixel(270, 248));
    }

    // ---- getBitmap ----

    @Test
    public void getBitmapMapsMakeupBackOntoPhoto() {
        setFace(12, null, null);
        view.setBlushBitmaps(solid(Color.GREEN), solid(Color.MAGENTA));
        // The result has the photo's size, 400x400, with the makeup mapped back: view (50, 248)
        // becomes photo ((50 - 160) / 2 + 200, (248 - 200) / 2 + 215) = (145, 239).
        Bitmap saved = view.getBitmap();
        assertEquals(400, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertEquals(Color.GREEN, saved.getPixel(145, 239));   // landmark 11, scaled back
        assertEquals(Color.MAGENTA, saved.getPixel(255, 239)); // landmark 10
        // The photo itself is kept: the white square and the grey corner come through.
        assertEquals(Color.WHITE, saved.getPixel(200, 150));
        assertEquals(GREY, saved.getPixel(10, 10));
    }

    // ---- overlays that are missing or have too few points ----

    @Test
    public void overlaysDrawOnlyWhatIsGiven() {
        // Nine landmarks are enough for a face; when only the eye overlay is given, only that
        // overlay is drawn.
        setFace(9, null, solid(Color.CYAN));
        assertEquals(Color.CYAN, draw().getPixel(240, 110));
        setFace(9, solid(Color.YELLOW), null);
        Bitmap shot = draw();
        assertEquals(Color.YELLOW, shot.getPixel(80, 110));
        // The eye overlay from the previous call does not remain once null is passed for it.
        assertFalse(shot.getPixel(240, 110) == Color.CYAN);
    }

    /**
     * Builds one face from the first landmarkCount rows of LANDMARKS, stores it under key 0 and
     * hands it to the view with the shared photo.
     */
    private void setFace(int landmarkCount, Bitmap faceOverlay, Bitmap eyeOverlay) {
        List<Landmark> landmarks = new ArrayList<>();
        for (int i = 0; i < landmarkCount; i++) {
            landmarks.add(new Landmark(new PointF(LANDMARKS[i][0], LANDMARKS[i][1])));
        }
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(0, new Face(landmarks));
        view.setFaceData(photo, faces, faceOverlay, eyeOverlay, "photo.png", () -> notDetected++);
    }

    private Bitmap draw() {
        // Renders into a fresh transparent bitmap of the view's laid-out size, so anything the
        // view does not paint reads as 0.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /**
     * One down, a single move straight to the target and one up, with no moves in between.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void touch(int action, float x, float y) {
        // The down time, event time and meta state are all 0; dispatchTouchEvent passes the event
        // to the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static boolean isBlue(int color) {
        // Loose thresholds, so anti-aliased edges of points and lines still count as blue.
        return Color.blue(color) > 150 && Color.red(color) < 120 && Color.green(color) < 120;
    }

    private static int greenPixels(Bitmap shot) {
        int count = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                int c = shot.getPixel(x, y);
                // A pixel counts only when green exceeds both red and blue by more than 20, so the
                // grey (128, 128, 128) never counts.
                if (Color.green(c) > Color.red(c) + 20 && Color.green(c) > Color.blue(c) + 20) count++;
            }
        }
        return count;
    }

    private static Bitmap solid(int color) {
        // A 20x20 single-colour bitmap, used as an overlay or a blush.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void fill(Bitmap bitmap, int left, int top, int color) {
        // Paints a 10x10 square whose top-left corner is at (left, top).
        for (int y = top; y < top + 10; y++) {
            for (int x = left; x < left + 10; x++) {
                bitmap.setPixel(x, y, color);
            }
        }
    }
}
