/*
 * Builds the settings screen for one feature of one orb by adding views in code to the activity's
 * frame layout. createVisuals has to run first: it finds the frame layout, then adds the orb name
 * and the controls for the feature's type. Each view is placed with absolute top and left margins
 * in dp, turned into pixels through the display density, so the offset constants set the whole
 * layout. Demo adds a background, a cycle-time field and an easing-speed picker; eco mode adds a
 * background and a dim-percentage picker.
 */
package one.shade.app.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import one.shade.app.FeaturesActivity;
import one.shade.app.R;
import one.shade.app.model.core.Feature;
import one.shade.app.model.core.Orb;

public class FeatureVisualizer {
    /**
     * Sizes and offsets here are in dp; margins pass through dpToPixels, and text sizes go to
     * setTextSize as dip.
     */
    private static final int FEATURE_TEXT_SIZE = 18;
    private static final int FEATURE_TEXT_LEFT = 40;
    private static final int FEATURE_TEXT_OFFSET = 19;
    private static final int FEATURE_TEXT_WIDTH = 200;
    private static final int FEATURE_SWITCH_OFFSET = 19;
    private static final int FEATURE_SWITCH_LEFT = 240;

    private static final int ZONE_ORB_TEXT_SIZE = 16;
    private static final int ZONE_ORB_TEXT_WIDTH = 200;
    private static final int ZONE_ORB_OFFSET = 0;
    private static final int FEATURE_LEFT = 11;
    /**
     * Top of the feature block, 64 dp down, below the orb name placed at ZONE_ORB_OFFSET +
     * ZONE_ORB_TEXT_OFFSET = 3 dp.
     */
    private static final int FEATURE_OFFSET = 64;
    private static final int ZONE_ORB_TEXT_OFFSET = 3;
    private final Orb orb;
    private final Feature feature;
    private final FeaturesActivity activity;
    /**
     * Null until createVisuals sets it; every private builder adds its views to it, so none may
     * run before createVisuals.
     */
    private FrameLayout scrollFrameLayout;

    public FeatureVisualizer(Orb orb, Feature feature, FeaturesActivity activity) {
        this.orb = orb;
        this.feature = feature;
        this.activity = activity;
    }

    public void createVisuals() {
        // The activity's layout must contain a FrameLayout with id frame_layout; another view type
        // makes the cast throw ClassCastException, and a missing view leaves this null so the
        // first addView throws NullPointerException.
        scrollFrameLayout = (FrameLayout) activity.findViewById(R.id.frame_layout);

        // Views are added in order, and a FrameLayout draws later children over earlier ones where
        // they overlap.
        this.createOrbVisuals();

        this.createFeatureVisuals();
    }

    private void createOrbVisuals() {
        // create text
        TextView nameView = new TextView(activity);
        nameView.setText(orb.getName());
        nameView.setTextColor(Color.GRAY);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ZONE_ORB_TEXT_SIZE);
        nameView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Full width plus centered text keeps the name centered across the frame whatever its
        // length.
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Places the name 0 + 3 = 3 dp from the top.
        params.topMargin = dpToPixels(ZONE_ORB_OFFSET + ZONE_ORB_TEXT_OFFSET);
        scrollFrameLayout.addView(nameView, params);
    }

    private void createFeatureVisuals() {
        // A type not listed falls to the empty default and adds nothing below the name; a null
        // type throws NullPointerException at the switch.
        switch (feature.getType()) {
            case DEMO:
                this.createVisualsDemo();
                break;
            case ECO_MODE:
                this.createVisualsEcoMode();
                break;
            case NIGHT_FALL:
                this.createVisualsNightFall();
                break;
            case SCHEDULE:
                this.createVisualsSchedule();
                break;
            case SUNRISE:
                this.createVisualsSunrise();
                break;
            case VACATION:
                this.createVisualsVacation();
                break;
            default:
        }
    }

    private void createVisualsVacation() {

    }

    private void createVisualsSunrise() {


    }

    private void createVisualsSchedule() {


    }

    private void createVisualsNightFall() {


    }

    private void createVisualsEcoMode() {
        // The eco mode block starts at the standard 64 dp feature offset.
        this.createDimPercentage(FEATURE_OFFSET);
    }

    private void createVisualsDemo() {
        // create background
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.feature_demo_background);
        FrameLayout.LayoutParams params = basicLayoutParams();
        params.topMargin = dpToPixels(FEATURE_OFFSET);
        params.leftMargin = dpToPixels(FEATURE_LEFT);
        scrollFrameLayout.addView(image, params);

        TextView timerTextView = new TextView(activity);
        timerTextView.setText("Cycle time in seconds");
        timerTextView.setTextColor(Color.WHITE);
        timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FEATURE_TEXT_SIZE);
        LayoutParams timerTextParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The label sits 64 + 19 = 83 dp down and 40 dp in from the left.
        timerTextParams.topMargin = dpToPixels(FEATURE_OFFSET + FEATURE_TEXT_OFFSET);
        timerTextParams.leftMargin = dpToPixels(FEATURE_TEXT_LEFT);
        scrollFrameLayout.addView(timerTextView, timerTextParams);
        EditText timerEditText = new EditText(activity);
        timerEditText.setText("10");
        timerEditText.setTextColor(Color.WHITE);
        timerEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FEATURE_TEXT_SIZE);
        LayoutParams timerEditParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The field sits 4 dp higher than the label, at 79 dp, and starts 240 - 10 = 230 dp from
        // the left with a 12 dp right margin.
        timerEditParams.topMargin = dpToPixels(FEATURE_OFFSET + FEATURE_TEXT_OFFSET - 4);
        timerEditParams.leftMargin = dpToPixels(FEATURE_SWITCH_LEFT - 10);
        timerEditParams.rightMargin = dpToPixels(12);
        scrollFrameLayout.addView(timerEditText, timerEditParams);

        // create easing speed text
        TextView addImageText = new TextView(activity);
        addImageText.setText("Easing speed");
        addImageText.setTextColor(Color.WHITE);
        addImageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FEATURE_TEXT_SIZE);
        addImageText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LayoutParams addImageTextParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The easing label sits 64 + 69 = 133 dp down, centered across the full width.
        addImageTextParams.topMargin = dpToPixels(FEATURE_OFFSET + 69);
        scrollFrameLayout.addView(addImageText, addImageTextParams);
        // Range 10 to 400 with 50 showing at first, placed 64 + 106 = 170 dp down and 150 dp from
        // the left.
        NumberPicker listPicker = new NumberPicker(activity);
        listPicker.setMinValue(10);
        listPicker.setMaxValue(400);
        listPicker.setValue(50);
        FrameLayout.LayoutParams addImageParams = basicLayoutParams();
        addImageParams.topMargin = dpToPixels(FEATURE_OFFSET + 106);
        addImageParams.leftMargin = dpToPixels(150);
        scrollFrameLayout.addView(listPicker, addImageParams);
    }

    /**
     * Adds the eco mode background, a centered label at offset + 19 dp and a 0 to 100 picker
     * starting at 50 at offset + 56 dp, 150 dp from the left; with offset 64 these land at 83 and
     * 120 dp.
     */
    private void createDimPercentage(int offset) {
        // create background
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.feature_ecomode_background);
        FrameLayout.LayoutParams params = basicLayoutParams();
        params.topMargin = dpToPixels(offset);
        params.leftMargin = dpToPixels(FEATURE_LEFT);
        scrollFrameLayout.addView(image, params);

        // create dimming text
        TextView dimView = new TextView(activity);
        dimView.setText("Dim percentage");
        dimView.setTextColor(Color.WHITE);
        dimView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FEATURE_TEXT_SIZE);
        dimView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LayoutParams dimViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        dimViewParams.topMargin = dpToPixels(offset + FEATURE_TEXT_OFFSET);
        scrollFrameLayout.addView(dimView, dimViewParams);

        NumberPicker dimPercNumberPicker = new NumberPicker(activity);
        dimPercNumberPicker.setMinValue(0);
        dimPercNumberPicker.setMaxValue(100);
        dimPercNumberPicker.setValue(50);
        FrameLayout.LayoutParams dimPercNumberPickerParams = basicLayoutParams();
        dimPercNumberPickerParams.topMargin = dpToPixels(offset + 56);
        dimPercNumberPickerParams.leftMargin = dpToPixels(150);
        scrollFrameLayout.addView(dimPercNumberPicker, dimPercNumberPickerParams);
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, 83 dp at
     * density 2.0 gives 166 px, and at 1.5 gives 124.5, rounded to 125.
     */
    private int dpToPixels(int dpValue) {
        float scale = activity.getResources().getDisplayMetrics().density;
        int pixelsValue = (int) Math.round(dpValue * scale);
        return pixelsValue;
    }

    /**
     * Wrap-content size in both directions; callers set only the margins they need.
     */
    private LayoutParams basicLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
