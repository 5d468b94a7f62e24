/*
 * Shows the selected zone of the shared house. onCreateView inflates the layout and makes sure
 * SingletonHouse holds a house, seeding it with SampleModel.demoSetting1() when it has none. It
 * then builds a ZoneVisualizer and wires the menu button. The justCreated flag keeps the first
 * onResume after creation from refreshing a visualizer that was just built, while later resumes do
 * refresh it. onDestroy passes the destroy call on to the visualizer.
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
import one.shade.app.SampleModel;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Zone;
import one.shade.app.view.ZoneVisualizer;

/**
 * This fragment shows the zone ui
 */
public class ZoneListFragment extends Fragment {

    private LayoutInflater inflater;
    private FrameLayout view;
    @Nullable
    private ViewGroup container;
    private House house;
    private Context context;
    /**
     * Set true at the end of onCreateView and cleared by the next onResume, so only resumes
     * without a freshly built view refresh the zone.
     */
    private boolean justCreated = false;
    private ZoneVisualizer zoneVisualizer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        view = (FrameLayout) inflater.inflate(R.layout.activity_zone, container, false);
        this.container = container;
        context = inflater.getContext();
        setupView();
        justCreated = true;
        return view;
    }

    @Override
    public void onResume() {
        if (!justCreated && zoneVisualizer != null) {
            zoneVisualizer.refreshZone();
        }
        justCreated = false;
        super.onResume();
    }

    private void setupView() {
        if (SingletonHouse.getHouse() == null){
            SingletonHouse.setHouse(SampleModel.demoSetting1());
        }

        createVisuals();
    }

    private void createVisuals() {
        // With no zones there is no selected zone to show, so the visualizer gets a null zone;
        // otherwise it gets the house's selected zone.
        if (SingletonHouse.getHouse().getSortedZones().size() > 0) {
            Zone zone = SingletonHouse.getHouse().getSelectedZone();
            zoneVisualizer = new ZoneVisualizer(zone, getActivity(), view);
            zoneVisualizer.createVisuals();
        } else {
           zoneVisualizer = new ZoneVisualizer(null, getActivity(), view);
            zoneVisualizer.createVisuals();
        }
        setupMenuListeners(view.findViewById(R.id.menu_button));
    }

    @Override
    public void onDestroy() {
        if (zoneVisualizer != null) {
            zoneVisualizer.onDestroy();
        }
        super.onDestroy();
    }

    private void setupMenuListeners(@NonNull ImageView menuButton) {
        // Hides the keyboard before opening the drawer; the cast needs the context to be a
        // FragmentActivity holding a DrawerLayout with id drawer_layout.
        menuButton.setOnClickListener(view -> {
            closeSoftInput();
            ((DrawerLayout) ((FragmentActivity) context).findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        });

    }

    private void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
