/*
 * Records finger strokes as smoothed paths and draws them in black on a white background. A stroke
 * is built in path while the finger is down and, when the finger lifts, is drawn into an
 * off-screen bitmap that onSizeChanged creates at the view's size. onDraw shows that bitmap plus
 * the stroke still in progress, and getBytes turns what the parent view shows into PNG data.
 */
package my.com.quavero.stad.androidv2.ui.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class SignatureView extends View {

    private Bitmap bitmap;
    private Canvas canvas;

    private Paint bitmapPaint;
    private Paint strokePaint;

    private float lastX;
    private float lastY;

    /**
     * Minimum change in x or y, in pixels, before a move adds a segment; smaller jitter is
     * ignored.
     */
    private float touchSlop = 4;
    /**
     * Width in pixels applied to strokePaint.
     */
    private float strokeWidth = 4;

    private Path path;


    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.argb(255, 0, 0, 0));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Draws the finished stroke into the off-screen bitmap so it stays visible after path is
     * reset; a path without segments is drawn as a single dot at the last point.
     */
    private void finishStroke() {
        if (!path.isEmpty()) {
            // complete path to last (x,y)
            path.lineTo(lastX, lastY);
            // render
            canvas.drawPath(path, strokePaint);
        } else {
            // isolated point
            canvas.drawPoint(lastX, lastY, strokePaint);
        }

        // cleanup
        path.reset();
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Moves under touchSlop on both axes are skipped and lastX/lastY stay put, so the next move is
     * measured from the last accepted point. Example: from (10,10), a move to (12,13) is ignored,
     * while a move to (15,11) adds a curve with control point (10,10) ending at the midpoint
     * (12.5,10.5).
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= touchSlop || dy >= touchSlop) {
            // add intermediate point to smooth path
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;

        }
    }

    /**
     * Captures the parent rather than this view, at the parent's size, so anything else the parent
     * draws appears in the image too.
     */
    public Bitmap getBitmap() {
        View content = (View) getParent();

        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Lays the parent out at its current bounds before drawing it into the new canvas.
        content.layout(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
        content.draw(canvas);

        return bitmap;
    }

    public byte[] getBytes() {
        Bitmap bitmapImage = this.getBitmap();
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, mByteArrayOutputStream);
        byte[] imagebytes = mByteArrayOutputStream.toByteArray();
        return imagebytes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // White is painted on the screen canvas only; the off-screen bitmap stays transparent
        // except where strokes were drawn.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w;
        int height = h;
        // A zero height falls back to the parent's height, since createBitmap needs a positive
        // size.
        if (height <= 0) {
            View content = (View) getParent();
            height = content.getHeight();
        }

        // Creating a new bitmap discards strokes drawn at the old size.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture, so the move and up events keep arriving after
        // the down event.
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                break;
        }

        return true;
    }

}
