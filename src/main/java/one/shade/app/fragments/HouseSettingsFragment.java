/*
 * Shows the settings for the house's selected zone. When the view is created, the menu button is
 * set to close the keyboard and open the drawer. If a zone is selected, it is passed with the
 * activity and root view to a ZoneSettingsVisualizer, which builds the content. With no zone, the
 * content area is made invisible.
 */
package one.shade.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import one.shade.app.R;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Zone;
import one.shade.app.view.ZoneSettingsVisualizer;

public class HouseSettingsFragment extends Fragment {
    private Context context;
    private FrameLayout view;
    private ZoneSettingsVisualizer zoneSettingsVisualizer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        this.context = inflater.getContext();
        this.view = (FrameLayout) inflater.inflate(R.layout.activity_settings, container, false);
        setupView();
        return view;
    }

    private void setupView() {
        setupMenuListeners(view.findViewById(R.id.menu_button));
        createVisuals();
    }

    private void createVisuals() {
        // The selected zone is read once, when the view is built. Later changes to the house
        // selection are not picked up by this instance.
        Zone zone = SingletonHouse.getHouse().getSelectedZone();

        if (zone == null) {
            hideZoneElements();
        } else {
            zoneSettingsVisualizer = new ZoneSettingsVisualizer(zone, getActivity(), view);
            zoneSettingsVisualizer.createVisuals();
        }
    }

    @Override
    public void onDestroy() {
        // The visualizer exists only if a zone was selected, hence the check.
        if (zoneSettingsVisualizer != null) {
            zoneSettingsVisualizer.onDestroy();
        }
        super.onDestroy();
    }

    private void hideZoneElements() {
        // INVISIBLE keeps the content's layout space, unlike GONE, which would remove it.
        view.findViewById(R.id.settings_contents).setVisibility(View.INVISIBLE);
    }

    private void setupMenuListeners(@NonNull ImageView button) {
        // Any open keyboard is hidden first, then the drawer is found through the host activity
        // and opened from the start edge.
        button.setOnClickListener(v -> {
            closeSoftInput();
            ((DrawerLayout) ((FragmentActivity) context).findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        });
    }

    private void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
