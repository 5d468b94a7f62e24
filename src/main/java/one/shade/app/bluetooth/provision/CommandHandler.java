package one.shade.app.bluetooth.provision;

import one.shade.app.bluetooth.BLEControl;
import one.shade.app.model.core.Orb;
import one.shade.app.model.storage.StorageUtil;

/**
 * The Controller's commands to the device. Each method starts one step through BLEControl and
 * returns; the result comes back to the Controller as a connection, read or write callback.
 */
public class CommandHandler
{
    /**
     * Connects to a device seen by the latest scan. An open link is dropped first.
     */
    public void connect(String mac)
    {
        BLEControl.tryMacConnect(mac);
    }

    /**
     * Ends the add-product connection: the link is dropped and the controller marked inactive, so
     * the normal command loop takes over again.
     */
    public void disconnect()
    {
        BLEControl.provisioningDisconnect();
    }

    /**
     * Drops the link but keeps the controller active, so scanning and provisioning can go on with
     * the next device.
     */
    public void disconnectButStillActive()
    {
        BLEControl.provisioningPartDisconnect();
    }

    /**
     * The add-product screen is being left. The link is released, and the controller marked
     * inactive, once the critical command queue has drained.
     */
    public void fragmentChange()
    {
        BLEControl.addProductFlowDone();
    }

    // Known device check
    public void checkNonProvSend()
    {
        BLEControl.writeShadeOrbNonProvCheck();
    }

    public void checkOwnProvSend()
    {
        BLEControl.writeShadeOrbOwnProvCheck();
    }

    // Device connecting
    public void deviceConnectingReadDeviceType()
    {
        BLEControl.startReadDeviceTypeCharacteristic();
    }

    public void deviceConnectingReadAppVersion()
    {
        BLEControl.startReadAppVersionCharacteristic();
    }

    public void deviceConnectingReadAddress()
    {
        BLEControl.startReadAddressCharacteristic();
    }

    public void deviceConnectingReadError()
    {
        BLEControl.startReadErrorCharacteristic();
    }

    /**
     * An orb on old firmware (one that needs DFU) gets the DFU identify command, any other orb the
     * provisioning one.
     */
    public void deviceConnectingWriteOrb(boolean needsDfu)
    {
        if (needsDfu)
        {
            BLEControl.writeIdentifyDfu();
        }
        else
        {
            BLEControl.writeIdentifyProvision();
        }
    }

    /**
     * There is a single identify command for an eclipse, whatever its firmware.
     */
    public void deviceConnectingWriteEclipse(boolean needsDfu)
    {
        BLEControl.writeIdentifyEclipse();
    }

    // DFU
    public void enterDFUMode()
    {
        BLEControl.writeDFUMode();
    }

    public void enterEclipseDFUMode()
    {
        BLEControl.writeEclipseDFUMode();
    }

    public void startOrbDFUTransfer(String mac)
    {
        BLEControl.orbSpecificDFUTransfer(mac);
    }

    public void startEclipseDFUTransfer(String mac)
    {
        BLEControl.eclipseSpecificDFUTransfer(mac);
    }

    public void startEclipse110DFUTransfer(String mac)
    {
        BLEControl.eclipse110SpecificDFUTransfer(mac);
    }

    /**
     * Scans for the orb again after its firmware update.
     */
    public void startNewOrbScan()
    {
        BLEControl.newProvisionOrbScan();
    }

    // Provisioning
    /**
     * A new device gets the next free device id, which is saved at once.
     */
    public void initProvisioning()
    {
        BLEControl.writeProvisionBegin(StorageUtil.nextDeviceId());
    }

    /**
     * A known device is provisioned again with its stored address.
     */
    public void initProvisioningWithId(int address)
    {
        BLEControl.writeProvisionBegin(address);
    }

    public void provisionNetKeyWrite()
    {
        BLEControl.writeProvisionNetKey();
    }

    public void provisionAppKeyWrite()
    {
        BLEControl.writeProvisionAppKey();
    }

    public void provisionCommitWrite()
    {
        BLEControl.writeProvisionCommit();
    }

    public void provisionCancelWrite()
    {
        BLEControl.writeProvisionCancel();
    }

    public void provisionReadError()
    {
        BLEControl.startReadErrorCharacteristic();
    }

    /**
     * The last provisioning write. An orb gets the provision-done mood data at its new address; an
     * eclipse has its LED turned off.
     */
    public void writeProvisionDone(boolean isEclipse)
    {
        if (isEclipse)
        {
            BLEControl.writeEclipseLEDTurnOff();
        }
        else
        {
            BLEControl.writeProvisionDone();
        }
    }

    /**
     * Sends a re-provisioned known orb its stored zone, moods, eclipse associations and mood index.
     * The Controller is told when the last of these commands has been sent.
     */
    public void pushShadeOrbState(Orb orb)
    {
        BLEControl.orbSync(orb, orb.getZone());
    }
}
