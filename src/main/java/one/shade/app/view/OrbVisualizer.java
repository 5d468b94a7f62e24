/*
 * Builds the orb detail screen from an Orb and its OrbActivity: an editable title, a row of mood
 * icons, and helpers that lay out eclipse rows and a bottom panel inside one FrameLayout. Views
 * are placed by absolute top and left margins in dp, converted to pixels, so each layout helper
 * takes the top margin to start from and the eclipse helper returns the next free one. Tapping a
 * mood icon changes the orb's mood, sends the mood index over the network, saves storage and
 * updates the icon selection. Model listeners for mood and name changes are registered in
 * createVisuals and must be removed with onDestroy.
 */
package one.shade.app.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.shade.app.OrbActivity;
import one.shade.app.R;
import one.shade.app.control.Action;
import one.shade.app.control.EventBusUtil;
import one.shade.app.control.EventOrigin;
import one.shade.app.control.IModelListener;
import one.shade.app.control.ModelChange;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.EclipseAssociation;
import one.shade.app.model.core.Feature;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.net.NetUtil;

public class OrbVisualizer {
    public final Orb orb;
    public final OrbActivity activity;
    /**
     * Shares the title slot with orbTitleTextView: a tap on the text view hides it and shows this
     * edit field, and IME "done" swaps them back.
     */
    EditText orbTitleEditText;
    private TextView bottomTextView;

    TextView orbTitleTextView;
    private ImageView bottomBackgroundImageView;
    private FrameLayout scrollFrameLayout;
    private Map<Integer, Zone> zonePopupMap;
    private PopupMenu zonePopupMenu;
    /**
     * Listener handles kept only so onDestroy can unregister the same instances.
     */
    private IModelListener moodListener;
    private IModelListener nameListener;

    public OrbVisualizer(Orb orb, OrbActivity activity) {
        this.orb = orb;
        this.activity = activity;
    }

    /**
     * scrollFrameLayout must be looked up first, because the mood controls are added to it as
     * children.
     */
    public void createVisuals() {
        scrollFrameLayout = activity.findViewById(R.id.frame_layout);
        setupTitleListeners();
        createDynamicControls();
    }

    private void createDynamicControls() {
        // Both collections must exist before createMoodControls, which fills them while it creates
        // the icons.
        viewToMoodMap = new HashMap<>();
        moodViews = new ArrayList<>();
        // The mood row starts 88 dp below the top of the frame layout.
        createMoodControls(88);
        setupMoodChangeListener();
    }

    private void setupMoodChangeListener() {
        Orb orb = this.orb;
        // The listener is registered for MOOD_CHANGE only, yet still checks the change type before
        // acting.
        moodListener = Action.addModelListener(ModelChange.MOOD_CHANGE, (change, source, origin) -> {
            if (change == ModelChange.MOOD_CHANGE) {
                Orb eventOrb = null;
                if (source instanceof Orb) {
                    eventOrb = (Orb) source;
                } else if (source instanceof Zone) {
                    Zone zone = (Zone) source;
                    // A zone-level change counts for this screen only when the zone holds this
                    // orb; any other source leaves eventOrb null and is ignored.
                    if (zone.getOrbs().contains(orb))
                        eventOrb = orb;
                }
                if (orb == eventOrb) {
                    // The callback thread is not assumed, so the selection update is posted to the
                    // UI thread and reads the orb's current mood there.
                    activity.runOnUiThread(() -> updateSelectedMood(orb.getCurrentMood()));
                }
            }
        });
    }

    /**
     * Called when the screen is destroyed: its views get no more model events.
     */
    public void onDestroy() {
        // Uses the handles stored by setupMoodChangeListener and setupTitleListeners, so
        // createVisuals must have run first.
        Action.removeModelListener(ModelChange.MOOD_CHANGE, moodListener);
        Action.removeModelListener(ModelChange.ORB_NAME, nameListener);
    }

    /**
     * For a zone named "Hall" this yields "Current zone: Hall".
     */
    private String generateZoneText(@NonNull Zone zone) {
        return "Current zone: " + zone.getName();
    }

    /**
     * marginTop is in dp. The icons sit in one horizontal LinearLayout centred in the frame, so
     * their order follows getMoodList.
     */
    private void createMoodControls(int marginTop) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams params = basicLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dpToPixels(marginTop);
        scrollFrameLayout.addView(layout, params);
        boolean first = true;
        for (Mood mood : orb.getMoodList()) {
            ImageView moodControl = new ImageView(activity);
            moodControl.setImageResource(IconUtil.getIconMoodResourceId(mood.getIcon()));
            // Only icons after the first get a 15 dp left padding, so the gaps fall between icons
            // and the row stays centred.
            if (!first) {
                moodControl.setPadding(dpToPixels(MOOD_SWITCH_LEFT_MARGIN), 0, 0, 0);
            } else {
                first = false;
            }
            // The icon whose mood index matches the orb's current index starts selected; the
            // others keep the default unselected state.
            if (mood.getMoodIndex() == orb.getMoodIndex())
                moodControl.setSelected(true);
            moodControl.setOnClickListener(onMoodClicker);
            layout.addView(moodControl);
            // The map lets the shared click listener find the mood of the tapped view, and the
            // list keeps the icons in order for updateSelectedMood.
            viewToMoodMap.put(moodControl, mood);
            moodViews.add(moodControl);
        }
    }

    /**
     * Draws the eclipse panel starting at top (dp) and returns the dp margin where the next block
     * can start.
     */
    private int createEclipseVisuals(int top) {
        int margin;
        if (orb.getAssociations().isEmpty()) {
            ImageView emptyImageView = new ImageView(activity);
            emptyImageView.setImageResource(R.drawable.orb_eclipses_empty);
            FrameLayout.LayoutParams params = basicLayoutParams();
            params.topMargin = dpToPixels(top);
            params.leftMargin = dpToPixels(ORB_ECLIPSES_BASIC_LEFT_MARGIN);
            scrollFrameLayout.addView(emptyImageView, params);
            // The title sits 16 dp below the panel top. With no associations the block ends 63 dp
            // below that, so top 100 returns 179.
            int titleMargin = top + ORB_ECLIPSES_TEXT_OFFSET;
            TextView associatedEclipsesTextView = new TextView(activity);
            associatedEclipsesTextView.setText("Associated eclipses");
            associatedEclipsesTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ORB_ECLIPSES_TEXT_SIZE);
            associatedEclipsesTextView.setTextColor(Color.WHITE);
            associatedEclipsesTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(dpToPixels(ORB_ECLIPSES_TEXT_WIDTH), FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = dpToPixels(titleMargin);
            textParams.leftMargin = dpToPixels(ORB_ECLIPSES_BASIC_LEFT_MARGIN);
            scrollFrameLayout.addView(associatedEclipsesTextView, textParams);
            margin = titleMargin + ORB_ECLIPSES_EMPTY_BOTTOM_OFFSET;
        } else {
            ImageView topImageView = new ImageView(activity);
            topImageView.setImageResource(R.drawable.orb_eclipses_top);
            FrameLayout.LayoutParams params = basicLayoutParams();
            params.topMargin = dpToPixels(top);
            params.leftMargin = dpToPixels(ORB_ECLIPSES_BASIC_LEFT_MARGIN);
            scrollFrameLayout.addView(topImageView, params);
            ImageView bottomImageView = new ImageView(activity);
            bottomImageView.setImageResource(R.drawable.orb_eclipses_bottom);
            // The lower background grows 70 dp per association plus 8 dp; two associations give a
            // minimum of 148 dp.
            bottomImageView.setMinimumHeight(dpToPixels(orb.getAssociations().size() * ORB_ECLIPSE_HEIGHT_OFFSET + ORB_ECLIPSES_LAST_OFFSET));
            params = basicLayoutParams();
            params.topMargin = dpToPixels(top + ORB_ECLIPSES_BACKGROUND_OFFSET);
            params.leftMargin = dpToPixels(ORB_ECLIPSES_BASIC_LEFT_MARGIN);
            scrollFrameLayout.addView(bottomImageView, params);
            int titleMargin = top + ORB_ECLIPSES_TEXT_OFFSET;
            TextView associatedEclipsesTextView = new TextView(activity);
            associatedEclipsesTextView.setText("Associated eclipses");
            associatedEclipsesTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ORB_ECLIPSES_TEXT_SIZE);
            associatedEclipsesTextView.setTextColor(Color.WHITE);
            associatedEclipsesTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(dpToPixels(ORB_ECLIPSES_TEXT_WIDTH), FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = dpToPixels(titleMargin);
            textParams.leftMargin = dpToPixels(ORB_ECLIPSES_BASIC_LEFT_MARGIN);
            scrollFrameLayout.addView(associatedEclipsesTextView, textParams);
            // Rows begin 48 dp below the title. For top 100 and two associations: eclipsesEnd =
            // 164, and the return is 164 + 148 - 4 = 308.
            int eclipsesEnd = titleMargin + ORB_ECLIPSES_BACKGROUND_OFFSET;
            createEclipses(eclipsesEnd);
            margin = eclipsesEnd + (orb.getAssociations().size() * ORB_ECLIPSE_HEIGHT_OFFSET + ORB_ECLIPSES_LAST_OFFSET) + ORB_ECLIPSES_ADJUST;
        }
        return margin;
    }

    private void createEclipses(int end) {
        // The first row starts 6 dp below end. Each row then advances by
        // ORB_ECLIPSE_HEIGHT_OFFSET, so with end 164 the rows start at 170 and 240.
        int currentMargin = end + 6;
        for (EclipseAssociation association : orb.getAssociations()) {
            Eclipse eclipse = association.getEclipse();
            TextView typeTextView = new TextView(activity);
            // Each row shows three views in fixed columns: the association type at 280 dp on the
            // right, the icon at 26 dp, and the eclipse text at 80 dp, 3 dp lower.
            typeTextView.setText(association.getType().toString());
            typeTextView.setTextColor(0xFF1560EE);
            typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ORB_ECLIPSE_TEXT_SIZE);
            FrameLayout.LayoutParams params = basicLayoutParams();
            params.topMargin = dpToPixels(currentMargin);
            params.leftMargin = dpToPixels(ORB_ECLIPSE_TYPE_LEFT_MARGIN);
            scrollFrameLayout.addView(typeTextView, params);

            ImageView eclipseIcon = new ImageView(activity);
            eclipseIcon.setImageResource(R.drawable.eclipse_icon2);
            params = basicLayoutParams();
            params.topMargin = dpToPixels(currentMargin);
            params.leftMargin = dpToPixels(ORB_ECLIPSE_IMAGE_LEFT_MARGIN);
            scrollFrameLayout.addView(eclipseIcon, params);

            TextView eclipseTextView = new TextView(activity);
            eclipseTextView.setText("Eclipse " + eclipse.getGuid());
            eclipseTextView.setTextColor(Color.WHITE);
            eclipseTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ORB_ECLIPSE_TEXT_SIZE);
            params = new FrameLayout.LayoutParams(dpToPixels(ORB_ECLIPSE_TEXT_WIDTH), FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPixels(currentMargin + ORB_ECLIPSE_TEXT_OFFSET);
            params.leftMargin = dpToPixels(ORB_ECLIPSE_TEXT_LEFT_MARGIN);
            scrollFrameLayout.addView(eclipseTextView, params);
            currentMargin += ORB_ECLIPSE_HEIGHT_OFFSET;
        }
    }

    private void setupTitleListeners() {
        orbTitleEditText = activity.findViewById(R.id.orb_title_edit);
        orbTitleEditText.setText(orb.getName());
        orbTitleTextView = activity.findViewById(R.id.orb_title);
        orbTitleTextView.setText(orb.getName());
        // Tapping the title hides it and shows the edit field in single-line mode with focus, so
        // the keyboard's done action can commit the name.
        orbTitleTextView.setOnClickListener(view -> {
            orbTitleEditText.setText(orbTitleEditText.getText());
            orbTitleTextView.setVisibility(View.INVISIBLE);
            orbTitleEditText.setVisibility(View.VISIBLE);
            orbTitleEditText.setSingleLine();
            orbTitleEditText.requestFocus();
        });
        // The handle is kept so onDestroy can remove the name listener.
        nameListener = EventBusUtil.setupOrbNameChangeListener(orbTitleTextView, orb, activity);
        orbTitleEditText.setOnEditorActionListener((view, actionId, keyEvent) -> {
            boolean handled = false;
            // Other editor actions return false and keep the default handling, leaving the edit
            // field open.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String newOrbName = orbTitleEditText.getText().toString();
                // The name change goes through Action before saving, so the stored data holds the
                // new name.
                Action.orbNameChange(orb, newOrbName);
                StorageUtil.save();
                // eventbus updates orbnametextview
                orbTitleTextView.setVisibility(View.VISIBLE);
                orbTitleEditText.setVisibility(View.INVISIBLE);
                // Focus stays on the hidden edit field, so the soft keyboard is closed explicitly
                // using that field's window token.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(orbTitleEditText.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        });
    }

    /**
     * Adds the "More Features" background and its 339 dp wide caption 16 dp lower. The two views
     * are kept in fields so moveBottom can move them later.
     */
    private void createBottom(int marginTop) {
        bottomBackgroundImageView = new ImageView(activity);
        bottomBackgroundImageView.setImageResource(R.drawable.zone_add);
        FrameLayout.LayoutParams params = basicLayoutParams();
        params.topMargin = dpToPixels(marginTop);
        params.leftMargin = dpToPixels(BOTTOM_LEFT_MARGIN);
        scrollFrameLayout.addView(bottomBackgroundImageView, params);
        bottomTextView = new TextView(activity);
        bottomTextView.setText(BOTTOM_TEXT);
        bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BOTTOM_TEXT_SIZE);
        bottomTextView.setTextColor(0xFFDDDDDD);
        bottomTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        params = new FrameLayout.LayoutParams(dpToPixels(BOTTOM_TEXT_WIDTH), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPixels(marginTop + BOTTOM_TEXT_OFFSET);
        params.leftMargin = dpToPixels(BOTTOM_LEFT_MARGIN);
        scrollFrameLayout.addView(bottomTextView, params);
    }

    /**
     * Places both bottom views at a new dp top using the same offsets as createBottom. It needs
     * createBottom to have run first, because it works on the views that call stores.
     */
    private void moveBottom(int marginTop) {
        FrameLayout.LayoutParams params = basicLayoutParams();
        params.topMargin = dpToPixels(marginTop);
        params.leftMargin = dpToPixels(BOTTOM_LEFT_MARGIN);
        bottomBackgroundImageView.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(dpToPixels(BOTTOM_TEXT_WIDTH), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPixels(marginTop + BOTTOM_TEXT_OFFSET);
        params.leftMargin = dpToPixels(BOTTOM_LEFT_MARGIN);
        bottomTextView.setLayoutParams(params);
    }

    private final View.OnClickListener onMoodClicker = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // A single listener serves every mood icon; the view passed in identifies the mood
            // through viewToMoodMap.
            activity.runOnUiThread(() -> processMoodClick(view));
        }
    };

    final void processMoodClick(View view) {
        Mood mood = viewToMoodMap.get(view);
        // Views not registered in createMoodControls map to null and are ignored.
        if (mood != null) {
            Action.orbMoodChange(orb, mood, EventOrigin.GUI);
            // Sends orb.getMoodIndex() after orbMoodChange has run, so the index sent is the one
            // for the new mood.
            NetUtil.sendMoodIndexSet(orb.getAddress(), orb.getMoodIndex());
            StorageUtil.save();
            // The selection is updated directly here as well, so the icons change even when no
            // MOOD_CHANGE event reaches this screen.
            updateSelectedMood(mood);
        }
    }

    private void updateSelectedMood(Mood mood) {
        for (View moodView : moodViews) {
            // Exactly the icon whose mood equals the given one is selected, and every other icon
            // is cleared. Every view in moodViews has an entry in the map, so the lookup never
            // yields null here.
            if (viewToMoodMap.get(moodView).equals(mood)) {
                moodView.setSelected(true);
            } else {
                moodView.setSelected(false);
            }
        }
    }

    private Map<View, Mood> viewToMoodMap;
    private List<View> moodViews;

    private int dpToPixels(int dp) {
        // Rounds dp times screen density; at density 2.625, 15 dp becomes 39.375, which rounds to
        // 39 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private FrameLayout.LayoutParams basicLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * All layout constants are in dp and are converted through dpToPixels where they are used,
     * except the text sizes, which are applied with COMPLEX_UNIT_DIP.
     */
    private static final int MOOD_SWITCH_LEFT_MARGIN = 15;
    private static final int ORB_ECLIPSES_BASIC_LEFT_MARGIN = 11;
    private static final int ORB_ECLIPSES_BACKGROUND_OFFSET = 48;
    private static final int ORB_ECLIPSES_TEXT_OFFSET = 16;
    private static final int ORB_ECLIPSES_LAST_OFFSET = 8;
    private static final int ORB_ECLIPSES_SETTINGS_LEFT_MARGIN = 310;
    private static final int ORB_ECLIPSES_SETTINGS_ICON_SIZE = 22;
    private static final int ORB_ECLIPSE_HEIGHT_OFFSET = 70;
    private static final int ORB_ECLIPSE_TEXT_LEFT_MARGIN = 80;
    private static final int ORB_ECLIPSE_IMAGE_LEFT_MARGIN = 26;
    private static final int ORB_ECLIPSE_TYPE_LEFT_MARGIN = 280;
    private static final int ORB_ECLIPSE_TEXT_OFFSET = 3;
    private static final int ORB_ECLIPSE_TEXT_WIDTH = 200;
    private static final int ORB_ECLIPSE_TEXT_SIZE = 16;
    private static final int ORB_ECLIPSES_EMPTY_BOTTOM_OFFSET = 63;
    private static final int ORB_ECLIPSES_TEXT_SIZE = 16;
    private static final int ORB_ECLIPSES_TEXT_WIDTH = 339;
    private static final int ORB_ECLIPSES_ADJUST = -4;

    private static final int BOTTOM_LEFT_MARGIN = 11;
    private static final int BOTTOM_TEXT_OFFSET = 16;
    private static final int BOTTOM_TEXT_SIZE = 18;
    private static final int BOTTOM_TEXT_WIDTH = 339;
    @NonNull
    private static String BOTTOM_TEXT = "More Features";

    private static final int FEATURE_CLOSENESS = 8;
    private static final int FEATURE_LEFT = 11;
    private static final int FEATURE_LEFT_ICON = 24;
    private static final int FEATURE_OFFSET = 571;
    private static final int FEATURE_ICON_OFFSET = 16;
    private static final int FEATURE_TEXT_OFFSET = 19;
    private static final int FEATURE_TEXT_LEFT = 80;
    private static final int FEATURE_TEXT_SIZE = 18;
    private static final int FEATURE_TEXT_WIDTH = 200;
    private static final int FEATURE_SWITCH_OFFSET = 19;
    private static final int FEATURE_SWITCH_LEFT = 280;
    private static final int FEATURE_HEIGHT = 75;
    private Map<View, Feature> viewToFeatureMap;
}
