/*
 * Draws a horizontal row of five tappable dots that pick a warmth ratio on a Wheel model.
 * onMeasure spaces the dots across the width and builds three circle bounds per dot. updateSlider
 * colours each dot along a blend from a low colour (the model's colour faded by intensity) to
 * white. A tap on a dot's column sets the model's warm ratio to index / (POINTS - 1) and sends it,
 * while useModel and updateRatio move the selection without sending. Callers invoke modelUpdated
 * after the model changes so the dots are recoloured.
 */
package one.shade.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import one.shade.app.model.core.Wheel;

public class WheelViewWarm extends View {

    public static final int POINTS = 5;
    static final int POINT_RADIUS = 14;
    /**
     * Opaque white, the end of the blend that every dot colour is taken from.
     */
    private static int HIGH_COLOR = Color.argb(255, 255, 255, 255);
    private Wheel model;
    private int pointRadius;
    private Paint paint;
    private Paint backgroundPaint;
    private Paint pointPaint;
    private int DEFAULT_POINT_COLOR = 0xFFFFDD30;
    @NonNull
    private Paint[] pointPaints = new Paint[0];

    @NonNull
    private RectF[] pointRects = new RectF[0];
    @NonNull
    private RectF[] enlargedPointRects = new RectF[0];
    @NonNull
    private RectF[] ringPointRects = new RectF[0];
    private int lowColor;
    private int highColor;
    /**
     * Starts at the middle dot, index 2 for five points, which is drawn enlarged with a ring.
     */
    private int enlargedPointIndex = (POINTS - 1) / 2;
    private int shaderWidth;

    /**
     * Used as a dp amount added to the dot radius for the selected dot; ringWidth is the dp
     * thickness of its ring.
     */
    final int enlargePoints = POINTS;
    final int ringWidth = 1;

    public WheelViewWarm(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(DEFAULT_POINT_COLOR);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFF282C39);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = resolveSizeAndState(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec, 0);
        int height = resolveSizeAndState(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec, 0);
        setMeasuredDimension(width, height);
        // pointRadius must be set before createRects, which sizes every circle from it; until the
        // first measure it is 0.
        pointRadius = dpToPixels(POINT_RADIUS);

        shaderWidth = width;
        createRects(width, height);

        if (model != null) {
            modelUpdated();
        }
    }

    private void createRects(int width, int height) {
        pointRects = new RectF[POINTS];
        enlargedPointRects = new RectF[POINTS];
        ringPointRects = new RectF[POINTS];

        createPointPaints();

        // With density 2 and width 400: pointRadius 28, enPointR 38, ringPointR 36, px (400 - 76)
        // / 4 = 81, so centres fall at 38, 119, 200, 281 and 362 and the outer enlarged circles
        // touch both edges.
        int enPointR = pointRadius + dpToPixels(enlargePoints);
        int ringPointR = enPointR - dpToPixels(ringWidth);
        int px = (width - enPointR * 2) / (POINTS - 1);
        int py = height / 2;
        for (int i = 0; i < POINTS; i++) {
            int x = i * px + enPointR;
            pointRects[i] = createPointRectPad(x, py, pointRadius);
            enlargedPointRects[i] = createPointRectPad(x, py, enPointR);
            ringPointRects[i] = createPointRectPad(x, py, ringPointR);
        }
    }

    private RectF createPointRectPad(int x, int py, int pointRadius) {
        return new RectF(x - pointRadius, py - pointRadius, x + pointRadius, py + pointRadius);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < POINTS; i++) {
            // Drawing stops at the first dot without a paint.
            if (pointPaints[i] == null) return;
            // The selected dot draws a large oval in its own colour, then a background oval 1 dp
            // smaller, then the normal dot on top, leaving a coloured ring.
            if (i == enlargedPointIndex) {
                canvas.drawOval(enlargedPointRects[i], pointPaints[i]);
                canvas.drawOval(ringPointRects[i], backgroundPaint);
            }
            canvas.drawOval(pointRects[i], pointPaints[i]);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        // Only ACTION_DOWN acts; returning true for every event keeps the gesture delivered to
        // this view.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchAction(e.getX(), e.getY());
                break;
        }
        return true;
    }

    private void touchAction(float x, float y) {
        // Take action on single touch point
        int index = calculateIndex(x);
        // A tap in a gap between enlarged circles gives -1 and is ignored.
        if (index < 0) return;
        indexUpdate(index, true);
    }

    private void indexUpdate(int index) {
        indexUpdate(index, false);
    }

    private void indexUpdate(int index, boolean updateModel) {
        // Tapping the already selected dot changes nothing, so no colour is sent again.
        if (index != enlargedPointIndex) {
            enlargedPointIndex = index;
            updateWarmRatio(index, updateModel);
            invalidate();
        }
    }

    /**
     * Only x is tested, so a tap at any height in the view's column selects the dot.
     */
    private int calculateIndex(float pointX) {
        for (int i = 0; i < enlargedPointRects.length; i++) {
            RectF t = enlargedPointRects[i];
            if (overRect(t, pointX)) {
                return i;
            }
        }
        return -1;
    }

    private boolean overRect(@NonNull RectF rect, float pointX) {
        return rect.left <= pointX && pointX <= rect.right;
    }

    private void updateWarmRatio(int index, boolean updateModel) {
        // Index 3 gives 3 / 4 = 0.75; only a tap passes updateModel true and calls sendColor.
        model.setColorWarmRatio(index / ((float) POINTS - 1));
        if (updateModel) {
            model.sendColor();
        }
    }

    public void useModel(Wheel model) {
        this.model = model;
        // updateRatio snaps the ratio to a dot. When that dot differs from the current one, the
        // snapped value is written back without sending, so 0.6 becomes index 2 and ratio 0.5.
        updateRatio(model.getColorWarmRatio());
        modelUpdated();
    }

    private void updateRect() {
        invalidate();
    }

    public void modelUpdated() {
        if (model != null) {
            updateSlider();
            updateRect();
        }
    }

    private int dpToPixels(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void updateSlider() {
        int color = model.calculateColor(model.getColorAngle());
        // The low colour runs from fully transparent to full alpha as intensity goes from 0 to
        // Wheel.MAX_INTENSITY; at half intensity its alpha is about 128.
        lowColor = calculateLowColor(color, model.getColorIntensity());
        highColor = HIGH_COLOR;
        LinearGradient shader = new LinearGradient(0, 0, shaderWidth, 0,
                lowColor, highColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        updatePointColor();
    }

    private void updatePointColor() {
        int color = getPointColor(model.getColorWarmRatio());
        pointPaint.setColor(color);
        // The paints may not exist yet if the model arrives before the first measure.
        if (pointPaints.length < POINTS) createPointPaints();
        for (int i = 0; i < POINTS; i++) {
            // Point i is colored at i / (POINTS - 1) along the gradient, so five points get 0,
            // 0.25, 0.5, 0.75 and 1, the same step used for the warm ratio.
            float win = i / ((float) POINTS - 1);
            int c = getPointColor(win);
            if (pointPaints[i] != null) pointPaints[i].setColor(c);
        }
    }

    private void createPointPaints() {
        pointPaints = new Paint[POINTS];
        for (int i = 0; i < POINTS; i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(DEFAULT_POINT_COLOR);
            pointPaints[i] = paint;
        }
    }

    private int getPointColor(float ratio) {
        int color = inbetweenColor(lowColor, highColor, ratio);
        // Alpha is forced to 255, so a dot is never drawn translucent even when lowColor is.
        return opaqueColor(color);
    }

    private int calculateLowColor(int color, int intensity) {
        return inbetweenColor(transparentColor(color), color, intensity / (float) Wheel.MAX_INTENSITY);
    }

    private int transparentColor(int color) {
        return Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
    }

    private int opaqueColor(int color) {
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    public int inbetweenColor(int start, int end, float win) {
        return Color.argb(linearInterpolation(Color.alpha(start), Color.alpha(end), win),
                linearInterpolation(Color.red(start), Color.red(end), win),
                linearInterpolation(Color.green(start), Color.green(end), win),
                linearInterpolation(Color.blue(start), Color.blue(end), win)
        );
    }

    private int linearInterpolation(int start, int end, float win) {
        // Each channel is rounded separately: start 100, end 255, win 0.25 gives 100 +
        // round(38.75) = 139.
        return start + Math.round(win * (end - start));
    }

    public void updateRatio(float ratio) {
        int index = ratioToIndex(ratio);
        indexUpdate(index);
    }

    /**
     * returns point index closest to slider position
     */
    private int ratioToIndex(float ratio) {
        // 0.6 * 4 = 2.4 rounds to index 2; ratios outside 0 to 1 give indices outside the row.
        return Math.round(ratio * (POINTS - 1));
    }
}
