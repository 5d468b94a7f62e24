package one.shade.app.bluetooth.provision;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.TextView;

import one.shade.app.R;
import one.shade.app.fragments.AddProductFragment;

/**
 * The Controller's steps shown on the add-product screen. Every change runs on the UI thread: at
 * once when called there, otherwise posted to it in call order.
 */
public class UIHandler
{
    private final AddProductFragment fragment;
    private final TextView placeholderText;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UIHandler(AddProductFragment fragment, TextView placeholderText)
    {
        this.fragment = fragment;
        this.placeholderText = placeholderText;
    }

    private void uiRun(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            uiHandler.post(runnable);
        }
    }

    public void placeholderChange(String text)
    {
        uiRun(() -> placeholderText.setText(text));
    }

    public void placeholderChange(@StringRes int stringRes)
    {
        uiRun(() -> placeholderText.setText(stringRes));
    }

    // Scanning
    public void start()
    {
        uiRun(() -> {
            fragment.showProgress();
            placeholderText.setText(R.string.add_product_status_scanning);
        });
    }

    public void startEclipseFlow()
    {
        placeholderChange(R.string.add_product_status_scanning_eclipses);
    }

    /**
     * Used for orbs and eclipses alike.
     */
    public void connectingShadeOrb()
    {
        uiRun(() -> {
            fragment.showProgress();
            placeholderText.setText(R.string.add_product_status_connecting);
        });
    }

    /**
     * Shows the message only. The Controller goes on with the next device or ends the scan, and
     * that step changes the screen.
     */
    public void errorOccurred()
    {
        placeholderChange(R.string.add_product_status_error);
    }

    /**
     * The scan buttons are shown again whenever the flow stops without a product added.
     */
    public void processEnded()
    {
        uiRun(fragment::showScanButton);
    }

    public void processDone()
    {
        uiRun(() -> {
            fragment.showScanButton();
            placeholderText.setText(R.string.add_product_status_scan_finished);
        });
    }

    public void eclipseScanningEnded()
    {
        uiRun(fragment::showScanButton);
    }

    public void backToScanning()
    {
        uiRun(fragment::showScanButton);
    }

    // Identify
    /**
     * An orb that needs DFU answers the DFU identify command, so it gets the DFU identify prompt.
     */
    public void orbIdentify(boolean needsDfu)
    {
        if (needsDfu)
        {
            uiRun(fragment::showOrbDfuIdentify);
        }
        else
        {
            uiRun(fragment::showOrbProvisionIdentify);
        }
    }

    public void eclipseIdentify()
    {
        uiRun(fragment::showEclipseProvisionIdentify);
    }

    // DFU
    /**
     * A device found already in DFU mode; the user is asked whether to update it.
     */
    public void dfuOrbFound()
    {
        uiRun(fragment::showOrbDfuFound);
    }

    public void dfuEclipseFound()
    {
        uiRun(fragment::showEclipseDfuFound);
    }

    /**
     * A device on old firmware; the user is asked to accept the update.
     */
    public void dfuOrbStart()
    {
        uiRun(fragment::showOrbDfuAccept);
    }

    public void dfuEclipseStart()
    {
        uiRun(fragment::showEclipseDfuAccept);
    }

    /**
     * After the first refusal the same update prompt is shown again, with the reason.
     */
    public void firstPermissionDenied(boolean orb)
    {
        uiRun(() -> {
            if (orb)
            {
                fragment.showOrbDfuAccept();
            }
            else
            {
                fragment.showEclipseDfuAccept();
            }
            placeholderText.setText(R.string.add_product_status_update_needed);
        });
    }

    /**
     * Shown when the update is accepted and again when the upload starts.
     */
    public void dfuOrbMode()
    {
        uiRun(() -> {
            fragment.showProgress();
            placeholderText.setText(R.string.add_product_status_updating_orb);
        });
    }

    public void dfuEclipseMode()
    {
        uiRun(() -> {
            fragment.showProgress();
            placeholderText.setText(R.string.add_product_status_updating_eclipse);
        });
    }

    public void dfuProgressUpdate(int percent)
    {
        uiRun(() -> fragment.progressUpdate(percent));
    }

    /**
     * Called on completion, error and abort alike.
     */
    public void dfuProgressDone()
    {
        uiRun(fragment::progressDone);
    }

    /**
     * After an orb update the orb is searched for again under its normal name.
     */
    public void reconnecting()
    {
        uiRun(() -> {
            fragment.showProgress();
            placeholderText.setText(R.string.add_product_status_reconnecting);
        });
    }

    /**
     * The updated eclipse is not searched for again; the user scans once more to add it.
     */
    public void eclipseDfuDone()
    {
        placeholderChange(R.string.add_product_status_eclipse_updated);
    }

    // Provisioning
    public void provisioningStart(DeviceType deviceType)
    {
        uiRun(fragment::showProgress);
    }

    /**
     * Called when provisioning is committed and when a firmware upload has completed.
     */
    public void finalizeProvision()
    {
        uiRun(() -> {
            fragment.hidePercentage();
            placeholderText.setText(R.string.add_product_status_finalizing);
        });
    }

    public void orbZoneSelection()
    {
        uiRun(fragment::showOrbRoomSelection);
    }

    public void eclipseZoneSelection()
    {
        uiRun(fragment::showEclipseRoomSelection);
    }

    /**
     * The product has been added; the app goes to my shade.
     */
    public void processDoneFragmentChange()
    {
        uiRun(fragment::changeToMyShade);
    }
}
