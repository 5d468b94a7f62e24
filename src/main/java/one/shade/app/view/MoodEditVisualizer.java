/*
 * Builds the title and mood bar for the mood edit screen of MoodEditActivity. A caller passes the
 * selected index, plus an Orb or Zone where needed. createVisuals then sets the title from the
 * call type and fills mood_bar_layout. For House it shows one dark icon and the name of the house
 * mood at that index; otherwise it adds one clickable icon per mood in the list. createVisuals
 * adds views without clearing the layout, so a rebuild needs removeVisuals first. replaceMoods
 * only changes the list used by the next build.
 */
package one.shade.app.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.shade.app.MoodEditActivity;
import one.shade.app.MoodEditActivity.CallType;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;

public class MoodEditVisualizer {
    private static final int HOUSE_MOOD_TEXT_SPACING = 6;
    private static final String HOUSE_MOODS_TITLE = "Edit mood";
    private static final int MOOD_SWITCH_LEFT_MARGIN = 15;

    private final CallType callType;
    private List<Mood> moods;
    /**
     * Rebuilt on each build; click handling resolves an icon to its mood through this map.
     */
    private Map<View, Mood> viewToMoodMap;
    private final MoodEditActivity activity;
    private Orb orb = null;
    private Zone zone = null;
    /**
     * For House this is a position in the house mood list; for other call types it is compared
     * with each Mood's own getMoodIndex.
     */
    private int selectedIndex;
    /**
     * The icon currently shown as selected; updateSelectedMood clears its state before selecting
     * another.
     */
    private View selectedView;
    private List<View> moodViews;

    public MoodEditVisualizer(MoodEditActivity activity, List<Mood> moods, CallType callType) {
        this.activity = activity;
        this.moods = moods;
        this.callType = callType;
    }

    public void createVisuals(int selectedIndex) {
        this.selectedIndex = selectedIndex;

        updateTitle();

        createDynamicControls();
    }

    /**
     * The Orb must be stored before delegating, because updateTitle reads its name for the Orb
     * call type.
     */
    public void createVisuals(int selectedIndex, Orb orb) {
        this.orb = orb;
        createVisuals(selectedIndex);
    }

    /**
     * The Zone is stored first for the same reason: updateTitle reads its name for the Zone call
     * type.
     */
    public void createVisuals(int selectedIndex, Zone zone) {
        this.zone = zone;
        createVisuals(selectedIndex);
    }

    public void removeVisuals() {
        LinearLayout moodLayout = activity.findViewById(R.id.mood_bar_layout);
        moodLayout.removeAllViews();
    }

    public void replaceMoods(List<Mood> moods) {
        this.moods = moods;
    }


    private void updateTitle() {
        TextView titleView = activity.findViewById(R.id.activity_title);
        // Any call type other than these three leaves the title unchanged.
        switch (callType) {
            case Orb:
                titleView.setText(orb.getName());
                break;
            case Zone:
                titleView.setText(zone.getName());
                break;
            case House:
                titleView.setText(R.string.wheel_template_title);
                break;
        }
    }

    private void createDynamicControls() {
        // Fresh map and list per build, so only icons from the latest build resolve to moods.
        viewToMoodMap = new HashMap<>();
        moodViews = new ArrayList<>();
        if (callType == CallType.House) {
            createMoodViews();
        } else {
            createMoodControls();
        }
    }

    private void createMoodViews() {
        LinearLayout moodLayout = activity.findViewById(R.id.mood_bar_layout);

        // Reads the house's own mood list, not this.moods, using selectedIndex as a list position.
        Mood mood = SingletonHouse.getHouse().getHouseMoods().get(selectedIndex);

        //ICON, dark
        ImageView moodIcon = new ImageView(activity);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        moodIcon.setLayoutParams(imageLayoutParams);
        moodIcon.setImageResource(IconUtil.getIconMoodDarkResourceId(mood.getIcon()));
        moodLayout.addView(moodIcon);

        TextView moodName = new TextView(activity);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // 6 dp of space separates the name from the icon, e.g. 12 px at density 2.0.
        textLayoutParams.leftMargin = dpToPixels(HOUSE_MOOD_TEXT_SPACING);
        moodName.setLayoutParams(textLayoutParams);
        moodName.setText(mood.getName());
        moodName.setTextColor(Color.WHITE);
        moodName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        moodName.setMaxLines(1);
        moodLayout.addView(moodName);
    }

    private void createMoodControls() {

        LinearLayout moodLayout = activity.findViewById(R.id.mood_bar_layout);

        boolean first = true;
        for (Mood mood : moods) {
            ImageView moodIcon = new ImageView(activity);
            moodIcon.setImageResource(IconUtil.getIconMoodDarkResourceId(mood.getIcon()));
            // Only icons after the first get 15 dp of left padding, which spaces them apart.
            if (first) first = false;
            else moodIcon.setPadding(dpToPixels(MOOD_SWITCH_LEFT_MARGIN), 0, 0, 0);

            int currentMoodIndex = mood.getMoodIndex();
            // Matching uses the mood's own index rather than its loop position; if no mood
            // matches, no icon is marked selected here.
            if (currentMoodIndex == selectedIndex) {
                moodIcon.setSelected(true);
                selectedView = moodIcon;
            }

            moodIcon.setOnClickListener(view -> processMoodClick(view));

            moodLayout.addView(moodIcon);
            viewToMoodMap.put(moodIcon, mood);
            moodViews.add(moodIcon);
        }
    }

    private void processMoodClick(View view) {
        // Yields null for views not registered in the current build, and those clicks are ignored.
        Mood mood = viewToMoodMap.get(view);

        if (mood != null) {
            updateSelectedMood(view, mood);
        }
    }

    private void updateSelectedMood(View view, Mood mood) {
        // A click on the already selected icon does nothing, so moodChange fires only when the
        // selection really changes.
        if (view != selectedView) {
            if (selectedView != null) selectedView.setSelected(false);
            view.setSelected(true);
            selectedView = view;
            activity.moodChange(mood);
        }
    }

    private int dpToPixels(int dp) {
        // Rounds to the nearest pixel, e.g. 15 dp at density 1.5 gives 22.5, which rounds to 23.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private FrameLayout.LayoutParams basicLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
