/*
 * Shows the about screen. It inflates its layout, fills the version text with a fixed string, and
 * makes the menu button open the host activity's navigation drawer.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import one.shade.app.R;

public class AboutFragment extends Fragment {
    private FrameLayout view;
    private Context context;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {

        // The context is kept because the menu click later casts it to FragmentActivity to find
        // the drawer, so the host must be a FragmentActivity.
        this.context = inflater.getContext();
        // attachToRoot is false because the fragment manager attaches the returned view. The
        // layout's root must be a FrameLayout or this cast fails.
        view = (FrameLayout) inflater.inflate(R.layout.activity_about, container, false);
        setupView();
        return view;
    }

    private void setupView() {
        setupMenu();
        setupVersion();
    }

    private void setupMenu() {
        ImageView menuButton = view.findViewById(R.id.menu_button);

        setupMenuListeners(menuButton);
    }

    private void setupVersion() {
        TextView versionHelp = view.findViewById(R.id.about_version_text);
        versionHelp.setText(getVersionString());
    }

    private void setupMenuListeners(@NonNull ImageView menuButton) {
        menuButton.setOnClickListener(b -> {
            // The drawer is looked up in the activity on each click because it belongs to the
            // activity's layout, not this fragment's view.
            DrawerLayout drawer = ((FragmentActivity)context).findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START);
        });
    }

    /**
     * The version text is a literal here, so it does not follow the app's build version.
     */
    private String getVersionString() {
        /* Hard coded */
        return "Version 1.0.0";
    }
}
