/*
 * Draws a camera overlay: a black fill, the main_background bitmap stretched over the canvas, then
 * a transparent oval near the top centre with a black ring around it. Every constructor calls
 * init, which decodes the source bitmap once. The scaled copy and both paints are rebuilt on each
 * onDraw.
 */
package com.cyratia.imbeam.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cyratia.imbeam.R;

public class CameraMask extends View {

    private static final String TAG = CameraMask.class.getCanonicalName();

    private Bitmap background;

    public CameraMask(Context context) {
        super(context);

        init(context);
    }

    public CameraMask(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CameraMask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        background = BitmapFactory.decodeResource(getResources(), R.drawable.main_background);
    }

    /**
     * Width / height ratio for oval mask
     */
    public static final double WIDTH_RATIO = 3.0 / 4.0;

    @Override
    public void onDraw(Canvas canvas) {
        // Fill the screen with black
        canvas.drawColor(Color.BLACK);

        final Rect bounds = canvas.getClipBounds();
        Log.d(TAG, "Clip Bounds: " + bounds);

        // Paint for drawing the scaled background
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        // Stretches to the canvas size without keeping the bitmap's aspect ratio, and allocates a
        // new bitmap on every draw.
        Bitmap scaledBg = Bitmap.createScaledBitmap(background, canvas.getWidth(), canvas.getHeight(), true);

        // Draw "splash screen"
        canvas.drawBitmap(scaledBg, 0, 0, p);

        // Set up the bounds for the oval mask
        Log.d(TAG, "Canvas dimensions: " + canvas.getWidth() + " x " + canvas.getHeight());

        Point focalPt = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);

        Paint paint = new Paint();
        // CLEAR sets the pixels under the oval to transparent instead of painting over them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // For a 320 x 480 canvas, top is 80, width is 180 and height is 180 / 0.75 = 240. The oval
        // then spans x 70 to 250 and y 80 to 320.
        int top = (int)(canvas.getHeight() * (1.0 / 6.0));
        int width = (int)(180 * canvas.getWidth() / 320.0);
        int height = (int)(width / WIDTH_RATIO);

        RectF bounding = new RectF(focalPt.x - width / 2, top, focalPt.x + width / 2, height + top);
        Log.d(TAG, "Bounding rectangle for mask: " + bounding);
        canvas.drawOval(bounding, paint);

        // Draw an outline around the oval
        float pad = 14;
        // With a pad of 14, the ring in that example runs from (56, 66) to (264, 334).
        RectF bounding2 = new RectF(bounding.left - pad, bounding.top - pad, bounding.right + pad, bounding.bottom + pad);

        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // This Paint still holds CLEAR from the oval, so it is reset to SRC_OVER; without that,
        // the ring would erase pixels instead of drawing black.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        canvas.drawOval(bounding2, paint);


    }

}
