/*
 * Builds the moods screen: onCreateView inflates the layout into a FrameLayout, keeps the
 * inflater's context, wires the menu button and then hands the layout to a MoodsVisualizer that
 * draws the moods. onResume asks that visualizer to refresh, which relies on onCreateView having
 * run first, as the fragment lifecycle ensures. The menu button opens the navigation drawer and
 * hides the soft keyboard.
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
import one.shade.app.view.MoodsVisualizer;

/**
 * fragment for showing moods list
 *
 */
public class MoodsFragment extends Fragment {

    private FrameLayout view;
    private Context context;
    private MoodsVisualizer visualizer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Kept for the menu click handler, which casts it to FragmentActivity and asks it for the
        // input method service.
        context = inflater.getContext();
        view = (FrameLayout) inflater.inflate(R.layout.fragment_moods, container, false);
        setupView();
        return view;
    }

    private void setupView() {
        setupMenu();
        createVisuals();
    }

    private void createVisuals() {
        visualizer = new MoodsVisualizer(getActivity(), view);
        visualizer.createVisuals();
    }

    private void setupMenu() {
        setupMenuListeners(view.findViewById(R.id.menu_button));
    }

    private void setupMenuListeners(@NonNull ImageView menuButton) {
        // Opens the drawer at the start edge; the cast needs the context to be a FragmentActivity
        // whose layout holds drawer_layout as a DrawerLayout.
        menuButton.setOnClickListener(v -> {
            ((DrawerLayout) ((FragmentActivity) context).findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            closeInputView();
        });
    }

    private void closeInputView() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        visualizer.refreshMoodsChange();
    }

}
