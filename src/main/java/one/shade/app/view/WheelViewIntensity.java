/*
 * Custom view that draws a horizontal intensity slider with minus and plus buttons on either side.
 * It is bound by useModel to one of three intensities of a Wheel: top, bottom or colour intensity.
 * onMeasure sizes the bar, buttons and thumb in pixels and places the thumb from the model, and
 * onDraw paints them. A touch left or right of the bar steps the intensity by 10; a drag over the
 * bar maps x onto 0..1000. Both paths go through updateProgress, which writes the model, sends the
 * colour and moves the thumb. A linked WheelView and ratioUpdated keep ratio and intensity
 * consistent.
 */
package one.shade.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import one.shade.app.R;
import one.shade.app.model.core.Wheel;

public class WheelViewIntensity extends View {
    // constants
    public static final int PADDING = 16;
    /**
     * Touch margin in dp around the bar ends that separates the drag area from the button areas.
     */
    public static final int TouchPadding = 2;
    /**
     * Intensity scale used for the progress value: 0 maps to the bar's left edge and 1000 to its
     * right edge.
     */
    final int MAX_PROGRESS = 1000;
    /**
     * One plus or minus tap moves the intensity by 10 on the 0..1000 scale, clamped to 0..1000.
     */
    final int INTENSITY_PLUS_CLICK_INCREASE = 10,
            INTENSITY_MINUS_CLICK_INCREASE = -10,
            INTENSITY_CLICK_MAX = 1000;
    private RectF rect;
    /**
     * Pixel geometry of the bar, set in onMeasure: its width and top, and its left and right x
     * positions.
     */
    private int bw, btop, bleft, bright;
    private Wheel model;
    // drawables
    private Drawable drawableBackground, drawableProgress, drawableDecrease, drawableIncrease;
    private Rect sliderRect;
    private int increaseLeft, decreaseLeft;
    private IntensityType intensityType;
    private Paint pointPaint;
    /**
     * Thumb radii: the normal one and a larger one drawn while a drag is active.
     */
    private int pointRadius, enlargedPointRadius;
    private RectF pointRect;
    private RectF enlargedPointRect;
    /**
     * True between an ACTION_DOWN on the bar and the next up or cancel. onDraw uses it to pick the
     * enlarged thumb.
     */
    private boolean pointTracking;
    /**
     * Receives ratioUpdated() when this view changes a top or bottom ratio. It must be set before
     * such a change can happen.
     */
    private WheelView ratioView;
    private float lastTouchX;
    private float lastTouchY;

    public enum IntensityType {
        TOP,
        BOTTOM,
        MID
    }

    public WheelViewIntensity(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // paints
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.WHITE);
    }

    public void setRatioView(WheelView ratioView) {
        this.ratioView = ratioView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthOfView = resolveSizeAndState(w, widthMeasureSpec, 0);
        int heightOfView = resolveSizeAndState(h, heightMeasureSpec, 0);
        setMeasuredDimension(widthOfView, heightOfView);
        // Thumb radii scale with the view height; a 120 px height gives 36 px normally and 45 px
        // while dragging.
        pointRadius = heightOfView * 3 / 10;
        enlargedPointRadius = heightOfView * 3 / 8;
        int marginX = widthOfView / 20;
        int marginY = heightOfView / 4;
        // rect is inset by a twentieth of the width and a quarter of the height. Only its centerY
        // is used, as the thumb's vertical centre; a non-null rect also marks that measuring has
        // happened.
        rect = new RectF(marginX, marginY, marginX + (widthOfView - marginX * 2), marginY + (heightOfView - marginY * 2));
        bw = dpToPixels(228);
        int bh = dpToPixels(36);
        // The 228 × 36 dp bar is centred in the view. For a 1080 px wide view at density 3, bw =
        // 684 and bleft = 198.
        bleft = (widthOfView - bw) / 2;
        btop = (heightOfView - bh) / 2;
        bright = bleft + bw;
        sliderRect = new Rect(0, 0, bw, bh);
        // The minus button starts 52 dp left of the bar, so with its 36 dp width it ends 16 dp
        // before the bar; the plus button starts 20 dp after the bar.
        decreaseLeft = bleft - dpToPixels(52);
        increaseLeft = bright + dpToPixels(20);
        drawableBackground = getResources().getDrawable(R.drawable.bar_background);
        drawableProgress = getResources().getDrawable(R.drawable.bar_progress);
        drawableDecrease = getResources().getDrawable(R.drawable.slider_decrease);
        drawableIncrease = getResources().getDrawable(R.drawable.slider_increase);
        drawableBackground.setBounds(sliderRect);
        Rect plusMinusRect = new Rect(0, 0, dpToPixels(36), dpToPixels(36));
        drawableDecrease.setBounds(plusMinusRect);
        drawableIncrease.setBounds(plusMinusRect);
        // Without a model the thumb is placed at progress 50 of 1000, near the left end.
        if (model != null)
            modelUpdated();
        else
            createPointRect(50);
    }

    private int dpToPixels(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The save and restore undo all the translations whatever they add up to, so the thumb
        // below is drawn in plain view coordinates.
        int saveCount = canvas.save();
        try {
            canvas.translate(bleft, btop);
            drawableBackground.draw(canvas);
            drawableProgress.draw(canvas);
            canvas.translate(-bleft, -btop);

            canvas.translate(decreaseLeft, btop);
            drawableDecrease.draw(canvas);
            canvas.translate(-decreaseLeft, -btop);

            canvas.translate(increaseLeft, btop);
            drawableIncrease.draw(canvas);
            canvas.translate(increaseLeft, -btop);
        } finally {
            canvas.restoreToCount(saveCount);
        }

        // The thumb is drawn last, on top of the bar; it is enlarged while a drag is active.
        if (pointTracking)
            canvas.drawOval(enlargedPointRect, pointPaint);
        else
            canvas.drawOval(pointRect, pointPaint);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Horizontal zones are tested in order: minus, plus, then bar. y is not used by
                // any of them, so a touch anywhere above or below still counts.
                int pointerIndex = event.getActionIndex();
                lastTouchX = event.getX(pointerIndex);
                lastTouchY = event.getY(pointerIndex);
                if (overDecreaseArea(lastTouchX, lastTouchY)) {
                    decreaseAction();
                } else if (overIncreaseArea(lastTouchX, lastTouchY)) {
                    increaseAction();
                } else if (overScrollArea(lastTouchX, lastTouchY)) {
                    // Only a touch-down on the bar starts a drag; a button tap changes the value
                    // once and does not start tracking.
                    pointTracking = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (pointTracking) {
                    moveAction(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pointTracking) {
                    pointTracking = false;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pointTracking) {
                    pointTracking = false;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pointTracking = false;
                break;
        }
        // Always returning true claims the whole gesture, so this view also gets the later move
        // and up events.
        return true;
    }

    /**
     * The drag area spans from bleft to bright, widened by TouchPadding on each side. Its left
     * edge overlaps the minus area at a single x, where the minus test runs first.
     */
    private boolean overScrollArea(float x, float y) {
        return bleft - dpToPixels(TouchPadding) <= x &&
                x <= bright + dpToPixels(TouchPadding);
    }

    private boolean overDecreaseArea(float x, float y) {
        return x <= bleft - dpToPixels(TouchPadding);
    }

    private boolean overIncreaseArea(float x, float y) {
        return bright + dpToPixels(TouchPadding) <= x;
    }

    private void moveAction(float x, float y) {
        // Drags send every changed value to the model, unlike the updateProgress(int) overload
        // used by ratioUpdated.
        updateProgress(calculateProgress(x), true);
    }

    private void increaseAction() {
        intensityPlusClick();
    }

    private void decreaseAction() {
        intensityMinusClick();
    }

    /**
     * Updates the view and the model field without model.sendColor; ratioUpdated uses it to clamp.
     */
    private void updateProgress(int newProgress) {
        updateProgress(newProgress, false);
    }

    private void updateProgress(int newProgress, boolean sendToModel) {
        int currentProgress = getModelProgress();
        // A value equal to the current one does nothing: no model write, no send and no redraw.
        if (newProgress != currentProgress) {
            // Runs before the new intensity is stored, so it compares against the model's old
            // value.
            ratioProgressAdapt(currentProgress, newProgress);
            switch (intensityType) {
                case TOP:
                    model.setTopIntensity(newProgress);
                    break;
                case BOTTOM:
                    model.setBottomIntensity(newProgress);
                    break;
                case MID:
                    model.setColorIntensity(newProgress);
                    break;
            }
            // A write to the model field alone does not send anything; model.sendColor is called
            // only when sendToModel is true.
            if (sendToModel)
                model.sendColor();
            createPointRect(newProgress);
            invalidate();
        }
    }

    private void ratioProgressAdapt(int currentProgress, int newProgress) {
        // Lowering the intensity never changes the ratio.
        if (newProgress < currentProgress)
            return;
        float currentRatio = getModelRatio();
        float maxProgressForRatio = maxProgressForRatio(currentRatio);
        // maxProgressForRatio returns MAX_PROGRESS, so any progress up to 1000 returns here with
        // the ratio unchanged.
        if (newProgress <= maxProgressForRatio) return;
        float newRatio = ratioForProgress(newProgress, currentRatio);
        setModelRatio(newRatio);
        // MID has no case in setModelRatio, and the linked view is notified only for TOP and
        // BOTTOM.
        if (intensityType != IntensityType.MID)
            ratioView.ratioUpdated();
    }

    private void setModelRatio(float ratio) {
        switch (intensityType) {
            case TOP:
                model.setTopRatio(ratio);
                break;
            case BOTTOM:
                model.setBottomRatio(ratio);
                break;
        }
    }

    /**
     * Reads the intensity picked by intensityType. useModel must have set the type first, since a
     * switch on a null enum throws NullPointerException.
     */
    private int getModelProgress() {
        int intensity = 0;
        switch (intensityType) {
            case TOP:
                intensity = model.getTopIntensity();
                break;
            case BOTTOM:
                intensity = model.getBottomIntensity();
                break;
            case MID:
                intensity = model.getColorIntensity();
                break;
        }
        return intensity;
    }

    private float getModelRatio() {
        float ratio = 0;
        switch (intensityType) {
            case TOP:
                ratio = model.topRatio();
                break;
            case BOTTOM:
                ratio = model.bottomRatio();
                break;
            case MID:
                ratio = model.getColorWarmRatio();
                break;
        }
        return ratio;
    }

    private int calculateProgress(float x) {
        int newProgress;
        // Clamps to the bar. For example, with bleft 198 and bright 882, x = 540 gives (342 / 684)
        // × 1000 = 500.
        if (x < bleft)
            newProgress = 0;
        else if (x > bright)
            newProgress = MAX_PROGRESS;
        else
            newProgress = (int) ((x - bleft) / (bright - bleft) * MAX_PROGRESS);
        return newProgress;
    }

    private void createPointRect(int progress) {
        // Before the first onMeasure there is no geometry, so nothing is placed; onMeasure calls
        // this again once sizes are known.
        if (rect == null)
            return;
        // The product is computed in int arithmetic before it becomes a float: with bw 684 and
        // progress 500 this gives 342 px.
        float progressX = bw * progress / MAX_PROGRESS;
        float x = bleft + progressX;
        float y = rect.centerY();
        pointRect = new RectF(x - pointRadius, y - pointRadius, x + pointRadius, y + pointRadius);
        enlargedPointRect = new RectF(x - enlargedPointRadius, y - enlargedPointRadius, x + enlargedPointRadius, y + enlargedPointRadius);
        // The progress drawable covers the bar from its left edge up to the thumb's x, in the
        // bar's own coordinates.
        Rect progressRect = new Rect(sliderRect.left, sliderRect.top, sliderRect.left + (int) progressX, sliderRect.bottom);
        drawableProgress.setBounds(progressRect);
    }

    /**
     * Binds the view to a wheel and to the intensity it controls, and repositions the thumb if
     * onMeasure has already run.
     */
    public void useModel(Wheel wheel, IntensityType intensityType) {
        model = wheel;
        this.intensityType = intensityType;
        modelUpdated();
    }

    public void modelUpdated() {
        if (model != null)
            updateRect();
    }

    private void updateRect() {
        createPointRect(getModelProgress());
        invalidate();
    }

    public void intensityPlusClick() {
        int newProgress = getModelProgress();
        // Returns without change only when the stored value is already above 1000. At exactly 1000
        // the step clamps back to 1000, which updateProgress ignores as unchanged.
        if (newProgress > INTENSITY_CLICK_MAX)
            return;
        newProgress += INTENSITY_PLUS_CLICK_INCREASE;
        // A value of 995 becomes 1005 and is clamped to 1000.
        newProgress = newProgress > INTENSITY_CLICK_MAX ? INTENSITY_CLICK_MAX : newProgress;
        updateProgress(newProgress, true);
    }

    public void intensityMinusClick() {
        int newProgress = getModelProgress();
        if (newProgress < 0)
            return;
        newProgress += INTENSITY_MINUS_CLICK_INCREASE;
        // A value of 5 becomes -5 and is clamped to 0; at 0 the result equals the current value
        // and updateProgress ignores it.
        newProgress = newProgress < 0 ? 0 : newProgress;
        updateProgress(newProgress, true);
    }

    /**
     * Lowers the intensity when it is above the cap for the given warm ratio, without sending it.
     * With the current maxProgressForRatio the cap is 1000.
     */
    public void ratioUpdated(float warm) {
        if (model == null) return;
        int progressMax = (int) maxProgressForRatio(warm);
        int progress = getModelProgress();
        if (progressMax < progress)
            updateProgress(progressMax);
    }

    private float ratioForProgress(int progress, float currentWarm) {
        final float mid = 0.5f;
        // The ratio is the progress offset from the midpoint: progress 800 gives 0.3, which
        // becomes 0.7 when the current ratio is above 0.5.
        float progressF = progress - (mid * MAX_PROGRESS);
        progressF /= MAX_PROGRESS;
        float ratio;
        if (currentWarm > mid)
            ratio = 1f - progressF;
        else
            ratio = progressF;
        return ratio;
    }

    public float maxProgressForRatio(float ratioAngle) {
        // Returns the full scale for every ratio, so callers get 1000 whatever is passed.
        return MAX_PROGRESS;
    }
}
