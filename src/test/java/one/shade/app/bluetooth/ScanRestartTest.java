package one.shade.app.bluetooth;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.control.ProvisionModel;
import one.shade.app.model.core.House;
import one.shade.app.model.core.Zone;
import one.shade.app.stubs.AdvertisingScannerShadow;
import one.shade.app.stubs.FakeGattShadow;

import static one.shade.app.stubs.ShadeRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connect switch's scan finds no known lamp and runs on; a product scan started then ends it,
 * so once the product scan has timed out no scan is left running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGattShadow.class, AdvertisingScannerShadow.class})
public class ScanRestartTest {
    @Test
    public void productScanEndsTheEarlierScan() {
        ProvisionModel keys = new ProvisionModel();
        House house = new House();
        house.addZone(new Zone(keys.nextGroupId()));
        saveHouse(house, keys);
        MainActivity activity = start();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        click(activity, R.id.connected_switch);
        waitFor("first scan", () -> !scanner.getScanCallbacks().isEmpty());

        click(activity, R.id.nav_add_product);
        click(activity, R.id.scan_for_products);
        pump(7000);
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
