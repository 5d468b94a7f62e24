package one.shade.app.bluetooth.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

import one.shade.app.MainActivity;

/**
 * The Nordic DFU service that BLEControl starts for a firmware update. Tapping its notification
 * opens MainActivity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
