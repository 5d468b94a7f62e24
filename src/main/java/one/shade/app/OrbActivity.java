/*
 * Shows one orb, looked up by the "orb_id" long extra, with its drawing handed to an
 * OrbVisualizer, and hosts a lamp-placement panel that opens and closes. Tapping the title, the
 * selection area or its text runs one shared listener. The placement_open flag decides whether
 * that click animates the panel open or shut, each change running ValueAnimators on minimum
 * heights for DURATION milliseconds. The visualizer is released in onDestroy before the superclass
 * call.
 */
package one.shade.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Orb;
import one.shade.app.view.OrbVisualizer;

public class OrbActivity extends AppCompatActivity {

    @Nullable
    private Orb orb;
    @Nullable
    private OrbVisualizer visualizer;
    /**
     * Starts false, so the first tap on any of the three views opens the panel.
     */
    private boolean placement_open = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orb);

        Intent intent = getIntent();
        long id = intent.getLongExtra("orb_id", -1);
        orb = SingletonHouse.getOrbFromGUID(id);
        setupPlacementPanel();
        setupButtons();
        createVisuals();
    }

    @Override
    protected void onDestroy() {
        visualizer.onDestroy();
        super.onDestroy();
    }

    private void setupButtons(){
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }
    private void setupPlacementPanel(){
        View title = findViewById(R.id.orb_lamp_type_title);
        View linearLayout = findViewById(R.id.orb_placement_background);
        View lightPlacement = findViewById(R.id.orb_lamp_type_selection);
        View text = findViewById(R.id.orb_lamp_type_text);
        View layout = findViewById(R.id.orb_lamp_type_container);

        View.OnClickListener listener = new View.OnClickListener() {
            // Lives in the listener, so the height measured when opening is the same offset used
            // when closing, whichever of the three views was tapped.
            public int textHeight = 0;
            @Override
            public void onClick(View v) {
            if (placement_open)
            {
                // Closing animates the background toward 220dp minus the saved text height, but
                // decreaseHeight keeps the minimum height at 220dp or above.
                int background_smallHeight = dpToPixels(220);
                int placementSmall_height = dpToPixels(0);
                decreaseSelectionHeight(lightPlacement, text, placementSmall_height);
                decreaseHeight(linearLayout,background_smallHeight, textHeight);
                layout.setVisibility(View.GONE);
                placement_open = false;
            }
            else {
                // The text is measured before it is hidden. With density 2 and a 40px text, the
                // background target is 700 - 40 = 660px and the selection grows to 260px.
                textHeight = text.getMeasuredHeight();
                int background_largeHeight = dpToPixels(350) - textHeight;
                int placementLarge_height = dpToPixels(130);
                text.setVisibility(View.INVISIBLE);
                increaseSelectionHeight(lightPlacement, layout, placementLarge_height);
                increaseHeight(linearLayout, background_largeHeight, textHeight);
                placement_open = true;
            }
            }
        };
        text.setOnClickListener(listener);
        lightPlacement.setOnClickListener(listener);
        title.setOnClickListener(listener);
    }

    static final int DURATION = 300;

    /**
     * Starts from the measured height minus offset, and only ever raises the minimum height, so
     * frames below the view's current measured height are skipped.
     */
    private void increaseHeight(@NonNull View target, int height, int offset)
    {
        int currentHeight = target.getMeasuredHeight() - offset;
        ValueAnimator anim = ValueAnimator.ofInt(currentHeight, height);
        anim.addUpdateListener(animation -> {
            int heightAnim = (Integer) animation.getAnimatedValue();
            if(heightAnim > target.getMeasuredHeight()) {
                target.setMinimumHeight(heightAnim);
            }
        });
        anim.setDuration(DURATION);
        anim.start();
    }

    /**
     * Animates toward height - offset, but the minimum height never drops below height.
     */
    private void decreaseHeight(@NonNull View target, int height, int offset)
    {
        // Example: with height 440 and offset 40 the animation runs to 400, but once frames fall
        // below 440 the minimum height stays at 440.
        int currentHeight = target.getMeasuredHeight();
        ValueAnimator anim = ValueAnimator.ofInt(currentHeight, height - offset);
        anim.addUpdateListener(animation -> {
            int heightAnim =(Integer) animation.getAnimatedValue();
            if (heightAnim >= height) {
                target.setMinimumHeight(heightAnim);
            }
            else{
                target.setMinimumHeight(height);
            }
        });
        anim.setDuration(DURATION);
        anim.start();
    }

    /**
     * Grows the selection's minimum height to the target value and makes the container visible
     * once the animation reaches that value.
     */
    private void increaseSelectionHeight(@NonNull View lightPlacement, @NonNull View target, int height)
    {
        int currentHeight = lightPlacement.getMeasuredHeight();
        ValueAnimator anim = ValueAnimator.ofInt(currentHeight, height);
        anim.addUpdateListener(animation -> {
            int heightAnim = (Integer) animation.getAnimatedValue();
            lightPlacement.setMinimumHeight(heightAnim);
            if(heightAnim >= height) {
                target.setVisibility(View.VISIBLE);
            }
        });
        anim.setDuration(DURATION);
        anim.start();
    }

    /**
     * Shrinks the selection's minimum height from its measured height to the given value; the
     * target's visibility is touched only on frames at or below 0.
     */
    private void decreaseSelectionHeight(@NonNull View lightPlacement, @NonNull View target, int height)
    {
        int currentHeight = lightPlacement.getMeasuredHeight();
        ValueAnimator anim = ValueAnimator.ofInt(currentHeight, height);
        anim.addUpdateListener(animation -> {
            int heightAnim =(Integer) animation.getAnimatedValue();
            lightPlacement.setMinimumHeight(heightAnim);
            if (heightAnim <= 0) {
                target.setVisibility(View.VISIBLE);
            }
        });
        anim.setDuration(DURATION);
        anim.start();
    }

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel; at density
     * 1.5, 130dp gives 195px.
     */
    private int dpToPixels(int dp)
    {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void createVisuals(){
        visualizer = new OrbVisualizer(orb, this);
        visualizer.createVisuals();
    }

}
