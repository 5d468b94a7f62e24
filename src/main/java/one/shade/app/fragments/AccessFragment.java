/*
 * Shows the access screen. It inflates its layout, wires the menu button to open the host
 * activity's navigation drawer, and fills the password field with a fixed message that the device
 * is not part of a network.
 */
package one.shade.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import one.shade.app.R;

public class AccessFragment extends Fragment {
    private FrameLayout view;
    private Context context;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {

        // The context is kept for the menu click, which casts it to FragmentActivity, so the host
        // must be one.
        context = inflater.getContext();
        // The layout's root must be a FrameLayout for this cast. The fragment manager attaches the
        // returned view, hence attachToRoot false.
        view = (FrameLayout) inflater.inflate(R.layout.activity_access, container, false);
        setupView();
        return view;
    }

    private void setupView() {
        ImageView menuButton = view.findViewById(R.id.menu_button);
        setupMenuListeners(menuButton);
        setupViewPassword();
    }

    private void setupMenuListeners(@NonNull ImageView menuButton) {
        menuButton.setOnClickListener(b -> {
            // The drawer belongs to the activity layout, so it is found there on each click rather
            // than in this fragment's view.
            DrawerLayout drawer = ((FragmentActivity)context).findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START);
        });
    }

    private void setupViewPassword() {
        TextView passwordNetworkText = view.findViewById(R.id.access_password_show);
        passwordNetworkText.setGravity(Gravity.CENTER);
        // The size is given in sp, so it scales with the user's font-size setting.
        passwordNetworkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The text comes from a fixed string resource; no password value is read here.
        passwordNetworkText.setText(R.string.access_not_part_of_a_network);
    }
}
