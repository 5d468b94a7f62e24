/*
 * Builds and updates a settings screen for one zone inside a given view. The screen has a row of
 * small zone tiles taken from the house's sorted zones, followed by an add tile. It also has a bar
 * of mood icons for the current zone, name and icon editors, a delete button and a connection
 * switch. The constructor wires the fixed widgets. createVisuals builds the dynamic rows and
 * subscribes to zone changes, and onDestroy removes both model listeners. Generated views are
 * mapped back to their zones and moods through view-keyed maps, which are rebuilt by each
 * revisualize on the UI thread.
 */
package one.shade.app.view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import one.shade.app.MoodEditActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.BLEControl;
import one.shade.app.control.Action;
import one.shade.app.control.IModelListener;
import one.shade.app.control.ModelChange;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;

public class ZoneSettingsVisualizer {
    /**
     * The text size is in sp; the other sizes below are in dp and pass through dpToPixels before
     * use.
     */
    private static final int ZONE_BIG_ICON_TEXT_SIZE = 14;
    private static final int ZONE_BIG_ICON_TEXT_OFFSET = 16;
    private static final int ZONE_SMALL_LAYOUT_HEIGHT = 48;
    public static final String TAG = "RoomVisualizer";
    private static final int ZONE_SMALL_LAYOUT_WIDTH = 120;
    private static final int ZONE_SMALL_LAYOUT_SPACING = 12;
    private static final int ZONE_SWITCH_LEFT_MARGIN = 15;
    /**
     * Kept so onDestroy can unregister this CONNECTION_CHANGE listener; zoneChangeListener plays
     * the same role for ORB_ZONE_CHANGE.
     */
    private IModelListener listener;
    private IModelListener zoneChangeListener;

    /**
     * The creation dialog widgets are replaced each time showZoneCreateDialog runs, so they always
     * refer to the most recently shown dialog.
     */
    private AlertDialog roomCreationDialog;
    private EditText roomCreationNameTextView;
    private ImageView roomCreationGroupIcon;
    private Spinner roomCreationGroupIconSpinner;

    private final View view;

    private LinearLayout zonesListLayout;
    private LinearLayout moodBarLayout;
    /**
     * The zone whose moods and fields are shown; it becomes null when repickZone finds no zones,
     * and then the settings contents are hidden.
     */
    private Zone zone;
    final Activity activity;
    /**
     * Only createZoneControls adds entries, one per zone shown, and the map is reset only by
     * createDynamicControls, so entries for earlier zones stay until the next full rebuild.
     */
    private Map<Zone, List<View>> zoneToMoodViews;

    //high-level view objects
    private Collection<View> zoneViews;
    /**
     * These maps turn the clicked tile image or mood icon back into its model object inside the
     * click handlers.
     */
    private Map<View, Zone> viewToZoneMap;
    private Map<View, Mood> viewToMoodMap;
    private EditText groupNameEdit;
    private Spinner groupIconSpinner;
    private View deleteButton;

    /**
     * Activity.runOnUiThread runs the work at once when already on the UI thread, otherwise it
     * posts it.
     */
    final View.OnClickListener onMoodClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.runOnUiThread(() -> processMoodClick(view));
        }
    };


    /**
     * The tile image currently marked selected; it is null until createZones builds the tile that
     * equals the current zone.
     */
    private View selectedZoneView;

    private final View.OnClickListener onZoneClicker = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            activity.runOnUiThread(() -> processZoneClick(view));
        }
    };
    private final View.OnClickListener onAddZoneClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.runOnUiThread(ZoneSettingsVisualizer.this::processAddZoneClick);
        }
    };

    /**
     * Only the fixed widgets are wired here; the zone tiles and mood bar appear after
     * createVisuals is called.
     */
    public ZoneSettingsVisualizer(Zone zone, Activity activity, View view) {
        this.zone = zone;
        this.activity = activity;
        this.view = view;
        fetchViews();
        setupConnectionButton();
    }

    /**
     * The view must contain all five ids, since listeners are attached to each result straight
     * away.
     */
    private void fetchViews() {
        zonesListLayout = view.findViewById(R.id.zones_small_icon_list);
        moodBarLayout = view.findViewById(R.id.zone_mood_bar_layout);
        deleteButton = view.findViewById(R.id.zone_delete_button);
        groupNameEdit = view.findViewById(R.id.group_name_edit);
        groupIconSpinner = view.findViewById(R.id.group_icon_spinner);

        deleteButton.setOnClickListener(view -> deleteClick());
        groupNameEdit.setOnEditorActionListener((view, actionId, keyEvent) -> groupNameAction(actionId, keyEvent));
        // A spinner reports selections made in code as well, so the setSelection in updateFields
        // also reaches groupIconChange.
        groupIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                groupIconChange(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setupConnectionButton() {
        Switch connectedSwitch = view.findViewById(R.id.connected_switch);
        connectedSwitch.setOnCheckedChangeListener((compoundButton, checked) -> connectedSwitchChange(compoundButton, checked));
        boolean connected = SingletonHouse.getConnected();
        connectedSwitch.setChecked(connected);
        // The switch listener is set before this, so a programmatic setChecked that changes the
        // state also calls userForcedConnect or userForcedDisconnect. That happens at construction
        // when already connected. A CONNECTION_CHANGE event sets the switch with the listener
        // detached, so it calls neither.
        listener = Action.addModelListener(ModelChange.CONNECTION_CHANGE, (modelChange, value, eventOrigin) -> {
            if (connectedSwitch == null)
                return;

            // Values that are not Boolean are ignored; the house state is updated on the calling
            // thread, and only the switch update is posted to the UI thread.
            if (value instanceof Boolean) {
                boolean b = (boolean) value;
                SingletonHouse.setConnected(b);
                activity.runOnUiThread(() -> {
                    connectedSwitch.setOnCheckedChangeListener(null);
                    connectedSwitch.setChecked(b);
                    connectedSwitch.setOnCheckedChangeListener((compoundButton, checked) -> connectedSwitchChange(compoundButton, checked));
                });
            }
        });
    }

    /**
     * Maps the switch state onto a forced BLE connect or disconnect.
     */
    private void connectedSwitchChange(CompoundButton compoundButton, boolean checked) {
        if(checked) {
            BLEControl.userForcedConnect();
        } else {
            BLEControl.userForcedDisconnect();
        }
    }

    /**
     * Saves only when the icon really changes, so the selection updateFields makes for the zone's
     * current icon writes nothing.
     */
    private void groupIconChange(int position) {
        IconZone iconZone = IconUtil.getZoneIconFromSpinnerIndex(position);

        if(!zone.getIcon().equals(iconZone)) {
            zone.setIcon(iconZone);
            StorageUtil.save();
        }
    }

    /**
     * Only the Done action is consumed. The empty check runs after the comparison with the current
     * name, so clearing the field of a zone named "Kitchen" gives "" != "Kitchen", stores the
     * default name for its icon, and rebuilds the screen so the tile label and edit text show it.
     */
    private boolean groupNameAction(int actionId, KeyEvent keyEvent) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            String name = groupNameEdit.getText().toString();
            if(!name.equals(zone.getName())) {
                if(name.isEmpty()) {
                    name = activity.getString(IconUtil.getGroupDefaultName(zone.getIcon()));
                }
                zone.setName(name);
                StorageUtil.save();
                closeSoftInput();
                revisualize();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides the keyboard using the window token of the whole settings view rather than the edit
     * field.
     */
    private void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Call once per instance: each call overwrites zoneChangeListener, and onDestroy removes only
     * the stored one.
     */
    public void createVisuals() {
        createDynamicControls();

        // Any zone change from the model rebuilds both dynamic rows.
        zoneChangeListener = Action.addModelListener(ModelChange.ORB_ZONE_CHANGE,
                (modelChange, value, eventOrigin) -> ZoneSettingsVisualizer.this.revisualize());
    }

    public void onDestroy() {
        Action.removeModelListener(ModelChange.CONNECTION_CHANGE, listener);
        Action.removeModelListener(ModelChange.ORB_ZONE_CHANGE, zoneChangeListener);
    }

    private void clearDynamicLayouts() {
        zonesListLayout.removeAllViews();
        moodBarLayout.removeAllViews();
    }

    /**
     * Fresh maps drop every view from the previous build, so clicks on stale views find no zone or
     * mood.
     */
    private void createDynamicControls() {
        viewToMoodMap = new HashMap<>();
        viewToZoneMap = new HashMap<>();
        zoneToMoodViews = new HashMap<>();
        zoneViews = new HashSet<>();

        if(zone != null) {
            createZones();
            createZoneControls();

            updateFields();
        } else {
            view.findViewById(R.id.settings_contents).setVisibility(View.GONE);
        }
    }

    /**
     * The spinner index comes from the zone's icon, so the name and icon editors follow whichever
     * zone is current.
     */
    private void updateFields() {
        if(zone.canBeDeleted()) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        groupNameEdit.setText(zone.getName());
        groupIconSpinner.setSelection(IconUtil.groupIconToIndex(zone.getIcon()));
    }

    /**
     * The first zone gets no spacing, and the add tile is always appended after the last zone
     * tile.
     */
    private void createZones() {
        selectedZoneView = null;

        Iterator<Zone> zoneIterator = SingletonHouse.getSortedZones().iterator();
        boolean first = true;
        while (zoneIterator.hasNext()) {
            Zone next = zoneIterator.next();
            createZone(next, zonesListLayout, first);
            first = false;
        }

        createAddZoneView();
    }

    /**
     * The add tile reuses the tile background at half opacity (128 of 255) with the same left
     * spacing as later tiles.
     */
    private void createAddZoneView() {
        ImageView addImageView = new ImageView(activity);
        addImageView.setImageResource(R.drawable.background_zone_small_icon);
        addImageView.setPadding(dpToPixels(ZONE_SMALL_LAYOUT_SPACING), 0, 0, 0);
        addImageView.setImageAlpha(128);
        addImageView.setOnClickListener(onAddZoneClicker);
        zonesListLayout.addView(addImageView);
    }

    /**
     * The tile is marked selected when its zone equals the current zone.
     */
    private void createZone(Zone zone, LinearLayout list, boolean first) {
        RelativeLayout layout = createZoneLayout(list, first);
        zoneSmallIconBackgroundView(zone, layout, zone.equals(this.zone));
        zoneSmallIconText(zone, layout);
    }

    /**
     * At a density of 2.0, the first tile is 120 dp = 240 px wide. A later tile is 132 dp = 264 px
     * with 24 px of left padding, so its content stays 240 px.
     */
    private RelativeLayout createZoneLayout(ViewGroup layout, boolean first) {
        // every zone after the first gets extra width taken up by left padding as spacing
        int width = ZONE_SMALL_LAYOUT_WIDTH;
        if(!first) {
            width += ZONE_SMALL_LAYOUT_SPACING;
        }

        RelativeLayout zoneLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(dpToPixels(width), dpToPixels(ZONE_SMALL_LAYOUT_HEIGHT));
        if(!first) {
            zoneLayout.setPadding(dpToPixels(ZONE_SMALL_LAYOUT_SPACING), 0, 0, 0);
        }
        layout.addView(zoneLayout, relativeParams);

        return zoneLayout;
    }

    /**
     * The image, not its RelativeLayout, is the key in viewToZoneMap and carries the click
     * listener, so processZoneClick receives this image.
     */
    private void zoneSmallIconBackgroundView(Zone zone, ViewGroup layout, boolean selectedZone) {
        ImageView zoneImage = new ImageView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        zoneImage.setImageResource(R.drawable.background_zone_small_icon);
        zoneImage.setSelected(selectedZone);
        if(selectedZone) {
            selectedZoneView = zoneImage;
        }

        viewToZoneMap.put(zoneImage, zone);
        zoneImage.setOnClickListener(onZoneClicker);

        layout.addView(zoneImage, params);
    }

    /**
     * Label is pushed down 16 dp inside the tile and kept to one line, with long names cut with an
     * ellipsis at the end.
     */
    private void zoneSmallIconText(Zone zone, RelativeLayout layout) {
        TextView textView = new TextView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        textView.setLayoutParams(params);
        textView.setPadding(0, dpToPixels(ZONE_BIG_ICON_TEXT_OFFSET), 0, 0);
        textView.setText(zone.getName());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ZONE_BIG_ICON_TEXT_SIZE);

        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(1);

        layout.addView(textView, params);
    }

    /**
     * Safe to call from model listener callbacks because the clear and rebuild are posted to the
     * UI thread together.
     */
    private void revisualize() {
        activity.runOnUiThread(() -> {
            clearDynamicLayouts();
            createDynamicControls();
        });
    }

    /**
     * Falls back to the first zone in sorted order, or to null when the house has none.
     */
    private void repickZone() {
        SortedSet<Zone> sortedZones = SingletonHouse.getSortedZones();

        if(sortedZones.isEmpty()) {
            zone = null;
        } else {
            zone = sortedZones.first();
        }

        revisualize();
    }

    /**
     * Requires a non-null zone. It adds one icon per mood in list order, with every icon after the
     * first padded 15 dp on the left and all of them scaled to 90%.
     */
    private void createZoneControls() {
        LinearLayout layout = moodBarLayout;
        List<View> moodViews = new ArrayList<>();
        zoneToMoodViews.put(zone, moodViews);
        boolean first = true;
        Iterator<Mood> moodIterator = zone.getMoodList().iterator();
        while (moodIterator.hasNext()) {
            Mood mood = moodIterator.next();
            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(IconUtil.getIconMoodResourceId(mood.getIcon()));

            if(first) {
                first = false;
            } else {
                imageView.setPadding(dpToPixels(ZONE_SWITCH_LEFT_MARGIN), 0, 0, 0);
            }

            imageView.setScaleX(0.9f);
            imageView.setScaleY(0.9f);

            imageView.setOnClickListener(onMoodClicker);

            layout.addView(imageView);
            viewToMoodMap.put(imageView, mood);
            moodViews.add(imageView);
            zoneViews.add(imageView);
        }
    }

    /**
     * Rounds to the nearest pixel, for example 15 dp at density 1.5 is 22.5, which gives 23 px.
     */
    private int dpToPixels(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The lookups can miss for a view from an older build, and then nothing opens. The request
     * code is 2, and the new screen scales up from the tapped icon's bounds.
     */
    final void processMoodClick(@NonNull View view) {
        Mood mood = viewToMoodMap.get(view);
        List<View> list = zoneToMoodViews.get(zone);

        if(zone != null && mood != null && list != null) {
            Intent intent = new Intent(activity, MoodEditActivity.class);
            intent.putExtra("call_type", MoodEditActivity.INTENT_CALL_TYPE_ZONE);
            intent.putExtra("zone_id", zone.getZoneId());
            intent.putExtra("mood_index", mood.getMoodIndex());

            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight());
            ActivityCompat.startActivityForResult(activity, intent,
                    2, options.toBundle());
        }
    }

    /**
     * Tapping the tile that is already selected does nothing; otherwise the selection moves and
     * the new zone is loaded without rebuilding the tile row.
     */
    final void processZoneClick(View view) {
        if(view != selectedZoneView) {
            changeSelectedView(view);
            applyNewZone(viewToZoneMap.get(view));
        }
    }

    /**
     * Only the mood bar and fields are rebuilt; the selected zone id is set on the house but not
     * saved to storage here.
     */
    private void applyNewZone(Zone zone) {
        this.zone = zone;
        SingletonHouse.getHouse().setSelectedZoneId(zone.getZoneId());
        moodBarLayout.removeAllViews();
        createZoneControls();
        updateFields();
    }

    /**
     * selectedZoneView must already be set, which createZones does for the tile matching the
     * current zone.
     */
    private void changeSelectedView(View newSelected) {
        selectedZoneView.setSelected(false);
        newSelected.setSelected(true);
        selectedZoneView = newSelected;
    }

    /**
     * After removal and saving, the first remaining zone becomes current, or null if none remain.
     */
    private void deleteClick() {
        if(zone.canBeDeleted()) {
            SingletonHouse.getHouse().removeZone(zone);
            StorageUtil.save();
            repickZone();
        }
    }

    final void processAddZoneClick() {
        addNewZone();
    }

    private void addNewZone() {
        Log.d(TAG, "Creating a new empty room");
        showZoneCreateDialog();
    }

    /**
     * A new dialog view is inflated on each tap, so settings from an earlier dialog are not kept.
     */
    private void showZoneCreateDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_zone_create, null);
        setupZoneCreateDialog(dialogView);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        roomCreationDialog = builder.create();
        roomCreationDialog.show();
    }

    /**
     * These ids are looked up in the dialog view, so they are separate widgets from the screen's
     * name edit and icon spinner with the same ids.
     */
    private void setupZoneCreateDialog(View dialogView) {
        View backButton = dialogView.findViewById(R.id.group_creation_back);
        View createButton = dialogView.findViewById(R.id.group_creation_create);
        roomCreationNameTextView = dialogView.findViewById(R.id.group_name_edit);
        roomCreationGroupIcon = dialogView.findViewById(R.id.add_product_room_creation_icon);
        roomCreationGroupIconSpinner = dialogView.findViewById(R.id.group_icon_spinner);

        // The hint starts as the default name for spinner index 0, matching the spinner's initial
        // position.
        roomCreationNameTextView.setHint(IconUtil.getGroupDefaultNameFromSpinnerIndex(0));

        //setup spinner listeners
        roomCreationGroupIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection updates the preview icon and the hint together.
                roomCreationGroupIconSpinnerClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //setup button listeners
        backButton.setOnClickListener(view -> roomCreationBack());
        // Back cancels the dialog; create builds the zone from the current dialog values.
        createButton.setOnClickListener(view -> roomCreationCreate());
    }

    /**
     * The hint shows the name a zone would get if the field is left empty, because
     * roomCreationCreate uses the same default.
     */
    private void roomCreationGroupIconSpinnerClick() {
        roomCreationGroupIcon.setImageResource(
                IconUtil.getIconZoneResourceId(getZoneIcon()));
        roomCreationNameTextView.setHint(
                IconUtil.getGroupDefaultNameFromSpinnerIndex(roomCreationGroupIconSpinner.getSelectedItemPosition()));

        Log.d(TAG, "Group icon spinner click: " + roomCreationGroupIconSpinner.getSelectedItemPosition());
    }

    private void roomCreationBack() {
        Log.d(TAG, "Cancel called");
        roomCreationDialog.cancel();
    }

    /**
     * The new zone becomes current and is saved before the dialog closes. When there was no zone
     * before, repickZone chooses the first sorted zone and also rebuilds the screen.
     */
    private void roomCreationCreate() {
        IconZone zoneIcon = getZoneIcon();
        String zoneName = roomCreationNameTextView.getText().toString();
        if(zoneName.isEmpty()) {
            zoneName = activity.getText(IconUtil.getGroupDefaultName(zoneIcon)).toString();
        }
        boolean isFirstZone;
        isFirstZone = zone == null;
        zone = createRoom(zoneName, zoneIcon);
        StorageUtil.save();
        roomCreationDialog.dismiss();
        if(isFirstZone) {
            repickZone();
        } else {
            revisualize();
        }
    }

    /**
     * Both the preview and the created zone use this mapping from the dialog spinner position.
     */
    private IconZone getZoneIcon() {
        return IconUtil.getZoneIconFromSpinnerIndex(roomCreationGroupIconSpinner.getSelectedItemPosition());
    }

    /**
     * The zone is added to the house but not saved here; roomCreationCreate calls StorageUtil.save
     * afterwards.
     */
    public Zone createRoom(String name, IconZone iconZone) {
        Zone zone = new Zone(StorageUtil.nextZoneId());
        zone.setName(name);
        zone.setIcon(iconZone);

        SingletonHouse.getHouse().addZone(zone);
        return zone;
    }

}
