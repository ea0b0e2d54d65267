package com.minobex.blependemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.minobex.blepenlib.data.CoordinateInfo;

/** The page on the drawing screen: the paper image with the ink of the pen, and of touch, on it. */
public class CanvasFrame extends FrameLayout {
    public SignatureView signatureView;
    /** Set on the page's container: a finger draws as the pen does. */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            int state = action == MotionEvent.ACTION_DOWN ? 0 : action == MotionEvent.ACTION_MOVE ? 1 : 2;
            signatureView.drawTo(state, event.getX(), event.getY(), true);
            return true;
        }
    };

    public CanvasFrame(Context context) {
        super(context);
        signatureView = new SignatureView(context);
        addView(signatureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Gives the page the size of its container. */
    public void setLayout(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    public static class SignatureView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap page;
        private Bitmap ink;
        private Canvas inkCanvas;
        private boolean inStroke;
        private float lastX;
        private float lastY;

        public SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(3);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        public void setSignatureBitmap(Bitmap bitmap) {
            page = bitmap;
            invalidate();
        }

        public void clear() {
            if (ink != null) {
                ink.eraseColor(Color.TRANSPARENT);
            }
            inStroke = false;
            invalidate();
        }

        /** A point of the pen, in pen units, scaled to the page. */
        public void drawPenData(CoordinateInfo info) {
            float x = info.coordX * (float) getWidth() / DrawActivity.sampleWidth;
            float y = info.coordY * (float) getHeight() / DrawActivity.sampleHeight;
            // a stroke's start record carries no point (0,0): the ink starts at its first point
            drawTo(info.state, x, y, info.state != 0 || info.coordX != 0 || info.coordY != 0);
        }

        /** state 0 starts a stroke, 1 draws on to the point, any other ends it. */
        void drawTo(int state, float x, float y, boolean hasPoint) {
            if (state != 1) {
                inStroke = false;
            }
            if (inkCanvas != null && (state == 0 || state == 1) && hasPoint) {
                if (inStroke) {
                    inkCanvas.drawLine(lastX, lastY, x, y, paint);
                } else {
                    inkCanvas.drawPoint(x, y, paint);
                }
                lastX = x;
                lastY = y;
                inStroke = true;
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0) {
                Bitmap old = ink;
                ink = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                inkCanvas = new Canvas(ink);
                if (old != null) {
                    inkCanvas.drawBitmap(old, 0, 0, null);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (page != null) {
                canvas.drawBitmap(page, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
            if (ink != null) {
                canvas.drawBitmap(ink, 0, 0, null);
            }
        }
    }
}
