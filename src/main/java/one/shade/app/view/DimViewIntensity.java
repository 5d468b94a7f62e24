/*
 * A horizontal slider draws a fixed-width track, a fill drawable up to the current position and a
 * round thumb, and sends a dim level for its group to GroupDimmer. onMeasure lays out the track,
 * radii and drawables, and updateThumb turns progress (0 to 1000) into thumb and fill bounds. A
 * drag that starts on the track moves the progress through progressAt, and each change is pushed
 * to GroupDimmer. onDraw uses the drawables that onMeasure creates, so it depends on a measure
 * pass having run first.
 */
package one.shade.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import one.shade.app.R;
import one.shade.app.control.GroupDimmer;
import one.shade.app.data.model.Group;
import one.shade.app.settings.DimSettings;

public class DimViewIntensity extends View {

	private RectF track;
	private RectF thumbBounds;
	private RectF pressedThumbBounds;
	private int radius;
	private int pressedRadius;
	private int progress;

	private int trackLeft;
	private int trackTop;
	
	private int trackRight;
	
	private int trackWidth;
	private Drawable dimDrawable;
	private Drawable fillDrawable;
	private Rect trackBounds;
	private Paint paint;
	private boolean dragging;
	
	private Group group;
	public DimViewIntensity(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	// Maps an x coordinate on the track to a progress value from 0 to 1000.
	private int progressAt(float x) {
		int result = 0;
		
		if (x < trackLeft) {
			result = 0;
		} else if (x > trackRight) {
			result = 1000;
		} else {
			// x is a float, so the division is not truncated: with trackLeft 100, trackRight 940
			// and x 520, the result is 1000 * 420 / 840 = 500.
			result = (int) (1000 * ((x - trackLeft) / (trackRight - trackLeft)));
		}
		
		return result;
	}
	
	private void updateThumb(int progress) {
		// Before the first measure there is no track, so only the progress value is kept.
		// onMeasure recomputes the bounds later.
		if (track == null) {
			return;
		}

		// With progress 500 and trackWidth 840 px, the thumb centre sits 420 px right of
		// trackLeft.
		float progressWidth = progress * trackWidth / 1000f;
		final float cx = trackLeft + progressWidth;
		final float cy = track.centerY();
		thumbBounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		pressedThumbBounds = new RectF(cx - pressedRadius, cy - pressedRadius, cx + pressedRadius, cy + pressedRadius);
		// The fill bounds are track-local because onDraw translates to trackLeft and trackTop. The
		// thumb bounds use view coordinates, because the thumb is drawn after the canvas is
		// restored.
		Rect filledAreaBounds = new Rect(trackBounds.left, trackBounds.top, trackBounds.left + (int)progressWidth, trackBounds.bottom);
		fillDrawable.setBounds(filledAreaBounds);
	}
	
	private int dpToPx(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
	
	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
	}
	
	
	private void moveTo(float x, float y) {
		int newMillis = progressAt(x);
		updateProgress(newMillis, true);
	}
	
	private boolean isTouchInside(float x, float y) {
		// Only the horizontal span counts, with 2 dp of slack on each side. The y value is
		// ignored.
		return trackLeft - dpToPx(2) <= x && x <= trackRight + dpToPx(2);
	}

	private int getDimLevel() {
		// Progress is scaled by 20 and clamped to the range 0 to DimSettings.MAX_LEVEL.
		int dim = getZoneProgress() * 20;
		if (dim < 0) {
			return 0;
		} else if (dim > DimSettings.MAX_LEVEL) {
			return DimSettings.MAX_LEVEL;
		}
		return dim;
	}
	
	private int getZoneProgress() {
		return progress;
	}
	
	private void updateProgress(int newProgress, boolean notifyListener) {
		// When the progress has not changed, the dim level is not sent again, so a move that stays
		// at the same x does nothing.
		if (newProgress != getZoneProgress()) {
			setZoneProgress(newProgress);
			if (notifyListener) {
				GroupDimmer.setDimLevel(group, getDimLevel());
			}
			updateThumb(newProgress);
			invalidate();
		}
	}
	
	private void refresh() {
		updateThumb(getZoneProgress());
		invalidate();
	}
	
	private void setZoneProgress(int zoneProgress) {
		this.progress = zoneProgress;
	}
	
	public void reset() {
		// Reset goes to the midpoint, 500, and asks GroupDimmer for its own reset instead of
		// sending a derived level.
		setZoneProgress(500);
		refresh();
		GroupDimmer.resetDimLevel(group);
	}
	
	public void setGroup(Group group) {
		this.group = group;
		resetIfGroupSet();
	}
	
	public void resetIfGroupSet() {
		if (group != null) {
			// Unlike reset, this method only moves the thumb and does not notify GroupDimmer.
			setZoneProgress(500);
			refresh();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int save = canvas.save();
		try {
			canvas.translate(trackLeft, trackTop);
			dimDrawable.draw(canvas);
			fillDrawable.draw(canvas);
			canvas.translate(-trackLeft, -trackTop);
		} finally {
			canvas.restoreToCount(save);
		}


		// While dragging, the thumb is drawn with the larger pressed radius.
		final RectF bounds = dragging ? pressedThumbBounds : thumbBounds;
		canvas.drawOval(bounds, paint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize;
		int heightSize;
		{
			widthSize = resolveSizeAndState(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec, 0);
			heightSize = resolveSizeAndState(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec, 0);
		}


		setMeasuredDimension(widthSize, heightSize);


		// The radii are a quarter and three tenths of the view height. For a height of 120, that
		// gives 30 and 36.
		radius = heightSize * 3 / 12;
		pressedRadius = heightSize * 3 / 10;

		
		final int hInset = widthSize / 20;
		final int vInset = heightSize / 4;
		// This rect is used for the thumb's vertical centre and as the marker that layout has
		// happened.
		track = new RectF(hInset, vInset, hInset + (widthSize - hInset * 2), vInset + (heightSize - vInset * 2));
		
		// The drawn track is a fixed 280 dp by 20 dp, centred in the view regardless of the inset
		// rect above.
		trackWidth = dpToPx(280);
		int height = dpToPx(20);
		
		trackLeft = (widthSize - trackWidth) / 2;
		trackTop = (heightSize - height) / 2;
		
		trackRight = trackLeft + trackWidth;
		
		trackBounds = new Rect(0, 0, trackWidth, height);
		dimDrawable = this.getResources().getDrawable(R.drawable.group_lamp_dim_unselected);
		fillDrawable = this.getResources().getDrawable(R.drawable.group_lamp_dim_filling);
		
		dimDrawable.setBounds(trackBounds);
		// The radius and track position may have changed, so the thumb and fill are recomputed
		// here.
		updateThumb(getZoneProgress());
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		int i;
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			i = event.getActionIndex();
			float x = event.getX(i);
			float y = event.getY(i);
			if (isTouchInside(x, y)) {
				dragging = true;
				// This stops a scrolling parent from taking over the gesture once a drag has begun
				// on the track.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			// Moves are ignored unless the press started inside the track span.
			if (dragging){
				moveTo(x, y);
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			if (dragging) {
				dragging = false;
				invalidate();
			}
			getParent().requestDisallowInterceptTouchEvent(false);
			break;

			
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (dragging) {
				dragging = false;
				// Redrawing here shrinks the thumb back to its normal radius.
				invalidate();
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			dragging = false;
			invalidate();
			break;
		}
		// The view consumes every event so that it keeps receiving the move and up events that
		// follow a press.
		return true;
	}
}
