/*
 * Maps the app's icon enums and spinner positions to drawable ids, string resource ids, display
 * names and numeric offsets, using one switch per lookup. Mood icons have separate light and dark
 * drawable lookups, and zone icons have a drawable lookup plus a matching top offset. The spinner
 * helpers turn a list position into an enum value, and the name helpers chain onto them, so a
 * position goes to an icon and then to its string resource. Nearly every lookup falls back to a
 * fixed value for constants it does not list, and a null enum argument throws NullPointerException
 * at the switch.
 */
package one.shade.app.view;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import one.shade.app.R;
import one.shade.app.model.core.FeatureType;
import one.shade.app.model.core.IconMood;
import one.shade.app.model.core.IconOrb;
import one.shade.app.model.core.IconZone;

public class IconUtil {

  /**
   * Returns the light mood drawable; res starts as the book icon, so any IconMood constant without
   * its own case, such as DEFAULT, falls back to the book drawable.
   */
  public static int getIconMoodResourceId(@NonNull IconMood iconMood) {
    int res = R.drawable.mood_icon_book_light;

    switch (iconMood) {
      case BOOK:
        res = R.drawable.mood_icon_book_light;
        break;
      case APPLE:
        res = R.drawable.mood_icon_apple_light;
        break;
      case BEDTIME:
        res = R.drawable.mood_icon_bedtime_light;
        break;
      case CANDLELIGHT:
        res = R.drawable.mood_icon_candle_light;
        break;
      case CLOTHES:
        res = R.drawable.mood_icon_clothes_light;
        break;
      case COFFEE:
        res = R.drawable.mood_icon_coffee_light;
        break;
      case COMPUTER:
        res = R.drawable.mood_icon_computer_light;
        break;
      case DINNER:
        res = R.drawable.mood_icon_dinner_light;
        break;
      case ENERGIZE:
        res = R.drawable.mood_icon_energy_light;
        break;
      case KITCHEN:
        res = R.drawable.mood_icon_kitchen_light;
        break;
      case NIGHT:
        res = R.drawable.mood_icon_night_light;
        break;
      case OFF:
        res = R.drawable.mood_icon_off_light;
        break;
      case PARTY:
        res = R.drawable.mood_icon_party_light;
        break;
      case PLAY:
        res = R.drawable.mood_icon_play_light;
        break;
      case SUN:
        res = R.drawable.mood_icon_sun_light;
        break;
    }

    return res;
  }

  /**
   * Dark counterpart of getIconMoodResourceId with the same case list and the same book fallback;
   * a new mood needs a case in both switches to get its own icon in either variant.
   */
  public static int getIconMoodDarkResourceId(@NonNull IconMood iconMood) {
    int res = R.drawable.mood_icon_book_dark;

    switch (iconMood) {
      case BOOK:
        res = R.drawable.mood_icon_book_dark;
        break;
      case APPLE:
        res = R.drawable.mood_icon_apple_dark;
        break;
      case BEDTIME:
        res = R.drawable.mood_icon_bedtime_dark;
        break;
      case CANDLELIGHT:
        res = R.drawable.mood_icon_candle_dark;
        break;
      case CLOTHES:
        res = R.drawable.mood_icon_clothes_dark;
        break;
      case COFFEE:
        res = R.drawable.mood_icon_coffee_dark;
        break;
      case COMPUTER:
        res = R.drawable.mood_icon_computer_dark;
        break;
      case DINNER:
        res = R.drawable.mood_icon_dinner_dark;
        break;
      case ENERGIZE:
        res = R.drawable.mood_icon_energy_dark;
        break;
      case KITCHEN:
        res = R.drawable.mood_icon_kitchen_dark;
        break;
      case NIGHT:
        res = R.drawable.mood_icon_night_dark;
        break;
      case OFF:
        res = R.drawable.mood_icon_off_dark;
        break;
      case PARTY:
        res = R.drawable.mood_icon_party_dark;
        break;
      case PLAY:
        res = R.drawable.mood_icon_play_dark;
        break;
      case SUN:
        res = R.drawable.mood_icon_sun_dark;
        break;
    }

    return res;
  }

  /**
   * Only UPSIDE_DOWN gets the second orb drawable; every other IconOrb value returns the first.
   */
  public static int getIconOrbResourceId(@NonNull IconOrb icon) {
    int res = R.drawable.orb_icon_type1;

    switch (icon) {
      case UPSIDE_DOWN:
        res = R.drawable.orb_icon_type2;
        break;
    }

    return res;
  }

  /**
   * Unlisted zone icons fall back to the living-room drawable, which is also LIVING_ROOM's own
   * case.
   */
  public static int getIconZoneResourceId(@NonNull IconZone icon) {
    int res = R.drawable.group_living_room;

    switch (icon) {
      case BASEMENT:
        res = R.drawable.group_basement;
        break;
      case BEDROOM:
        res = R.drawable.group_bedroom;
        break;
      case CLOSET:
        res = R.drawable.group_closet;
        break;
      case CORRIDOR:
        res = R.drawable.group_corridor;
        break;
      case DINING_ROOM:
        res = R.drawable.group_dining_room;
        break;
      case GUEST_ROOM:
        res = R.drawable.group_guest_room;
        break;
      case HOBBY_ROOM:
        res = R.drawable.group_hobby_room;
        break;
      case KITCHEN:
        res = R.drawable.group_kitchen;
        break;
      case OFFICE:
        res = R.drawable.group_office;
        break;
      case LAUNDRY_ROOM:
        res = R.drawable.group_laundry_room;
        break;
      case LIVING_ROOM:
        res = R.drawable.group_living_room;
        break;
      case NURSERY:
        res = R.drawable.group_nursery;
        break;
    }

    return res;
  }

  /**
   * Pairs with getIconZoneResourceId: for example BEDROOM gives group_bedroom there and 14 here,
   * CORRIDOR gives 11, and any unlisted value gives 0; units depend on the caller.
   */
  public static int getIconZoneResourceTopOffset(@NonNull IconZone icon) {
    int res = 0;

    switch (icon) {
      case BASEMENT:
        res = 10;
        break;
      case BEDROOM:
        res = 14;
        break;
      case CLOSET:
        res = 13;
        break;
      case CORRIDOR:
        res = 11;
        break;
      case DINING_ROOM:
        res = 11;
        break;
      case GUEST_ROOM:
        res = 14;
        break;
      case HOBBY_ROOM:
        res = 13;
        break;
      case KITCHEN:
        res = 13;
        break;
      case OFFICE:
        res = 11;
        break;
      case LAUNDRY_ROOM:
        res = 14;
        break;
      case LIVING_ROOM:
        res = 14;
        break;
      case NURSERY:
        res = 13;
        break;
    }

    return res;
  }

  /**
   * Unlisted feature types get the bulb drawable, and the returned id can go straight into
   * getFeatureLeftOffset, which switches on these drawable ids.
   */
  public static int getIconFeatureResourceId(@NonNull FeatureType icon) {
    int res = R.drawable.feature_icon_bulb;

    switch (icon) {
      case ECO_MODE:
        res = R.drawable.feature_icon_more;
        break;
      case NIGHT_FALL:
        res = R.drawable.feature_icon_nightfall;
        break;
      case SCHEDULE:
        res = R.drawable.feature_icon_calendar;
        break;
      case SUNRISE:
        res = R.drawable.feature_icon_sunrise;
        break;
    }

    return res;
  }

  /**
   * Returns hard-coded English text rather than a string resource, so these names are not
   * localized; getDefaultMoodNameRes is the resource-based variant, and some labels differ from
   * the enum name, for example COFFEE gives "Cozy" and COMPUTER gives "Work".
   */
  public static String getDefaultMoodName(IconMood iconMood) {
    String out;

    switch (iconMood) {
      case BOOK:
        out = "Read";
        break;
      case APPLE:
        out = "Lunch";
        break;
      case BEDTIME:
        out = "Bedtime";
        break;
      case CANDLELIGHT:
        out = "Extra Cozy";
        break;
      case CLOTHES:
        out = "Laundry";
        break;
      case COFFEE:
        out = "Cozy";
        break;
      case COMPUTER:
        out = "Work";
        break;
      case DINNER:
        out = "Dinner";
        break;
      case ENERGIZE:
        out = "Energy";
        break;
      case KITCHEN:
        out = "Kitchen";
        break;
      case NIGHT:
        out = "Night";
        break;
      case OFF:
        out = "Off";
        break;
      case PARTY:
        out = "Party";
        break;
      case PLAY:
        out = "Play";
        break;
      case SUN:
        out = "Sun";
        break;
      default:
        // The recursion ends after one step because BOOK has its own case, so unlisted moods get
        // "Read".
        out = getDefaultMoodName(IconMood.BOOK);
    }

    return out;
  }

  /**
   * The numbering matches getZoneIconFromSpinnerIndex, so the two round-trip for 0 to 11, for
   * example LAUNDRY_ROOM to 9 and back to LAUNDRY_ROOM; an unlisted icon gives 0, the same index
   * as BASEMENT.
   */
  public static int groupIconToIndex(IconZone icon) {
    int res = 0;

    switch (icon) {
      case BASEMENT:
        res = 0;
        break;
      case BEDROOM:
        res = 1;
        break;
      case CLOSET:
        res = 2;
        break;
      case CORRIDOR:
        res = 3;
        break;
      case DINING_ROOM:
        res = 4;
        break;
      case GUEST_ROOM:
        res = 5;
        break;
      case HOBBY_ROOM:
        res = 6;
        break;
      case KITCHEN:
        res = 7;
        break;
      case OFFICE:
        res = 8;
        break;
      case LAUNDRY_ROOM:
        res = 9;
        break;
      case LIVING_ROOM:
        res = 10;
        break;
      case NURSERY:
        res = 11;
        break;
    }

    return res;
  }

  /**
   * The spinner order differs from the order of the other mood switches here: APPLE is 0, BOOK 1,
   * BEDTIME 12, SUN 13 and OFF 14. Any other int, negative or above 14, gives BOOK, the same
   * result as index 1.
   */
  public static IconMood getMoodIconFromSpinnerIndex(int i){
    IconMood out;

    switch (i){
      case 0:
        out = IconMood.APPLE;
        break;
      case 1:
        out = IconMood.BOOK;
        break;
      case 2:
        out = IconMood.CANDLELIGHT;
        break;
      case 3:
        out = IconMood.CLOTHES;
        break;
      case 4:
        out = IconMood.COFFEE;
        break;
      case 5:
        out = IconMood.COMPUTER;
        break;
      case 6:
        out = IconMood.DINNER;
        break;
      case 7:
        out = IconMood.ENERGIZE;
        break;
      case 8:
        out = IconMood.KITCHEN;
        break;
      case 9:
        out = IconMood.NIGHT;
        break;
      case 10:
        out = IconMood.PARTY;
        break;
      case 11:
        out = IconMood.PLAY;
        break;
      case 12:
        out = IconMood.BEDTIME;
        break;
      case 13:
        out = IconMood.SUN;
        break;
      case 14:
        out = IconMood.OFF;
        break;
      default:
        out = IconMood.BOOK;
    }

    return out;
  }

  /**
   * An out-of-range position gives BEDROOM, not the index-0 BASEMENT, so
   * groupIconToIndex(getZoneIconFromSpinnerIndex(-1)) is 1.
   */
  public static IconZone getZoneIconFromSpinnerIndex(int i){
    IconZone out;

    switch (i){
      case 0:
        out = IconZone.BASEMENT;
        break;
      case 1:
        out = IconZone.BEDROOM;
        break;
      case 2:
        out = IconZone.CLOSET;
        break;
      case 3:
        out = IconZone.CORRIDOR;
        break;
      case 4:
        out = IconZone.DINING_ROOM;
        break;
      case 5:
        out = IconZone.GUEST_ROOM;
        break;
      case 6:
        out = IconZone.HOBBY_ROOM;
        break;
      case 7:
        out = IconZone.KITCHEN;
        break;
      case 8:
        out = IconZone.OFFICE;
        break;
      case 9:
        out = IconZone.LAUNDRY_ROOM;
        break;
      case 10:
        out = IconZone.LIVING_ROOM;
        break;
      case 11:
        out = IconZone.NURSERY;
        break;
      default:
        out = IconZone.BEDROOM;
    }

    return out;
  }

  /**
   * For example, position 4 gives DINING_ROOM and then group_name_dining_room; an out-of-range
   * position goes through the BEDROOM fallback and gives the bedroom name.
   */
  public static @StringRes int getGroupDefaultNameFromSpinnerIndex(int i){
    return getGroupDefaultName(getZoneIconFromSpinnerIndex(i));
  }

  /**
   * The default branch recurses once with BEDROOM, which has its own case, so it ends with
   * group_name_bedroom.
   */
  public static @StringRes int getGroupDefaultName(IconZone iconZone){
    int out;

    switch (iconZone){
      case BASEMENT:
        out = R.string.group_name_basement;
        break;
      case BEDROOM:
        out = R.string.group_name_bedroom;
        break;
      case CLOSET:
        out = R.string.group_name_closet;
        break;
      case CORRIDOR:
        out = R.string.group_name_corridor;
        break;
      case DINING_ROOM:
        out = R.string.group_name_dining_room;
        break;
      case GUEST_ROOM:
        out = R.string.group_name_guest_room;
        break;
      case HOBBY_ROOM:
        out = R.string.group_name_hobby_room;
        break;
      case KITCHEN:
        out = R.string.group_name_kitchen;
        break;
      case OFFICE:
        out = R.string.group_name_office;
        break;
      case LAUNDRY_ROOM:
        out = R.string.group_name_laundry_room;
        break;
      case LIVING_ROOM:
        out = R.string.group_name_living_room;
        break;
      case NURSERY:
        out = R.string.group_name_nursery;
        break;
      default:
        out = getGroupDefaultName(IconZone.BEDROOM);
    }

    return out;
  }

  /**
   * For example, position 5 gives COMPUTER and then mood_name_computer; an out-of-range position
   * resolves through BOOK to mood_name_book.
   */
  public static @StringRes int getMoodDefaultNameFromSpinnerIndex(int i){
    return getDefaultMoodNameRes(IconUtil.getMoodIconFromSpinnerIndex(i));
  }

  /**
   * Unlisted moods recurse once into the BOOK case and get mood_name_book.
   */
  public static @StringRes int getDefaultMoodNameRes(IconMood iconMood) {
    int res;

    switch (iconMood) {
      case BOOK:
        res = R.string.mood_name_book;
        break;
      case APPLE:
        res = R.string.mood_name_apple;
        break;
      case BEDTIME:
        res = R.string.mood_name_bedtime;
        break;
      case CANDLELIGHT:
        res = R.string.mood_name_candlelight;
        break;
      case CLOTHES:
        res = R.string.mood_name_clothes;
        break;
      case COFFEE:
        res = R.string.mood_name_coffee;
        break;
      case COMPUTER:
        res = R.string.mood_name_computer;
        break;
      case DINNER:
        res = R.string.mood_name_dinner;
        break;
      case ENERGIZE:
        res = R.string.mood_name_energize;
        break;
      case KITCHEN:
        res = R.string.mood_name_kitchen;
        break;
      case NIGHT:
        res = R.string.mood_name_night;
        break;
      case OFF:
        res = R.string.mood_name_off;
        break;
      case PARTY:
        res = R.string.mood_name_party;
        break;
      case PLAY:
        res = R.string.mood_name_play;
        break;
      case SUN:
        res = R.string.mood_name_sun;
        break;
      default:
        res = getDefaultMoodNameRes(IconMood.BOOK);
    }

    return res;
  }

  /**
   * Switches on a drawable id, not on a FeatureType: SCHEDULE maps to the calendar drawable,
   * giving 1, and any feature that falls back to the bulb gives 8. The nightfall, sunrise and more
   * drawables, and any other id, give 0. Case labels must be constant expressions, so this
   * compiles only while the R.drawable ids are final constants.
   */
  public static int getFeatureLeftOffset(int resource){
    int offset;

    switch (resource){
      case R.drawable.feature_icon_calendar:
        offset = 1;
        break;
      case R.drawable.feature_icon_bulb:
        offset = 8;
        break;
      default:
        offset = 0;
    }

    return offset;
  }

}
