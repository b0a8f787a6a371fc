package com.msl.demo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Replacement (stubs/) for the sticker library's view, which no registry serves. It shows its
 * bitmap over the whole view, placed by a ComponentInfo in a RelativeLayout parent. A drag moves
 * it; while the border shows, a touch on the delete corner (top left) removes it.
 */
public class ResizableStickerView extends View {

    public interface TouchEventListener {
        void onTouchDown(View v);

        void onTouchUp(View v);

        void onDelete();

        void onEdit(View v, Uri uri);
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint();
    private final int cornerSize;
    private Bitmap stickerBitmap, shownBitmap;
    private TouchEventListener listener;
    private boolean borderVisible;
    private float grabX, grabY;

    public ResizableStickerView(Context context) {
        super(context);
        cornerSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setComponentInfo(ComponentInfo ci) {
        setLayoutParams(new RelativeLayout.LayoutParams(ci.WIDTH, ci.HEIGHT));
        setX(ci.POS_X);
        setY(ci.POS_Y);
        setRotation(ci.ROTATION);
    }

    public void setStickerBitmap(Bitmap bitmap) {
        stickerBitmap = bitmap;
        shownBitmap = bitmap;
        invalidate();
    }

    public void setOnTouchCallbackListener(TouchEventListener listener) {
        this.listener = listener;
    }

    public void setBorderVisibility(boolean visible) {
        borderVisible = visible;
        invalidate();
    }

    /**
     * Redraws the sticker through a ColorMatrix. contrast and saturation are neutral at 25 (0 to
     * 50 gives 0 to 2 times), brightness at 10 (each step away adds or takes 12 of 255).
     */
    public void applyFilters(int contrast, int brightness, int saturation) {
        if (stickerBitmap == null)
            return;
        float scale = contrast / 25f;
        float shift = 128 * (1 - scale) + (brightness - 10) * 12;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation / 25f);
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));

        Paint filter = new Paint();
        filter.setColorFilter(new ColorMatrixColorFilter(matrix));
        shownBitmap = Bitmap.createBitmap(stickerBitmap.getWidth(), stickerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(shownBitmap).drawBitmap(stickerBitmap, 0, 0, filter);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shownBitmap != null)
            canvas.drawBitmap(shownBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        if (borderVisible) {
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
            borderPaint.setColor(Color.RED);
            borderPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, cornerSize, cornerSize, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (borderVisible && event.getX() < cornerSize && event.getY() < cornerSize) {
                    ((ViewGroup) getParent()).removeView(this);
                    if (listener != null)
                        listener.onDelete();
                    return true;
                }
                grabX = event.getRawX() - getX();
                grabY = event.getRawY() - getY();
                if (listener != null)
                    listener.onTouchDown(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                setX(event.getRawX() - grabX);
                setY(event.getRawY() - grabY);
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null)
                    listener.onTouchUp(this);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
