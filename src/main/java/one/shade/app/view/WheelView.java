/*
 * Draws a round control that shows either a full hue ring with one draggable point or two
 * 120-degree arcs, one above and one below the centre, each with its own draggable point, and
 * turns drags into angles kept in a shared Wheel model. WheelView measures a square wheel and
 * passes its bounds to the two inner visualizers. It routes drawing and touches to whichever
 * visualizer matches the current Perspective. A down touch near the centre switches between them
 * and restyles orb images, layouts and sliders that callers attach through setters. Each drag step
 * writes an angle into the Wheel, resets a low intensity, and then calls sendColor. Callers must
 * attach the orb views, both layouts and all four sliders and call useModel before the view is
 * measured or its perspective applied, because those paths dereference all of them.
 */
package one.shade.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import one.shade.app.R;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Wheel;

/**
 * Only a Context-plus-AttributeSet constructor exists, so instances come from layout inflation or
 * an explicit attribute set; padding, ring thickness and point size are read once there and handed
 * to both visualizers.
 */
public class WheelView extends View {
    /**
     * Shared Wheel that both visualizers read and write; null until useModel or setModel runs.
     * setModel replaces only this field, while useModel also hands the new Wheel to both
     * visualizers.
     */
    private Wheel model;
    private float padding;
    private float pointSize;
    private float thickness;
    private LinearLayout colorLayout;
    private LinearLayout kelvinLayout;
    private WheelViewIntensity kelvinTopSlider;
    private WheelViewIntensity kelvinBottomSlider;
    private WheelViewIntensity colorIntensitySlider;
    private WheelViewWarm colorWarmSlider;

    /**
     * Left edge of the wheel in pixels, recomputed on every measure; equals the padding unless the
     * view is wider than tall.
     */
    private int offset;
    /**
     * Square bounds of the wheel, shared by reference with both visualizers after each measure.
     */
    private RectF wheelRect;
    /**
     * Wheel centre in pixels, used as the origin for the dp hit tests in isOverMidArea and
     * isOverKelvinArea.
     */
    private int cx;
    private int cy;
    /**
     * Side of the square wheel in pixels: the smaller view dimension minus padding on both sides.
     */
    private int diameter;
    private boolean isZone;

    /**
     * Size of the centred box isOverMidArea accepts, so a touch counts when it is at most 80 dp
     * sideways and 25 dp vertically from the centre.
     */
    final int midClickableAreaWidth = 160; // Clickable area sizes are in dp
    final int midClickableAreaHeight = 50;

    /**
     * Sides in dp of two centred rectangles, 130 wide by 170 tall and 170 wide by 130 tall, whose
     * union forms the plus-shaped area isOverKelvinArea accepts.
     */
    final int kelvinSmallSide = 130;
    final int kelvinLargeSide = 170;

    /**
     * Top padding in dp given to the mid orb while the Kelvin perspective is shown.
     */
    final int kelvinDirectionOffset = 22;
    /**
     * Image alpha for the orb images that stand for the perspective already shown; 0 makes the
     * image fully transparent while the view stays VISIBLE and keeps its layout space.
     */
    final int selectedAlpha = 0;

    /**
     * Top padding in dp given to the up and down orbs while the Color perspective is shown.
     */
    final int colorDirectionOffset = 22;

    // Mid direction image button
    private ImageView orbDirectionMid;

    // Up direction image button
    private ImageView orbDirectionUp;

    // Down direction image button
    private ImageView orbDirectionDown;

    /**
     * Both visualizers are built in the constructor before any Wheel is assigned, so they start
     * with a null model until useModel supplies one.
     */
    @NonNull
    private final ColorVisualizer colorVisualizer;
    @NonNull
    private final KelvinVisualizer kelvinVisualizer;

    /**
     * Starts as KELVIN, so onDraw and onTouchEvent use the Kelvin visualizer until a centre touch
     * or setPerspective changes it; orb images and layouts are not restyled until an apply method,
     * useModel or a real perspective change runs.
     */
    private Perspective perspective = Perspective.KELVIN;

    /**
     * Grows each side of a dragged point by this many dp; at density 2, a 50 px point becomes 78
     * px wide.
     */
    public final int ENLARGED_POINT = 7;

    /**
     * setup must run before init, because init passes the padding, thickness and point size that
     * setup reads to both visualizers.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(attrs);
        colorVisualizer = new ColorVisualizer(model, this);
        kelvinVisualizer = new KelvinVisualizer(model, this);

        init();
    }

    private void setup(AttributeSet attrs) {
        // Indices 0, 1 and 2 are positions in the R.styleable.WheelView array; getDimension
        // returns pixels for a supplied dimension and the raw default otherwise, so 14, 34 and 50
        // are taken as pixels, not dp.
        TypedArray styledAttributes = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.WheelView, 0, 0);

        try {
            // Default padding between wheel and view is 14px
            this.padding = styledAttributes.getDimension(0, 14);

            // Default thickness of the wheel is 34px
            this.thickness = styledAttributes.getDimension(2, 34);

            // Default point size on the ColorWheelViews
            this.pointSize = styledAttributes.getDimension(1, 50);
        } finally {
            // Recycled in finally so the TypedArray is released even when reading a value throws.
            styledAttributes.recycle();
        }
    }

    /**
     * Float sizes are truncated to int here, so a 14.7 px padding becomes 14 px inside the
     * visualizers.
     */
    private void init() {
        this.colorVisualizer.setup((int) this.padding, (int) this.thickness, (int) this.pointSize);
        this.kelvinVisualizer.setup((int) this.padding, (int) this.thickness, (int) this.pointSize);
    }

    /**
     * Every measure recomputes the wheel square and centre and pushes them into both visualizers,
     * which rebuild their shaders, click areas and point positions from the new bounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = resolveSizeAndState(getSuggestedMinimumWidth(), widthMeasureSpec, 0);
        int h = resolveSizeAndState(getSuggestedMinimumHeight(), heightMeasureSpec, 1);

        setMeasuredDimension(w, h);

        final int padding = (int) this.padding;
        final int doublePadding = padding * 2;
        // For a 1080 by 800 px view with 14 px padding, min(1052, 772) gives a 772 px diameter.
        this.diameter = Math.min(w - doublePadding, h - doublePadding);

        int offsetLeft;
        int offsetTop = padding;
        int offsetRight;
        int offsetBottom = padding + this.diameter;

        // Landscape: the wheel is centred horizontally. Continuing the example, offset is (1080 -
        // 800) / 2 + 14 = 154, so the wheel spans x 154 to 926 and y 14 to 786.
        if (h < w) {
            // Center the wheel horizontally
            this.offset = (w - h) / 2 + padding;
            offsetLeft = this.offset;
            offsetRight = this.diameter + this.offset;
        } else  {
            // Portrait or square: the wheel sits at the top-left padding and is not centred
            // vertically, so an 800 by 1000 px view puts it at y 14 to 786.
            this.offset = padding;
            offsetLeft = this.offset;
            offsetRight = this.diameter + this.offset;
        }

        this.wheelRect = new RectF(offsetLeft, offsetTop, offsetRight, offsetBottom);

        // Centre of the square; in the landscape example (926 + 154) / 2 = 540 and (786 + 14) / 2
        // = 400.
        this.cx = (int) (wheelRect.right + wheelRect.left) / 2;
        this.cy = (int) (wheelRect.bottom + wheelRect.top) / 2;

        this.colorVisualizer.updateMeasurements(this.wheelRect, this.cx, this.cy);
        this.kelvinVisualizer.updateMeasurements(this.wheelRect, this.cx, this.cy);
    }

    /**
     * Only the current perspective's visualizer draws; the other keeps its point positions for
     * when the perspective switches back.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if(perspective == Perspective.COLOR) {
            // Draw Color circle and point
            colorVisualizer.onDraw(canvas);
        } else {
            // Draw Kelvin bars and points
            kelvinVisualizer.onDraw(canvas);
        }
    }

    /**
     * A down touch in the centre area switches perspective and consumes the event without passing
     * it to a visualizer; every other event goes to the current visualizer, whose return value
     * decides whether the parent may intercept the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Both hit tests apply only to ACTION_DOWN, so a drag that passes through the centre never
        // toggles the perspective.
        boolean midClick = (event.getAction() == MotionEvent.ACTION_DOWN) && isOverMidArea(event.getX(), event.getY());
        boolean kelvinTouch = (event.getAction() == MotionEvent.ACTION_DOWN) && isOverKelvinArea(event.getX(), event.getY());

        boolean touchState;
        // Either hit toggles: KELVIN goes to COLOR, COLOR goes back to KELVIN.
        if (midClick || kelvinTouch) {
            // Selecting mid-direction button
            if (perspective == Perspective.KELVIN) {
                midDirectionClick();
            } else {
                kelvinDirectionClick();
            }

            touchState = true;
        } else {
            // Disallow the parent to intercept the touch event as we want
            // to receive the rest of the events for this gesture
            getParent().requestDisallowInterceptTouchEvent(true);

            // The Color visualizer returns true for every event, so in that perspective the parent
            // stays blocked for the whole gesture; the Kelvin visualizer returns false when
            // nothing was grabbed, moved or released.
            if (perspective == Perspective.KELVIN) {
                touchState = kelvinVisualizer.onTouchEvent(event);
            } else {
                touchState = colorVisualizer.onTouchEvent(event);
            }
        }

        // Reached when the visualizer ignored the event, for example a Kelvin down touch outside
        // both click areas, so scrolling parents get the gesture back.
        if (!touchState) {
            // Didn't actually use the event, give it to someone else
            getParent().requestDisallowInterceptTouchEvent(false);

            return false;
        }

        return true;
    }

    /**
     * Works in dp so the area is the same physical size on every screen. At density 2, a touch 100
     * px right and 40 px above the centre is 50 dp and 20 dp away, within the 80 and 25 dp halves,
     * so it hits.
     */
    private boolean isOverMidArea(float x, float y) {
        float distanceX = Math.abs(x - cx);
        float distanceY = Math.abs(y - cy);

        float width = pixelsToDp(distanceX);
        float height = pixelsToDp(distanceY);

        // Half of the original width and height
        float halfWidth = midClickableAreaWidth / 2.0f;
        float halfHeight = midClickableAreaHeight / 2.0f;

        return (width <= halfWidth && height <= halfHeight);
    }

    /**
     * Accepts a point inside either centred rectangle. At density 2, a touch 160 px left and 120
     * px below the centre is 80 by 60 dp away: outside the first rectangle, which allows only 65
     * dp sideways, but inside the second, which allows 85 by 65 dp.
     */
    private boolean isOverKelvinArea(float x, float y) {
        float distanceX = Math.abs(x - cx);
        float distanceY = Math.abs(y - cy);

        float width = pixelsToDp(distanceX);
        float height = pixelsToDp(distanceY);

        // Half of the original width and height
        float topBottomHalfWidth = kelvinSmallSide / 2.0f;
        float topBottomHalfHeight = kelvinLargeSide / 2.0f;

        float leftRightHalfWidth = kelvinLargeSide / 2.0f;
        float leftRightHalfHeight = kelvinSmallSide / 2.0f;

        return (width <= topBottomHalfWidth && height <= topBottomHalfHeight) ||
                (width <= leftRightHalfWidth && height <= leftRightHalfHeight);
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 2.625 is 18.375, which becomes 18 px.
     */
    private int dpToPixels(int dp) {
        float scale = getResources().getDisplayMetrics().density;

        return Math.round(dp * scale);
    }

    /**
     * Unrounded inverse of dpToPixels, so hit tests compare fractional dp values.
     */
    private float pixelsToDp(float pixels) {
        float scale = getResources().getDisplayMetrics().density;

        return pixels / scale;
    }

    /**
     * Calls apply on the existing model instead of replacing the reference, so the visualizers
     * keep pointing at the same Wheel; a model must already be set. The warm slider takes its
     * ratio from the passed Wheel, then the current perspective is reapplied to reposition points
     * and refresh sliders.
     */
    public void applyModel(@NonNull Wheel model) {
        this.model.apply(model);
        this.colorWarmSlider.updateRatio(model.getColorWarmRatio());
        applyPerspective();
        invalidate();
    }

    /**
     * Restyles orbs, layouts and sliders and re-places the point or points for the current
     * perspective without changing it.
     */
    public void applyPerspective() {
        if(perspective == Perspective.KELVIN) {
            // Kelvin
            applyKelvinPerspective();
        } else {
            // Color
            applyColorPerspective();
        }
    }

    /**
     * Replaces the model everywhere and immediately reapplies the perspective. The Kelvin
     * visualizer's setModel reads the new angles and pushes ratios into the Kelvin sliders, so
     * those sliders, the orb views and both layouts must be attached first.
     */
    public void useModel(Wheel model) {
        this.isZone = true;
        this.model = model;
        kelvinVisualizer.setModel(model);
        colorVisualizer.setModel(model);
        applyPerspective();
        invalidate();
    }

    /**
     * Color perspective: all three orbs stay visible, the color layout replaces the Kelvin one,
     * and the up and down orbs shift down by colorDirectionOffset while the mid orb loses its
     * padding.
     */
    private void applyColorPerspective() {
        colorVisualizer.applyPerspective();
        orbDirectionMid.setVisibility(View.VISIBLE);
        orbDirectionUp.setVisibility(View.VISIBLE);
        orbDirectionDown.setVisibility(View.VISIBLE);
        colorLayout.setVisibility(View.VISIBLE);
        kelvinLayout.setVisibility(View.GONE);

        orbDirectionUp.setPadding(0, dpToPixels(colorDirectionOffset), 0, 0);
        orbDirectionDown.setPadding(0, dpToPixels(colorDirectionOffset), 0, 0);
        orbDirectionMid.setPadding(0, 0, 0, 0);

        orbDirectionUp.setImageResource(R.drawable.up);
        orbDirectionMid.setImageResource(R.drawable.mid_selected);
        orbDirectionDown.setImageResource(R.drawable.down);

        // The mid orb stands for the perspective now shown, so its image is made fully
        // transparent; up and down stay opaque.
        orbDirectionMid.setImageAlpha(selectedAlpha);
        orbDirectionDown.setImageAlpha(255); // Set alpha to 100%
        orbDirectionUp.setImageAlpha(255); // Set alpha to 100%
    }

    /**
     * Mirrors the Color case: the Kelvin layout replaces the color layout and the mid orb becomes
     * the visible, padded, opaque button, while updateKelvinBars hides the up and down images.
     */
    private void applyKelvinPerspective() {
        kelvinVisualizer.applyPerspective();
        orbDirectionMid.setVisibility(View.VISIBLE);
        orbDirectionUp.setVisibility(View.VISIBLE);
        orbDirectionDown.setVisibility(View.VISIBLE);
        kelvinLayout.setVisibility(View.VISIBLE);
        colorLayout.setVisibility(View.GONE);

        orbDirectionMid.setImageResource(R.drawable.mid);
        orbDirectionMid.setPadding(0, dpToPixels(kelvinDirectionOffset), 0, 0);
        orbDirectionMid.setImageAlpha(255); // Set alpha to 100%
        updateKelvinBars();
    }

    /**
     * Up and down drop their padding and switch to their selected images at selectedAlpha, so they
     * take space but draw nothing while the Kelvin perspective is shown.
     */
    private void updateKelvinBars() {
        orbDirectionUp.setPadding(0, 0, 0, 0);
        orbDirectionUp.setImageResource(R.drawable.up_selected);

        orbDirectionDown.setPadding(0, 0, 0, 0);
        orbDirectionDown.setImageResource(R.drawable.down_selected);

        orbDirectionUp.setImageAlpha(selectedAlpha);
        orbDirectionDown.setImageAlpha(selectedAlpha);
    }

    /**
     * Each orb setter stores the view and resets its image to the unselected drawable; the
     * perspective code later swaps images, paddings and alpha.
     */
    public void setOrbDirectionUp(ImageView orbDirectionUp) {
        this.orbDirectionUp = orbDirectionUp;
        this.orbDirectionUp.setImageResource(R.drawable.up);
    }

    public void setOrbDirectionMid(ImageView orbDirectionMid) {
        this.orbDirectionMid = orbDirectionMid;
        this.orbDirectionMid.setImageResource(R.drawable.mid);
    }

    public void setOrbDirectionDown(ImageView orbDirectionDown) {
        this.orbDirectionDown = orbDirectionDown;
        this.orbDirectionDown.setImageResource(R.drawable.down);
    }

    private void kelvinDirectionClick() {
        if(perspective == Perspective.COLOR) {
            // Kelvin
            setPerspective(Perspective.KELVIN);
        }
    }

    /**
     * Called only from onTouchEvent while KELVIN is shown, so this always leads to a real switch
     * to COLOR.
     */
    private void midDirectionClick() {
        // Color
        setPerspective(Perspective.COLOR);
    }

    public void setColorLayout(LinearLayout colorLayout) {
        this.colorLayout = colorLayout;
    }

    public void setKelvinLayout(LinearLayout kelvinLayout) {
        this.kelvinLayout = kelvinLayout;
    }

    /**
     * Kelvin sliders are registered with this view through setRatioView; the color sliders below
     * are only stored.
     */
    public void setKelvinTopSlider(WheelViewIntensity slider) {
        this.kelvinTopSlider = slider;
        this.kelvinTopSlider.setRatioView(this);
    }

    public void setKelvinBottomSlider(WheelViewIntensity slider) {
        this.kelvinBottomSlider = slider;
        this.kelvinBottomSlider.setRatioView(this);
    }

    public void setColorIntensitySlider(WheelViewIntensity slider) {
        this.colorIntensitySlider = slider;
    }

    public void setColorWarmSlider(WheelViewWarm slider) {
        this.colorWarmSlider = slider;
    }

    /**
     * Re-reads the model's stored top and bottom angles into the Kelvin points and their slider
     * ratios, then redraws; the Color visualizer is left as it is.
     */
    public void ratioUpdated() {
        kelvinVisualizer.applyModel();
        invalidate();
    }

    /**
     * Hands the mood to the model, then reapplies the current perspective so points, slider values
     * and orb styling follow the new values.
     */
    public void applyMood(Mood mood) {
        this.model.applyMood(mood);

        if(perspective == Perspective.KELVIN) {
            // Kelvin
            applyKelvinPerspective();
        } else {
            // Color
            applyColorPerspective();
        }

        invalidate();
    }

    /**
     * Does nothing when the perspective is unchanged. Otherwise it restyles for the new
     * perspective, refreshes the matching sliders, redraws and requests a new layout pass.
     */
    public void setPerspective(Perspective perspective) {
        if (this.perspective != perspective) {
            this.perspective = perspective;
            if(this.perspective == Perspective.KELVIN) {
                // Kelvin
                applyKelvinPerspective();
            } else {
                // Color
                applyColorPerspective();
            }
            updateIntensityBar();
            invalidate();
            requestLayout();
        }
    }

    /**
     * Kelvin refreshes both Kelvin sliders via kelvinChange; Color refreshes the intensity and
     * warm sliders.
     */
    private void updateIntensityBar() {
        if(perspective == Perspective.KELVIN) {
            this.kelvinVisualizer.updateIntensityBar();
        } else {
            this.colorVisualizer.updateSeekBars();
        }
    }

    /**
     * Both visualizers call this after every handled drag step, so it can run many times per
     * gesture.
     */
    public void sendColor() {
        model.sendColor();
    }

    public Wheel getModel() {
        return model;
    }

    /**
     * Unlike useModel, this leaves the visualizers on their previous Wheel and reapplies nothing.
     */
    public void setModel(Wheel model) {
        this.model = model;
    }

    /**
     * Asks both Kelvin sliders to refresh from the model after a Kelvin drag or intensity reset.
     */
    private void kelvinChange() {
        kelvinTopSlider.modelUpdated();
        kelvinBottomSlider.modelUpdated();
    }

    /**
     * Selects which visualizer draws and handles touches.
     */
    enum Perspective {
        KELVIN,
        COLOR,
    }

    /**
     * Draws the hue ring and a single point on it, turning a drag that starts in a ring around the
     * wheel into an angle in radians that it stores as the model's color angle.
     */
    class ColorVisualizer {
        private final WheelView wheelView;
        /**
         * The first and last stops are equal, so the evenly spaced SweepGradient closes without a
         * seam at 0 degrees, the 3 o'clock position.
         */
        private final int[] COLORS = new int[]{
                0xFFDD4444,
                0xFFDD44DD,
                0xFF4444DD,
                0xFF44DDDD,
                0xFF44DD44,
                0xFFDDDD44,
                0xFFDD4444
        };

        private int centerX;
        private int centerY;
        private float radius;

        private Paint paint;
        private Paint pointPaint;
        private RectF wheelRect;
        private RectF pointRect;
        private int pointSize;
        /**
         * True between a down touch inside withinWheel and the matching up or cancel; while true,
         * moves drive the point and the point is drawn enlarged.
         */
        private boolean pointTracking;

        /**
         * Pointer id of the down touch, compared on ACTION_POINTER_UP.
         */
        private int activePointerId;
        private float lastTouchX;
        private float lastTouchY;

        private Wheel model;

        /**
         * Dragging the point while color intensity is at or below 30 resets it to 100.
         */
        public final int defaultIntensity = 100;
        public final int minimumChangeIntensity = 30;
        final int touchLeeway = 100; // How much the user can veer off the wheel when holding on to it

        public ColorVisualizer(Wheel model, WheelView wheelView) {
            this.model = model;
            this.wheelView = wheelView;
        }

        /**
         * Only the ring paint needs the thickness; the point is filled and sized by pointSize.
         */
        public void setup(int padding, int thickness, int pointSize) {
            this.pointSize = pointSize;

            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(thickness);

            this.pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.pointPaint.setStyle(Paint.Style.FILL);
            this.pointPaint.setColor(0xFFFF4444);
            this.pointPaint.setStrokeWidth(thickness);

            // Centre and radius are still 0 here, so this is a pointSize square at the view origin
            // until updateMeasurements places the point from the model.
            this.pointRect = createPointRectF(0.4f);
        }

        /**
         * Called from every WheelView measure. It dereferences the model and both color sliders,
         * so those must be set before the first layout.
         */
        public void updateMeasurements(@NonNull RectF wheelRect, int cx, int cy) {
            this.wheelRect = wheelRect;
            this.centerX = cx;
            this.centerY = cy;
            // wheelRect is square, so this is half the diameter and puts points on the centre line
            // of the stroke.
            this.radius = Math.min(wheelRect.width(), wheelRect.height()) / 2;

            // The gradient is centred on the wheel, so it must be rebuilt whenever the centre
            // moves.
            Shader shader = new SweepGradient(centerX, centerY, COLORS, null);
            this.paint.setShader(shader);

            updateAngle(this.model.getColorAngle());
        }

        public void onDraw(@NonNull Canvas canvas) {
            // Draw circle
            canvas.drawArc(wheelRect, 0, 360, false, paint);

            // Draw point
            RectF point = pointTracking ? enlargeRect(pointRect) : pointRect;
            canvas.drawOval(point, pointPaint);
        }

        /**
         * Returns a new rect grown on every side and leaves the stored one unchanged, so the point
         * shrinks back as soon as tracking ends.
         */
        @NonNull
        private RectF enlargeRect(@NonNull RectF pointRect) {
            int enlargedPointPx = wheelView.dpToPixels(ENLARGED_POINT);
            return new RectF(
                    pointRect.left - enlargedPointPx,
                    pointRect.top - enlargedPointPx,
                    pointRect.right + enlargedPointPx,
                    pointRect.bottom+ enlargedPointPx);
        }

        /**
         * Only a down touch inside the ring starts tracking; moves then reposition the point and
         * redraw, and up or cancel ends it.
         */
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            final int action = event.getAction();
            final int pointerIndex = event.getActionIndex();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchX = event.getX(pointerIndex);
                    lastTouchY = event.getY(pointerIndex);

                    // Save the ID of this pointer.
                    activePointerId = event.getPointerId(pointerIndex);


                    if(withinWheel(lastTouchX, lastTouchY)) {
                        pointTracking = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerId = event.getPointerId(pointerIndex);

                    if (pointTracking && pointerId == activePointerId) {
                        // Release the point.
                        pointTracking = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // getX() without an index reads pointer index 0.
                    final float x = event.getX();
                    final float y = event.getY();

                    // Move the point along the wheel
                    if(pointTracking) {
                        moveAction(x, y);
                        wheelView.invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Release everything.
                    if(pointTracking) {
                        pointTracking = false;
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    pointTracking = false;
                    break;
                }
            }

            // Returns true for every action, including downs outside the ring, so WheelView never
            // releases the parent's interception in this perspective.
            return true;
        }

        /**
         * Order matters: updateAngle refreshes the sliders before any intensity reset, so after a
         * reset the sliders are refreshed again through updateIntensityBar to show 100. An
         * intensity of 25 becomes 100 on the first drag step.
         */
        private void moveAction(float x, float y) {
            float radianAngle = coordsToAngle(x, y);
            updateAngle(radianAngle);
            if(this.model.getColorIntensity() <= minimumChangeIntensity) {
                this.model.setColorIntensity(this.defaultIntensity);
                wheelView.updateIntensityBar();
            }
            this.model.setColorAngle(radianAngle);
            wheelView.sendColor();
        }

        /**
         * Moves the point rect and recolours it with the model's color for the angle, then
         * refreshes both color sliders; storing the angle is left to moveAction afterwards.
         */
        private void updateAngle(float angle) {
            this.pointRect = createPointRectF(angle);
            this.pointPaint.setColor(this.model.calculateColor(angle));
            wheelView.colorIntensitySlider.modelUpdated();
            wheelView.colorWarmSlider.modelUpdated();
        }

        /**
         * Returns radians in [0, 2pi), clockwise from 3 o'clock because screen y grows downward. A
         * touch straight above the centre gives atan2 = -pi/2, which becomes 3pi/2.
         */
        private float coordsToAngle(float x, float y) {
            double dx = x - centerX;
            double dy = y - centerY;

            // a = atan2(y, x)
            float a = (float) Math.atan2(dy, dx);
            if (a < 0) {
                a = (float) (2 * Math.PI + a);
            }
            return a;
        }

        /**
         * Accepts a ring from half the radius out to the radius plus 100 dp, comparing squared
         * distances to avoid a square root. With a 386 px radius at density 2 that is 193 px to
         * 586 px from the centre.
         */
        private boolean withinWheel(float x, float y) {
            float dx = x - centerX;
            float dy = y - centerY;
            float distanceSquared = dx * dx + dy * dy;

            float outerRadius = radius + dpToPixels(touchLeeway);
            float innerRadius = radius / 2;
            return (innerRadius * innerRadius) <= distanceSquared && distanceSquared <= (outerRadius * outerRadius);
        }

        /**
         * Square of side pointSize centred on the circle at the given angle; angle 0 centres it at
         * (centerX + radius, centerY), pi/2 straight below the centre.
         */
        @NonNull
        public RectF createPointRectF(float radianAngle) {
            float x = (float) (centerX + radius * Math.cos(radianAngle));
            float y = (float) (centerY + radius * Math.sin(radianAngle));
            return new RectF(x - (pointSize / 2.0f), y - (pointSize / 2.0f),
                    x + (pointSize / 2.0f), y + (pointSize / 2.0f));
        }

        public void updateSeekBars() {
            wheelView.colorIntensitySlider.modelUpdated();
            wheelView.colorWarmSlider.modelUpdated();
        }

        public void setModel(Wheel model) {
            this.model = model;
        }

        public Wheel getModel() {
            return model;
        }

        /**
         * Refreshes sliders and re-places the point from the model's stored color angle;
         * updateAngle refreshes the sliders a second time.
         */
        public void applyPerspective() {
            updateSeekBars();
            updateAngle(this.model.getColorAngle());
        }
    }

    /**
     * Draws two 120-degree arcs, a bottom one from 30 to 150 degrees and a top one from 210 to
     * 330, each with a point. A drag on either half becomes a ratio from 0 to 1 that sets that
     * arc's angle in the model, its slider and its point color; two fingers can drag both points
     * at once.
     */
    class KelvinVisualizer {
        private final WheelView wheelView;

        /**
         * The bottom gradient lists the same two colors as the top one in reverse order.
         */
        private final int [] KELVIN_COLORS_TOP = new int[]{0xFFBAEAFF, 0xFFFFCB3E};
        private final int [] KELVIN_COLORS_BOTTOM = new int[]{0xFFFFCB3E, 0xFFBAEAFF};

        private float radius;
        private int centerX;
        private int centerY;

        final double degreeToRad = Math.PI / 180;
        /**
         * Radian bounds of the arcs: each spans 2pi/3 (120 degrees), starting at pi/6 (30 degrees)
         * for the bottom and 7pi/6 (210 degrees) for the top, measured clockwise from 3 o'clock.
         */
        final double barLength = (2 * Math.PI) / 3;
        final double bottomOffset = (Math.PI / 6);
        final double topOffset = (Math.PI * 7.0 / 6); // +180 DEG

        private Paint topPaint;
        private RectF topRect;
        private Paint topActivePointPaint;
        private Paint topInactivePointPaint;
        /**
         * Touch areas that start a top or bottom drag; built in createHelperRects and checked on
         * every down touch.
         */
        private RectF topClickRect;

        private Paint bottomPaint;
        private RectF bottomRect;
        private Paint bottomActivePointPaint;
        private Paint bottomInactivePointPaint;
        private RectF bottomClickRect;

        private RectF topPointRect;
        private RectF bottomPointRect;
        private boolean topPointTracking;
        private boolean bottomPointTracking;
        private int pointSize;
        private int thickness;

        /**
         * Pointer ids that own each point; -1 until a down touch grabs a bar.
         */
        private int topPointerId = -1;
        private int bottomPointerId = -1;
        /**
         * Last reported positions per point; a MOVE that reports the same position for a point
         * skips its update.
         */
        private float lastTopTouchX = -1;
        private float lastTopTouchY = -1;
        private float lastBottomTouchX = -1;
        private float lastBottomTouchY = -1;

        private Wheel model;

        /**
         * Alpha that pointColor gives the inactive paints.
         */
        public static final int INACTIVE_ALPHA = 128; // 50% transparent

        public KelvinVisualizer(Wheel model, WheelView wheelView) {
            this.model = model;
            this.wheelView = wheelView;
        }

        public final int defaultIntensity = 100;
        public final int minimumChangeIntensity = 30;

        /**
         * Creates stroke paints for the arcs and fill paints for the points; the point colors set
         * here are replaced as soon as a ratio is applied.
         */
        public void setup(int padding, int thickness, int pointSize) {
            this.thickness = thickness;
            this.pointSize = pointSize;

            this.topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.topPaint.setStyle(Paint.Style.STROKE);
            this.topPaint.setStrokeWidth(this.thickness);

            this.bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.bottomPaint.setStyle(Paint.Style.STROKE);
            this.bottomPaint.setStrokeWidth(this.thickness);

            this.topInactivePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.topInactivePointPaint.setStyle(Paint.Style.FILL);
            this.topInactivePointPaint.setColor(0x99FF4444);

            this.topActivePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.topActivePointPaint.setStyle(Paint.Style.FILL);
            this.topActivePointPaint.setColor(0xFFFF4444);

            this.bottomInactivePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.bottomInactivePointPaint.setStyle(Paint.Style.FILL);
            this.bottomInactivePointPaint.setColor(0x99FF4444);

            this.bottomActivePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.bottomActivePointPaint.setStyle(Paint.Style.FILL);
            this.bottomActivePointPaint.setColor(0xFFFF4444);

            // Placeholder pointSize squares at the view origin so onDraw has something to draw
            // before any ratio is applied.
            if (this.topPointRect == null) {
                this.topPointRect = new RectF(0, 0, this.pointSize, this.pointSize);
            }

            if (this.bottomPointRect == null) {
                this.bottomPointRect = new RectF(0, 0, this.pointSize, this.pointSize);
            }

            topPointTracking = false;
            bottomPointTracking = false;
        }

        /**
         * Both arcs draw on the same square; the click areas and gradients depend on its position,
         * so they are rebuilt on every measure.
         */
        public void updateMeasurements(@NonNull RectF wheelRect, int cx, int cy) {
            this.topRect = wheelRect;
            this.bottomRect = wheelRect;
            this.centerX = cx;
            this.centerY = cy;

            this.radius = Math.min(wheelRect.width(), wheelRect.height()) / 2;


            createHelperRects();

            // SweepGradient positions are fractions of a full turn from 3 o'clock: 3.5/6 and 5.5/6
            // are 210 and 330 degrees for the top arc, 0.5/6 and 2.5/6 are 30 and 150 degrees for
            // the bottom, matching the arcs' ends.
            Shader topShader = new SweepGradient(centerX, centerY, KELVIN_COLORS_TOP, new float[]{(float) 3.5/6, (float) 5.5/6});
            this.topPaint.setShader(topShader);

            Shader bottomShader = new SweepGradient(centerX, centerY, KELVIN_COLORS_BOTTOM, new float[]{(float) 0.5/6, (float) 2.5/6});
            this.bottomPaint.setShader(bottomShader);

            // The model is still null on a measure before useModel has run; once set, the stored
            // angles are re-placed against the new centre and radius.
            if(this.model != null) {
                applyModel();
            }
        }

        /**
         * Splits the wheel height into twelfths: the top area covers the first five and the bottom
         * area the last five, leaving a middle band that starts no drag. The left edge sits at
         * half the left offset and the right edge extends by the same amount. For a wheel at x 154
         * to 926 and y 14 to 786, unit is about 64.3 and margin 77, giving top (77, -63, 1003,
         * 335.7) and bottom (77, 464.3, 1003, 863).
         */
        private void createHelperRects() {
            float unit = this.topRect.height() / 12;
            float margin = this.topRect.left / 2;

            this.topClickRect = new RectF(
                    margin, this.topRect.top - margin,
                    this.topRect.right + margin, this.topRect.top + unit*5);

            this.bottomClickRect = new RectF(
                    margin, this.topRect.bottom - unit*5,
                    this.topRect.right + margin, this.topRect.bottom + margin);
        }

        /**
         * Each arc starts 1 degree before its ratio range and sweeps 121 degrees, ending at 150
         * and 330. Both points use the active paints, enlarged while dragged.
         */
        public void onDraw(@NonNull Canvas canvas) {
            // Draw bottom (lower) arc
            canvas.drawArc(bottomRect, 29f, 121f, false, bottomPaint);

            // Draw top (higher) arc
            canvas.drawArc(topRect, 209f, 121f, false, topPaint);

            // Draw top pointer
            RectF topPointerRect = topPointTracking ? enlargeRect(topPointRect) : topPointRect;
            canvas.drawOval(topPointerRect, this.topActivePointPaint);

            // Draw bottom pointer
            RectF bottomPointerRect = bottomPointTracking ? enlargeRect(bottomPointRect) : bottomPointRect;
            canvas.drawOval(bottomPointerRect, this.bottomActivePointPaint);
        }

        @NonNull
        private RectF enlargeRect(@NonNull RectF pointRect) {
            int enlargedPointPx = wheelView.dpToPixels(ENLARGED_POINT);
            return new RectF(
                    pointRect.left - enlargedPointPx,
                    pointRect.top - enlargedPointPx,
                    pointRect.right + enlargedPointPx,
                    pointRect.bottom + enlargedPointPx);
        }

        /**
         * Maps ratio 0 to 210 degrees and 1 to 330 degrees, stores that angle in radians as the
         * model's top angle, and returns the point square for it. Ratio 0.5 gives 270 degrees,
         * straight above the centre.
         */
        @NonNull
        public RectF calculateTopRect(float ratio) {
            float topRadAngle = (float) (ratio * barLength + topOffset);

            this.model.setTopAngle(topRadAngle);

            return createPointRectF(topRadAngle);
        }

        /**
         * Maps ratio 0 to 30 degrees and 1 to 150 degrees and stores it as the model's bottom
         * angle. Ratio 0.5 gives 90 degrees, straight below the centre.
         */
        @NonNull
        public RectF calculateBottomRect(float ratio) {
            float bottomRadAngle = (float) (ratio * barLength + bottomOffset);

            this.model.setBottomAngle(bottomRadAngle);

            return createPointRectF(bottomRadAngle);
        }

        @NonNull
        public RectF createPointRectF(float radianAngle) {
            float x = (float) (centerX + radius * Math.cos(radianAngle));
            float y = (float) (centerY + radius * Math.sin(radianAngle));
            return new RectF(x - (pointSize / 2.0f), y - (pointSize / 2.0f),
                    x + (pointSize / 2.0f), y + (pointSize / 2.0f));
        }

        /**
         * Clamps to [0, 1] and uses the same value for the slider, the model angle and both point
         * colors.
         */
        private void updateTopRatio(float ratio) {
            if(ratio < 0) {
                ratio = 0;
            } else if(ratio > 1) {
                ratio = 1;
            }

            wheelView.kelvinTopSlider.ratioUpdated(ratio);

            this.topPointRect = calculateTopRect(ratio);
            this.topInactivePointPaint.setColor(pointColor(ratio, false));
            this.topActivePointPaint.setColor(pointColor(ratio, true));
        }

        private void updateBottomRatio(float ratio) {
            if(ratio < 0) {
                ratio = 0;
            } else if(ratio > 1) {
                ratio = 1;
            }

            // Inverse the ratio here
            ratio = 1 - ratio;

            // Here the slider and point colors get the inverted ratio, while the position below
            // undoes the inversion. A ratio of 0.25 puts the point at 60 degrees and sends 0.75 to
            // the slider and colors.
            wheelView.kelvinBottomSlider.ratioUpdated(ratio);

            this.bottomPointRect = calculateBottomRect(1 - ratio);
            this.bottomInactivePointPaint.setColor(pointColor(ratio, false));
            this.bottomActivePointPaint.setColor(pointColor(ratio, true));
        }

        /**
         * Blends the two top-arc colors by the ratio through Wheel.inbetweenColor; the inactive
         * variant keeps the RGB and replaces the alpha with INACTIVE_ALPHA.
         */
        private int pointColor(float ratio, boolean isActive) {
            int pointColor = Wheel.inbetweenColor(
                    KELVIN_COLORS_TOP[0], KELVIN_COLORS_TOP[1], ratio);

            if(!isActive) {
                pointColor = Color.argb(INACTIVE_ALPHA,
                        Color.red(pointColor), Color.green(pointColor), Color.blue(pointColor));
            }

            return pointColor;
        }

        /**
         * Handles each bar with its own pointer id, using the masked action so secondary fingers
         * are recognised. Returns true only when a point is grabbed, moved or released.
         */
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            final int action = event.getActionMasked();
            final int pointerIndex = event.getActionIndex();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    // The top area is tested first and a grab returns at once; the two areas do
                    // not overlap, so at most one matches. Moving immediately makes a tap jump the
                    // point to the touched angle.
                    if(isOverTop(x, y)) {
                        topPointTracking = true;
                        topPointerId = event.getPointerId(pointerIndex);
                        lastTopTouchX = x;
                        lastTopTouchY = y;
                        topMoveAction(x, y);

                        return true;
                    }

                    if(isOverBottom(x, y)) {
                        bottomPointTracking = true;
                        bottomPointerId = event.getPointerId(pointerIndex);
                        lastBottomTouchX = x;
                        lastBottomTouchY = y;
                        bottomMoveAction(x, y);

                        return true;
                    }

                    break;
                }
                // Releases only the point held by the lifted pointer, leaving the other finger's
                // drag running.
                case MotionEvent.ACTION_POINTER_UP: {
                    boolean result = false;

                    final int pointerId = event.getPointerId(pointerIndex);

                    if (topPointTracking && pointerId == topPointerId) {
                        // Release the point.
                        topPointTracking = false;
                        result = true;
                    }

                    if (bottomPointTracking && pointerId == bottomPointerId) {
                        // Release the point.
                        bottomPointTracking = false;
                        result = true;
                    }

                    return result;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Find the index of each tracked pointer and fetch its position.
                    boolean result = false;
                    float x;
                    float y;

                    if(topPointTracking) {
                        int pointerIndex2 = event.findPointerIndex(topPointerId);
                        x = event.getX(pointerIndex2);
                        y = event.getY(pointerIndex2);

                        // MOVE events carry every pointer, so an unchanged position means this
                        // point's finger did not move and its update and redraw are skipped.
                        if ((x != lastTopTouchX) || (y != lastTopTouchY)) {
                            lastTopTouchX = x;
                            lastTopTouchY = y;
                            topMoveAction(x, y);
                            wheelView.invalidate();
                            result = true;
                        }
                    }

                    if(bottomPointTracking) {
                        int pointerIndex2 = event.findPointerIndex(bottomPointerId);
                        x = event.getX(pointerIndex2);
                        y = event.getY(pointerIndex2);

                        if ((x != lastBottomTouchX) || (y != lastBottomTouchY)) {
                            lastBottomTouchX = x;
                            lastBottomTouchY = y;
                            bottomMoveAction(x, y);
                            wheelView.invalidate();
                            result = true;
                        }
                    }

                    // A MOVE that changes neither tracked position returns false, which makes
                    // WheelView let the parent intercept again.
                    return result;
                }

                // Last finger lifted: both points are released regardless of pointer id.
                case MotionEvent.ACTION_UP: {
                    boolean result = false;
                    // Release everything.
                    if(topPointTracking) {
                        topPointTracking = false;
                        result = true;
                    }

                    if(bottomPointTracking) {
                        bottomPointTracking = false;
                        result = true;
                    }

                    return result;
                }

                // Falls through to return false after releasing both points.
                case MotionEvent.ACTION_CANCEL: {
                    topPointTracking = false;
                    bottomPointTracking = false;
                    break;
                }
            }

            return false;
        }

        /**
         * coordsToAngle gives degrees here. An intensity at or below 30 is reset to 100 and the
         * sliders refreshed before the ratio is applied; kelvinChange then refreshes them again
         * with the new angle, and sendColor runs last.
         */
        private void bottomMoveAction(float x, float y) {
            float degreeAngle = coordsToAngle(x, y);
            float ratio = bottomDegreeAngleToRatio(degreeAngle);
            if(this.model.getBottomIntensity() <= minimumChangeIntensity) {
                this.model.setBottomIntensity(this.defaultIntensity);
                updateIntensityBar();
            }
            updateBottomRatio(ratio);
            wheelView.kelvinChange();
            wheelView.sendColor();
        }

        /**
         * Same sequence as bottomMoveAction, for the top arc and top intensity.
         */
        private void topMoveAction(float x, float y) {
            float degreeAngle = coordsToAngle(x, y);
            float ratio = topDegreeAngleToRatio(degreeAngle);
            if(this.model.getTopIntensity() <= minimumChangeIntensity) {
                this.model.setTopIntensity(this.defaultIntensity);
                updateIntensityBar();
            }
            updateTopRatio(ratio);
            wheelView.kelvinChange();
            wheelView.sendColor();
        }

        /**
         * Converts a stored radian angle to degrees and reuses the touch mapping, so a model angle
         * outside the arc is clamped exactly like a touch.
         */
        private float bottomRadAngleToRatio(float radAngle) {
            return bottomDegreeAngleToRatio(radAngle / (float) degreeToRad);
        }

        private float topRadAngleToRatio(float radAngle) {
            return topDegreeAngleToRatio(radAngle / (float) degreeToRad);
        }

        /**
         * Returns degrees in [0, 360), not radians.
         * Screen y grows downward, so angles run clockwise from 3 o'clock: a touch straight below
         * the centre gives 90 and straight above gives 270. The *DegreeAngleToRatio methods expect
         * this unit.
         */
        private float coordsToAngle(float x, float y) {
            float dx = x - centerX;
            float dy = y - centerY;

            // a = atan2(y, x)
            float a = (float) Math.atan2(dy, dx);
            if (a < 0) {
                a = (float) (2 * Math.PI + a);
            }

            // Dividing by pi/180 converts radians to degrees: 3pi/2 becomes 270.
            return a / (float) degreeToRad;
        }

        private boolean isOverTop(float x, float y) {
            return isOverRect(this.topClickRect, x, y);
        }

        private boolean isOverBottom(float x, float y) {
            return isOverRect(this.bottomClickRect, x, y);
        }

        /**
         * Edges count as inside.
         */
        private boolean isOverRect(@NonNull RectF rect, float x, float y) {
            return (x >= rect.left && x <= rect.right &&
                    y >= rect.top && y <= rect.bottom);
        }

        public void updateIntensityBar() {
            wheelView.kelvinChange();
        }

        /**
         * Recomputes ratios from the model's stored angles; calculateTopRect and
         * calculateBottomRect then write the clamped angles back, so an out-of-range stored angle
         * is corrected in the model. A top angle of 3pi/2 gives ratio 0.5 and is written back
         * unchanged.
         */
        private void applyModel() {
            updateTopRatio(topRadAngleToRatio(this.model.getTopAngle()));
            updateBottomRatio(bottomRadAngleToRatio(this.model.getBottomAngle()));
        }

        /**
         * Applies the new model at once, which calls into the Kelvin sliders, so they must already
         * be attached.
         */
        public void setModel(Wheel model) {
            this.model = model;
            applyModel();
        }

        public Wheel getModel() {
            return model;
        }

        /**
         * Refreshes the sliders first, then repositions both points from the model.
         */
        public void applyPerspective() {
            updateIntensityBar();
            applyModel();
        }

        /**
         * Clamps to the 30 to 150 degree bottom arc: anything below 30 or above 270 snaps to 30
         * (ratio 0), anything above 150 up to 270 snaps to 150 (ratio 1). A touch straight below
         * at 90 degrees gives (90 - 30) / 120 = 0.5; one at 300 degrees gives 0.
         */
        private float bottomDegreeAngleToRatio(float degreeAngle) {
            if(degreeAngle < 30 || degreeAngle > 270) {
                degreeAngle = 30;
            } else if(degreeAngle > 150) {
                degreeAngle = 150;
            }

            return (degreeAngle - 30) / 120;
        }

        /**
         * Clamps to the 210 to 330 degree top arc: below 90 or above 330 snaps to 330 (ratio 1),
         * 90 up to 210 snaps to 210 (ratio 0). A touch straight above at 270 gives (270 - 210) /
         * 120 = 0.5; one at 45 degrees gives 1.
         */
        private float topDegreeAngleToRatio(float degreeAngle) {
            if(degreeAngle < 90 || degreeAngle > 330) {
                degreeAngle = 330;
            } else if(degreeAngle < 210) {
                degreeAngle = 210;
            }

            return (degreeAngle - 210) / 120;
        }
    }

}
