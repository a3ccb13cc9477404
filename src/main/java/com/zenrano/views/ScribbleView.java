/*
 * A freehand drawing surface that keeps committed ink in an offscreen bitmap and the stroke in
 * progress in a Path. Touching down starts a path, moving extends it with smoothed quadratic
 * segments, and lifting draws the path into the bitmap. In erase mode, moves clear circles in the
 * bitmap instead. onDraw paints white, then the bitmap, then the current path. The bitmap is sized
 * from the display at construction, re-fitted to the real view size in onSizeChanged, and
 * loadBitmap fits an external image into it, centred.
 */
package com.zenrano.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

public class ScribbleView extends View {
    public boolean eraseMode = false;
    public boolean readOnly = false;
    private Paint strokePaint;
    /**
     * Public, and replaced rather than edited by resetCanvas and loadBitmap, so a reference a
     * caller holds goes stale after those calls.
     */
    public Bitmap bitmap;
    private Paint fillPaint;
    private Canvas canvas;
    private float lastX;
    private float lastY;
    private Path path;
    private int penColor;

    /**
     * These defaults are overwritten by computeCanvasSize in initialize, and later by
     * onSizeChanged with the view's real size.
     */
    private int canvasWidth = 520;
    private int canvasHeight = 200;
    /**
     * Used to save the edit status of the view
     */
    public boolean dirty = false;
    /**
     * True once anything has been drawn using this view.
     */
    public boolean hasChanges = false;
    public boolean touched = false;
    private SignatureChangeListener signatureChangedListener;

    public ScribbleView(Context context) {
        super(context);
        initialize();
    }

    public ScribbleView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        initialize();
    }

    public ScribbleView(Context context, AttributeSet attrSet,
                        int defaultStyle) {
        super(context, attrSet, defaultStyle);
        initialize();
    }

    public void initialize() {
        computeCanvasSize();
        // Needs the size computed on the previous line, because the blank bitmap is created at
        // canvasWidth by canvasHeight.
        resetCanvas();
        penColor = getContext().getResources().getColor(R.color.signature_color);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setDither(true);
        strokePaint.setColor(penColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND); // round brush
        strokePaint.setStrokeCap(Paint.Cap.ROUND); // round blobs at the end of the line
        strokePaint.setStrokeWidth(3);

        fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public Bitmap createBlankBitmap() {
        // An ARGB_4444 bitmap starts fully transparent; the white background comes from onDraw
        // filling the view first.
        return Bitmap.createBitmap(
                canvasWidth,
                canvasHeight,
                Bitmap.Config.ARGB_4444
        );
    }

    public void resetCanvas() {
        // Clears dirty but leaves hasChanges set, so hasChanges still reports that something was
        // drawn earlier.
        dirty = false;
        bitmap = createBlankBitmap();
        canvas = new Canvas(bitmap);
        path = new Path();
        invalidate();
    }

    public void loadBitmap(Bitmap source) {
        // check if bitmap is larger then canvas
        int trgW = canvasWidth, trgH = canvasHeight;
        int bmpH = source.getHeight(), bmpW = source.getWidth();

        if (source.getWidth() < canvasWidth) {
            trgW = bmpW;
        }
        if (source.getHeight() < canvasHeight) {
            trgH = bmpH;
        }
        // Picks the axis that overflows by the larger fraction, (bmpH - canvasHeight)/bmpH against
        // (bmpW - canvasWidth)/bmpW, cross-multiplied in long to avoid division and int overflow.
        // The other axis is shrunk by that truncated percentage. The result is never larger than
        // the source on either axis.
        if (bmpH > canvasHeight && (long) (bmpH - canvasHeight) * bmpW >= (long) (bmpW - canvasWidth) * bmpH) {
            int overflow = bmpH - canvasHeight;
            float overflowPercent = (100 * overflow) / (float) bmpH;
            // A 300x400 source on a 500x200 canvas: an overflow of 200 is 50 percent of 400, so
            // the shrink is 150 and the width is 150; the height stays 200, and the image is drawn
            // at left 175, top 0.
            int shrinkTimes100 = (bmpW * (int) overflowPercent);
            int shrink = shrinkTimes100 / 100;
            trgW = Math.min(canvasWidth, bmpW - shrink);
        } else if (bmpW > canvasWidth) {
            int overflow = bmpW - canvasWidth;
            float overflowPercent = (100.0f * overflow) / bmpW;
            // A 1000x200 source on a 500x200 canvas: an overflow of 500 is 50 percent, so the
            // shrink is 100 and the height is 100; the width stays 500, and the image is drawn at
            // left 0, top 50.
            int shrinkTimes100 = (bmpH * (int) overflowPercent);
            int shrink = shrinkTimes100 / 100;
            trgH = Math.min(canvasHeight, bmpH - shrink);
        }

        int left = (canvasWidth - trgW) / 2;
        int top = (canvasHeight - trgH) / 2;

        // scale the loaded bitmap
        source = Bitmap.createScaledBitmap(source, trgW, trgH, true);

        // draw bitmap on canvas
        bitmap = createBlankBitmap();
        canvas = new Canvas(bitmap);
        fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setColor(Color.WHITE);

        canvas.drawBitmap(source, left, top, fillPaint);

        // reset the path
        path = new Path();
        invalidate();
    }

    public void setPenColor(int color) {
        this.penColor = color;
        strokePaint.setColor(color);
    }

    private void computeCanvasSize() {
        int[] sizes = getAvailableSize(getContext());
        canvasWidth = sizes[0];
        canvasHeight = sizes[1];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasHeight = h;
        canvasWidth = w;
        // Re-fits the current drawing to the new size. The old bitmap is passed in as the source,
        // so its ink survives as a scaled image, and the in-progress path is reset.
        loadBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPaint(fillPaint);
        canvas.drawBitmap(bitmap, 0, 0, fillPaint);
        // The current path is drawn last and on top, so a stroke shows before it is committed to
        // the bitmap.
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Events are still consumed in read-only mode, so they are not passed on to other views.
        if (readOnly) { //no events allowed in readonly mode
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.eraseMode) {
                    // CLEAR makes bitmap pixels transparent, and onDraw shows them as white. The
                    // mode stays set on strokePaint until a stroke starts with erase mode off.
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawCircle(x, y, 10f, strokePaint);
                    invalidate();
                } else {
                    strokePaint.setXfermode(null);
                }
                this.startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.eraseMode) {
                    // Erase moves write straight into the bitmap with a larger radius than the
                    // initial press, and set the change flags without building a path.
                    canvas.drawCircle(x, y, 20f, strokePaint);
                    this.dirty = true;
                    hasChanges = true;
                    if (signatureChangedListener != null) {
                        signatureChangedListener.onSignatureChanged(true);
                    }
                } else {
                    continueStroke(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                this.endStroke();
                invalidate();
                break;
        }
        // Returning true for every action keeps the MOVE and UP events of the gesture arriving
        // after DOWN.
        return true;
    }

    private void startStroke(float x, float y) {
        if (!readOnly) {
            path = new Path();
            path.moveTo(x, y);
            this.lastX = x;
            this.lastY = y;
        }
    }

    private void continueStroke(float x, float y) {
        if (!readOnly) {
            float dX = Math.abs(x - this.lastX);
            float dY = Math.abs(y - this.lastY);
            // Moves under 4 pixels on both axes are ignored. A move from (10,10) to (16,10) adds a
            // curve with its control point at (10,10), ending at the midpoint (13,10), which
            // rounds the corners between touch points.
            if ((dX >= 4) || (dY >= 4)) {
                path.quadTo(this.lastX, this.lastY, ((this.lastX + x) / 2),
                        ((this.lastY + y) / 2));
                this.lastX = x;
                this.lastY = y;

                // Only a stroke segment that is actually added, or an erase move, marks the
                // drawing changed. A tap without movement does not.
                this.dirty = true;
                hasChanges = true;

                if (signatureChangedListener != null) {
                    signatureChangedListener.onSignatureChanged(true);
                }
            }
        }
    }

    private void endStroke() {
        if (!readOnly) {
            // Extends the path to the last accepted point, which the midpoint-ending curves have
            // not yet reached.
            path.lineTo(this.lastX, this.lastY);
            // commit the finished stroke to the bitmap
            canvas.drawPath(path, strokePaint);
        }
    }

    public int[] getDimentions() {
        // The measured size is zero until the view has been measured.
        return new int[] { this.getMeasuredWidth(), this.getMeasuredHeight() };
    }

    public int[] getAvailableSize(Context ctx) {
        DisplayMetrics displaymetrics = ctx.getResources().getDisplayMetrics();
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        int[] dimentions = new int[2];
        // The canvas is the display size minus a 64 dp horizontal margin and minus 55 dp of
        // height, with both converted to pixels by AppUtils.dpToPx.
        int margin = AppUtils.dpToPx(64.0F, ctx);
        int fixedHeight = AppUtils.dpToPx(55.0F, ctx);
        dimentions[0] = width - margin;
        dimentions[1] = height - fixedHeight;
        return dimentions;
    }
    
    public void setSignatureChangedListnere(SignatureChangeListener listner){
    	this.signatureChangedListener = listner;
    }
    
    public interface SignatureChangeListener {
    	/**
    	 * This class only ever calls it with true.
    	 */
    	void onSignatureChanged(boolean isSignatureChanged);
    }
}
