/*
 * Runs the phone side of bringing Shade devices onto the network, as one state machine. Scan
 * reports are queued by deviceFound. scanning() takes the queued devices one at a time and
 * connects, reads type, app version and address, then sends an identify command. After the user
 * confirms, a device with an older app version gets a firmware upgrade (DFU) first; otherwise it
 * is provisioned through paired write and error-read steps and then placed in a zone and saved.
 * Callbacks from the CommandHandler (writeSuccess, readErrorState, deviceTypeRead and others) move
 * the machine forward; most check the current state and substate pair first, so callbacks that
 * arrive out of step are ignored. start() must run before scanning() or deviceFound(), because it
 * creates the device collections those methods use.
 */
package one.shade.app.bluetooth.provision;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.shade.app.R;
import one.shade.app.bluetooth.BLEControl;
import one.shade.app.bluetooth.BLEUtils;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;

public class Controller
{
    /**
     * ECLIPSE_DISCONNECT_WAIT is the delay before processDoneEclipse when the chosen zone already
     * has orbs; an orb-free zone waits only DISCONNECT_WAIT_MS.
     */
    public static final int ECLIPSE_BASIC_DISCONNECT_WAIT = 1000;
    public static final int ECLIPSE_DISCONNECT_WAIT = 15 * 1000;
    /**
     * Not final. This is the delay before the stored state is pushed to a known orb that has just
     * been re-provisioned.
     */
    public static int PROVISION_DONE_WAIT_MS = 15 * 1000;

    private static final boolean ORB_DEFAULT_POWER = true;
    /**
     * Mood index stamped on every orb that createOrb builds.
     */
    private static final int ORB_DEFAULT_MOOD_INDEX = 2;
    /**
     * Blocking pause taken before each connection during the known-device check.
     */
    public static final int NEXT_KNOWN_DEVICE_CONNECTION_WAIT = 1000;
    /**
     * Delay used by scanTimeout before scanning() runs, and also before the eclipse-scan end
     * steps.
     */
    public static final int SCAN_TIMEOUT_WAIT_MS = 1500;

    /**
     * Number of DFU denials that ends the offer: with 2, the first denial shows the prompt again
     * and the second returns to scanning.
     */
    public static final int DFU_PERMISSION_REJECTIONS = 2;
    public static final int DISCONNECT_WAIT_MS = 1000;
    public static final int ECLIPSE_FOUND_CONNECT_DELAY = 500;
    /**
     * The device's app version is compared with these values: lower starts DFU, equal goes on to
     * provisioning, and higher only shows a message.
     */
    public static final int currentEclipseAppVersion = 2;
    public static final int currentAppVersion = 2;

    public static final String TAG = "BLE State machine";


    private UIHandler uiHandler;
    private CommandHandler commandHandler;
    /**
     * Package-private, so other classes in the provision package can read or set the top-level
     * state directly.
     */
    State state;
    /**
     * FIFO queue of devices found during the scan that are not yet in the house; pendingDeviceScan
     * takes from the head.
     */
    private List<PendingDevice> pendingDevices;
    private Set<PendingDevice> seenDevices;
    /**
     * Devices already known to the house, seen during this scan; they are checked one by one once
     * the scan has timed out and the queue is empty.
     */
    private List<PendingDevice> seenKnownDevices;
    private DeviceType deviceType;
    private String currentDeviceMac;
    /**
     * True while a user decision is pending; awaitsUserResponse exposes it to callers.
     */
    private boolean awaitUser;
    /**
     * True from the moment the orb DFU target reports connected until the upload succeeds or
     * fails.
     */
    private boolean currentlyUploadingOrbDFU;

    private SubstateDeviceFound substateDeviceFound;
    /**
     * Set by scanTimeout. Once it is true, a scanning() call with an empty queue moves on to the
     * known-device check instead of waiting.
     */
    private boolean findScanTimeout;
    /**
     * Set from outside through setCurrentProvisionAddress and stamped on each Orb or Eclipse built
     * here.
     */
    private int currentProvisionAddress;

    private SubstateProvision substateProvision;
    private SubstateDFUTransfer substateDFUTransfer;
    private SubstateDFUFound substateDFUFound;
    private SubstateCheckAndCorrect substateCheckAndCorrect;
    /**
     * Serializes dfuOrbTargetConnect calls, so the substate check and the change to Connecting
     * happen as one step; a second caller then sees Connecting and does nothing.
     */
    private final Object specificDfuTargetLock = new Object();
    /**
     * Denials of the current DFU offer; doStartDfuCommon resets it to zero.
     */
    private int dfuPermissionRequestCount;

    /**
     * Last app version read from the connected device; needsDFU and eclipseNeedsDFU read it.
     */
    private int deviceAppVersion;
    /**
     * When set, the next deviceDisconnected does not restart scanning. deviceDisconnected clears
     * it after every disconnect, so each set covers one disconnect.
     */
    private boolean expectedDisconnect;
    /**
     * Set when the commit succeeds; from then on scanning() does nothing until start() clears it.
     */
    private boolean endScenario;
    /**
     * Set only by startEclipseFlow. While set, an identify error with no queue and no timeout, or
     * a user rejection, ends the eclipse scan instead of resuming the scan.
     */
    private boolean isEclipseScanning;

    // TODO Move remaining ui code out of controller
    public Controller(CommandHandler commandHandler, UIHandler uiHandler)
    {
        this.commandHandler = commandHandler;
        this.uiHandler = uiHandler;
        this.state = State.NoOp;
        this.deviceType = null;
        this.currentDeviceMac = null;
        this.awaitUser = false;
        this.currentlyUploadingOrbDFU = false;
        this.expectedDisconnect = false;
        this.endScenario = false;
        this.isEclipseScanning = false;
    }

    public CommandHandler getCommandHandler()
    {
        return commandHandler;
    }
    public State getState() {
        return state;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getCurrentDeviceMac() {
        return currentDeviceMac;
    }

    public SubstateCheckAndCorrect getSubstateCheckAndCorrect() {
        return substateCheckAndCorrect;
    }

    public SubstateDFUFound getSubstateDFUFound() {
        return substateDFUFound;
    }

    public SubstateDFUTransfer getSubstateDFUTransfer() {
        return substateDFUTransfer;
    }

    public SubstateDeviceFound getSubstateDeviceFound() {
        return substateDeviceFound;
    }

    public SubstateProvision getSubstateProvision() {
        return substateProvision;
    }

    /**
     * Begins a new scan session: every flag is reset and fresh collections replace the old ones,
     * dropping devices from earlier sessions. dfuDeviceScan and provisionUserRetry also call this.
     */
    public synchronized void start() {
        this.state = State.Scan;
        this.awaitUser = false;
        this.findScanTimeout = false;
        this.uiHandler.start();

        this.pendingDevices = new ArrayList<>();
        this.seenDevices = new HashSet<>();
        this.seenKnownDevices = new ArrayList<>();
        this.endScenario = false;
        this.isEclipseScanning = false;
    }

    public synchronized void startEclipseFlow()
    {
        // start() clears isEclipseScanning, so the flag has to be set after it rather than before.
        this.start();
        this.uiHandler.startEclipseFlow();
        this.isEclipseScanning = true;
    }

    /**
     * Handles at most one queued device per call. Later disconnects, user rejections and identify
     * errors call this again to take the next one. For example, with two queued devices, the
     * second is only reached after the first ends in backToScanning or an unexpected disconnect.
     * With an empty queue, it goes to the known-device check only after scanTimeout.
     */
    public synchronized void scanning()
    {
        if (!endScenario)
        {
            this.state = State.Scanning;
            if (pendingDevices.size() > 0)
            {
                pendingDeviceScan();
            }
            else if (findScanTimeout)
            {
                startKnownDeviceCheck();
            }
        }
    }

    private void pendingDeviceScan()
    {
        // Taking the device from the head keeps discovery order; connectToDevice then chooses the
        // connect or DFU path from its type.
        PendingDevice device = pendingDevices.remove(0);
        connectToDevice(device.type, device.mac);
    }

    /**
     * Dispatches on the type of the device just provisioned; any other type does nothing.
     */
    public void addToZone(Zone zone)
    {
        if (deviceType == DeviceType.ShadeOrb)
        {
            addOrbToZone(zone);
        }
        else if (deviceType == DeviceType.ShadeEclipse)
        {
            addEclipseToZone(zone);
        }
    }

    private void addOrbToZone(Zone zone)
    {
        uiHandler.placeholderChange("Add to zone");
        // With a null zone only the "Add to zone" message is shown and nothing is stored.
        if (zone != null)
        {
            createOrbInZone(zone);
            SingletonHouse.getHouse().setSelectedZoneId(zone.getZoneId());
            uiHandler.placeholderChange("Added to existing zone: " + zone.getName());
        }
    }

    private void addEclipseToZone(Zone zone)
    {
        // createEclipse removes any stored eclipse with this MAC as a side effect, before the zone
        // null check runs.
        Eclipse eclipse = createEclipse();
        uiHandler.placeholderChange("Add to zone");
        if (eclipse != null && zone != null)
        {
            createEclipseInZone(zone);
            SingletonHouse.getHouse().setSelectedZoneId(zone.getZoneId());
            uiHandler.placeholderChange("Added to existing zone: " + zone.getName());
        }
    }

    private void createOrbInZone(Zone zone)
    {
        Orb orb = createOrb();

        // Has to be called before applyOn
        BLEControl.zoneChange(orb, zone);

        zone.applyOn(orb);

        // Power is set again after applyOn, so the orb ends up at ORB_DEFAULT_POWER whatever
        // applyOn set, and that value is what gets saved.
        orb.setPower(ORB_DEFAULT_POWER);
        StorageUtil.save();
    }

    private void createEclipseInZone(Zone zone)
    {
        Eclipse eclipse = createEclipse();
        // Storage is saved only when the eclipse is newly added; the done command and the delayed
        // finish run in either case.
        if (!zone.containsEclipse(eclipse))
        {
            zone.addEclipse(eclipse);
            StorageUtil.save();
        }

        BLEControl.eclipseDone(eclipse, zone);

        // Example: a zone with orbs waits 15000 ms before processDoneEclipse; an empty zone waits
        // 1000 ms.
        int waitMs = DISCONNECT_WAIT_MS;
        if (zone.hasOrbs()) waitMs = ECLIPSE_DISCONNECT_WAIT;

        uiAwait(waitMs, this::processDoneEclipse);
    }

    /**
     * Builds an orb from the current MAC and provision address with default power, mood and name.
     * Any stored orb with the same MAC is removed first; the new orb is not placed in a zone here,
     * callers do that.
     */
    private Orb createOrb()
    {
        Orb orb = new Orb();
        orb.setMac(currentDeviceMac);
        orb.setAddress(currentProvisionAddress);
        orb.setPower(ORB_DEFAULT_POWER);
        orb.setMoodIndex(ORB_DEFAULT_MOOD_INDEX);
        orb.setName(BLEControl.getString(R.string.orb_default_name));
        SingletonHouse.removeOrbWithMac(orb.getMac());
        return orb;
    }

    /**
     * Same as createOrb for an eclipse: any stored eclipse with this MAC is removed, and zone
     * placement is left to the caller.
     */
    private Eclipse createEclipse()
    {
        Eclipse eclipse = new Eclipse();
        eclipse.setMac(currentDeviceMac);
        eclipse.setAddress(currentProvisionAddress);
        eclipse.setName(BLEControl.getString(R.string.eclipse_default_name));
        SingletonHouse.removeEclipseWithMac(eclipse.getMac());
        return eclipse;
    }

    public void createNewZone(String name, IconZone icon)
    {
        Zone zone = createZone(name, icon);
        // Any device type other than ShadeOrb takes the eclipse path.
        if (deviceType == DeviceType.ShadeOrb)
        {
            createOrbInZone(zone);
        }
        else
        {
            createEclipseInZone(zone);
        }

        uiHandler.placeholderChange("Creating zone '" + name + "' with icon: " + icon);
    }

    /**
     * Takes the next id from StorageUtil and adds the zone to the house, but does not save; the
     * save happens later in createOrbInZone or createEclipseInZone.
     */
    public Zone createZone(String name, IconZone icon)
    {
        Zone zone = new Zone(StorageUtil.nextZoneId());
        zone.setName(name);
        zone.setIcon(icon);
        SingletonHouse.getHouse().addZone(zone);
        return zone;
    }

    public void setCurrentProvisionAddress(int currentProvisionAddress) {
        this.currentProvisionAddress = currentProvisionAddress;
    }

    public int getCurrentProvisionAddress() {
        return currentProvisionAddress;
    }

    /**
     * Has the same body as processDoneEclipse; this one is the public entry point.
     */
    public void provisionSetupDone()
    {
        commandHandler.fragmentChange();
        uiHandler.processDoneFragmentChange();
    }

    private void processDoneEclipse()
    {
        commandHandler.fragmentChange();
        uiHandler.processDoneFragmentChange();
    }

    /**
     * Replaces both receivers without touching state, so a flow already in progress continues and
     * reports to the new handlers.
     */
    public void updateHandlers(CommandHandler commandHandler, UIHandler uiHandler)
    {
        this.commandHandler = commandHandler;
        this.uiHandler = uiHandler;
    }

    /**
     * An unexpected disconnect blocks for DISCONNECT_WAIT_MS and then calls scanning() to try the
     * next queued device. The flag is cleared on both paths.
     */
    public void deviceDisconnected()
    {
        Log.d(TAG, "Disconnect detected");
        if (!this.expectedDisconnect)
        {
            wait(DISCONNECT_WAIT_MS);
            scanning();
        }
        this.expectedDisconnect = false;
    }

    public boolean isKnownDevice()
    {
        return SingletonHouse.isKnownDeviceMac(currentDeviceMac);
    }

    public void disconnectExpected()
    {
        this.expectedDisconnect = true;
    }

    /**
     * Synchronized with start and scanning, because all three touch the device collections.
     */
    public synchronized void deviceFound(DeviceType deviceType, String currentDeviceMac)
    {
        this.seenDevices.add(new PendingDevice(deviceType, currentDeviceMac));
        // While waiting for a DFU target scan result, a found DFU target is taken as that target
        // and goes straight to upload instead of being queued; any other device is queued.
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.AwaitDFUScanResult
                && (deviceType == DeviceType.DfuTargOrb || deviceType == DeviceType.DfuTargEclipse))
        {
            awaitDFUDeviceFound(deviceType, currentDeviceMac);
        }
        else
        {
            normalDeviceFound(deviceType, currentDeviceMac);
        }
    }

    public synchronized void deviceFoundEclipse(DeviceType deviceType, String currentDeviceMac)
    {
        // Reached after the user has already allowed DFU and the eclipse is entering DFU mode. The
        // found target starts the transfer directly, after ECLIPSE_FOUND_CONNECT_DELAY (500 ms),
        // without a second prompt.
        if (this.deviceType == DeviceType.ShadeEclipse && deviceType == DeviceType.DfuTargEclipse
                && this.substateDFUTransfer == SubstateDFUTransfer.EnterDFUMode)
        {
            uiAwait(ECLIPSE_FOUND_CONNECT_DELAY, () -> {
                this.state = State.DfuTransfer;
                this.substateDFUTransfer = SubstateDFUTransfer.Connecting;
                commandHandler.startEclipseDFUTransfer(currentDeviceMac);
            });
        }
        else
        {
            // Any other report skips the queue and connects after the same 500 ms delay.
            uiAwait(ECLIPSE_FOUND_CONNECT_DELAY, () -> connectToDevice(deviceType, currentDeviceMac));
        }
    }

    /**
     * Known devices go to the later check list; all others are queued for connection.
     */
    private void normalDeviceFound(DeviceType deviceType, String currentDeviceMac)
    {
        if (knownProvisionedDevice(currentDeviceMac))
        {
            seenKnownDevices.add(new PendingDevice(deviceType, currentDeviceMac));
        }
        else
        {
            pendingDevices.add(new PendingDevice(deviceType, currentDeviceMac));
        }
    }

    private void awaitDFUDeviceFound(DeviceType deviceType, String currentDeviceMac)
    {
        // The DFU target takes over the current MAC and type, so later DFU callbacks and
        // getCurrentDeviceMac refer to it.
        this.currentDeviceMac = currentDeviceMac;
        this.deviceType = deviceType;

        if (this.deviceType == DeviceType.DfuTargOrb)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.UploadPackage;
            commandHandler.startOrbDFUTransfer(getCurrentDeviceMac());
        }
        else if (this.deviceType == DeviceType.DfuTargEclipse)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.UploadPackage;
            commandHandler.startEclipseDFUTransfer(getCurrentDeviceMac());
        }
    }

    /**
     * The MAC and type are stored before the switch because every branch, and the callbacks that
     * follow, read them from the fields. DfuTargEclipse110 shares the eclipse DFU branch.
     */
    private void connectToDevice(DeviceType deviceType, String currentDeviceMac)
    {
        this.currentDeviceMac = currentDeviceMac;
        this.deviceType = deviceType;
        switch (this.deviceType)
        {
            case ShadeOrb:
                connectToShadeDevice(currentDeviceMac);
                break;
            case ShadeEclipse:
                connectToShadeDevice(currentDeviceMac);
                break;
            case DfuTargOrb:
                connectToDFUDevice(currentDeviceMac);
                break;
            case DfuTargEclipse:
            case DfuTargEclipse110:
                connectToEclipseDFUDevice(currentDeviceMac);
                break;
        }
    }

    private boolean knownProvisionedDevice(String currentDeviceMac)
    {
        return SingletonHouse.isKnownDeviceMac(currentDeviceMac);
    }

    /**
     * Nothing is connected yet. The machine waits in DfuFound/AwaitUser until
     * receiveUserPermission starts the transfer, using the currentDeviceMac that connectToDevice
     * stored.
     */
    private void connectToDFUDevice(String currentDeviceMac)
    {
        this.state = State.DfuFound;
        this.substateDFUFound = SubstateDFUFound.AwaitUser;
        this.awaitUser = true;
        this.uiHandler.dfuOrbFound();
    }

    private void connectToEclipseDFUDevice(String currentDeviceMac)
    {
        this.state = State.DfuFound;
        this.substateDFUFound = SubstateDFUFound.AwaitUser;
        this.awaitUser = true;
        this.uiHandler.dfuEclipseFound();
    }

    private void connectToShadeDevice(String currentDeviceMac)
    {
        // State and substate are set before connect is issued, so the shadeOrbConnected callback
        // finds Connecting when it arrives.
        this.state = State.DeviceConnecting;
        this.substateDeviceFound = SubstateDeviceFound.Connecting;
        this.commandHandler.connect(currentDeviceMac);
        this.uiHandler.connectingShadeOrb();
    }

    /**
     * State stays KnownDeviceCheck and only the substate changes, so shadeOrbConnected takes its
     * known-device branch.
     */
    private void connectToKnownShadeDevice(String currentDeviceMac)
    {
        this.substateCheckAndCorrect = SubstateCheckAndCorrect.Connecting;
        this.currentDeviceMac = currentDeviceMac;
        this.commandHandler.connect(currentDeviceMac);
        this.uiHandler.connectingShadeOrb();
    }

    public boolean awaitsUserResponse()
    {
        return this.awaitUser;
    }

    /**
     * Handles two cases. The first is a DFU offer for a connected shade device
     * (DfuTransfer/AwaitPermission), where acceptance switches the device into DFU mode. The
     * second is a DFU target found while scanning (DfuFound/AwaitUser), where acceptance starts
     * the upload directly. Calls in any other state are ignored.
     */
    public void receiveUserPermission(boolean userPermission)
    {
        if (state == State.DfuTransfer && substateDFUTransfer == SubstateDFUTransfer.AwaitPermission)
        {
            if (userPermission)
            {
                substateDFUTransfer = SubstateDFUTransfer.EnterDFUMode;
                awaitUser = false;
                if (this.deviceType == DeviceType.ShadeOrb)
                {
                    uiHandler.dfuOrbMode();
                    commandHandler.enterDFUMode();
                }
                else if (this.deviceType == DeviceType.ShadeEclipse)
                {
                    uiHandler.dfuEclipseMode();
                    commandHandler.enterEclipseDFUMode();
                }
            }
            else
            {
                // Example: the first denial makes the count 1, which is below 2, so the UI asks
                // again; the second denial makes it 2 and returns to scanning.
                dfuPermissionRequestCount++;
                if (dfuPermissionRequestCount >= DFU_PERMISSION_REJECTIONS)
                {
                    backToScanning();
                }
                else
                {
                    // Tells the UI whether the denied offer was for an orb, so it can word the
                    // repeat prompt.
                    boolean orbPermissionDenied = deviceType == DeviceType.ShadeOrb || deviceType == DeviceType.DfuTargOrb;
                    uiHandler.firstPermissionDenied(orbPermissionDenied);
                }
            }
        }
        else if (state == State.DfuFound && substateDFUFound == SubstateDFUFound.AwaitUser)
        {
            // In the found-target case one answer settles the offer: a denial returns to scanning
            // at once, without counting.
            awaitUser = false;
            if (userPermission)
            {
                state = State.DfuTransfer;
                substateDFUTransfer = SubstateDFUTransfer.Connecting;
                if (this.deviceType == DeviceType.DfuTargOrb)
                {
                    commandHandler.startOrbDFUTransfer(getCurrentDeviceMac());
                }
                else if (this.deviceType == DeviceType.DfuTargEclipse)
                {
                    commandHandler.startEclipseDFUTransfer(getCurrentDeviceMac());
                }
                else if (this.deviceType == DeviceType.DfuTargEclipse110)
                {
                    commandHandler.startEclipse110DFUTransfer(getCurrentDeviceMac());
                }
            }
            else
            {
                backToScanning();
            }
        }
    }

    /**
     * Marks the scan as timed out and runs scanning() after 1500 ms, so an empty queue then leads
     * to the known-device check.
     */
    public void scanTimeout()
    {
        Log.d(TAG, "Scan timeout, looking at found devices");
        this.findScanTimeout = true;
        this.uiAwait(SCAN_TIMEOUT_WAIT_MS, this::scanning);
    }

    /**
     * True while scanning, or while a shade device connection is still being set up.
     */
    private boolean noActiveConnections()
    {
        return this.state == State.Scanning
                || (this.state == State.DeviceConnecting && this.substateDeviceFound == SubstateDeviceFound.Connecting);
    }

    private void startKnownDeviceCheck()
    {
        this.state = State.KnownDeviceCheck;
        this.substateCheckAndCorrect = SubstateCheckAndCorrect.Init;
        connectToNextKnownDevice();
    }

    /**
     * Called again after each known device is judged, so the list is worked through one device per
     * cycle. Each connection is preceded by a blocking 1000 ms pause. When the list is empty,
     * processDone ends the flow.
     */
    private void connectToNextKnownDevice()
    {
        if (seenKnownDevices.size() > 0)
        {
            PendingDevice device = seenKnownDevices.remove(0);
            deviceType = device.type;
            wait(NEXT_KNOWN_DEVICE_CONNECTION_WAIT);
            Log.d(TAG, "Connecting to known device " + device.type + " " + device.mac);
            connectToKnownShadeDevice(device.mac);
        }
        else
        {
            processDone();
        }
    }

    private void processDone()
    {
        // The flag is set before disconnect so the resulting disconnect callback does not start
        // scanning again.
        expectedDisconnect = true;
        this.state = State.NoOp;
        this.commandHandler.disconnect();
        this.uiHandler.processDone();
    }

    public void shadeOrbConnected()
    {
        // The known-device check is tested first, because substateDeviceFound can still hold a
        // value from an earlier connection.
        if (state == State.KnownDeviceCheck)
        {
            this.substateCheckAndCorrect = SubstateCheckAndCorrect.NonprovSendCommand;
            this.commandHandler.checkNonProvSend();
            Log.d(TAG, "Connected to known device: " + currentDeviceMac);
        }
        else if (this.substateDeviceFound == SubstateDeviceFound.Connecting)
        {
            this.substateDeviceFound = SubstateDeviceFound.ReadDeviceType;
            this.commandHandler.deviceConnectingReadDeviceType();
            this.uiHandler.placeholderChange("Reading device type");
        }
    }

    /**
     * Moves to ReadError, so readErrorState treats the next error read as the result of the
     * identify command.
     */
    public void identityCommandSent()
    {
        if (this.substateDeviceFound == SubstateDeviceFound.SendIdentifyCommand)
        {
            this.substateDeviceFound = SubstateDeviceFound.ReadError;
        }
    }

    /**
     * Returns to Scan and disconnects; the UI is told the eclipse scan ended after 1500 ms.
     */
    private void eclipseEnded()
    {
        this.state = State.Scan;
        this.commandHandler.disconnect();
        uiAwait(SCAN_TIMEOUT_WAIT_MS, this.uiHandler::eclipseScanningEnded);
    }

    // Errors for identity
    public void readErrorState(boolean hasError)
    {
        if (state == State.DeviceConnecting && substateDeviceFound == SubstateDeviceFound.ReadError)
        {
            if (hasError)
            {
                this.uiHandler.errorOccurred();
                // After an identify error the next step is chosen in order: the next queued
                // device, then the end of the process if the scan has timed out, then the end of
                // the eclipse scan. If none of these applies, nothing further happens here.
                if (pendingDevices.size() > 0)
                {
                    this.scanning();
                }
                else if (findScanTimeout) {
                    this.state = State.Scan;
                    this.uiHandler.processEnded();
                }
                else if (this.isEclipseScanning)
                {
                    uiAwait(SCAN_TIMEOUT_WAIT_MS, this::eclipseEnded);
                }
            }
            else
            {
                this.substateDeviceFound = SubstateDeviceFound.AwaitUserIdentify;
                this.awaitUser = true;
                if (this.deviceType == DeviceType.ShadeOrb)
                {
                    this.uiHandler.orbIdentify(needsDFU());
                }
                else
                {
                    // An eclipse that needs DFU skips the identify prompt and goes straight to the
                    // DFU permission request.
                    if (eclipseNeedsDFU())
                    {
                        eclipseConnectingSuccess();
                    }
                    else
                    {
                        this.uiHandler.eclipseIdentify();
                    }
                }
            }
        }
        // Errors for provisioning
        else if (state == State.Provisioning)
        {
            // Each provisioning step is a write followed by an error read: no error moves to the
            // next write, and an error sends the cancel write. While a cancel is in progress, any
            // error read completes the cancel.
            if (substateProvision == SubstateProvision.ProvisionBeginErrorRead)
            {
                if (hasError)
                {
                    this.provisionBeginWrittenFailure();
                }
                else
                {
                    this.provisionBeginWrittenNoError();
                }
            }
            else if (substateProvision == SubstateProvision.ProvisionNetKeyErrorRead)
            {
                if (hasError)
                {
                    this.provisionNetKeyWrittenFailure();
                }
                else
                {
                    this.provisionNetKeyWrittenNoError();
                }
            }
            else if (substateProvision == SubstateProvision.ProvisionAppKeyErrorRead)
            {
                if (hasError)
                {
                    provisionAppKeyWrittenFailure();
                }
                else
                {
                    provisionAppKeyWrittenNoError();
                }
            }
            else if (substateProvision == SubstateProvision.ProvisionCommitErrorRead)
            {
                if (hasError)
                {
                    provisionCommitWrittenFailure();
                }
                else
                {
                    provisionCommitWrittenNoError();
                }
            }
            else if (substateProvision == SubstateProvision.ProvisionCancelWrite)
            {
                provisionCancelWritten();
            }
        }
        // Errors for the known device check
        else if (state == State.KnownDeviceCheck)
        {
            Log.d(TAG, "Known device check (" + substateCheckAndCorrect + ") error read: " + hasError);
            // A failed non-provisioned check means the device is still provisioned, so ownership
            // is tested next. A passed one means the device was reset and is provisioned again. A
            // failed ownership test means another phone owns the device.
            if (substateCheckAndCorrect == SubstateCheckAndCorrect.NonprovReadNonprovError)
            {
                if (hasError) knownDeviceNonProvError();
                else knownDeviceNowNonProv();
            }
            else if (substateCheckAndCorrect == SubstateCheckAndCorrect.OwnProvReadError)
            {
                if (hasError) knownDeviceDifferentProv();
                else knownDeviceOwnProv();
            }
        }
    }

    private void knownDeviceDifferentProv()
    {
        Log.d(TAG, "Device " + currentDeviceMac + " has been provisioned to another phone.");
        // The device record is removed and storage saved before the check moves on to the next
        // known device.
        SingletonHouse.removeDeviceWithMac(currentDeviceMac);
        StorageUtil.save();
        connectToNextKnownDevice();
    }

    private void knownDeviceOwnProv()
    {
        Log.d(TAG, "Device " + currentDeviceMac + " looks fine");
        connectToNextKnownDevice();
    }

    private void knownDeviceNowNonProv()
    {
        Log.d(TAG, "Device " + currentDeviceMac + " has been unprovisioned");
        // State becomes Provisioning, so the callbacks that follow go down the provisioning path
        // rather than the known-device check.
        doStartProvision();
    }

    private void knownDeviceNonProvError()
    {
        Log.d(TAG, "Device " + currentDeviceMac + " is provisioned, checking if own provisioning");
        substateCheckAndCorrect = SubstateCheckAndCorrect.OwnProvSendCommand;
        commandHandler.checkOwnProvSend();
    }

    private void cancelProvision()
    {
        // The substate is set before the write so that its acknowledgement reaches
        // provisionCancelWritten through writeSuccess.
        substateProvision = SubstateProvision.ProvisionCancelWrite;
        commandHandler.provisionCancelWrite();
    }

    /**
     * Acceptance moves back to ReadDeviceType; rejection disconnects and takes the next queued
     * device.
     */
    public void identityUserResponse(boolean userResponse)
    {
        if (state == State.DeviceConnecting && substateDeviceFound == SubstateDeviceFound.AwaitUserIdentify)
        {
            awaitUser = false;
            if (userResponse)
            {
                substateDeviceFound = SubstateDeviceFound.ReadDeviceType;
            }
            else
            {
                backToScanning();
            }
        }
    }

    public void deviceTypeRead(String deviceType)
    {
        // Reached either during a normal connect or after a DFU-upgraded device reconnects. The
        // second case returns the machine to DeviceConnecting so the version and address reads run
        // again.
        if (state == State.DeviceConnecting && (substateDeviceFound == SubstateDeviceFound.Connecting || substateDeviceFound == SubstateDeviceFound.ReadDeviceType))
        {
            substateDeviceFound = SubstateDeviceFound.ReadAppVersion;
            this.commandHandler.deviceConnectingReadAppVersion();
            this.uiHandler.placeholderChange("Reading app version");
        }
        else if (state == State.DfuTransfer && substateDFUTransfer == SubstateDFUTransfer.DeviceConnecting)
        {
            state = State.DeviceConnecting;
            substateDeviceFound = SubstateDeviceFound.ReadAppVersion;
            this.commandHandler.deviceConnectingReadAppVersion();
            this.uiHandler.placeholderChange("Reading app version");
        }
    }

    public void appVersionRead(int appVersion)
    {
        if (state == State.DeviceConnecting && substateDeviceFound == SubstateDeviceFound.ReadAppVersion)
        {
            // Stored here because needsDFU and eclipseNeedsDFU are evaluated later, from
            // addressRead on.
            this.deviceAppVersion = appVersion;
            substateDeviceFound = SubstateDeviceFound.ReadAddress;
            commandHandler.deviceConnectingReadAddress();
            this.uiHandler.placeholderChange("Reading device specific address");
        }
    }

    public void addressRead()
    {
        if (state == State.DeviceConnecting && substateDeviceFound == SubstateDeviceFound.ReadAddress)
        {
            substateDeviceFound = SubstateDeviceFound.SendIdentifyCommand;
            this.uiHandler.placeholderChange("Sending a test command");
            // The identify write takes the DFU-needed flag for the device's kind; every non-orb
            // type is written as an eclipse.
            if (deviceType == DeviceType.ShadeOrb || deviceType == DeviceType.DfuTargOrb)
            {
                commandHandler.deviceConnectingWriteOrb(needsDFU());
            }
            else
            {
                commandHandler.deviceConnectingWriteEclipse(eclipseNeedsDFU());
            }
        }
    }

    /**
     * Example: device version 1 is below 2, so DFU is needed; versions 2 and 3 are not. Version 3
     * then stops in orbConnectingSuccess with a message.
     */
    private boolean needsDFU()
    {
        return this.deviceAppVersion < currentAppVersion;
    }

    private boolean eclipseNeedsDFU()
    {
        return this.deviceAppVersion < currentEclipseAppVersion;
    }

    private boolean supportAppVersion()
    {
        return false;
    }

    /**
     * Has no guard of its own; receiveUserIdentify checks state before calling it.
     */
    public void deviceConnectingUserIdentify(boolean isIdentified)
    {
        if (isIdentified) deviceConnectingSuccess();
        else
        {
            if (isEclipseScanning) eclipseEnded();
            else backToScanning();
        }
    }

    /**
     * expectedDisconnect is set first so the disconnect that follows does not trigger a second
     * scanning(). The thread blocks for 1000 ms, then scanning() takes the next queued device.
     */
    private void backToScanning()
    {
        this.expectedDisconnect = true;
        this.commandHandler.disconnectButStillActive();
        wait(DISCONNECT_WAIT_MS);
        this.uiHandler.backToScanning();
        this.scanning();
    }

    /**
     * Unlike wait, this does not sleep here: the delay and runnable are passed to
     * BLEControl.uiDoWait.
     */
    public final void uiAwait(int delay, Runnable runnable)
    {
        BLEControl.uiDoWait(delay, runnable);
    }

    /**
     * Blocks the calling thread with Thread.sleep. An interrupt ends the pause early and is not
     * rethrown.
     */
    private void wait(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    private void deviceConnectingSuccess()
    {
        // Every type other than ShadeOrb is handled as an eclipse.
        if (deviceType == DeviceType.ShadeOrb)
        {
            orbConnectingSuccess();
        }
        else
        {
            this.eclipseConnectingSuccess();
        }
    }

    private void orbConnectingSuccess()
    {
        if (this.needsDFU())
        {
            doStartDfu();
        }
        else if (deviceAppVersion > currentAppVersion)
        {
            this.uiHandler.placeholderChange("Device has app version " + deviceAppVersion + " which is higher than currently known app version");
        }
        else
        {
            doStartProvision();
        }
    }

    private void eclipseConnectingSuccess()
    {
        if (this.eclipseNeedsDFU())
        {
            doStartDfu();
        }
        else if (deviceAppVersion > currentEclipseAppVersion)
        {
            this.uiHandler.placeholderChange("Device has app version " + deviceAppVersion + " which is higher than currently known app version");
        }
        else
        {
            doStartProvision();
        }
    }

    /**
     * The substate must be Init before provisionInit runs, or its guard skips the begin write.
     */
    private void doStartProvision()
    {
        this.state = State.Provisioning;
        this.substateProvision = SubstateProvision.Init;
        this.provisionInit();
    }

    /**
     * Only the two shade types start DFU here; DFU-target types are handled by connectToDFUDevice
     * and connectToEclipseDFUDevice.
     */
    private void doStartDfu()
    {
        if (deviceType == DeviceType.ShadeOrb) doStartDfuOrb();
        else if (deviceType == DeviceType.ShadeEclipse) doStartDfuEclipse();
    }

    private void doStartDfuCommon()
    {
        this.state = State.DfuTransfer;
        this.substateDFUTransfer = SubstateDFUTransfer.AwaitPermission;
        this.awaitUser = true;
        // Each new DFU offer starts with a fresh denial count.
        this.dfuPermissionRequestCount = 0;
    }
    private void doStartDfuEclipse()
    {
        doStartDfuCommon();
        this.uiHandler.dfuEclipseStart();
    }

    private void doStartDfuOrb()
    {
        doStartDfuCommon();
        this.uiHandler.dfuOrbStart();
    }

    public void dfuOrbTargetScanStarted()
    {
        // The move to AwaitDFUScanResult is what lets deviceFound send a found DFU target straight
        // to upload.
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.EnterDFUMode)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.AwaitDFUScanResult;
        }
    }

    public void dfuOrbTargetScanTimeout()
    {
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.AwaitDFUScanResult)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.NoScanResult;
            // awaitUser is set so the UI treats the failed target scan as needing a user decision.
            this.awaitUser = true;
            this.uiHandler.placeholderChange("Failed to establish connection");
        }
    }

    public void dfuOrbTargetConnect(String orbAddress)
    {
        synchronized (specificDfuTargetLock)
        {
            if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.AwaitDFUScanResult)
            {
                this.substateDFUTransfer = SubstateDFUTransfer.Connecting;
                this.commandHandler.startOrbDFUTransfer(orbAddress);
                this.uiHandler.placeholderChange("DFU Target found. Connecting");
            }
        }
    }

    public void dfuOrbTargetHasConnected()
    {
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.Connecting)
        {
            // This is the only place that sets currentlyUploadingOrbDFU to true.
            this.substateDFUTransfer = SubstateDFUTransfer.UploadPackage;
            this.currentlyUploadingOrbDFU = true;
        }
    }

    public boolean isUploadingOrbDFU()
    {
        return currentlyUploadingOrbDFU;
    }

    public void dfuOrbUploadingDFU()
    {
        this.uiHandler.dfuOrbMode();
    }

    public void dfuEclipseUploadingDFU()
    {
        this.uiHandler.dfuEclipseMode();
    }

    public void dfuOrbUploadFailed()
    {
        // The upload flag is cleared whatever the state; the substate changes only from
        // UploadPackage.
        this.currentlyUploadingOrbDFU = false;
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.UploadPackage)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.UploadFailure;
        }
    }

    public void dfuOrbUploadSuccess()
    {
        this.currentlyUploadingOrbDFU = false;
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.UploadPackage)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.StartDeviceScan;
        }
    }

    /**
     * Only runs from StartDeviceScan. start() resets the session, including isEclipseScanning and
     * endScenario. An orb is then scanned for again so its upgraded firmware can be provisioned,
     * while an eclipse ends the flow through processDone.
     */
    public void dfuDeviceScan() {
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.StartDeviceScan)
        {
            this.start();
            this.state = State.Scanning;
            if (deviceType == DeviceType.ShadeOrb || deviceType == DeviceType.DfuTargOrb)
            {
                this.commandHandler.startNewOrbScan();
                this.uiHandler.reconnecting();
            }
            else
            {
                this.processDone();
                this.uiHandler.eclipseDfuDone();
            }
        }
    }

    public void dfuOrbDeviceScanFailure()
    {
        // Only acts in AwaitDeviceScanResult, and sets awaitUser so the UI asks how to proceed.
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.AwaitDeviceScanResult)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.DeviceScanResultFailure;
            this.awaitUser = true;
        }
    }

    public void dfuOrbDeviceScanSuccess()
    {
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.AwaitDeviceScanResult)
        {
            this.substateDFUTransfer = SubstateDFUTransfer.DeviceConnecting;
        }
    }

    public void dfuOrbUpgradedDeviceConnected(String currentMac)
    {
        // The MAC is recorded whatever the state. The substate becomes SendIdentifyCommand, so the
        // next writeSuccess reads the error characteristic.
        this.currentDeviceMac = currentMac;
        if (this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.DeviceConnecting)
        {
            this.state = State.DeviceConnecting;
            this.substateDeviceFound = SubstateDeviceFound.SendIdentifyCommand;
        }
    }

    // Start provisioning
    public void provisionInit()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.Init)
        {
            this.substateProvision = SubstateProvision.ProvisionBeginWrite;
            commandInitProvisioning();
            uiHandler.provisioningStart(deviceType);
            uiHandler.placeholderChange("Provisioning - Begin write");
        }
    }

    private void commandInitProvisioning()
    {
        // A known device is provisioned with the address stored for its MAC; an unknown one uses
        // initProvisioning.
        if (isKnownDevice())
        {
            if (deviceType == DeviceType.ShadeEclipse)
            {
                Eclipse eclipse = SingletonHouse.getEclipseFromMac(currentDeviceMac);
                if (eclipse != null)
                {
                    commandHandler.initProvisioningWithId(eclipse.getAddress());
                }
            }
            else
            {
                Orb orb = SingletonHouse.getOrbFromMac(currentDeviceMac);
                if (orb != null)
                {
                    commandHandler.initProvisioningWithId(orb.getAddress());
                }
            }
        }
        else
        {
            commandHandler.initProvisioning();
        }
    }

    /**
     * Each writeX/writtenX pair follows one pattern: a write acknowledgement moves to the matching
     * ErrorRead substate and asks for the error characteristic, and readErrorState then chooses
     * NoError or Failure from the result.
     */
    private void provisionBeginWritten()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionBeginWrite)
        {
            this.substateProvision = SubstateProvision.ProvisionBeginErrorRead;
            this.commandHandler.provisionReadError();
            this.uiHandler.placeholderChange("Provisioning - Begin error read");
        }
    }

    private void provisionBeginWrittenNoError()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionBeginErrorRead)
        {
            this.substateProvision = SubstateProvision.ProvisionNetKeyWrite;
            this.commandHandler.provisionNetKeyWrite();
            this.uiHandler.placeholderChange("Provisioning - Net key write");
        }
    }

    /**
     * Any failed error read in the chain sends the same cancel write.
     */
    private void provisionBeginWrittenFailure()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionBeginErrorRead)
        {
            cancelProvision();
        }
    }

    private void provisionNetKeyWritten()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionNetKeyWrite)
        {
            this.substateProvision = SubstateProvision.ProvisionNetKeyErrorRead;
            this.commandHandler.provisionReadError();
            this.uiHandler.placeholderChange("Provisioning - Net key error read");
        }
    }

    private void provisionNetKeyWrittenNoError()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionNetKeyErrorRead)
        {
            this.substateProvision = SubstateProvision.ProvisionAppKeyWrite;
            this.commandHandler.provisionAppKeyWrite();
            this.uiHandler.placeholderChange("Provisioning - App key write");
        }
    }

    private void provisionNetKeyWrittenFailure()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionNetKeyErrorRead)
        {
            cancelProvision();
        }
    }

    private void provisionAppKeyWritten()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionAppKeyWrite)
        {
            this.substateProvision = SubstateProvision.ProvisionAppKeyErrorRead;
            this.commandHandler.provisionReadError();
            this.uiHandler.placeholderChange("Provisioning - App key error read");
        }
    }

    private void provisionAppKeyWrittenNoError()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionAppKeyErrorRead)
        {
            this.substateProvision = SubstateProvision.ProvisionCommitWrite;
            this.commandHandler.provisionCommitWrite();
            this.uiHandler.placeholderChange("Provisioning - Commit write");
        }
    }

    private void provisionAppKeyWrittenFailure()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionAppKeyErrorRead)
        {
            cancelProvision();
        }
    }

    private void provisionCommitWritten()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionCommitWrite)
        {
            this.substateProvision = SubstateProvision.ProvisionCommitErrorRead;
            this.wait(DISCONNECT_WAIT_MS);
            this.commandHandler.provisionReadError();
            this.uiHandler.placeholderChange("Provisioning - Commit error read");
        }
    }

    private void provisionCommitWrittenFailure()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionCommitErrorRead)
        {
            cancelProvision();
        }
    }

    /**
     * On success endScenario blocks further scanning() and the auth key from storage is set. The
     * ending then depends on the device: an unknown device is sent the provision-done write, and
     * its acknowledgement in Finalize opens zone selection. A known eclipse finishes at once if
     * its record is found. A known orb gets its stored state pushed after 15000 ms, or, if no
     * record is found, the provision-done write instead.
     */
    private void provisionCommitWrittenNoError()
    {
        // Success! Tell the UI and move to done. The rest is done asynchronously (or nothing at all for reprovisioning)
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionCommitErrorRead)
        {
            endScenario = true;
            BLEUtils.setAuth(StorageUtil.getAuthKey());
            this.substateProvision = SubstateProvision.Finalize;
            this.uiHandler.finalizeProvision();

            uiHandler.placeholderChange("Provisioning - Done");

            // Known devices are being re-provisioned and reuse their stored address
            if (isKnownDevice())
            {
                if (deviceType == DeviceType.ShadeEclipse)
                {
                    Eclipse eclipse = SingletonHouse.getEclipseFromMac(currentDeviceMac);
                    if (eclipse != null)
                    {
                        state = State.NoOp;
                        this.processDoneEclipse();
                    }
                    // Sent for a known eclipse whether or not its record was found.
                    commandHandler.writeProvisionDone(true);
                }
                else
                {
                    uiAwait(PROVISION_DONE_WAIT_MS, () -> {
                        Orb orb = SingletonHouse.getOrbFromMac(currentDeviceMac);
                        if (orb != null) {
                            commandHandler.pushShadeOrbState(orb);
                            state = State.NoOp;
                        }
                        else {
                            commandHandler.writeProvisionDone(false);
                        }
                    });
                }
            }
            else
            {
                commandHandler.writeProvisionDone(deviceType == DeviceType.ShadeEclipse);
            }
        }
    }

    /**
     * Once the cancel is acknowledged, the machine waits for the user to retry or give up.
     */
    private void provisionCancelWritten()
    {
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.ProvisionCancelWrite)
        {
            this.substateProvision = SubstateProvision.AwaitUser;
            this.awaitUser = true;
        }
    }

    // Cancel scenario
    public void provisionUserCancelOnError()
    {
        // Giving up ends the machine in NoOp and clears the pending-user flag.
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.AwaitUser)
        {
            this.awaitUser = false;
            this.state = State.NoOp;
        }
    }

    public void provisionUserRetry()
    {
        // Retry begins a whole new scan session through start(), not a repeat of the failed step.
        if (this.state == State.Provisioning && this.substateProvision == SubstateProvision.AwaitUser)
        {
            this.awaitUser = false;
            this.start();
        }
    }

    // For generic writes
    public void writeSuccess()
    {
        switch (this.state)
        {
            case DfuTransfer:
                // In DFU only EnterDFUMode shows a message; other DFU substates ignore the
                // acknowledgement.
                if (this.substateDFUTransfer == SubstateDFUTransfer.EnterDFUMode)
                {
                    this.uiHandler.placeholderChange("DFU Mode written");
                }
                break;
            case DeviceConnecting:
                if (this.substateDeviceFound == SubstateDeviceFound.SendIdentifyCommand)
                {
                    // identityCommandSent must run before the read is requested, so that
                    // readErrorState finds ReadError when the result arrives.
                    identityCommandSent();
                    this.commandHandler.deviceConnectingReadError();
                    this.uiHandler.placeholderChange("Reading error characteristic");
                }
                else
                {
                    this.uiHandler.placeholderChange("Device connecting substate: " + substateDeviceFound);
                }
                break;
            case Provisioning:
                if (substateProvision == SubstateProvision.ProvisionBeginWrite)
                {
                    this.provisionBeginWritten();
                }
                else if (substateProvision == SubstateProvision.ProvisionNetKeyWrite)
                {
                    this.provisionNetKeyWritten();
                }
                else if (substateProvision == SubstateProvision.ProvisionAppKeyWrite)
                {
                    this.provisionAppKeyWritten();
                }
                else if (substateProvision == SubstateProvision.ProvisionCommitWrite)
                {
                    this.provisionCommitWritten();
                }
                else if (substateProvision == SubstateProvision.ProvisionCancelWrite)
                {
                    this.provisionCancelWritten();
                }
                else if (substateProvision == SubstateProvision.Finalize)
                {
                    // In Finalize this is the provision-done acknowledgement: zone selection is
                    // opened for the device kind, and NoOp makes later writes fall to the default
                    // case.
                    if (deviceType == DeviceType.ShadeOrb)
                    {
                        this.uiHandler.orbZoneSelection();
                    }
                    else
                    {
                        this.uiHandler.eclipseZoneSelection();
                    }
                    this.uiHandler.placeholderChange("Provision done mood");
                    this.state = State.NoOp;
                }
                else
                {
                    this.uiHandler.placeholderChange("Provision unknown write state");
                }
                break;
            case KnownDeviceCheck:
                this.knownDeviceCheckWrite();
                break;
            default:
                this.uiHandler.placeholderChange("Unknown write state");
                break;
        }
    }

    /**
     * Each known-device check command is followed, once acknowledged, by an error read. The
     * substate set here tells readErrorState which test the result answers.
     */
    private void knownDeviceCheckWrite()
    {
        Log.d(TAG, "Known device write. Current substate: " + substateCheckAndCorrect);
        if (substateCheckAndCorrect == SubstateCheckAndCorrect.NonprovSendCommand)
        {
            substateCheckAndCorrect = SubstateCheckAndCorrect.NonprovReadNonprovError;
            commandHandler.provisionReadError();
        }
        else if (substateCheckAndCorrect == SubstateCheckAndCorrect.OwnProvSendCommand)
        {
            substateCheckAndCorrect = SubstateCheckAndCorrect.OwnProvReadError;
            commandHandler.provisionReadError();
        }
    }

    public void placeholderText(String text)
    {
        this.uiHandler.placeholderChange(text);
    }

    public void placeholderText(int resource)
    {
        this.uiHandler.placeholderChange(resource);
    }

    public void receiveUserIdentify(boolean userResponse)
    {
        // Proceed to component
        if (this.state == State.DeviceConnecting && this.substateDeviceFound == SubstateDeviceFound.AwaitUserIdentify)
        {
            deviceConnectingUserIdentify(userResponse);
        }
    }

    public void receiveUserDFUAccept(boolean userResponse)
    {
        // Uses the same two guards as receiveUserPermission, so a response outside both DFU
        // prompts does nothing.
        if ((this.state == State.DfuTransfer && this.substateDFUTransfer == SubstateDFUTransfer.AwaitPermission)
                || (this.state == State.DfuFound && this.substateDFUFound == SubstateDFUFound.AwaitUser))
        {
            receiveUserPermission(userResponse);
        }
    }

    public void dfuProgressUpdate(int percentage)
    {
        uiHandler.dfuProgressUpdate(percentage);
    }

    /**
     * Logs the error and closes the progress UI; the state machine is left as it was.
     */
    public void dfuProgressError(String deviceAddress, int error, int errorType, String message)
    {
        Log.e(TAG, "DFU Error on " + deviceAddress + ": (" + error + ", " + errorType + ") - " + message);
        uiHandler.dfuProgressDone();
    }

    public void dfuProgressCompleted()
    {
        this.uiHandler.dfuProgressDone();
        // State and substate are forced so that dfuDeviceScan's guard passes, whatever substate
        // the transfer had reached.
        this.state = State.DfuTransfer;
        this.substateDFUTransfer = SubstateDFUTransfer.StartDeviceScan;
        this.dfuDeviceScan();
    }

    public void dfuProgressAborted()
    {
        // Only closes the progress UI; the state is unchanged.
        this.uiHandler.dfuProgressDone();
    }

    public void dfuOrbFinalizing()
    {
        this.uiHandler.finalizeProvision();
    }

    /**
     * Pairs a device type with a MAC. It does not override equals or hashCode, so a HashSet keeps
     * every instance separately even when the type and MAC are the same.
     */
    class PendingDevice
    {
        public final DeviceType type;
        public final String mac;

        public PendingDevice(DeviceType type, String mac)
        {
            this.type = type;
            this.mac = mac;
        }
    }
}
