/*
 * Starts the launcher, then walks all six drawer entries in order, checking that each puts its own
 * fragment in the container, that the drawer is closed after the switch and open again after that
 * screen's menu button; the access and about screens are also checked for their texts.
 */
package one.shade.app.screens;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.fragments.AboutFragment;
import one.shade.app.fragments.AccessFragment;
import one.shade.app.fragments.AddProductFragment;
import one.shade.app.fragments.HouseSettingsFragment;
import one.shade.app.fragments.MoodsFragment;
import one.shade.app.fragments.ZoneListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1 and 4: the launcher opens my shade in the drawer host; each drawer entry shows its
 * screen, whose menu button opens the drawer again; access and about show their texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void drawerReachesEveryScreen() {
        MainActivity activity = Screens.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(shown(activity) instanceof ZoneListFragment);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // The order must match the id order in Screens.nav, since index i both picks the entry and
        // names the expected fragment class.
        Class<?>[] screens = {ZoneListFragment.class, AddProductFragment.class,
                HouseSettingsFragment.class, MoodsFragment.class, AccessFragment.class,
                AboutFragment.class};
        for (int i = 0; i < screens.length; i++) {
            Screens.nav(activity, i);
            Fragment fragment = shown(activity);
            assertEquals(screens[i], fragment.getClass());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            // Screens.click plays the drawer's slide frames, so isDrawerOpen reports the finished
            // state rather than a drawer still moving.
            Screens.click(fragment.getView().findViewById(R.id.menu_button));
            // The message names the screen whose menu button failed to open the drawer.
            assertTrue(screens[i].getSimpleName(), drawer.isDrawerOpen(Gravity.START));

            // No network is set up by Screens.start, so the access screen shows the
            // not-part-of-a-network text.
            if (fragment instanceof AccessFragment) {
                assertEquals(activity.getString(R.string.access_not_part_of_a_network),
                        Screens.text(fragment.getView().findViewById(R.id.access_password_show)));
            } else if (fragment instanceof AboutFragment) {
                assertEquals("Version 1.0.0",
                        Screens.text(fragment.getView().findViewById(R.id.about_version_text)));
            }
        }
    }

    /**
     * The fragment now filling fragment_container, or null if there is none.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
