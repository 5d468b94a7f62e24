/*
 * Edits one lighting mood on a colour wheel for one of three targets: a single orb, a zone, or a
 * house-wide mood. The launching intent picks the target. onCreate parses the intent into
 * callType, the target object and its mood list, and builds the buttons, wheel and visualizer only
 * when that succeeds; otherwise the screen closes. Each click handler switches on callType, so the
 * same two action buttons and two arrows save, reset, create or step to a neighbour differently
 * per target. The Wheel model built in setupWheel is shared by the wheel view and four sliders.
 * Saving reads it back through calculateMood and persists through StorageUtil, and through NetUtil
 * for orbs and zones.
 */
package one.shade.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Wheel;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.net.NetUtil;
import one.shade.app.view.MoodBar;
import one.shade.app.view.MoodEditVisualizer;
import one.shade.app.view.WheelView;
import one.shade.app.view.WheelViewIntensity;
import one.shade.app.view.WheelViewWarm;

public class MoodEditActivity extends AppCompatActivity{

    /**
     * Accepted values of the "call_type" extra. parseIntentCallType maps them to CallType, and any
     * other value, including the -1 default for a missing extra, becomes Unknown.
     */
    public static final int INTENT_CALL_TYPE_ORB = 1;
    public static final int INTENT_CALL_TYPE_ZONE = 2;
    public static final int INTENT_CALL_TYPE_HOUSE = 3;
    public static final String TAG = "Mood control wheel";

    /**
     * Holds whatever getHouseMoods returned. It is filled lazily by createNewHouseMood or
     * houseMoodOffset, so it stays null until one of them runs.
     */
    private List<Mood> houseMoods;
    private View leftButton;
    private View rightButton;
    private TextView leftButtonText;
    private TextView rightButtonText;
    private WheelView wheelView;
    /**
     * Replaced on every setupWheel call; the wheel view and all sliders are rebound to the new
     * instance at the same time.
     */
    private Wheel model;

    public enum CallType {
        Unknown,
        Orb,
        Zone,
        House
    }
    /**
     * Set once in parseIntent and never changed by navigation, so every later switch takes the
     * same branch for the life of the screen.
     */
    private CallType callType;

    /**
     * Position of the edited mood in the target's mood list; -1 when the intent carries no
     * "mood_index".
     */
    private int moodIndex;
    /**
     * Starts as an empty list, so it is non-null before parsing; each successful parse replaces it
     * with the target's list.
     */
    private List<Mood> moods = new ArrayList<>();
    private View leftNav;
    private View rightNav;

    private Orb orb;
    private Zone zone;
    /**
     * Assigned only in House mode. Orb and zone paths take their mood from the target's
     * getCurrentMood instead.
     */
    private Mood mood;
    private MoodEditVisualizer visualizer;
    private MoodBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mood_edit);


        // The intent determines where the wheel starts from; without it there is nothing to edit.
        if (parseIntent()){
            setupButtons();
            setupWheel();
            createVisuals();
        }else{
            finish();
        }
    }

    /**
     * Returns true only when the chosen branch found its target and a non-null mood list; Unknown
     * always yields false, which makes onCreate finish.
     */
    private boolean parseIntent(){
        boolean result = false;

        // INITIALIZE and PARSE INTENT
        Intent intent = getIntent();
        CallType callType = parseIntentCallType(
                intent.getIntExtra("call_type", -1)
        );

        // RETRIEVE and LOAD MOODS
        switch(callType){
            case Orb:
                result = parseOrbIntent(intent);
                break;
            case Zone:
                result = parseZoneIntent(intent);
                break;
            case House:
                result = parseHouseIntent(intent);
                break;
            case Unknown:
                break;
        }

        this.callType = callType;


        return result;
    }
    /**
     * Finds the orb by its address from "orb_id". The orb's mood index is set before its mood list
     * is read. Fails when the orb is not found or has no list; the index itself is not
     * range-checked here.
     */
    private boolean parseOrbIntent(Intent intent){
        boolean result = false;
        // ORB
        int id = intent.getIntExtra("orb_id", -1);
        moodIndex = intent.getIntExtra("mood_index", -1);
        this.orb = SingletonHouse.getOrbFromAddress(id);
        if (orb != null) {
            orb.setMoodIndex(moodIndex);
            moods = orb.getMoodList();
            result = moods != null;
        }
        return result;
    }

    /**
     * Like the orb path, but it also sends the selected mood to the zone as a forced update as
     * soon as the screen opens, provided the zone returns a mood for that index.
     */
    private boolean parseZoneIntent(Intent intent){
        boolean result = false;
        // ROOM
        int id = intent.getIntExtra("zone_id", -1);
        moodIndex = intent.getIntExtra("mood_index", -1);
        this.zone = SingletonHouse.getZone(id);
        if (zone != null) {
            this.zone.setMoodIndex(moodIndex);
            moods = zone.getMoodList();
            if (moods != null)
            {
                Mood mood = zone.getMood(moodIndex);
                if (mood != null) {
                    NetUtil.sendZoneForceUpdateMood(zone.getZoneId(), mood);
                }
            }
            result = moods != null;
        }
        return result;
    }

    /**
     * Unlike the other two paths, this range-checks the index. With 3 moods, index 3 fails because
     * 3 > 2, and the -1 default fails as negative; only 0 to 2 select a mood.
     */
    private boolean parseHouseIntent(Intent intent){
        boolean result = false;
        // HOUSE
        moodIndex = intent.getIntExtra("mood_index", -1);
        House house = SingletonHouse.getHouse();
        if (house != null) {
            moods = SingletonHouse.getHouse().getHouseMoods();
            if (moods != null){
                if (moodIndex < 0 || moodIndex > moods.size() - 1) {
                    return result;
                } else {
                    mood = moods.get(moodIndex);
                    result = mood != null;
                }
            }
        }
        return result;
    }

    private CallType parseIntentCallType(int type){
        CallType result = CallType.Unknown;
        switch (type){
            case INTENT_CALL_TYPE_ORB:
                result = CallType.Orb;
                break;
            case INTENT_CALL_TYPE_ZONE:
                result = CallType.Zone;
                break;
            case INTENT_CALL_TYPE_HOUSE:
                result = CallType.House;
                break;
        }
        return result;
    }

    /**
     * Builds the visualizer once with the initial mood list; navigation later goes through
     * recreateVisuals, which clears the old visuals before drawing again.
     */
    private void createVisuals(){
        visualizer = new MoodEditVisualizer(this, moods, callType);
        updateVisuals();
    }

    private void recreateVisuals(){
        visualizer.removeVisuals();
        updateVisuals();
    }

    /**
     * Orb and Zone modes pass the target object along with the index, while House mode passes the
     * index alone.
     */
    private void updateVisuals(){
        switch (callType){
            case Orb:
                visualizer.createVisuals(moodIndex, orb);
                break;
            case Zone:
                visualizer.createVisuals(moodIndex, zone);
                break;
            case House:
                visualizer.createVisuals(moodIndex);
                break;
        }
    }

    /**
     * Must run after parseIntent, because the labels and arrow visibility both depend on callType
     * and on the parsed target.
     */
    private void setupButtons(){
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        leftButton = findViewById(R.id.mood_left_button);
        rightButton = findViewById(R.id.mood_right_button);
        leftButtonText = findViewById(R.id.mood_left_button_text);
        rightButtonText = findViewById(R.id.mood_right_button_text);
        leftNav = findViewById(R.id.mood_left_nav_button);
        rightNav = findViewById(R.id.mood_right_nav_button);

        leftButton.setOnClickListener(v -> leftMoodClick());
        rightButton.setOnClickListener(v -> rightMoodClick());
        leftNav.setOnClickListener(v -> leftNavClick());
        rightNav.setOnClickListener(v -> rightNavClick());

        setupButtonText();
        setupNavVisibility();
    }

    private void setupNavVisibility(){
        switch (callType){
            case Orb:
                setupNavOrbVisibility();
                break;
            case Zone:
                setupNavRoomVisibility();
                break;
            case House:
                setupNavHouseVisibility();
                break;
            default:
                navHideBoth();
                break;
        }
    }
    /**
     * Hides both arrows when the orb's zone holds at most one orb; otherwise the arrows keep their
     * layout visibility, and this is not re-run after orb navigation.
     */
    private void setupNavOrbVisibility(){
        List<Orb> orbs = orb.getZone().getOrbs();
        if (orbs.size() <= 1){
            navHideBoth();
        }
    }

    /**
     * The arrows follow the zone's position in the sorted list. With 3 zones, index 0 hides left,
     * index 2 hides right and index 1 shows both. An index of -1 (zone not in the list) is treated
     * like the first.
     */
    private void setupNavRoomVisibility(){
        LinkedList<Zone> zones = new LinkedList<>(SingletonHouse.getSortedZones());
        if(zones.size() <= 1){
            navHideBoth();
        }else{
            int index = zones.indexOf(zone);
            if (index <= 0){
                navHideLeft();
            }else if(index >= (zones.size() - 1)){
                navHideRight();
            }else{
                navShowBoth();
            }
        }
    }

    /**
     * Same position rule as for zones, applied to the mood field within the house mood list. It
     * reads the field, so the field must be set before this is called.
     */
    private void setupNavHouseVisibility() {
        List<Mood> houseMoods = SingletonHouse.getHouse().getHouseMoods();
        if(houseMoods.size() <= 1){
            navHideBoth();
        }else{
            int index = houseMoods.indexOf(mood);
            if (index <= 0){
                navHideLeft();
            }else if(index >= (houseMoods.size() - 1)){
                navHideRight();
            }else{
                navShowBoth();
            }
        }
    }

    private void navHideBoth(){
        leftNav.setVisibility(View.GONE);
        rightNav.setVisibility(View.GONE);
    }

    private void navHideLeft(){
        leftNav.setVisibility(View.GONE);
        rightNav.setVisibility(View.VISIBLE);
    }

    private void navHideRight(){
        leftNav.setVisibility(View.VISIBLE);
        rightNav.setVisibility(View.GONE);
    }

    private void navShowBoth(){
        leftNav.setVisibility(View.VISIBLE);
        rightNav.setVisibility(View.VISIBLE);
    }

    private void setupButtonText(){
        switch(callType){
            case Orb:
                leftButtonText.setText(R.string.wheel_orb_save);
                rightButtonText.setText(R.string.wheel_orb_reset);
                break;
            case Zone:
                leftButtonText.setText(R.string.wheel_room_save);
                rightButtonText.setText(R.string.wheel_room_new_mood);
                break;
            case House:
                leftButtonText.setText(R.string.wheel_template_save);
                rightButtonText.setText(R.string.wheel_template_new_mood);
                break;
        }
    }

    /**
     * The left button is the save action in every mode; only House mode keeps the screen open
     * afterwards.
     */
    private void leftMoodClick(){
        switch(callType){
            case Orb:
                orbSaveClick();
                break;
            case Zone:
                zoneSaveClick();
                break;
            case House:
                houseSaveClick();
                break;
        }
    }

    /**
     * The right button differs per mode: reset the orb, turn the zone's mood into a new house
     * mood, or add the wheel's mood as a new house mood.
     */
    private void rightMoodClick(){
        switch(callType){
            case Orb:
                orbResetClick();
                break;
            case Zone:
                zoneApplyClick();
                break;
            case House:
                houseNewMoodClick();
                break;
        }
    }

    private void leftNavClick(){
        switch(callType){
            case Orb:
                orbLeftNavClick();
                break;
            case Zone:
                zoneLeftNavClick();
                break;
            case House:
                houseLeftNavClick();
                break;
        }
    }

    private void rightNavClick(){
        switch(callType){
            case Orb:
                orbRightNavClick();
                break;
            case Zone:
                zoneRightNavClick();
                break;
            case House:
                houseRightNavClick();
                break;
        }
    }

    private void orbSaveClick(){
         updateCurrentMood();
         finish();
    }

    /**
     * The wheel's values are applied onto the orb's current mood object before NetUtil.saveMood,
     * so the mood sent and stored already carries the edit.
     */
    private void updateCurrentMood() {
        Mood mood = orb.getCurrentMood();
        Mood wheelMood = model.calculateMood();
        mood.apply(wheelMood); //Apply key values
        applyMoodToModel(mood);
        NetUtil.saveMood(orb, mood);

        StorageUtil.save();
    }

    /**
     * zone.updateMood returns the mood now stored at moodIndex, which is synced to its registered
     * wheel. The network save then refers to the zone and index rather than to a mood object.
     */
    private void saveRoomMood() {
        applyMoodToModel(zone.updateMood(moodIndex, model.calculateMood()));
        NetUtil.saveMood(zone, moodIndex);
        StorageUtil.save();
    }

    private void applyMoodToModel(Mood mood){
        // Copy the edited wheel values onto the wheel registered for this mood, if it is a different one.
        if (SingletonHouse.hasMoodKey(mood)){
            Wheel wheel = SingletonHouse.moodToWheel(mood);

            if (wheel != model){
                wheel.apply(model);
            }
        }
    }

    /**
     * Restores the orb's current mood from the zone's mood at the orb's own index, redraws the
     * wheel view and forces the update onto the orb's address. Nothing is written to storage and
     * the screen stays open.
     */
    private void orbResetClick(){
        List<Mood> moods = orb.getZone().getMoodList();
        Mood mood = moods.get(orb.getMoodIndex());
        Mood currentMood = orb.getCurrentMood();

        currentMood.apply(mood);
        wheelView.applyMood(mood);

        NetUtil.sendZoneForceUpdateMood(orb.getAddress(), currentMood);
    }

    // "Save" button click
    private void zoneSaveClick(){
        saveRoomMood();
        finish();
    }

    // Right button click in room mode
    private void zoneApplyClick(){
        // Store the room's current mood as a new house mood and hand a result back to the caller.
        createTemplateMoodFromRoom();
        // The result carries a "fragment" extra of 3, which the launching screen receives together
        // with RESULT_OK.
        Intent mIntent = new Intent();
        mIntent.putExtra("fragment", 3);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Wraps the zone's current mood in a new Mood object, so the house list gets its own instance
     * rather than the zone's.
     */
    private void createTemplateMoodFromRoom(){
        createNewHouseMood(new Mood(zone.getCurrentMood()));
    }

    // "Template save" click
    private void houseSaveClick(){
        // Saves locally only, with no network call, and shows a toast instead of closing the
        // screen.
        mood.apply(model.calculateMood());
        applyMoodToModel(mood);
        StorageUtil.save();
        moodSavedToast();
    }

    // "New Mood" button click
    private void houseNewMoodClick(){
        // Add the mood currently shown on the wheel as a new house mood.
        Mood currentMood = model.calculateMood();
        createNewHouseMood(currentMood);
        finish();
    }

    /**
     * The new mood's index is set to the list size before it is added, so it equals its position.
     * With 4 moods, the new one gets index 4 and becomes the fifth element.
     */
    private void createNewHouseMood(Mood newMood){
        houseMoods = SingletonHouse.getHouse().getHouseMoods();
        newMood.setMoodIndex(houseMoods.size());
        houseMoods.add(newMood);
        SingletonHouse.getHouse().houseMoodAdded();
        StorageUtil.save();
    }

    // Orb navbar arrow click
    private void orbLeftNavClick(){
        Log.d(TAG, "Orb left navigation click");
        // previousOrb and nextOrb supply the neighbour; the orb arrow visibility is not recomputed
        // afterwards.
        updateWithNewOrb(orb.previousOrb());
    }

    private void orbRightNavClick(){
        Log.d(TAG, "Orb right navigation click");
        updateWithNewOrb(orb.nextOrb());

    }

    private void zoneLeftNavClick(){
        Log.d(TAG, "Room left navigation click");
        updateWithNewRoom(zone.previousZone());

    }

    private void zoneRightNavClick(){
        Log.d(TAG, "Room right navigation click");
        updateWithNewRoom(zone.nextZone());
    }

    private void houseLeftNavClick(){
        Log.d(TAG, "House mood left navigation click");
        updateWithHouseMood(houseMoodOffset(-1));
    }

    private void houseRightNavClick(){
        Log.d(TAG, "House mood right navigation click");
        updateWithHouseMood(houseMoodOffset(1));
    }

    /**
     * Clamps to the list ends and relies on a mood's index matching its list position. At index 0,
     * steps -1 gives -1, which clamps to 0 and returns the same mood; at the last index, +1 clamps
     * back to the last mood.
     */
    public Mood houseMoodOffset(int steps){
        if(houseMoods == null){
            houseMoods = SingletonHouse.getHouse().getHouseMoods();
        }
        int index = mood.getMoodIndex() + steps;
        if (index < 0){ index = 0;}
        else if (index >= houseMoods.size()){ index = houseMoods.size() - 1;};
        return houseMoods.get(index);
    }

    /**
     * Rebuilds the wheel for the new orb and redraws, but keeps the visualizer's existing mood
     * list.
     */
    private void updateWithNewOrb(Orb orb){
        this.orb = orb;
        this.moodIndex = this.orb.getMoodIndex();
        // As in parseOrbIntent: the orb's own mood, not the zone's it holds after a load.
        this.orb.setMoodIndex(moodIndex);

        setupWheel();
        recreateVisuals();
    }

    /**
     * The new zone's own stored index becomes moodIndex. replaceMoods must come before
     * recreateVisuals so the redraw uses the new zone's list, and the arrows are recomputed for
     * the new position.
     */
    private void updateWithNewRoom(Zone zone){
        this.zone = zone;
        this.moodIndex = this.zone.getMoodIndex();

        setupWheel();
        visualizer.replaceMoods(this.zone.getMoodList());
        recreateVisuals();
        setupNavRoomVisibility();
    }
    /**
     * The mood field is assigned first because both setupWheel and setupNavHouseVisibility read
     * it. The house then records this index as its current mood.
     */
    private void updateWithHouseMood(Mood newMood){
        this.mood = newMood;
        this.moodIndex = mood.getMoodIndex();

        setupWheel();
        recreateVisuals();
        setupNavHouseVisibility();
        SingletonHouse.getHouse().setCurrentMoodIndex(this.moodIndex);
    }
    private void notImplementedYet(){
        runOnUiThread(
                () -> Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show()
        );
    }
    /**
     * runOnUiThread lets this toast be shown whichever thread calls it.
     */
    private void moodSavedToast(){
        runOnUiThread(
                () -> Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Public entry point that switches to the given mood. It always updates the wheel view and
     * moodIndex. Orb mode sends only the index to the orb's address, Zone mode forces the whole
     * mood onto the zone, and House mode makes no network call.
     */
    public void moodChange(Mood mood){
        wheelView.applyMood(mood);
        moodIndex = mood.getMoodIndex();
        if (callType == CallType.Orb) {
            orb.setMoodIndex(mood.getMoodIndex());
            NetUtil.sendMoodIndexSet(orb.getAddress(), mood.getMoodIndex());
        }
        else if (callType == CallType.Zone) {
            zone.setMoodIndex(mood.getMoodIndex());
            NetUtil.sendZoneForceUpdateMood(zone.getZoneId(), mood);
        }
    }

    /**
     * Looks the views up again on each call and builds a fresh model. The sub-views are attached
     * before useModel binds the wheel and sliders to it, and applyModel runs last to push the
     * model's values into the view.
     */
    private void setupWheel(){
        wheelView = findViewById(R.id.slider);
        WheelViewWarm colorWarmSlider = findViewById(R.id.colorWarmSlider);
        WheelViewIntensity colorIntensitySlider = findViewById(R.id.colorIntensitySlider);
        WheelViewIntensity kelvinTopIntensitySlider = findViewById(R.id.kelvinTopIntensitySlider);
        WheelViewIntensity kelvinBottomIntensitySlider = findViewById(R.id.kelvinBottomIntensitySlider);
        ImageView orbDirectionUp = findViewById(R.id.direction_up);
        ImageView orbDirectionMid = findViewById(R.id.direction_mid);
        ImageView orbDirectionDown = findViewById(R.id.direction_down);
        LinearLayout colorSeekbarLayout = findViewById(R.id.colorSeekbarLayout);
        LinearLayout kelvinSeekbarLayout = findViewById(R.id.kelvinSeekbarLayout);

        wheelView.setColorLayout(colorSeekbarLayout);
        wheelView.setKelvinLayout(kelvinSeekbarLayout);
        wheelView.setOrbDirectionUp(orbDirectionUp);
        wheelView.setOrbDirectionMid(orbDirectionMid);
        wheelView.setOrbDirectionDown(orbDirectionDown);
        wheelView.setColorWarmSlider(colorWarmSlider);
        wheelView.setColorIntensitySlider(colorIntensitySlider);
        wheelView.setKelvinTopSlider(kelvinTopIntensitySlider);
        wheelView.setKelvinBottomSlider(kelvinBottomIntensitySlider);


        this.model = createModel();
        wheelView.useModel(model);
        colorWarmSlider.useModel(model);
        colorIntensitySlider.useModel(model, WheelViewIntensity.IntensityType.MID);
        kelvinTopIntensitySlider.useModel(model, WheelViewIntensity.IntensityType.TOP);
        kelvinBottomIntensitySlider.useModel(model, WheelViewIntensity.IntensityType.BOTTOM);

        wheelView.applyModel(model);
    }

    /**
     * Returns null for Unknown, but that branch is never reached, because onCreate only builds the
     * wheel after a successful parse.
     */
    private Wheel createModel(){
        Wheel result = null;
        switch (callType){
            case Orb:
                result = createModelOrb();
                break;
            case Zone:
                result = createModelZone();
                break;
            case House:
                result = createModelHouse();
                break;
        }
        return result;
    }

    /**
     * Each model is constructed around its target and then loaded with the mood to edit; for a
     * house mood, that mood is both the target and the mood applied.
     */
    private Wheel createModelHouse(){
        Wheel wheel = new Wheel(mood);
        wheel.applyMood(mood);
        return wheel;
    }

    private Wheel createModelZone(){
        Wheel wheel = new Wheel(zone);
        wheel.applyMood(zone.getCurrentMood());
        return wheel;
    }

    private Wheel createModelOrb(){
        Wheel wheel = new Wheel(orb);
        wheel.applyMood(orb.getCurrentMood());
        return wheel;
    }

}
