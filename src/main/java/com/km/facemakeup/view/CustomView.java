/*
 * Shows a photo zoomed around one detected face and draws make-up over it: a lower-face outline
 * filled in translucent red with a coloured shadow, plus overlay and blush bitmaps placed from
 * control points. setFaceData supplies the bitmap and faces. Each onDraw then recomputes the scale
 * and offset from the first face's landmarks in updateFromFace, and builds the control point list
 * once through buildFacePoints. In adjustment mode, touches drag the nearest point of the selected
 * group in place, and those edits persist until the view size changes. getBitmap maps the points
 * back to bitmap coordinates and renders the same layers at full resolution.
 */
package com.km.facemakeup.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.km.facemakeup.R;
import com.km.facemakeup.util.FaceDetectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Control points live in view coordinates, and drawing and dragging use the same PointF objects.
 * Indices 0–3 box landmark 0, 4–7 box landmark 1, 8–17 trace the lower-face outline, and 18–20
 * anchor the blushes.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomView extends View {


    private Bitmap baseBitmap;
    private Bitmap overlayBitmap;

    private Bitmap eyeOverlayBitmap;
    private Bitmap leftBlushBitmap;
    private Bitmap rightBlushBitmap;
    private FaceDetectionListener listener;
    /**
     * Chooses which control points findNearestPoint and drawControlPoints use: 1 gives indices
     * 0–3, 2 gives 4–7, 3 (the default) gives 8–17, and any other value gives the whole list.
     */
    private int currentSelection = 3;

    /**
     * Null until updateFromFace builds it for a view with non-zero width; onSizeChanged clears it
     * so that it is rebuilt.
     */
    private List<PointF> controlPoints;
    private SparseArray<Face> faces;

    /**
     * Current and previous touch positions; the move delta is measured between whole-pixel values.
     */
    int touchX, touchY,lastX,lastY;
    /**
     * The control point being moved. It is an element of controlPoints itself, so offsetting it
     * changes the drawn shape.
     */
    PointF draggedPoint= null;
    boolean dragging=false;
    /**
     * Colour of the shadow under the filled outline.
     */
    private int shaderColor= Color.parseColor("#a60a02");
/**
 * When true, control points are shown and touches move them.
 */
private boolean adjustmentMode = true;

    private String imagePath;




    /**
     * Translation that puts landmark 2 at the view centre before scaling;
     * getControlPointsForSaving applies it in reverse.
     */
    private float offsetX, offsetY;


    private Context context;

    /**
     * The adjustmentScaleFactor used to fit the face within the drawing canvas bounds
     */
    private float adjustmentScaleFactor;




    /**
     * First face in faces, and the only one drawn.
     */
    private Face currentFace;




    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;


    }




    //==============================================================================================
    // Helper Methods
    //==============================================================================================

    /**
     * Gets the distance between two PointF objects
     */
    private int distanceBetween(PointF point1, PointF point2) {
        // Truncated to int, so a distance of 3.9 pixels counts as 3.
        return (int) Math.sqrt((double) ((point1.x - point2.x) * (point1.x - point2.x)) + (point1.y - point2.y) * (point1.y - point2.y));
    }

    /**
     * Returns the control point of the selected group closest to the touch, or null when there are
     * no points. The strict comparison keeps the earlier index on ties, and the starting minimum
     * of 1,000,000 pixels exceeds any on-screen distance.
     */
    private PointF findNearestPoint(MotionEvent event) {

        PointF nearestPoint = null;
int firstIndex = 0 ;
    if(controlPoints!=null&&controlPoints.size()>0){
        int lastIndex = controlPoints.size();
        // Selection 3 reads up to index 17, so it needs at least 18 points.
        if (currentSelection == 3) {
            lastIndex = 18;
            firstIndex = 8;
        } else if (currentSelection == 2) {

            lastIndex = 8;

            firstIndex = 4;

        } else if (currentSelection == 1) {

            lastIndex =4;

            firstIndex = 0;

        }

        int minDistance = 1000000;
        for (int i = firstIndex; i < lastIndex; i++) {
            int distance = distanceBetween(

                    new PointF(event.getX(), event.getY()),
                    controlPoints.get(i));

            if (distance < minDistance) {
                minDistance = distance;
                nearestPoint = controlPoints.get(i);
            }
        }  }

        return nearestPoint;
    }



    /**
     * Marks the selected group with blue 8-pixel circles. It uses the same index ranges as
     * findNearestPoint, so the points drawn are the points that can be grabbed.
     */
    private void drawControlPoints(Canvas canvas, List<PointF> cPoints) {


        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        int radius = 8;
        paint.setStrokeWidth(3);

        int lastIndex = cPoints.size();
        int firstIndex = 0;
        if (currentSelection == 3) {
            lastIndex = 18;
            firstIndex = 8;
        } else if (currentSelection == 2) {

            lastIndex = 8;

            firstIndex = 4;

        } else if (currentSelection == 1) {


            lastIndex = 4;

            firstIndex = 0;


        }


        for (int i = firstIndex; i < lastIndex; i++) {


            canvas.drawCircle(cPoints.get(i).x, cPoints.get(i).y, radius, paint);


        }


    }

    /**
     * Draw face outline
     */
    private void drawFaceOutline(Canvas canvas, List<PointF> faceCoordinates, float shadowRadius, float shadowOffsetX, float shadowOffsetY) {

        //top jaw
        Path topJawPath = new Path();

        topJawPath.moveTo(faceCoordinates.get(0).x, faceCoordinates.get(0).y);
        topJawPath.cubicTo(faceCoordinates.get(0).x, faceCoordinates.get(0).y, faceCoordinates.get(1).x, faceCoordinates.get(1).y, faceCoordinates.get(2).x, faceCoordinates.get(2).y);
        topJawPath.cubicTo(faceCoordinates.get(2).x, faceCoordinates.get(2).y, faceCoordinates.get(3).x, faceCoordinates.get(3).y, faceCoordinates.get(0).x, faceCoordinates.get(0).y);

        Path leftEyePath = new Path();

        leftEyePath.moveTo(faceCoordinates.get(4).x, faceCoordinates.get(4).y);
        leftEyePath.cubicTo(faceCoordinates.get(4).x, faceCoordinates.get(4).y, faceCoordinates.get(5).x, faceCoordinates.get(5).y, faceCoordinates.get(6).x, faceCoordinates.get(6).y);
        leftEyePath.cubicTo(faceCoordinates.get(6).x, faceCoordinates.get(6).y, faceCoordinates.get(7).x, faceCoordinates.get(7).y, faceCoordinates.get(4).x, faceCoordinates.get(4).y);

        // Each cubicTo repeats the current point as its first control, so each segment bends
        // toward one point: 8 to 10 via 9, 10 to 12 via 11, 12 back to 8 via 13, 8 to 12 via 14,
        // 12 to 15 via 16, and 15 back to 8 via 17.
        Path outlinePath = new Path();
        outlinePath.moveTo(faceCoordinates.get(8).x, faceCoordinates.get(8).y);
        outlinePath.cubicTo(faceCoordinates.get(8).x, faceCoordinates.get(8).y, faceCoordinates.get(9).x, faceCoordinates.get(9).y, faceCoordinates.get(10).x, faceCoordinates.get(10).y);
        outlinePath.cubicTo(faceCoordinates.get(10).x, faceCoordinates.get(10).y, faceCoordinates.get(11).x, faceCoordinates.get(11).y, faceCoordinates.get(12).x, faceCoordinates.get(12).y);
        outlinePath.cubicTo(faceCoordinates.get(12).x, faceCoordinates.get(12).y, faceCoordinates.get(13).x, faceCoordinates.get(13).y, faceCoordinates.get(8).x, faceCoordinates.get(8).y);
        outlinePath.cubicTo(faceCoordinates.get(8).x, faceCoordinates.get(8).y, faceCoordinates.get(14).x, faceCoordinates.get(14).y, faceCoordinates.get(12).x, faceCoordinates.get(12).y);
        outlinePath.cubicTo(faceCoordinates.get(12).x, faceCoordinates.get(12).y, faceCoordinates.get(16).x, faceCoordinates.get(16).y, faceCoordinates.get(15).x, faceCoordinates.get(15).y);
        outlinePath.cubicTo(faceCoordinates.get(15).x, faceCoordinates.get(15).y, faceCoordinates.get(17).x, faceCoordinates.get(17).y, faceCoordinates.get(8).x, faceCoordinates.get(8).y);
        outlinePath.lineTo(faceCoordinates.get(8).x, faceCoordinates.get(8).y);


        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(10);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        // Alpha 80 of 255 keeps the photo visible under the fill.
        paint.setAlpha(80);
        // The offsets are negated, so the values 2 and 2 passed from onDraw push the shadow up and
        // left.
        paint.setShadowLayer(shadowRadius, -shadowOffsetX, -shadowOffsetY, shaderColor);

        canvas.drawPath(outlinePath, paint);

        paint.setStyle(Style.STROKE);
        // While dragging, a blue line joins the finger to the moved point. The point moves by the
        // same deltas as the finger, so the line keeps the offset seen at touch down.
        if (dragging && draggedPoint != null) {
            paint.setColor(Color.BLUE);
            canvas.drawLine(touchX, touchY, draggedPoint.x, draggedPoint.y, paint);
        }


    }


    /**
     * Fits the first face to the view. Scale and offsets are recomputed on every call, but control
     * points are built only when none exist, so dragged points survive redraws.
     */
    private void updateFromFace(Face face) {

        List<Landmark> faceCoordinates = face.getLandmarks();
        Path topJawPath = new Path();
        // Needs landmarks 0 to 7; with fewer, nothing changes.
        if(faceCoordinates.size()>7) {
            topJawPath.moveTo(faceCoordinates.get(0).getPosition().x, faceCoordinates.get(0).getPosition().y);
            topJawPath.lineTo(faceCoordinates.get(1).getPosition().x, faceCoordinates.get(1).getPosition().y);
            topJawPath.lineTo(faceCoordinates.get(7).getPosition().x, faceCoordinates.get(7).getPosition().y);
            topJawPath.lineTo(faceCoordinates.get(0).getPosition().x, faceCoordinates.get(0).getPosition().y);


            RectF rectF = new RectF();
            topJawPath.computeBounds(rectF, true);


            // Doubling the bounds width makes the triangle of landmarks 0, 1 and 7 span half the
            // view width. Example: a triangle 270 pixels wide in a 1080-pixel view gives 1080 /
            // 540 = 2.0.
            float pathWidth = rectF.width() * 2;

            adjustmentScaleFactor = getWidth() / pathWidth;
            // These translations move landmark 2 to the view centre; the half sizes use integer
            // division.
            offsetX = (getWidth() / 2 - faceCoordinates.get(2).getPosition().x);
            offsetY = (getHeight() / 2 - faceCoordinates.get(2).getPosition().y);

            Log.e("size", offsetX + " " + getWidth() + " " + getHeight());
            // A zero width would give a zero scale, so building waits until the view is laid out.
            if (controlPoints == null && getWidth() > 0) {
                List<PointF> rawPoints = new ArrayList<>();

                for (int i = 0; i < faceCoordinates.size(); i++) {
                    // move the landmark to the view center and apply the scale factor
                    PointF pointF = new PointF(faceCoordinates.get(i).getPosition().x+offsetX,faceCoordinates.get(i).getPosition().y+offsetY);
                    Matrix matrix = new Matrix();
                    // Scaling about the view centre matches the canvas.scale in onDraw, so each
                    // point lands on its landmark in the drawn bitmap.
                    matrix.postScale(adjustmentScaleFactor, adjustmentScaleFactor, getWidth() / 2, getHeight() / 2);
                    float[] values = {pointF.x, pointF.y};
                    matrix.mapPoints(values);
                    pointF.x = values[0];
                    pointF.y = values[1];
                    rawPoints.add(pointF);
                }
                controlPoints = buildFacePoints(rawPoints, true);
            }

        }
        
    }



    /**
     * Turns the scaled landmarks into 21 control points. Elements 2, 3, 4 and 5 of rawPoints are
     * changed in place. The objects for 4 and 5 go into the result as they are, so the result
     * shares them with rawPoints.
     */
    private List<PointF> buildFacePoints(List<PointF> rawPoints, boolean widenCheeks) {


        List<PointF> allPoints = new ArrayList<PointF>();
        try {


            // face points
            PointF leftCheek = rawPoints.get(4);
            PointF leftJaw = rawPoints.get(3);
            PointF rightCheek = rawPoints.get(5);
            PointF rightJaw = rawPoints.get(2);

            // Distance between landmarks 0 and 1; it sizes both boxes.
            int faceLength = (int) (Math.sqrt((double) ((rawPoints.get(0).x - rawPoints.get(1).x)
                    * (rawPoints.get(0).x - rawPoints.get(1).x)) + ((rawPoints.get(0).y
                    - rawPoints.get(1).y) * (rawPoints.get(0).y
                    - rawPoints.get(1).y))));


            float faceAngle = angleBetween(rawPoints.get(1).x, rawPoints.get(1).y,
                    rawPoints.get(0).x, rawPoints.get(0).y);

            // Example: a length of 100 gives boxes 32 wide and 24 tall. radiusX / 2 is integer
            // division, so each side sits 16 from the centre.
            int radiusX = (int) (0.32f * faceLength);
            int radiusY = (int) (0.24f * faceLength);

            RectF leftBorder = new RectF();
            leftBorder.left = rawPoints.get(0).x - radiusX / 2;
            leftBorder.top = rawPoints.get(0).y - radiusY / 2;
            leftBorder.right = rawPoints.get(0).x + radiusX / 2;
            leftBorder.bottom = rawPoints.get(0).y + radiusY / 2;

            RectF topBorder = new RectF();
            topBorder.left = rawPoints.get(1).x - radiusX / 2;
            topBorder.top = rawPoints.get(1).y - radiusY / 2;
            topBorder.right = rawPoints.get(1).x + radiusX / 2;
            topBorder.bottom = rawPoints.get(1).y + radiusY / 2;

            // Each box gives four points at the midpoints of its left, top, right and bottom
            // edges, in that order; drawOverlayBitmap and drawEyeOverlay rely on this order.
            PointF rlp1 = new PointF(leftBorder.left, leftBorder.centerY());
            PointF rlp2 = new PointF(leftBorder.centerX(), leftBorder.top);
            PointF rlp3 = new PointF(leftBorder.right, leftBorder.centerY());
            PointF rlp4 = new PointF(leftBorder.centerX(), leftBorder.bottom);

            PointF rtp1 = new PointF(topBorder.left, topBorder.centerY());
            PointF rtp2 = new PointF(topBorder.centerX(), topBorder.top);
            PointF rtp3 = new PointF(topBorder.right, topBorder.centerY());
            PointF rtp4 = new PointF(topBorder.centerX(), topBorder.bottom);


            allPoints.add(rlp1);
            allPoints.add(rlp2);
            allPoints.add(rlp3);
            allPoints.add(rlp4);

            allPoints.add(rtp1);
            allPoints.add(rtp2);
            allPoints.add(rtp3);
            allPoints.add(rtp4);


            // Distances from landmark 2 to landmarks 4 and 5.
            int leftCheekDistance = (int) (Math.sqrt((double) ((rightJaw.x - leftCheek.x) * (rightJaw.x - leftCheek.x)) + ((rightJaw.y - leftCheek.y) * (rightJaw.y - leftCheek.y))));
            int rightCheekDistance = (int) (Math.sqrt((double) ((rightJaw.x - rightCheek.x) * (rightJaw.x - rightCheek.x)) + ((rightJaw.y - rightCheek.y) * (rightJaw.y - rightCheek.y))));


            // chinY is the shorter of the two distances from rightJaw divided by 1.25, e.g. 100
            // gives 80. leftJaw then drops by 10, and with widenCheeks each cheek moves 20 outward
            // and 20 up.
            int chinY = (int) (Math.min(rightCheekDistance, leftCheekDistance) / (1.25f));


            int top = chinY / 8;
            leftJaw.y += top;


            if (widenCheeks) {


                leftCheek.x = leftCheek.x - chinY / 4;
                rightCheek.x = rightCheek.x + chinY / 4;
                leftCheek.y = leftCheek.y - chinY / 4;
                rightCheek.y = rightCheek.y - chinY / 4;
            }

            // The jaw centre sits chinY below landmark 2, midway between the cheeks. Example:
            // cheeks at x 100 and 400 give a centre x of 250, and side points at x 200 and 300,
            // each chinY / 4 higher.
            PointF jawCenterPoint = new PointF(((rightCheek.x + leftCheek.x) / 2), (rightJaw.y + chinY));
            PointF jawPoint1 = new PointF(jawCenterPoint.x - ((jawCenterPoint.x - leftCheek.x) / 3), jawCenterPoint.y - chinY / 4);
            PointF jawPoint2 = new PointF(jawCenterPoint.x + ((rightCheek.x - jawCenterPoint.x) / 3), jawCenterPoint.y - chinY / 4);


            allPoints.add(leftCheek);
            allPoints.add(jawPoint1);
            allPoints.add(jawCenterPoint);
            allPoints.add(jawPoint2);
            allPoints.add(rightCheek);


            // Midway between the cheek midpoint and the lowered landmark 3.
            PointF chinPoint = new PointF((((leftCheek.x + rightCheek.x) / 2) + leftJaw.x) / 2, (((leftCheek.y + rightCheek.y) / 2) + leftJaw.y) / 2);

            allPoints.add(chinPoint);

            // Indices 14 and 15 are separate copies of landmark 3, so dragging one leaves the
            // other in place.
            allPoints.add(new PointF(leftJaw.x, leftJaw.y));
            allPoints.add(new PointF(leftJaw.x, leftJaw.y));

            // Indices 16 and 17 take the right and then the left cheek x, both at landmark 3's
            // height.
            allPoints.add(new PointF(rightCheek.x, leftJaw.y));
            allPoints.add(new PointF(leftCheek.x, leftJaw.y));

            // Indices 18 to 20 copy landmarks 10, 11 and 2 for blush placement. With fewer than 12
            // landmarks, get(10) or get(11) throws and the list ends short of 21 points, so the
            // blush methods draw nothing.
            allPoints.add(new PointF(rawPoints.get(10).x, rawPoints.get(10).y));
            allPoints.add(new PointF(rawPoints.get(11).x, rawPoints.get(11).y));
            allPoints.add(new PointF(rawPoints.get(2).x, rawPoints.get(2).y));


            return allPoints;
        } catch (Exception e) {
            // keep the points built before the failure
        }
        return allPoints;

    }

    /**
     * Returns 270 minus the atan2 angle, in degrees, with the x difference passed first. Example:
     * (0,0) against (10,0) gives atan2(-10, 0) = -90, so 360. (0,0) against (10,10) gives -135, so
     * 405, a 45-degree clockwise turn on screen.
     */
    public float angleBetween(float f1x, float f1y, float f2x, float f2y) {
        double angle = Math.toDegrees(Math.atan2(f1x - f2x, f1y - f2y));
        return 360.0F - (float) angle - 90.0F;
    }

    /**
     * setFaceData loads the bundled blush resources, so calling it after this method overwrites
     * these images.
     */
    public void setBlushBitmaps(Bitmap leftBlush, Bitmap rightBlush) {
        this.leftBlushBitmap = leftBlush;
        this.rightBlushBitmap = rightBlush;
        invalidate();
    }

    /**
     * Places the overlay on the box around landmark 0 (points 0 to 3), tilted to the slope from
     * point 0 to point 2.
     */
    private void drawOverlayBitmap(Canvas canvas, List<PointF> originalPoints) {

        if(originalPoints==null || originalPoints.size()<4) return;

        if (overlayBitmap != null) {
            float angle = angleBetween(originalPoints.get(0).x, originalPoints.get(0).y, originalPoints.get(2).x, originalPoints.get(2).y);
            RectF destRect = new RectF(originalPoints.get(0).x, originalPoints.get(1).y, originalPoints.get(2).x, originalPoints.get(3).y);
            // Negative insets grow the rectangle by its own width and height on each side,
            // tripling it: 32 by 24 becomes 96 by 72.
            destRect.inset(-destRect.width(), -destRect.height());

            // save and restore keep the rotation from reaching later drawing.
            canvas.save();
            canvas.rotate(angle, destRect.centerX(), destRect.centerY());
            canvas.drawBitmap(overlayBitmap, null, destRect, null);
            canvas.restore();

        }
    }

    private void drawLeftBlush(Canvas canvas, List<PointF> originalPoints) {

        if(originalPoints==null || originalPoints.size()<21) return;

        if (leftBlushBitmap != null) {
            // The arguments are in the reverse order of drawOverlayBitmap, so a level pair gives
            // 180 degrees instead of 360.
            float angle = angleBetween( originalPoints.get(2).x, originalPoints.get(2).y,originalPoints.get(0).x, originalPoints.get(0).y);
            // Size comes from points 19 and 20, the copies of landmarks 11 and 2.
            int blushDiameter = distanceBetween(originalPoints.get(19), originalPoints.get(20));
            // The rectangle is blushDiameter wide and 1.5 times as tall, centred horizontally on
            // point 19 and starting half a diameter above it; a diameter of 40 gives 40 by 60.
            RectF destRect = new RectF(originalPoints.get(19).x - blushDiameter / 2, originalPoints.get(19).y - blushDiameter / 2, originalPoints.get(19).x + blushDiameter / 2, originalPoints.get(19).y + blushDiameter);

            canvas.save();
            canvas.rotate(angle, destRect.centerX(), destRect.centerY());
            canvas.drawBitmap(leftBlushBitmap, null, destRect, null);
            canvas.restore();

        }
    }


    private void drawRightBlush(Canvas canvas, List<PointF> originalPoints) {
        if(originalPoints==null || originalPoints.size()<21) return;

        if (rightBlushBitmap != null) {
            float angle = angleBetween( originalPoints.get(2).x, originalPoints.get(2).y,originalPoints.get(0).x, originalPoints.get(0).y);
            // Same layout as drawLeftBlush, but anchored at point 18 and sized from point 18 to
            // point 20.
            int blushDiameter = distanceBetween(originalPoints.get(18), originalPoints.get(20));
            RectF destRect = new RectF(originalPoints.get(18).x - blushDiameter / 2, originalPoints.get(18).y - blushDiameter / 2, originalPoints.get(18).x + blushDiameter / 2, originalPoints.get(18).y + blushDiameter);

            canvas.save();
            canvas.rotate(angle, destRect.centerX(), destRect.centerY());
            canvas.drawBitmap(rightBlushBitmap, null, destRect, null);
            canvas.restore();

        }
    }


    /**
     * Same placement as drawOverlayBitmap, using the box around landmark 1 (points 4 to 7).
     */
    private void drawEyeOverlay(Canvas canvas, List<PointF> originalPoints) {

        if(originalPoints==null || originalPoints.size()<8) return;

        if (eyeOverlayBitmap != null) {
            float angle = angleBetween(originalPoints.get(4).x, originalPoints.get(4).y, originalPoints.get(6).x, originalPoints.get(6).y);
            RectF destRect = new RectF(originalPoints.get(4).x, originalPoints.get(5).y, originalPoints.get(6).x, originalPoints.get(7).y);
            destRect.inset(-destRect.width(), -destRect.height());

            canvas.save();
            canvas.rotate(angle, destRect.centerX(), destRect.centerY());
            canvas.drawBitmap(eyeOverlayBitmap, null, destRect, null);
            canvas.restore();

        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setFaceData has supplied a bitmap and at least one face.
        if (baseBitmap == null || faces == null || faces.size() == 0) return;
        if (adjustmentMode && currentFace != null) {
            updateFromFace(currentFace);
            // Draw the bitmap
            canvas.save();
            // Only the bitmap is drawn under this scale. Control points are already in view
            // coordinates, so they are drawn after restore.
            canvas.scale(adjustmentScaleFactor, adjustmentScaleFactor, getWidth()/2,getHeight()/2);

            if (baseBitmap != null && !baseBitmap.isRecycled()) {
                canvas.drawBitmap(baseBitmap, offsetX, offsetY, null);
            }
            canvas.restore();

            // Points are absent while the view has no width.
            if (controlPoints == null) return;
            // Circles are drawn before the fill, so the translucent outline lies over them.
            drawControlPoints(canvas, controlPoints);
            drawFaceOutline(canvas, controlPoints,6,2,2);

        } else {
            // Outside adjustment mode, the same image and outline are drawn without the handles.
            updateFromFace(currentFace);

            canvas.save();
            canvas.scale(adjustmentScaleFactor, adjustmentScaleFactor, getWidth()/2,getHeight()/2);

            if (baseBitmap != null && !baseBitmap.isRecycled()) {
                canvas.drawBitmap(baseBitmap, offsetX, offsetY, null);
            }
            canvas.restore();

            if (controlPoints == null) return;
            drawFaceOutline(canvas, controlPoints,6,2,2);

        }
        // Overlays come last so they sit above the outline fill; each one checks its own point
        // count.
        drawOverlayBitmap(canvas, controlPoints);
        drawEyeOverlay(canvas, controlPoints);
        drawLeftBlush(canvas, controlPoints);
        drawRightBlush(canvas, controlPoints);




    }





    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Dropping the points makes the next updateFromFace rebuild them for the new size, which
        // discards any drags.
        controlPoints = null;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
// Outside adjustment mode, touches are ignored but still consumed, since true is returned either
// way.
if(adjustmentMode) {
    touchX = (int) event.getX();
    touchY = (int) event.getY();
    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            draggedPoint = null;
            // Picks the grabbed point from the current selection. It may be null, in which case
            // moves do nothing.
            draggedPoint = findNearestPoint(event);
            lastX = (int) event.getX();
            lastY = (int) event.getY();
            dragging = true;
            break;
        }
        case MotionEvent.ACTION_MOVE: {


            if (draggedPoint != null) {
                // Moves the point by the change since the last event, so the point keeps its
                // offset from the finger instead of jumping to it.
                draggedPoint.offset(event.getX() - lastX, event.getY() - lastY);
            }
            lastX = (int) event.getX();
            lastY = (int) event.getY();
            break;
        }
        case MotionEvent.ACTION_UP: {
            draggedPoint = null;
            dragging = false;
            break;
        }
    }
    // Redraws so the outline follows the point.
    invalidate();
}

        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
    /*****************getBitmap********************* */
    public Bitmap getBitmap() {
        // The output matches the source bitmap's size, so setFaceData must have supplied
        // baseBitmap first.
        Bitmap finalBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        // Draw the bitmap
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        if (controlPoints != null) {
            List<PointF> points = getControlPointsForSaving();
            // Bitmap space is 1/s the size of view space, so the on-screen shadow values of 6 and
            // 2 are divided by the scale; at a scale of 2 they become 3 and 1.
            float shadowRadius = (1 / adjustmentScaleFactor) * 6;
            float shadowOffsetX = 2 / adjustmentScaleFactor;
            float shadowOffsetY = 2 / adjustmentScaleFactor;
            drawFaceOutline(canvas, points, shadowRadius, shadowOffsetX, shadowOffsetY);
            drawOverlayBitmap(canvas, points);
            drawEyeOverlay(canvas, points);
            drawLeftBlush(canvas, points);
            drawRightBlush(canvas, points);
        }
        return finalBitmap;
    }

    /**
     * Undoes the updateFromFace transform: it scales by 1/s about the view centre, then subtracts
     * the offsets. Example with centre (540, 960), scale 2 and offsetX 100: x 740 becomes 640,
     * then 540. Working on copies leaves controlPoints untouched.
     */
    private List<PointF> getControlPointsForSaving() {
        List<PointF> bitmapPoints = new ArrayList<>();
        for (int i = 0; i < controlPoints.size(); i++) {
            PointF pointF = new PointF(controlPoints.get(i).x, controlPoints.get(i).y);

            Matrix matrix = new Matrix();
            matrix.postScale(1/adjustmentScaleFactor, 1/adjustmentScaleFactor,getWidth()/2,getHeight()/2);

            float[] values = {pointF.x, pointF.y};

            matrix.mapPoints(values);
            pointF.x = values[0];
            pointF.y = values[1];
            pointF.offset(-offsetX,-offsetY);
            bitmapPoints.add(pointF);
        }

        return bitmapPoints;
    }

    public float getmAdjustmentScaleFactor() {
        return adjustmentScaleFactor;
    }


    /**
     * False hides the handles and stops touches from moving points.
     */
    public void setAdjustmentMode(boolean adjustmentMode) {
        this.adjustmentMode = adjustmentMode;
        invalidate();
    }







    /**
     * Redraws the view in the new colour. Color.parseColor throws IllegalArgumentException for a
     * string it cannot parse.
     */
    public void setShaderColor(String shaderColor) {
        this.shaderColor = Color.parseColor(shaderColor);
        invalidate();
    }

    public int getmCurrentSelection() {
        return currentSelection;
    }

    /**
     * Changes which group can be dragged and shown; see currentSelection for the ranges.
     */
    public void setmCurrentSelection(int currentSelection) {
        this.currentSelection = currentSelection;
        invalidate();
    }
    /**
     * The next onDraw recomputes the scale from the face, which replaces this value when the face
     * has more than seven landmarks.
     */
    public void setmAdjustmentScaleFactor(float value){
        this.adjustmentScaleFactor = value;
    }


    /**
     * Only the first face is used. With no faces, or fewer than eight landmarks, the listener is
     * told and no control points are built. Control points that already exist are kept.
     */
    public void setFaceData(Bitmap bitmap, SparseArray<Face> faces, Bitmap overlayBitmap, Bitmap eyeOverlayBitmap, String imagePath, FaceDetectionListener listener) {
        // Software rendering makes the Paint shadow layer in drawFaceOutline appear on the filled
        // path; hardware-accelerated canvases on older Android releases skip shadow layers on
        // shapes.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        this.listener =listener;
        // Loads the bundled blush images, replacing any set through setBlushBitmaps.
        leftBlushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sample_blush_left);
        rightBlushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sample_blush_right);

        this.baseBitmap = bitmap;
        this.overlayBitmap = overlayBitmap;
        this.eyeOverlayBitmap = eyeOverlayBitmap;
        this.imagePath = imagePath;
        this.faces = faces;

        if(faces!=null  && faces.size()>0){
            currentFace=faces.valueAt(0);
            // updateFromFace needs landmarks 0 to 7.
            if(currentFace.getLandmarks().size()<8){
                listener.onFaceNotDetected();

            }else {
                // Computes the scale and offsets before the first draw. Points are built now only
                // if the view already has a width.
                updateFromFace(currentFace);
                invalidate();
            }

        }else{
            listener.onFaceNotDetected();

        }


    }
}
