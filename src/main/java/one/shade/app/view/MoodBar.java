/*
 * Connects clickable mood views to preset Mood and Wheel models, and on a click sends the chosen
 * mood index over the network and loads the preset wheel into a WheelView. setMoodView registers a
 * view, builds its preset with factory methods that read the tempType field, and attaches the
 * shared click listener, which runs processMoodClick on the UI thread. saveMood and resetMood act
 * on currentView, the view last clicked or applied. The Zone is static and shared by every
 * instance, and setWheelView must be called before any click, applyMood, saveMood or resetMood,
 * since each of them uses wheelView.
 */
package one.shade.app.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Wheel;
import one.shade.app.model.core.Zone;
import one.shade.app.net.NetUtil;

public class MoodBar {
  /**
   * Static, so every MoodBar instance and every wheel made by createWheel share this single Zone
   * and its mood index.
   */
  static final Zone zone = new Zone(1);
  private WheelView wheelView;

  /**
   * Six angle constants used as the top and bottom angle arguments of createWheel; neighbouring
   * values in the sequence 0.52, 1.57, 2.62, 3.66, 4.71, 5.78 differ by about 1.05.
   */
  static final float topLeft = 3.66f;
  static final float topMid = 4.71f;
  static final float topRight = 5.78f;

  static final float bottomLeft = 2.62f;
  static final float bottomMid = 1.57f;
  static final float bottomRight = 0.52f;

  /**
   * Used as the first argument of every preset Mood; setMoodView later overwrites that index
   * through setMoodIndex using its own moodIndex parameter, which shadows this field.
   */
  public static int moodIndex = 0;
  /**
   * Each factory call builds a new Mood, so registered views never share an instance; every
   * factory reads tempType, so it must be set before the call.
   */
  private Mood moodBook() {
    return new Mood(moodIndex, 0, 0, 28, 0, 60, 153, 26, 0, tempType);
  }

  private Mood moodNight() {
    return new Mood(moodIndex, 0, 0x85, 0, 0x90, 0, 0, 0x21, 0x30, tempType);
  }
  private Mood moodCoffee() {
    return new Mood(moodIndex, 14, 0, 14, 0, 21, 0, 0, 0, tempType);
  }
  private Mood moodEnergize() {
    return new Mood(moodIndex, 0xff, 0x00, 0, 0, 0, 0, 0, 0, tempType);
  }
  private Mood moodDinner() {
    // 10 * 2 - 1 evaluates to 19; the dinner and party presets are built from identical arguments.
    return new Mood(moodIndex, 0, 0, 0, 0, 0, 55, 10 * 2 - 1, 170, tempType);
  }
  private Mood moodParty() {
    return new Mood(moodIndex, 0, 0, 0, 0, 0, 55, 10 * 2 - 1, 170, tempType);
  }
  private Mood moodWork() {
    return new Mood(moodIndex, 0, 0x00, 0xff, 0, 0, 0, 0, 0, tempType);
  }
  private Mood moodZeroes() {
    return new Mood(moodIndex, 0, 0, 0, 0, 0, 0, 0, 0, tempType);
  }

  private Wheel wheelNight() {
    return createWheel(
        topMid, 0,
        bottomRight, 4,
        0, 8, 0
    );
  }
  private Wheel wheelCoffee() {
    return createWheel(topMid, 0, bottomRight, 25, 5.758f, 50, 0);
  }
  private Wheel wheelDinner() {
    return createWheel(topRight, 63, bottomRight, 125, 6.035f, 75, 0);
  }
  private Wheel wheelBook() {
    return createWheel(4.149f, 163, 1.3615f, 310, 2.094f, 75, 1);
  }
  private Wheel wheelWork() {
    return createWheel(4.7124f, 1000, 1.4213f, 175, 0, 0, 0);
  }
  private Wheel wheelEnergize() {
    return createWheel(topLeft, 1000, bottomLeft, 1000, 2.353f, 1000, 0);
  }
  private @NonNull
  Wheel wheelParty() {
    return createWheel(topMid, 0, bottomMid, 0, 0.84f, 600, 0);
  }


  /**
   * Argument order is top angle and intensity, bottom angle and intensity, then colour angle,
   * intensity and warm ratio; every preset wheel is bound to the static zone.
   */
  private @NonNull Wheel createWheel(float topAngle, int topIntensity, float bottomAngle, int bottomIntensity, float colorAngle, int colorIntensity, float colorWarmRatio) {
    Wheel wheel = new Wheel(zone);
    wheel.setTopAngle(topAngle);
    wheel.setTopIntensity(topIntensity);
    wheel.setBottomAngle(bottomAngle);
    wheel.setBottomIntensity(bottomIntensity);
    wheel.setColorAngle(colorAngle);
    wheel.setColorIntensity(colorIntensity);
    wheel.setColorWarmRatio(colorWarmRatio);
    return wheel;
  }


  final Activity activity;
  List<View> moodViews;
  Map<View, Mood> viewToMoodMap;
  Map<View, Wheel> viewToWheelMap;
  Map<View, Integer> viewToMoodIndexMap;

  /**
   * Set only by processMoodClick and applyMood; while it is null, saveMood and resetMood return
   * without doing anything.
   */
  View currentView = null;
  /**
   * Starts as DEFAULT, which has no preset case, so a factory called before any icon is set gets
   * DEFAULT as its icon argument.
   */
  @NonNull
  private IconMood tempType = IconMood.DEFAULT;


  public MoodBar(Activity activity) {
    this.activity = activity;

    moodViews = new ArrayList<>();
    viewToMoodMap = new HashMap<>();
    viewToWheelMap = new HashMap<>();
    viewToMoodIndexMap = new HashMap<>();
  }

  /**
   * Overwrites tempType as a side effect, and later preset builds keep using that value until it
   * is set again.
   */
  public Mood getDefaultMood(IconMood iconMood){
    this.tempType = iconMood;
    return getDefaultMood();
  }
  /**
   * Returns Mood configured with whatever MoodBar currently has.
   */
  private Mood getDefaultMood() {
    Mood cachedMood;

    // Only seven icons have presets; every other icon, DEFAULT included, gets the all-zero Mood.
    switch (tempType) {
        case BOOK:
          cachedMood = moodBook();
          break;

        case NIGHT:
          cachedMood = moodNight();
          break;

        case COFFEE:
          cachedMood = moodCoffee();
          break;

        case ENERGIZE:
          cachedMood = moodEnergize();
          break;

        case PARTY:
          cachedMood = moodParty();
          break;

        case DINNER:
          cachedMood = moodDinner();
          break;

        case COMPUTER:
          cachedMood = moodWork();
          break;

        default:
          cachedMood = moodZeroes();
          break;
    }
    return cachedMood;
  }

  /**
   * Unlike getDefaultMood this leaves tempType unchanged, and it returns null for icons without a
   * preset.
   */
  public Wheel getDefaultWheel(IconMood iconMood){
    Wheel cachedWheel;

    switch (iconMood){
      case BOOK:
        cachedWheel = wheelBook();
        break;

      case NIGHT:
        cachedWheel = wheelNight();
        break;

      case COFFEE:
        cachedWheel = wheelCoffee();
        break;

      case ENERGIZE:
        cachedWheel = wheelEnergize();
        break;

      case PARTY:
        cachedWheel = wheelParty();
        break;

      case DINNER:
        cachedWheel = wheelDinner();
        break;

      case COMPUTER:
        cachedWheel = wheelWork();
        break;

      default:
        cachedWheel = null;
    }
    return cachedWheel;
  }

  public void setMoodView(@NonNull View moodView, @NonNull IconMood iconMood, int moodIndex) {
    // Must come before the factory calls below, because they pass tempType into each new Mood.
    this.tempType = iconMood;

    Mood cachedMood;
    Wheel cachedWheel;

    switch (iconMood) {
      case BOOK:
        cachedMood = moodBook();
        cachedWheel = wheelBook();
        break;

      case NIGHT:
        cachedMood = moodNight();
        cachedWheel = wheelNight();
        break;

      case COFFEE:
        cachedMood = moodCoffee();
        cachedWheel = wheelCoffee();
        break;

      case ENERGIZE:
        cachedMood = moodEnergize();
        cachedWheel = wheelEnergize();
        break;

      case PARTY:
        cachedMood = moodParty();
        cachedWheel = wheelParty();
        break;

      case DINNER:
        cachedMood = moodDinner();
        cachedWheel = wheelDinner();
        break;

      case COMPUTER:
        cachedMood = moodWork();
        cachedWheel = wheelWork();
        break;

      default:
        cachedMood = moodZeroes();
        // A view registered with a null wheel stays in the list, but processMoodClick ignores
        // clicks on it.
        cachedWheel = null;
        break;
    }

    // The contains check keeps each view in the list once and attaches the listener once;
    // registering the same view again only replaces its cached mood, wheel and index.
    if (!moodViews.contains(moodView)) {
      moodViews.add(moodView);
      moodView.setOnClickListener(onMoodClicker);
    }

    cachedMood.setMoodIndex(moodIndex);
    viewToMoodMap.put(moodView, cachedMood);
    viewToWheelMap.put(moodView, cachedWheel);
    viewToMoodIndexMap.put(moodView, moodIndex);
  }


  final View.OnClickListener onMoodClicker = new View.OnClickListener() {
    @Override
    public void onClick(View clickView) {
      // runOnUiThread runs the action at once when called on the UI thread and posts it otherwise.
      activity.runOnUiThread(() -> processMoodClick(clickView));
    }
  };

  /** Applies the clicked mood's wheel and marks only that view as selected. */
  final void processMoodClick(@NonNull View clickView) {
    Mood mood = viewToMoodMap.get(clickView);
    Wheel wheel = viewToWheelMap.get(clickView);

    // Also covers views that were never registered, because the map lookup returns null; mood is
    // not used before this check.
    if (wheel == null) {
      return;
    }

    newWheel(wheel, mood);

    // Walks every registered view so that at most one stays selected; currentView changes only
    // when the clicked view is in the list.
    for (View moodView : moodViews) {
      if (moodView == clickView) {
        clickView.setSelected(true);
        currentView = clickView;
      } else {
        moodView.setSelected(false);
      }
    }
  }


  private void newWheel(Wheel wheel, @NonNull Mood mood) {
    // The index goes into the static zone first, so the network call sends the zone's id with the
    // new index; the wheel then records the same index before WheelView shows it.
    zone.setMoodIndex(mood.getMoodIndex());
    NetUtil.sendMoodIndexSet(zone.getZoneId(), zone.getMoodIndex());
    wheel.setCurrentMoodIndex(mood.getMoodIndex());
    wheelView.applyModel(wheel);
  }

  public void setWheelView(WheelView wheelView) {
    this.wheelView = wheelView;
  }

  /**
   * Shows the cached preset and sets currentView, but sends nothing over the network and leaves
   * the selection states unchanged.
   */
  public void applyMood(View moodView) {
    Wheel wheel = viewToWheelMap.get(moodView);
    if (wheel == null)
      return;
    currentView = moodView;
    wheelView.applyModel(wheel);
  }

  public void saveMood(){
    if(currentView == null)
      return;

    Wheel cachedWheel = viewToWheelMap.get(currentView);
    if(cachedWheel != null){
      // Copies the WheelView's current model into the cached preset, so later clicks on this view
      // show the edited values.
      cachedWheel.apply(wheelView.getModel());
      // The colour is sent only when a mood index was recorded for this view in setMoodView.
      if (viewToMoodIndexMap.get(currentView) != null) {
        cachedWheel.sendColor();
      }
    }
  }

  public void resetMood() {
    if (currentView == null)
      return;

    Mood cachedMood = viewToMoodMap.get(currentView);
    // Rebuilds the preset from the cached mood's icon instead of using the cached wheel, so edits
    // stored by saveMood remain in the cache while WheelView shows the preset and sends its
    // colour.
    Wheel defaultModel = getDefaultWheel(cachedMood.getIcon());
    wheelView.applyModel(defaultModel);
    wheelView.sendColor();
  }

  /**
   * Only stored and returned here; no other method of this class reads it.
   */
  private Wheel activeModel;
  public void setActiveModel(Wheel model){
    this.activeModel = model;
  }

  public Wheel getActiveModel() {
    return activeModel;
  }
}
