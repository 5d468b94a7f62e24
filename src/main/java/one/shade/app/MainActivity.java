package one.shade.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import one.shade.app.bluetooth.BLEControl;
import one.shade.app.fragments.AboutFragment;
import one.shade.app.fragments.AccessFragment;
import one.shade.app.fragments.AddProductFragment;
import one.shade.app.fragments.HouseSettingsFragment;
import one.shade.app.fragments.MoodsFragment;
import one.shade.app.fragments.ZoneListFragment;
import one.shade.app.model.storage.StorageUtil;

/**
 * The launcher. Binds and loads the stored house, starts BLE control and hosts the six screens of
 * the navigation drawer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Drawer entries; a screen's index here is the one createFragment and the "fragment" result
     * extra use.
     */
    private static final int[] NAVIGATION = {R.id.nav_my_shade, R.id.nav_add_product,
            R.id.nav_house_settings, R.id.nav_moods, R.id.nav_access, R.id.nav_about};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Storage must be bound and loaded before BLE control reads the auth key from it.
        StorageUtil.useActivity(this);
        StorageUtil.load();
        BLEControl.initialize(this);

        for (int i = 0; i < NAVIGATION.length; i++) {
            final int index = i;
            findViewById(NAVIGATION[i]).setOnClickListener(v -> showFragment(index));
        }
        startZoneListActivity();
    }

    public void startZoneListActivity() {
        showFragment(0);
    }

    /**
     * MoodEditActivity, started for result by the zone settings, asks for a screen by its index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            showFragment(data.getIntExtra("fragment", 0));
        }
    }

    private void showFragment(int index) {
        // replace, so a screen shown again runs its onResume refresh.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, createFragment(index)).commitAllowingStateLoss();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 1: return new AddProductFragment();
            case 2: return new HouseSettingsFragment();
            case 3: return new MoodsFragment();
            case 4: return new AccessFragment();
            case 5: return new AboutFragment();
            default: return new ZoneListFragment();
        }
    }
}
