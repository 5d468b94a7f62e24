/*
 * Drives the house mood editor inside a given view: a bar of mood icons, a name field, an icon
 * spinner and modify, delete and reset buttons. createVisuals only finds the widgets and wires the
 * listeners. The icons appear after refreshMoodsChange, which clears mood_bar_layout and adds one
 * icon per house mood, selecting the house's current mood index. Selecting an icon records its
 * list position as the current mood index and loads its name and icon into the editor. Name and
 * spinner edits write into the selected Mood and save through StorageUtil.
 */
package one.shade.app.view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.shade.app.MoodEditActivity;
import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.Mood;
import one.shade.app.model.storage.StorageUtil;

public class MoodsVisualizer {
    private final Activity activity;
    private final View view;
    /**
     * The selected icon; name edits, spinner changes, delete and modify all act on the Mood that
     * this view maps to.
     */
    private ImageView selectedMoodView;
    private Map<View, Mood> viewToMoodMap;
    private Spinner iconSpinner;
    private EditText nameEditText;
    private View modifyMoodButton;
    private View deleteMoodButton;
    private View factoryResetButton;
    /**
     * Together with moodViewToIndexMap, links each icon to its list position both ways; both maps
     * are cleared and refilled with viewToMoodMap on each rebuild.
     */
    private Map<Integer, View> indexToMoodViewMap;
    private Map<View, Integer> moodViewToIndexMap;

    /**
     * With more moods than this, initScrollPosition brings the selected icon into view.
     */
    private static final int MOOD_COUNT_BEFORE_SCROLL = 8;
    private static final int MOOD_SPACING = 12;
    private static final int MOOD_SLIGHT_SCROLL = 5;
    private View scrollView;
    LinearLayout moodLayout;

    public MoodsVisualizer(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void createVisuals() {
        iconSpinner = view.findViewById(R.id.mood_icon_spinner);
        nameEditText = view.findViewById(R.id.moods_name_edit);
        moodLayout = view.findViewById(R.id.mood_bar_layout);
        scrollView = view.findViewById(R.id.mood_bar_layout_scrollview);

        viewToMoodMap = new HashMap<>();
        indexToMoodViewMap = new HashMap<>();
        moodViewToIndexMap = new HashMap<>();

        populateSpinner();

        setupNameEdit();

        setupButtons();
    }

    private void setupButtons() {
        modifyMoodButton = view.findViewById(R.id.house_modify_mood);
        deleteMoodButton = view.findViewById(R.id.house_delete_mood);
        factoryResetButton = view.findViewById(R.id.house_factory_reset);

        modifyMoodButton.setOnClickListener(v -> modifyMoodClick());
        deleteMoodButton.setOnClickListener(v -> deleteMoodClick());
        factoryResetButton.setOnClickListener(v -> factoryResetClick());
    }

    private void setupNameEdit() {
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        nameEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (editorActionIsDone(actionId) || keyEventIsEnter(keyEvent)) {
                moodNameChanged();
            }
            return false;
        });
    }

    private boolean keyEventIsEnter(KeyEvent keyEvent) {
        // Only the key-down of Enter counts, so one press is handled once.
        return keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Assumes an icon is selected, since the mood is used without a null check. Saves only when
     * the text differs; empty text becomes the default name for the mood's icon and is written
     * back into the field.
     */
    private void moodNameChanged() {
        String name = nameEditText.getText().toString();
        Mood mood = viewToMoodMap.get(selectedMoodView);
        if (!name.equals(mood.getName())) {
            if (name.isEmpty()) {
                name = activity.getString(IconUtil.getDefaultMoodNameRes(mood.getIcon()));
                nameEditText.setText(name);
            }
            mood.setName(name);
            StorageUtil.save();
        }
    }

    private void populateSpinner() {

        // The order of entries in mood_icon_names must match the position tables in
        // moodToSpinnerIndex and spinnerIndexToIconMood.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.mood_icon_names, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iconSpinner.setAdapter(arrayAdapter);

        iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerClick(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void spinnerClick(int position) {
        IconMood iconMood = spinnerIndexToIconMood(position);
        Mood mood = viewToMoodMap.get(selectedMoodView);
        // onItemSelected also fires when updateMoodInfo sets the selection from code. The position
        // comparison stops that from saving an unchanged mood, also one whose icon has no position
        // of its own, such as DEFAULT. mood is null while no icon is selected.
        if (mood != null && moodToSpinnerIndex(mood) != position) {
            mood.setIcon(iconMood);
            // The bar uses the normal icon resource, while MoodEditVisualizer uses the dark one.
            selectedMoodView.setImageResource(IconUtil.getIconMoodResourceId(iconMood));
            StorageUtil.save();
        }
    }


    private void createMoods() {

        List<Mood> moods = SingletonHouse.getHouse().getHouseMoods();
        viewToMoodMap.clear();
        indexToMoodViewMap.clear();
        moodViewToIndexMap.clear();

        // The current mood index is compared with the list position, counted from 0. Past the end,
        // as after deleting the last mood, the last mood is selected.
        int selectedMoodIndex = Math.min(SingletonHouse.getHouse().getCurrentMoodIndex(), moods.size() - 1);

        // first only controls spacing: every icon but the first gets a left margin.
        boolean first = true;
        int index = 0;
        for (Mood mood : moods) {
            // Example: with 3 moods and a current index of 5, selectedMoodIndex is 2, so the third
            // icon is selected; an empty list gives -1 and selects none.
            createMoodIcon(mood, moodLayout, first, index == selectedMoodIndex, index);
            first = false;
            index++;
        }

        initScrollPosition();
    }

    public void initScrollPosition() {
        // Asks the icon's parent chain to focus the selected icon, which lets an enclosing scroll
        // container bring it into view.
        if(SingletonHouse.getHouse().getHouseMoods().size() > MOOD_COUNT_BEFORE_SCROLL) {
            if (selectedMoodView != null && selectedMoodView.getParent() != null) {
                selectedMoodView.getParent().requestChildFocus(selectedMoodView, selectedMoodView);
            }
        }
    }

    private void createMoodIcon(Mood mood, LinearLayout moodLayout, boolean first, boolean isSelected, int index) {

        ImageView moodIcon = new ImageView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 12 dp between neighbouring icons.
        if (!first) layoutParams.leftMargin = dpToPixels(MOOD_SPACING);
        if (isSelected) {
            // Set before updateMoodInfo, so listeners fired from there see the new icon as
            // selected.
            selectedMoodView = moodIcon;

            updateMoodInfo(mood);
            moodIcon.setSelected(true);
        }
        moodIcon.setLayoutParams(layoutParams);
        moodIcon.setImageResource(IconUtil.getIconMoodResourceId(mood.getIcon()));

        moodLayout.addView(moodIcon);
        viewToMoodMap.put(moodIcon, mood);
        indexToMoodViewMap.put(index, moodIcon);
        moodViewToIndexMap.put(moodIcon, index);

        moodIcon.setOnClickListener(view -> processMoodClick(view));
    }

    private void updateMoodInfo(Mood mood) {
        nameEditText.setText(mood.getName());
        iconSpinner.setSelection(moodToSpinnerIndex(mood), true);
    }

    private void deleteMoodClick() {
        // Counts the icons of the current build; deleting is refused while only one remains, so
        // this button never empties the list.
        if (viewToMoodMap.size() > 1) {
            Mood mood = viewToMoodMap.get(selectedMoodView);
            deleteMood(mood);
        } else {
            Toast.makeText(activity, "Cannot delete all moods", Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteMood(Mood mood) {
        // Remove, save, then rebuild; createMoods clamps the current index if it now points past
        // the end.
        SingletonHouse.getHouse().houseMoodRemove(mood);
        StorageUtil.save();
        refreshMoodsChange();
    }

    public void refreshMoodsChange() {
        LinearLayout moodLayout = view.findViewById(R.id.mood_bar_layout);
        moodLayout.removeAllViews();
        createMoods();
    }

    private void factoryResetClick() {
        SingletonHouse.getHouse().resetToDefaultHouseMoods();
        // Rebuilds the bar from the reset list, reselecting by the house's current mood index.
        refreshMoodsChange();
    }

    private void modifyMoodClick() {
        // Commits text typed without pressing Done before the edit screen opens.
        moodNameChanged();
        Intent intent = new Intent(activity, MoodEditActivity.class);
        intent.putExtra("call_type", MoodEditActivity.INTENT_CALL_TYPE_HOUSE);
        // Passes the mood's own index, not its position in the bar.
        intent.putExtra("mood_index", viewToMoodMap.get(selectedMoodView).getMoodIndex());
        // The new screen scales up from the full bounds of the modify button.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(modifyMoodButton, 0, 0, modifyMoodButton.getWidth(), modifyMoodButton.getHeight());

        ActivityCompat.startActivity(activity, intent, options == null ? null : options.toBundle());
    }

    private boolean editorActionIsDone(int actionId) {
        // A Search action counts as done too.
        return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH;
    }

    private int moodToSpinnerIndex(Mood mood) {
        // Icons missing from the switch keep 1, e.g. DEFAULT maps to position 1, the same as BOOK.
        int index = 1;
        switch (mood.getIcon()) {
            case APPLE:
                index = 0;
                break;
            case BOOK:
                index = 1;
                break;
            case CANDLELIGHT:
                index = 2;
                break;
            case CLOTHES:
                index = 3;
                break;
            case COFFEE:
                index = 4;
                break;
            case COMPUTER:
                index = 5;
                break;
            case DINNER:
                index = 6;
                break;
            case ENERGIZE:
                index = 7;
                break;
            case KITCHEN:
                index = 8;
                break;
            case NIGHT:
                index = 9;
                break;
            case PARTY:
                index = 10;
                break;
            case PLAY:
                index = 11;
                break;
            case BEDTIME:
                index = 12;
                break;
            case SUN:
                index = 13;
                break;
            case OFF:
                index = 14;
                break;
        }
        return index;
    }

    private IconMood spinnerIndexToIconMood(int index) {
        // Inverse of moodToSpinnerIndex for positions 0 to 14; any other position gives DEFAULT.
        // The round trip is not exact for DEFAULT: it goes to position 1 and comes back as BOOK.
        IconMood mood;
        switch (index) {
            case 0:
                mood = IconMood.APPLE;
                break;
            case 1:
                mood = IconMood.BOOK;
                break;
            case 2:
                mood = IconMood.CANDLELIGHT;
                break;
            case 3:
                mood = IconMood.CLOTHES;
                break;
            case 4:
                mood = IconMood.COFFEE;
                break;
            case 5:
                mood = IconMood.COMPUTER;
                break;
            case 6:
                mood = IconMood.DINNER;
                break;
            case 7:
                mood = IconMood.ENERGIZE;
                break;
            case 8:
                mood = IconMood.KITCHEN;
                break;
            case 9:
                mood = IconMood.NIGHT;
                break;
            case 10:
                mood = IconMood.PARTY;
                break;
            case 11:
                mood = IconMood.PLAY;
                break;
            case 12:
                mood = IconMood.BEDTIME;
                break;
            case 13:
                mood = IconMood.SUN;
                break;
            case 14:
                mood = IconMood.OFF;
                break;
            default:
                mood = IconMood.DEFAULT;
                break;
        }
        return mood;
    }

    private int dpToPixels(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private void processMoodClick(@NonNull View view) {
        Mood mood = viewToMoodMap.get(view);

        // Ignores views from other builds and clicks on the icon already selected;
        // selectedMoodView must be set here, since it gets deselected.
        if (mood != null && view != selectedMoodView) {
            if (view instanceof ImageView) {
                selectedMoodView.setSelected(false);
                view.setSelected(true);
                selectedMoodView = (ImageView) view;
                // The stored value is the list position, which createMoods later compares with the
                // current mood index.
                Integer moodIndex = moodViewToIndexMap.get(view);
                if (moodIndex != null) {
                    SingletonHouse.getHouse().setCurrentMoodIndex(moodIndex);
                }
                updateMoodInfo(mood);
            }
        }
    }
}
