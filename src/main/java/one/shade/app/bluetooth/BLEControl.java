/*
 * Drives Bluetooth LE traffic to Shade Orb and Eclipse devices through one process-wide instance
 * that the static entry points forward to, so initialize must run before most of them are called.
 * A background command thread steps through State: it waits for queued commands, connects by scan
 * or by known address, writes while the link is ready, and goes back to waiting after a
 * disconnect. Static callbacks such as deviceReady, dataSent and deviceDisconnected feed results
 * back through volatile flags like state and writeSuccess. While controllerActive is set, the
 * add-product Controller takes over: scan results go to it, provisioning packets skip the queues,
 * and critical writes are paced by write confirmations. Firmware updates restart a device into DFU
 * mode, scan for its DFU name and hand the address to the Nordic DFU service, whose progress goes
 * to the Controller.
 */
package one.shade.app.bluetooth;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.dfu.DfuService;
import one.shade.app.bluetooth.provision.CommandHandler;
import one.shade.app.bluetooth.provision.Controller;
import one.shade.app.bluetooth.provision.DeviceType;
import one.shade.app.bluetooth.provision.UIHandler;
import one.shade.app.control.Action;
import one.shade.app.fragments.AddProductFragment;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.FeatureType;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;

public class BLEControl {
	/**
	 * Timing values here are milliseconds. ORB_SYNC_DELAY is the per-command delay given to the
	 * zone, association and mood-index commands that localOrbSync queues; sendPackage(BLECommand)
	 * sleeps that long before each write.
	 */
	public static final int ORB_SYNC_DELAY = 300;
	/**
	 * awaitConnection gives up and moves to Disconnected once more than this has passed since it
	 * started polling.
	 */
	public static final long CONNECTION_TIMEOUT_MS = 10000;
	/**
	 * localEclipseDone uses this twice in a row, so an Eclipse's room commands are queued about 10
	 * s after eclipseDone.
	 */
	public static final int ECLIPSE_ROOM_CHANGE_WAIT = 5000;
	/**
	 * Pause before localWriteProvisionDone sends the final mood packet; sendProvisionPackage then
	 * adds its own 100 ms.
	 */
	public static final int PROVISION_DONE_WAIT = 2000;
	/**
	 * controllerActive is cleared only this long after controllerInactive is called, which keeps
	 * the command thread parked in awaitData for that time.
	 */
	public static final int CONTROLLER_INACTIVE_WAIT = 2000;
	public static final int ECLIPSE_DISCONNECT_WAIT = 5000;

	/**
	 * Applied before each key or commit packet; with the 100 ms inside sendProvisionPackage, each
	 * of these writes goes out about 200 ms after the call.
	 */
	public static final int PROVISION_KEYS_WAIT = 100;
	public static final int MOOD_SAVE_DELAY = 500;
	public static final int ZONE_CHANGE_DELAY = 150;
	public static final int MOOD_CHANGE_DELAY = 50;

	/**
	 * Delay and repeat count given to force mood updates; while a queued normal command has
	 * repeats above zero, processNextCommandNormal queues the command returned by useOnce again.
	 */
	public static final int FORCE_MOOD_UPDATE_DELAY = 200;
	public static final int FORCE_MOOD_UPDATE_REPEATS = 2;
	/**
	 * Number of identical force-update packets queued for each mood before its save command.
	 */
	public static final int MOOD_SAVE_MESSAGE_COUNT = 3;
	/**
	 * Each associate or unassociate packet in localEclipseZoneChange is queued this many times.
	 */
	public static final int ECLIPSE_ZONE_CHANGE_REPEATS = 3;

	/**
	 * Settle time after the link reports ready and before the write loop starts.
	 */
	public static final int CONNECTION_ESTABLISHED_WAIT = 100;
	/**
	 * Advertised names matched exactly by both the scan filters and parseDeviceType;
	 * ECLIPSE_DFU_NAME and ECLIPSE_DFU_NAME2 both map to DfuTargEclipse, ECLIPSE_110_DFU_NAME to
	 * DfuTargEclipse110.
	 */
	public static final String ORB_DFU_NAME = "DfuTarg";
	public static final String ECLIPSE_DFU_NAME = "DfuTargEcli";
	public static final String ECLIPSE_DFU_NAME2 = "DfuTargEclipse";

	public static final String ECLIPSE_110_DFU_NAME = "DfuEclipse";

	private static final String TAG = "BLEControl";
	private static final int RECONNECT_DELAY_MS = 400;
	private static final int COUNT = 3000;
	/**
	 * Set once by getInstance(activity) and never replaced, so every static method works on the
	 * first instance created.
	 */
	private static BLEControl instance;
	/**
	 * Pause before an add-product or add-Eclipse scan starts, leaving time for the disconnect
	 * posted just before it.
	 */
	private static final int startScanDelayMS = 1000;
	private static final int PRODUCT_SCAN_TIMEOUT_MS = 4000;
	/**
	 * Used three ways: the pause in disconnectWait, the gap between disconnect and reconnect in
	 * localTryMacConnect, and the extra pause in the write loop after a planned disconnect.
	 */
	private static int RECONNECT_EXTRA_WAIT = 1000;
	/**
	 * Eclipse DFU timing, measured from the restart packet: disconnect at
	 * DFU_ECLIPSE_MODE_SET_WAIT (1000), scan at DFU_ECLIPSE_MODE_SCAN_WAIT (6000), scan timeout
	 * 3000 after that.
	 */
	private static final int DFU_ECLIPSE_MODE_SCAN_WAIT = 6000;
	private static final int DFU_ECLIPSE_MODE_SCAN_TIMEOUT_MS = 3000;
	private static final int DFU_ECLIPSE_MODE_SET_WAIT = 1000;

	/**
	 * Wait between the Orb restart-in-DFU packet and the DfuTarg scan.
	 */
	private static final int DFU_MODE_SCAN_WAIT = 2000;
	/**
	 * Polling interval of awaitData, and the first pause in awaitConnection; CONNECTED_WAIT is the
	 * polling interval inside awaitConnection.
	 */
	private static int DISCONNECTED_WAIT = 100;
	private static int CONNECTED_WAIT = 100;
	public static final String ORB_NAME = "Shade ORB";
	public static final String ECLIPSE_NAME = "Shade Eclipse";

	/**
	 * Upper-case nibble digits used by bytesToHex.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private static final int DFU_MODE_SCAN_TIMEOUT_MS = 3000;

	/**
	 * Time between a completed DFU and dfuInProgress being cleared and the Controller told.
	 */
	private static final int DFU_COMPLETED_WAIT_MS = 3000;

	private static final boolean DEBUG_LIST_CONNECTIONS = false;

	private static final String[] DEBUG_LIST_MACS = new String[]{
			"D6:9E:9F:B6:7F:D4",
			"D6:9E:9F:B6:7F:D5",
			"D6:9E:9F:B6:7F:D6",
			"D1:13:69:6C:52:91",
			"D1:13:69:6C:52:90",
			"F7:8D:E2:8A:1E:DE",
			"F7:8D:E2:8A:1E:DF",
			"EA:81:A7:79:8A:E4",
			"EA:81:A7:79:8A:E5",
			""
	};

	/**
	 * Guarded by the BLEControl.class lock so the DFU listener is registered at most once at a
	 * time, however many transfers start.
	 */
	private static boolean progressListenerRegistered = false;

	/**
	 * True from the start of an add-product or add-Eclipse flow until the delayed clear in
	 * localControllerInactive; it routes scan results to the Controller, keeps the command thread
	 * in awaitData, and sends critical commands through provisionCriticalWriteNext.
	 */
	private volatile boolean controllerActive = false;
	/**
	 * Set only for Orb transfers and cleared on completion (after a delay), abort, error, or a new
	 * add-product scan.
	 */
	private volatile boolean dfuInProgress = false;
	/**
	 * Only the first normal connection scans; later ones go by lastConnectedMac or the known Orb
	 * list.
	 */
	private boolean firstTimeConnect = true;
	/**
	 * tryReconnect allows a reconnect only while this is below 1, and it is only ever incremented,
	 * so reconnect() is used at most once over the instance's life; later drops rebuild the
	 * connection from scratch.
	 */
	private int reconnectAttempts = 0;

	/**
	 * Selects the filter set scanFilters builds for the next scan; it must be set before scan() is
	 * called.
	 */
	enum ScanType {
		Normal,
		AddProduct,
		AddEclipses,
		Specific,
		KnownCheckup,
		OrbDfu,
		EclipseDfu,
		Orb,
		Eclipse
	}

	/**
	 * Steps of the command thread in commandLoopStep; other threads also write Disconnected into
	 * state to cut a wait short.
	 */
	enum State {
		Init,
		AwaitData,
		Connect,
		AwaitConnection,
		WriteLoop,
		Disconnected,
		Reconnect
	}

	/**
	 * Created by the first add-product or add-Eclipse start and reused with fresh handlers
	 * afterwards; code that calls it directly expects one of those flows to have run.
	 */
	private Controller controller = null;

	/**
	 * Replaced on every scan(); stopScan stops whichever callback is held at that moment.
	 */
	private ScanCallback scanCallback = createScanCallback();
	private AppCompatActivity activity;

	/**
	 * Recorded in localDeviceReady outside the Controller flow and cleared by
	 * localConnectionError, so the next connect tries this address directly first.
	 */
	private String lastConnectedMac = null;
	/**
	 * Normal commands: each pass sends only the newest and discards older ones.
	 * commandCriticalQueue holds commands that are each sent, in arrival order, and always before
	 * normal ones.
	 */
	ConcurrentLinkedQueue<BLECommand> commandQueue = new ConcurrentLinkedQueue<BLECommand>();
	ConcurrentLinkedQueue<BLECommand> commandCriticalQueue = new ConcurrentLinkedQueue<BLECommand>();

	private Set<String> orbMacs = new HashSet<String>();

	/**
	 * Addresses already handled in the current scan, so each device is acted on once per scan;
	 * cleared at every scan start.
	 */
	volatile Set<String> seenMacs = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Guards startCommandThread so at most one command thread is started.
	 */
	private volatile boolean commandChainRunning = false;
	private int currentProvisionId = 0;
	private boolean scanRunning = false;
	/**
	 * Address matched by the Specific scan filter; set by deviceSpecificScan before scanning.
	 */
	private String specificAddress = "";
	/**
	 * Set only in localDeviceReady outside the Controller flow and cleared in disconnectWait;
	 * isConnectionReady requires it, so a link opened during provisioning never enters the write
	 * loop.
	 */
	private boolean isDeviceReady = false;

	/**
	 * Known Orb addresses still to try; connectToListNext pops one per attempt and
	 * localConnectionError moves on to the next.
	 */
	private Queue<String> connectingMacs = new LinkedList<String>();
	/**
	 * Set when a planned disconnect is carried out; the write loop then pauses
	 * RECONNECT_EXTRA_WAIT once after the next command it sends.
	 */
	private volatile boolean doExtraWait = false;
	/**
	 * Created on the UI thread by connectToDevice and reused for later connections; doReconnect
	 * drops it once a reconnect is no longer allowed, so the next connect builds a new one.
	 */
	DeviceViewModel deviceViewModel = null;
	/**
	 * Devices reported to the Controller in this scan, keyed by address; tryMacConnect can only
	 * connect to addresses stored here.
	 */
	Map<String, BluetoothDevice> macToDevice = new HashMap<>();

	private volatile ScanType scanType = ScanType.Normal;
	private volatile State state = State.Init;
	/**
	 * Set by localDataSent and consumed by the write loop, which waits up to 1 s for it after each
	 * pass.
	 */
	private volatile boolean writeSuccess = false;
	/**
	 * Set by the user disconnect switch; processNewCommands acts on it only when both queues are
	 * empty.
	 */
	private boolean disconnectPlanned = false;

	/**
	 * Forwards completion, abort, progress and error to the Controller; registered through
	 * registerProgressListener when a transfer starts.
	 */
	public final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDfuCompleted(String deviceAddress) {
			dfuProgressOnDfuCompleted(deviceAddress);
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			dfuProgressOnDfuAborted();
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
			dfuProgressOnProgressChanged(percent);
		}

		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			dfuProgressOnError(deviceAddress, error, errorType, message);
		}

		@Override
		public void onDeviceConnecting(String deviceAddress) {

		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {

		}

		@Override
		public void onDfuProcessStarting(String deviceAddress) {

		}

		@Override
		public void onEnablingDfuMode(String deviceAddress) {

		}

		@Override
		public void onFirmwareValidating(String deviceAddress) {

		}
	};


	public BLEControl(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the first instance ever created; the activity passed on later calls is ignored.
	 */
	public static BLEControl getInstance(AppCompatActivity activity) {
		if (instance == null) {
			instance = new BLEControl(activity);
		}
		return instance;
	}

	public static void initialize(MainActivity activity) {
		BLEControl bleControl = BLEControl.getInstance(activity);
		bleControl.init();
	}

	/**
	 * Order: the auth key is set before anything is sent, receivers are registered, permissions
	 * are requested, and then the command thread starts whether or not they were granted.
	 */
	private void init() {
		initBLEAuth();
		registerBroadcastReceivers();
		permissionCheck();
		startCommandThread();
	}

	private void initBLEAuth() {
		// Loads the stored auth key into BLEUtils, which the packet builders use.
		BLEUtils.setAuth(StorageUtil.getAuthKey());
	}

	/**
	 * Makes permission check for both location and Bluetooth.
	 *
	 * @return <code>true</code> if location permission was granted and Bluetooth is enabled, otherwise <code>false</code>
	 */
	private boolean permissionCheck() {
		// With location permission, only Bluetooth being off stops the check. Without it, the
		// permission prompt appears only if location services are on; otherwise the location
		// settings screen opens first.
		if (Utils.isLocationPermissionsGranted(activity)) {
			if (Utils.isBleEnabled())
				return true;
			else requestEnableBluetooth();
		} else {
			if (Utils.isLocationEnabled(activity))
				requestPermissionCoarseLocation();
			else requestEnableLocation();
		}
		return false;
	}

	private void requestPermissionCoarseLocation() {
		// Request code 1 is what the activity sees in its permission result callback.
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
	}

	private void requestEnableLocation() {
		Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(locationIntent);
	}

	private void requestEnableBluetooth() {
		Intent bluetoothIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		activity.startActivity(bluetoothIntent);
	}

	/**
	 * Permissions are re-checked on every scan; a failed check may open a settings screen or a
	 * permission prompt and no scan is started. A scan already running is logged and stopped.
	 * Both seen-address sets are cleared, so tryMacConnect only finds devices from the
	 * latest scan. A new callback is created each time, and stopScan stops whichever callback the
	 * field holds at that moment.
	 */
	public void scan() {
		if (!permissionCheck()) {
			Log.e(TAG, "Missing permissions");
			return;
		}
		if (scanRunning) {
			Log.e(TAG, "Scan started while a scan is in progress");
			stopScan();
		}

		// Low-latency mode with report delay 0 makes each match arrive through onScanResult; the
		// batch callback only logs.
		final ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(0)
				.setUseHardwareFilteringIfSupported(false)
				.build();
		final List<ScanFilter> filters = scanFilters();

		// Clearing both maps here means handleDevice reacts again to devices seen in earlier
		// scans, and tryMacConnect only knows devices from this one.
		seenMacs.clear();
		macToDevice.clear();
		scanRunning = true;

		final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
		scanCallback = createScanCallback();

		// scan() is reached from worker threads such as delayedAddProductsStartScan and the
		// command thread, so the start is posted to the UI thread; the log below can appear before
		// the scan actually begins.
		uiRun(() -> scanner.startScan(filters, settings, scanCallback));
		Log.d(TAG, "Scan started");
	}

	/**
	 * The scanner reports a device matching any one filter in the list. For example AddProduct
	 * yields two name filters, ORB_NAME and ORB_DFU_NAME, so both normal Orbs and Orbs already in
	 * DFU mode are found.
	 */
	private List<ScanFilter> scanFilters() {
		List<ScanFilter> filters = new ArrayList<>();
		switch (scanType) {
			case Normal: {
				scanFiltersNormal(filters);
				break;
			}
			case AddProduct:
				scanFiltersAddProducts(filters);
				break;
			case AddEclipses:
				scanFiltersAddEclipse(filters);
				break;
			case KnownCheckup:
				scanFiltersKnownCheckup(filters);
				break;
			case Specific:
				scanFiltersSpecific(filters);
				break;
			case OrbDfu: {
				scanFiltersOrbDfu(filters);
				break;
			}
			case EclipseDfu: {
				scanFiltersEclipseDfu(filters);
				break;
			}
			case Orb: {
				scanFiltersOrb(filters);
				break;
			}
			case Eclipse: {
				scanFiltersEclipse(filters);
				break;
			}
		}
		return filters;
	}

	/**
	 * Normal connections look only for Orbs; handleDevice then connects to the first one whose
	 * address is known.
	 */
	private void scanFiltersNormal(List<ScanFilter> filters) {
		ScanFilter filter = new ScanFilter.Builder()
				.setDeviceName(ORB_NAME)
				.build();

		filters.add(filter);
	}

	private void scanFiltersAddProducts(List<ScanFilter> filters) {
		scanFiltersOrb(filters);
		scanFiltersOrbDfu(filters);
	}

	private void scanFiltersAddEclipse(List<ScanFilter> filters) {
		scanFiltersEclipse(filters);
		scanFiltersEclipseDfu(filters);
	}

	private void scanFiltersKnownCheckup(List<ScanFilter> filters) {
		scanFiltersOrb(filters);
		scanFiltersEclipse(filters);
	}

	/**
	 * Matches one address, set in specificAddress by deviceSpecificScan.
	 */
	private void scanFiltersSpecific(List<ScanFilter> filters) {
		ScanFilter filter = new ScanFilter.Builder()
				.setDeviceAddress(specificAddress)
				.build();
		filters.add(filter);
	}

	private void scanFiltersOrbDfu(List<ScanFilter> filters) {
		ScanFilter filter = new ScanFilter.Builder()
				.setDeviceName(ORB_DFU_NAME)
				.build();
		filters.add(filter);
	}

	/**
	 * Adds all three Eclipse DFU names, since a restarted Eclipse may advertise any of them.
	 */
	private void scanFiltersEclipseDfu(List<ScanFilter> filters) {
		ScanFilter filter = new ScanFilter.Builder()
				.setDeviceName(ECLIPSE_DFU_NAME)
				.build();
		filters.add(filter);
		filter = new ScanFilter.Builder()
				.setDeviceName(ECLIPSE_DFU_NAME2)
				.build();
		filters.add(filter);

		filter = new ScanFilter.Builder()
				.setDeviceName(ECLIPSE_110_DFU_NAME)
				.build();
		filters.add(filter);

	}

	private void scanFiltersOrb(List<ScanFilter> filters) {
		ScanFilter filter = new ScanFilter.Builder()
				.setDeviceName(ORB_NAME)
				.build();
		filters.add(filter);
	}

	private void scanFiltersEclipse(List<ScanFilter> filters) {
		ScanFilter filter = new ScanFilter.Builder()
				.setDeviceName(ECLIPSE_NAME)
				.build();
		filters.add(filter);
	}


	/**
	 * Starts a new thread for each call that sleeps and then posts the runnable to the UI thread.
	 * An interrupt only shortens the wait; the runnable still runs. Nested calls add up, as in
	 * localEclipseDone.
	 */
	public final void uiAwait(final int delayMs, final Runnable runnable) {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			uiRun(runnable);
		});
		thread.start();
	}

	public final void uiRun(final Runnable runnable) {
		// Runs on the activity's UI thread; if already on it, the runnable runs at once.
		activity.runOnUiThread(runnable::run);
	}

	/**
	 * The timeout is armed before the scan starts and fires after 4000 ms whatever was found,
	 * stopping the scan and telling the Controller.
	 */
	private void scanForOrbsProducts() {
		scanType = ScanType.Orb;
		uiAwait(PRODUCT_SCAN_TIMEOUT_MS, this::productScanTimeOut);
		controller.scanning();
		scan();
	}

	private void scanForEclipseProducts() {
		scanType = ScanType.Eclipse;
		uiAwait(PRODUCT_SCAN_TIMEOUT_MS, this::productScanTimeOut);
		controller.scanning();
		scan();
	}

	private void productScanTimeOut() {
		stopScan();
		controller.scanTimeout();
	}

	/**
	 * No timeout is armed here; the scan runs until handleDevice or another stopScan ends it.
	 */
	private void deviceSpecificScan(String address) {
		scanType = ScanType.Specific;
		specificAddress = address;
		controller.scanning();
		scan();
	}

	private void orbDfuTargetScan() {
		scanType = ScanType.OrbDfu;
		scan();
	}

	private void eclipseDfuTargetScan() {
		scanType = ScanType.EclipseDfu;
		scan();
	}

	/**
	 * Returns true when any entry equals mac; a null mac matches nothing.
	 */
	private boolean debugListAllowed(String mac) {
		boolean result = false;
		for (String macStr : DEBUG_LIST_MACS) {
			if (macStr.equals(mac)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Exact, case-sensitive name match; a null or unlisted name gives Unknown, which handleDevice
	 * ignores.
	 */
	private DeviceType parseDeviceType(String name) {
		if (ORB_NAME.equals(name)) {
			return DeviceType.ShadeOrb;
		} else if (ECLIPSE_NAME.equals(name)) {
			return DeviceType.ShadeEclipse;
		} else if (ORB_DFU_NAME.equals(name)) {
			return DeviceType.DfuTargOrb;
		} else if (ECLIPSE_DFU_NAME.equals(name) || ECLIPSE_DFU_NAME2.equals(name)) {
			return DeviceType.DfuTargEclipse;
		} else if (ECLIPSE_110_DFU_NAME.equals(name)) {
			return DeviceType.DfuTargEclipse110;
		} else {
			return DeviceType.Unknown;
		}
	}

	/**
	 * Sleeps on the calling thread before writing. Reached from processNextCommand, that sleep
	 * holds the instance lock, so synchronized methods such as handleDevice wait until the write
	 * is done.
	 */
	public void sendPackage(BLECommand command) {
		if (command.delay > 0) {
			wait(command.delay);
		}
		sendPackage(command.data);

	}

	/**
	 * Without a view model the bytes are dropped and only logged; nothing is queued again here.
	 */
	public synchronized void sendPackage(byte[] bytes) {
		if (deviceViewModel != null) {
			deviceViewModel.send(bytes);
		} else {
			Log.e(TAG, "Cannot send data " + dataToString(bytes));
		}
	}

	/**
	 * Provisioning packets skip both queues: each is written about 100 ms later from the UI
	 * thread, directly to the current view model.
	 */
	public void sendProvisionPackage(byte[] bytes) {
		uiAwait(100, () -> sendActualProvisionPackage(bytes));
	}

	public synchronized void sendActualProvisionPackage(byte[] bytes) {
		sendPackage(bytes);
	}

	public synchronized void sendProvisionCriticalPackage(BLECommand nextCmd) {
		sendPackage(nextCmd);
	}

	public synchronized void sendDFUModePackage(byte[] bytes) {
		sendPackage(bytes);
	}

	/**
	 * These four reads do nothing without a view model; results come back through the static
	 * errorRead, deviceTypeRead, appVersionRead and addressRead.
	 */
	public synchronized void readErrorCharacteristic() {
		if (deviceViewModel != null) {
			deviceViewModel.readError();
		}
	}

	public synchronized void readDeviceTypeCharacteristic() {
		if (deviceViewModel != null) {
			deviceViewModel.readDeviceType();
		}
	}

	public synchronized void readAppVersionCharacteristic() {
		if (deviceViewModel != null) {
			deviceViewModel.readAppVersion();
		}
	}

	public synchronized void readAddressCharacteristic() {
		if (deviceViewModel != null) {
			deviceViewModel.readAddress();
		}
	}

	/**
	 * True when any byte is nonzero; an empty array counts as no error.
	 */
	private boolean isError(byte[] errorData) {
		for (byte b : errorData) {
			if (b != 0) {
				return true;
			}
		}
		return false;
	}

	private boolean allZeroes(byte[] errorData) {
		boolean result = true;
		for (byte b : errorData) {
			if (b != 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Blocks the command thread, polling every 40 ms, until either queue has work or the link
	 * drops. A disconnect requested by the user is acted on only while both queues are idle, so
	 * queued writes are never cut off. It returns false in that case, and doExtraWait then makes
	 * the write loop pause for RECONNECT_EXTRA_WAIT after the next command that does get sent. A
	 * dropped link also returns false: the write loop ends, goes to Disconnected, and the next
	 * command stays queued until the reconnect.
	 */
	private boolean processNewCommands() {
		while (emptyQueues()) {
			if (!isConnectionReady()) return false;
			if (disconnectPlanned) {
				disconnect();
				doExtraWait = true;
				setDisconnectPlanned(false);
				return false;
			}
			wait(40);

		}
		processNextCommand();

		return true;
	}

	/**
	 * Critical commands always go first. During the Controller flow they go through
	 * provisionCriticalWriteNext, which also reports provisionSetupDone once the queue is empty.
	 */
	private synchronized void processNextCommand() {
		if (commandCriticalQueue.isEmpty()) {
			processNextCommandNormal();
		} else {
			if (controllerActive) {
				provisionCriticalWriteNext();
			} else {
				processNextCommandCritical();
			}
		}
	}

	/**
	 * The queue is drained and only the last command kept: with [A, B, C] queued, C is sent and A
	 * and B are discarded. If C still has repeats, the command from useOnce is queued again and
	 * goes out on a later pass unless a newer command replaces it.
	 */
	private void processNextCommandNormal() {
		if (commandQueue.isEmpty()) {
			return;
		}
		BLECommand nextCmd = commandQueue.poll();
		while (!commandQueue.isEmpty()) {
			nextCmd = commandQueue.poll();
		}

		if (nextCmd.repeats > 0) {
			BLECommand cmd = nextCmd.useOnce();
			commandQueue.offer(cmd);
		}
		sendCommand(nextCmd);
	}

	/**
	 * Takes one command per call, in the order queued.
	 */
	private void processNextCommandCritical() {
		BLECommand nextCmd = commandCriticalQueue.poll();
		sendPackage(nextCmd);
	}

	private boolean emptyQueues() {
		return commandQueue.isEmpty() && commandCriticalQueue.isEmpty();
	}

	/**
	 * Without a view model the command goes back to the tail of the normal queue instead of being
	 * lost.
	 */
	private synchronized void sendCommand(BLECommand nextCmd) {
		if (deviceViewModel == null) {
			commandQueue.add(nextCmd);
		} else {
			sendPackage(nextCmd);
		}

	}

	/**
	 * An interrupt only ends the sleep early; the flag is not restored.
	 */
	private void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Posted to the UI thread, so it may take effect after this returns; without a view model it
	 * does nothing.
	 */
	private void disconnect() {
		if (deviceViewModel != null) {
			Log.d(TAG, "Disconnecting from device");
			uiRun(deviceViewModel::disconnect);
		}
	}

	private synchronized boolean isCommandChainRunning() {
		return commandChainRunning;
	}

	private synchronized void setCommandChainRunning(boolean commandChainRunning) {
		this.commandChainRunning = commandChainRunning;
	}

	private synchronized boolean isConnected() {
		return deviceViewModel != null && deviceViewModel.isConnected();
	}

	private ScanCallback createScanCallback() {
		return new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// Runs on every result; when the app had marked location as required but location
				// is now off, that mark is cleared, since a result arrived anyway.
				if (Utils.isLocationRequired(getApplication()) && !Utils.isLocationEnabled(getApplication())) {
					Utils.markLocationNotRequired(getApplication());
				}

				BluetoothDevice device = result.getDevice();
				handleDevice(device);
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				Log.wtf(TAG, "Batch scan results received");
			}

			@Override
			public void onScanFailed(int errorCode) {
				Log.e(TAG, "Scan failed with error code: " + errorCode);
				// Moving to Disconnected ends a pending awaitConnection and sends the command
				// thread back to waiting for data.
				state = State.Disconnected;
			}
		};
	}

	private void stopScan() {
		Log.d(TAG, "Stopping scan");
		BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
		scanRunning = false;
	}

	/**
	 * Acts only on a device's first sighting in the scan. In the Controller flow an Eclipse type
	 * ends the scan at once, while Orbs are listed and the scan goes on. Outside it, a device with
	 * a recognised name whose address is a known Orb stops the scan and, after 100 ms, is
	 * connected.
	 */
	private synchronized void handleDevice(BluetoothDevice device) {
		String mac = device.getAddress();
		if (seenMacs.contains(mac)) {
			return;
		} else {

			Log.d(TAG, "Found device: " + device.getName() + " (" + device.getAddress() + ")");

			seenMacs.add(mac);
			if (!seenMacs.contains(mac)) {
				Log.wtf(TAG, "Looks like core internal error.");
			}
			DeviceType deviceType = parseDeviceType(device.getName());
			if (deviceType != DeviceType.Unknown) {
				if (controllerActive) {
					if (isEclipseDeviceType(deviceType)) {
						deviceFoundEclipse(device);
					} else {
						deviceFound(device);
					}
				} else {
					if (SingletonHouse.getKnownOrbMacs().contains(mac)) {
						stopScan();
						wait(100);
						connectToDevice(device);
					}
				}
			}
		}
	}

	private void deviceFound(BluetoothDevice device) {
		String name = device.getName();
		String hexMac = device.getAddress();

		DeviceType deviceType = parseDeviceType(name);
		macToDevice.put(hexMac, device);
		controller.deviceFound(deviceType, hexMac);
	}

	/**
	 * Stops at the first Eclipse found, so the Eclipse flow handles one device per scan.
	 */
	private void deviceFoundEclipse(BluetoothDevice device) {
		String name = device.getName();
		String hexMac = device.getAddress();

		DeviceType deviceType = parseDeviceType(name);
		if (isEclipseDeviceType(deviceType)) {
			stopScan();
			macToDevice.put(hexMac, device);
			controller.deviceFoundEclipse(deviceType, hexMac);
		}
	}

	private boolean isEclipseDeviceType(DeviceType deviceType) {
		return deviceType == DeviceType.ShadeEclipse ||
				deviceType == DeviceType.DfuTargEclipse ||
				deviceType == DeviceType.DfuTargEclipse110;
	}

	public static void tryMacConnect(String mac) {
		instance.localTryMacConnect(mac);
	}

	/**
	 * Connected already: the link is dropped and the new connection starts 1000 ms later, giving
	 * the disconnect time to finish.
	 */
	private void localTryMacConnect(String mac) {
		BluetoothDevice device = macToDevice.get(mac);
		if (device != null) {
			if (isConnected()) {
				disconnect();
				uiAwait(RECONNECT_EXTRA_WAIT, () -> connectToDevice(device));
			} else {
				connectToDevice(device);
			}
		} else {
			Log.e(TAG, "No known BluetoothDevice associated with mac " + mac);
		}
	}

	/**
	 * Runs on the UI thread; the view model is created once and its connect is reused for later
	 * devices.
	 */
	private void connectToDevice(BluetoothDevice device) {
		activity.runOnUiThread(() -> {
			if (deviceViewModel == null) {
				deviceViewModel = new DeviceViewModel(getApplication());
			}
			deviceViewModel.connect(device);
		});
	}

	private Application getApplication() {
		return activity.getApplication();
	}

	private void requestBluetooth() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(enableIntent, 1);
	}

	private boolean isBluetoothEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return false;
		}
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Nine bytes: the fixed six-byte prefix, opcode 0x20, the feature id and 1 or 0. Example:
	 * ECO_MODE on ends in 0x03, 0x01.
	 */
	private byte[] createSetAllFeatureEnableData(FeatureType featureType, boolean on) {
		byte opCode = (byte) 0x20;
		return new byte[]{ 0x5f, 0x11, 0x6e, 0x6f, (byte) 0xc4, (byte) 0xf3, opCode, featureTypeToId(featureType), (byte)(on ? 0x01 : 0x00)};
	}

	/**
	 * hour and minute are cut to their low 8 bits by the casts; 7:30 ends the packet with 0x07,
	 * 0x1E.
	 */
	private byte[] createSetAllFeatureConfigData(FeatureType featureType, int hour, int minute) {
		byte opCode = (byte) 0x21;
		return new byte[]{0x5f, 0x11, 0x6e, 0x6f, (byte) 0xc4, (byte) 0xf3, opCode, featureTypeToId(featureType), (byte)hour, (byte)minute};
	}

	public static void sendAllMoodIndexSet(int index) {
		if (instance != null) {
			instance.localSendAllMoodIndexSet(index);
		}
	}

	private void localSendData(byte[] data) {
		createAndAddCommand(data);
	}

	private void localSendData(byte[] data, int delay, int repeats) {
		createAndAddCommand(data, delay, repeats);
	}

	private void localSendCriticalData(byte[] data, int delay) {
		createAndAddCriticalCommand(data, delay);
	}

	/**
	 * Synchronized so two callers cannot both pass the check; the started thread runs
	 * commandThreadDoRun for the life of the process.
	 */
	private synchronized void startCommandThread() {
		if (!isCommandChainRunning()) {
			setCommandChainRunning(true);
		} else {
			return;
		}
		new Thread(this::commandThreadDoRun).start();
	}

	public static void deviceReady() {
		if (instance != null) {
			instance.localDeviceReady();
		}
	}

	public static void dataReceived(byte[] data) {
		instance.localDataReceived(data);
	}

	public static void errorRead(byte[] data) {
		instance.localErrorRead(data);
	}

	public static void addressRead(byte[] data) {
		instance.localAddressRead(data);

	}

	public static void appVersionRead(byte[] data) {
		instance.localAppVersionRead(data);
	}

	public static void deviceTypeRead(byte[] data) {
		instance.localDeviceTypeRead(data);
	}

	/**
	 * In the Controller flow only the Controller is told; isDeviceReady stays false, so the
	 * command thread does not start writing on this link.
	 */
	private void localDeviceReady() {
		Log.d(TAG, "Device ready");
		if (controllerActive) {
			controller.shadeOrbConnected();
		} else {
			Action.connectionStateChange(true);
			isDeviceReady = true;
			lastConnectedMac = deviceViewModel.getDeviceMac();
		}
	}

	private void localDeviceTypeRead(byte[] data) {
		// Decoded with the platform default charset, which is UTF-8 on Android.
		String type = new String(data);
		controller.deviceTypeRead(type);
	}

	private void localAddressRead(byte[] data) {
		BLEUtils.setAddress(data);
		controller.addressRead();
	}

	/**
	 * Outside the Controller flow the result is only logged.
	 */
	private void localErrorRead(byte[] data) {
		if (isError(data)) {
			Log.d(TAG, "Error state read: In Error");
			if (controllerActive) {
				activity.runOnUiThread(() -> controller.readErrorState(true));
			}
		} else {
			Log.d(TAG, "Error state read: No error");
			if (controllerActive) {
				activity.runOnUiThread(() -> controller.readErrorState(false));
			}
		}
	}

	private void localAppVersionRead(byte[] data) {
		int appVersion = appVersionBytesToInt(data);
		controller.appVersionRead(appVersion);
	}

	/**
	 * Reads the first four bytes as a big-endian int, ByteBuffer's default: {0, 0, 0, 5} gives 5
	 * and extra bytes are ignored. Fewer than four bytes throws an underflow, which is logged, and
	 * 1 is returned.
	 */
	private int appVersionBytesToInt(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		int appVersion;
		try {
			appVersion = buffer.getInt();
		} catch (Exception e) {
			Log.e(TAG, "Error occurred while trying to parse the app version of " + dataToString(data) + " - " + e.getMessage());
			appVersion = 1;
		}
		return appVersion;
	}


	private void localDataReceived(byte[] data) {
		Log.d(TAG, "Received data from an unknown characteristic: " + dataToString(data));
	}

	/**
	 * Only data and delay are copied into a new critical command; any repeats are not.
	 */
	public static void addCriticalCommand(BLECommand cmd) {
		instance.createAndAddCriticalCommand(cmd.data, cmd.delay);
	}

	/**
	 * Only the data is used; the command's delay and repeats are dropped.
	 */
	public static void addNormalCommand(BLECommand cmd) {
		instance.createAndAddCommand(cmd.data);
	}


	public static void controllerInactive() {
		instance.localControllerInactive();
	}

	private void localControllerInactive() {
		// The flag is cleared on the UI thread after CONTROLLER_INACTIVE_WAIT, so the command
		// thread stays parked that long.
		uiAwait(CONTROLLER_INACTIVE_WAIT, () -> {
			Log.d(TAG, "Controller now marked as inactive");
			controllerActive = false;
		});
	}

	public static void addProductFlowDone() {
		instance.localAddProductFlowDone();
	}

	/**
	 * With nothing queued the link is released at once. Otherwise a background thread polls every
	 * 400 ms until the critical queue drains, then disconnects. Normal commands are not waited
	 * for: the command thread sends them only once the controller is inactive.
	 */
	private void localAddProductFlowDone() {

		if (emptyQueues()) {
			provisioningDisconnect();
		} else {
			new Thread(this::finalizeProductFlow).start();
		}
	}

	/**
	 * Polls every 400 ms until the critical queue is empty, then releases the link and schedules
	 * another delayed clear of controllerActive.
	 */
	private void finalizeProductFlow() {
		while (!commandCriticalQueue.isEmpty()) {
			wait(400);
		}
		provisioningDisconnect();
		controllerInactive();
	}

	public static void writeShadeOrbNonProvCheck() {
		byte[] pkg = BLEUtils.createDefaultAuthOrbNonProvCheck();
		getInstance().sendProvisionPackage(pkg);
	}

	public static void writeShadeOrbOwnProvCheck() {
		byte[] pkg = BLEUtils.createOwnOrbNonProvCheck();
		getInstance().sendProvisionPackage(pkg);
	}

	public static void orbSync(Orb orb, Zone zone) {
		getInstance().localOrbSync(orb, zone);
	}

	/**
	 * The link is dropped before the room commands are scheduled, so they later go out over a
	 * fresh normal connection.
	 */
	public static void eclipseDone(Eclipse eclipse, Zone zone) {

		eclipseDoneDisconnect();
		getInstance().localEclipseDone(eclipse, zone);
	}

	/**
	 * A zone with Orbs: at 5000 ms controllerInactive is called (flag cleared at 7000 ms), and at
	 * 10000 ms the associate commands are queued for the command thread. A zone without Orbs only
	 * gets the delayed clear.
	 */
	private void localEclipseDone(Eclipse eclipse, Zone zone) {
		if (zone.hasOrbs()) {

			uiAwait(ECLIPSE_ROOM_CHANGE_WAIT, () -> {
				controllerInactive();
				uiAwait(ECLIPSE_ROOM_CHANGE_WAIT, () -> {
					Log.d(TAG, "Adding room eclipse add commands");
					eclipseZoneChange(eclipse, zone);
				});
			});

		} else {
			controllerInactive();
		}
	}


	/**
	 * Without an instance the runnable runs at once on the caller's thread, with no delay.
	 */
	public static void uiDoWait(int ms, Runnable threadRunnable) {
		if (instance != null) {
			instance.uiAwait(ms, threadRunnable);
		} else {
			threadRunnable.run();
		}
	}

	public static void swapZoneMood(Zone zone, Mood mood1, Mood mood2) {
		if (instance != null) {
			instance.localSwapZoneMood(zone, mood1, mood2);
		}
	}

	/**
	 * Runs for the life of the process; each step blocks in its own waits, so the loop does not
	 * spin.
	 */
	private void commandThreadDoRun() {
		while (true) {
			commandLoopStep();
		}
	}

	/**
	 * Connect and WriteLoop move on as soon as their method returns; AwaitData, AwaitConnection
	 * and Reconnect choose the next state inside their methods, and other threads may overwrite it
	 * with Disconnected.
	 */
	private void commandLoopStep() {
		switch (state) {
			case Init: {
				Log.v(TAG, "Run loop: Init");
				state = State.AwaitData;
				break;
			}
			case AwaitData: {
				Log.v(TAG, "Run loop: Await data");
				awaitData();
				break;
			}
			case Connect: {
				Log.v(TAG, "Run loop: Connect");
				doConnect();
				state = State.AwaitConnection;
				break;
			}
			case AwaitConnection: {
				Log.v(TAG, "Run loop: Await connection");
				awaitConnection();
				break;
			}
			case WriteLoop: {
				Log.v(TAG, "Run loop: Write loop");
				doWriteLoop();
				state = State.Disconnected;
				break;
			}
			case Disconnected: {
				Log.v(TAG, "Run loop: Disconnected");
				Action.connectionStateChange(false);
				disconnectWait();
				state = State.AwaitData;
				break;
			}
			case Reconnect: {
				Log.v(TAG, "Run loop: Reconnect");
				doReconnect();
				break;
			}
		}
	}

	/**
	 * Needs a view model that still holds a device and no earlier reconnect.
	 */
	private boolean tryReconnect() {
		return deviceViewModel != null && deviceViewModel.hasDevice() && reconnectAttempts < 1;
	}

	/**
	 * Parks while the Controller flow runs or both queues are empty. Work arriving with no view
	 * model leads to Connect; with one, to Reconnect.
	 */
	private void awaitData() {
		while (controllerActive || emptyQueues()) {
			wait(DISCONNECTED_WAIT);
		}
		if (deviceViewModel == null) {
			state = State.Connect;
		} else {
			state = State.Reconnect;
		}
	}

	private boolean isDataAvailable() {
		return (!controllerActive || dfuInProgress) && emptyQueues();
	}

	/**
	 * Example: the first wait is 100 ms, then polls every 100 ms; once more than 10000 ms have
	 * passed since start it gives up as Disconnected. It also returns when another thread sets
	 * Disconnected; otherwise it waits 100 ms and moves to WriteLoop.
	 */
	private void awaitConnection() {
		long start = new Date().getTime();
		wait(DISCONNECTED_WAIT);
		while (!isConnectionReady()) {
			wait(CONNECTED_WAIT);
			if (state == State.Disconnected) return;
			long now = new Date().getTime();
			long diff = now - start;
			if (diff > CONNECTION_TIMEOUT_MS) {
				state = State.Disconnected;
				return;
			}
		}
		wait(CONNECTION_ESTABLISHED_WAIT);
		state = State.WriteLoop;
	}

	/**
	 * Ready needs a view model, a device-ready signal outside the Controller flow, and writing
	 * available.
	 */
	private boolean isConnectionReady() {
		return deviceViewModel != null && isDeviceReady && deviceViewModel.writeAvailable();
	}

	private void doConnect() {
		initiateNormalConnection();
	}

	/**
	 * The first connection scans for Orbs and lets handleDevice pick a known one. Later ones go
	 * straight to lastConnectedMac without scanning, or fall back to the known Orb list when none
	 * is recorded.
	 */
	private void initiateNormalConnection() {
		if (firstTimeConnect) {
			firstTimeConnect = false;
			scanType = ScanType.Normal;
			scan();
		} else if (lastConnectedMac != null) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastConnectedMac);
			connectToDevice(device);
		} else {
			connectToList();
		}
	}

	/**
	 * Starts from the full known list each time; connectionError moves on through the remaining
	 * entries.
	 */
	private void connectToList() {
		connectingMacs.clear();
		connectingMacs.addAll(SingletonHouse.getKnownOrbMacs());
		connectToListNext();
	}

	/**
	 * Pops addresses until one yields a device, connects to it and returns, leaving the rest
	 * queued for the next connectionError.
	 */
	private void connectToListNext() {
		while (!connectingMacs.isEmpty()) {
			String mac = connectingMacs.remove();
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
			if (device != null) {
				connectToDevice(device);
				return;
			}

		}
	}

	/**
	 * The first failure after a direct attempt drops lastConnectedMac and restarts with the whole
	 * known list; later failures try the next listed Orb.
	 */
	private void localConnectionError() {
		if (lastConnectedMac != null) {
			lastConnectedMac = null;
			connectToList();
		} else {
			connectToListNext();
		}
	}

	/**
	 * Loops while the link is ready. After each pass it waits up to 50 × 20 ms = 1000 ms for
	 * dataSent to set writeSuccess, plus 10 ms, even when nothing was sent, so at most one write
	 * is in flight. When the link is no longer ready the loop ends and the state moves to
	 * Disconnected.
	 */
	private void doWriteLoop() {
		while (isConnectionReady()) {
			if (processNewCommands()) {
				if (doExtraWait) {
					wait(RECONNECT_EXTRA_WAIT);
					doExtraWait = false;
				}
			}
			int count = 50;
			try {
				while (!writeSuccess && count > 0) {
					Thread.sleep(20);
					count--;
				}
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}
			writeSuccess = false;
		}
	}

	/**
	 * Clearing isDeviceReady makes the next connection wait for a new deviceReady before writing.
	 */
	private void disconnectWait() {
		isDeviceReady = false;
		wait(RECONNECT_EXTRA_WAIT);
	}


	private void createAndAddCommand(byte[] bytes) {
		BLECommand cmd = new BLECommand(bytes);
		commandQueue.add(cmd);
	}

	private void createAndAddCommand(byte[] bytes, int delay, int repeats) {
		BLECommand cmd = new BLECommand(bytes, delay, repeats);
		commandQueue.add(cmd);
	}


	/**
	 * With a reconnect still allowed, the same device is reconnected; otherwise the view model is
	 * dropped and a full connection is started.
	 */
	private void doReconnect() {
		if (tryReconnect()) {
			reconnectAttempts++;
			deviceViewModel.reconnect();
			state = State.AwaitConnection;
		} else {
			deviceViewModel = null;
			state = State.Connect;
		}
	}

	private void createAndAddCriticalCommand(byte[] bytes, int delay) {
		BLECommand cmd = new BLECommand(bytes, delay);
		commandCriticalQueue.add(cmd);
	}

	private void localSendAllMoodIndexSet(int index) {
		localSendData(BLEUtils.createMoodIndexSet(index));
	}

	private void localSendNoOpCommand() {
		localSendData(BLEUtils.createNoOpData());
	}

	public static void sendNoOpCommand() {

	}

	/**
	 * Each byte is masked to 0..255 first so negative bytes map correctly: {0x0A, (byte) 0xFF}
	 * gives "0AFF". An empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String dataToString(byte[] bytes) {
		return "0x"+bytesToHex(bytes);
	}

	public static void sendAllMoodUpdate(int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity, int midRed, int midGreen, int midBlue) {
		if (instance != null) {
			instance.localSendAllMoodUpdate(topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue);
		}
	}

	private void localSendAllMoodUpdate(int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity, int midRed, int midGreen, int midBlue) {
		localSendData(BLEUtils.createWorkingMoodSet(topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue));
	}

	public static void sendAllForceMoodUpdate(int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity, int midRed, int midGreen, int midBlue) {
		if (instance != null) {
			instance.localSendAllForceMoodUpdate(topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue);
		}
	}

	private void localSendAllForceMoodUpdate(int topWarm, int topCold, int bottomWarm, int bottomCold, int midIntensity, int midRed, int midGreen, int midBlue) {
		// Sent as a normal command with 200 ms delay and 2 repeats, so it can be replaced by any
		// newer normal command before it goes out.
		localSendData(BLEUtils.createForceWorkingMoodSet(topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue), FORCE_MOOD_UPDATE_DELAY, FORCE_MOOD_UPDATE_REPEATS);
	}

	public static void sendAllFeatureEnable(FeatureType featureType, boolean on) {
		if (instance != null) {
			instance.localSendAllFeatureEnable(featureType, on);
		}
	}

	public static void sendAllFeatureConfig(FeatureType featureType, int hour, int minute) {
		if (instance != null) {
			instance.localSendAllFeatureConfig(featureType, hour, minute);
		}
	}

	public static void sendAllMoodSave(int index) {
		if (instance != null) {
			instance.localSendAllMoodSave(index);
		}
	}


	public void localSendAllFeatureEnable(FeatureType featureType, boolean on) {
		localSendData(createSetAllFeatureEnableData(featureType, on));
	}

	public void localSendAllFeatureConfig(FeatureType featureType, int hour, int minute) {
		localSendData(createSetAllFeatureConfigData(featureType, hour, minute));
	}

	/**
	 * Mood saves go on the critical queue with 500 ms delay, so a newer normal command cannot
	 * replace them.
	 */
	public void localSendAllMoodSave(int moodIndex) {
		localSendCriticalData(BLEUtils.createSaveMood(moodIndex), MOOD_SAVE_DELAY);
	}

	public static void connectionError() {
		instance.localConnectionError();
	}

	/**
	 * Maps each listed feature to its id; any other value gives 0xff, and a null featureType
	 * throws in the switch.
	 */
	private byte featureTypeToId(FeatureType featureType) {
		switch (featureType) {
			case SUNRISE:
				return (byte) 0;

			case NIGHT_FALL:
				return (byte) 0x01;

			case SCHEDULE:
				return (byte) 0x02;

			case ECO_MODE:
				return (byte) 0x03;

			case VACATION:
				return (byte) 0x04;

			case DEMO:
				return (byte) 0x05;
		}
		return (byte) 0xff;
	}

	public static void bluetoothTurnedOn() {
		Log.d(TAG, "Bluetooth turned on");

	}
	public static void bluetoothTurnedOff() {
		Log.d(TAG, "Bluetooth turned off");

	}

	public static void userForcedConnect() {
		if (instance != null) {
			instance.localUserForcedConnect();
		}
	}

	public static void userForcedDisconnect() {
		if (instance != null) {
			instance.localUserForcedDisconnect();
		}
	}

	private synchronized void localUserForcedConnect() {
		setDisconnectPlanned(false);
		// The switch also lands here when a screen opens while connected; a no-op queued then would
		// replace a pending normal command, since only the newest one is sent.
		if (emptyQueues()) localSendNoOpCommand();
	}

	private synchronized void localUserForcedDisconnect() {
		setDisconnectPlanned(true);
	}

	private void setDisconnectPlanned(boolean disconnectPlanned) {
		Log.d(TAG, "Disconnect planned state change to " + disconnectPlanned);
		this.disconnectPlanned = disconnectPlanned;
	}

	/**
	 * Does not create an instance; returns null before initialize.
	 */
	public static BLEControl getInstance() {
		return instance;
	}

	public static void startAddProducts(AddProductFragment addProductFragment, TextView placeholderText) {
		instance.localStartAddProducts(addProductFragment, placeholderText);
	}

	public static void startAddEclipses(AddProductFragment addProductFragment, TextView placeholderText) {
		instance.localStartAddEclipses(addProductFragment, placeholderText);
	}


	/**
	 * controllerActive is set before the disconnect, so the command thread, once Disconnected,
	 * parks in awaitData instead of reconnecting. The scan starts 1000 ms later on a worker
	 * thread.
	 */
	private void localStartAddProducts(AddProductFragment addProductFragment, TextView placeholderText) {

		UIHandler uiHandler = new UIHandler(addProductFragment, placeholderText);
		CommandHandler commandHandler = new CommandHandler();

		if (controller == null) {
			controller = new Controller(commandHandler, uiHandler);
		} else {
			controller.updateHandlers(commandHandler, uiHandler);
		}
		addProductFragment.setController(controller);

		controller.start();
		scanType = ScanType.AddProduct;
		controllerActive = true;

		disconnect();
		delayedAddProductsStartScan();
	}

	/**
	 * Same order as localStartAddProducts, but the Controller starts its Eclipse flow and the scan
	 * looks for Eclipses.
	 */
	private void localStartAddEclipses(AddProductFragment addProductFragment, TextView placeholderText) {
		Log.d(TAG, "Starting Eclipse scanning procedure");
		UIHandler uiHandler = new UIHandler(addProductFragment, placeholderText);
		CommandHandler commandHandler = new CommandHandler();

		if (controller == null) {
			controller = new Controller(commandHandler, uiHandler);
		} else {
			controller.updateHandlers(commandHandler, uiHandler);
		}
		addProductFragment.setController(controller);

		controller.startEclipseFlow();
		scanType = ScanType.AddEclipses;
		controllerActive = true;

		disconnect();
		delayedAddEclipseStartScan();
	}

	private void delayedAddProductsStartScan() {
		new Thread(() -> {
			try {
				Thread.sleep(startScanDelayMS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			addProductsStartScan();
		}).start();
	}

	private void delayedAddEclipseStartScan() {
		new Thread(() -> {
			try {
				Thread.sleep(startScanDelayMS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			addEclipseStartScan();
		}).start();
	}

	/**
	 * Clears any leftover dfuInProgress, then scans with a 4000 ms timeout that fires whatever is
	 * found.
	 */
	private void addProductsStartScan() {
		dfuInProgress = false;

		controller.scanning();
		scanType = ScanType.AddProduct;
		scan();
		uiAwait(PRODUCT_SCAN_TIMEOUT_MS, this::productScanTimeOut);
	}

	/**
	 * No timeout is armed; the scan ends when deviceFoundEclipse stops it at the first Eclipse.
	 */
	private void addEclipseStartScan() {
		dfuInProgress = false;


		controller.scanning();
		scanType = ScanType.AddEclipses;
		scan();
	}

	/**
	 * Sends at most one command, then reports provisionSetupDone as soon as the queue is empty,
	 * including when it was already empty. Example with three queued: one is sent now and one
	 * after each of the next two dataSent calls; provisionSetupDone fires right after the third is
	 * sent, before its confirmation.
	 */
	private synchronized void provisionCriticalWriteNext() {
		if (!commandCriticalQueue.isEmpty()) {
			BLECommand nextCmd = commandCriticalQueue.poll();
			sendProvisionCriticalPackage(nextCmd);
		}
		if (commandCriticalQueue.isEmpty()) {
			controller.provisionSetupDone();
		}
	}


	public static void startReadErrorCharacteristic() {
		getInstance().readErrorCharacteristic();
	}

	public static void startReadDeviceTypeCharacteristic() {
		getInstance().readDeviceTypeCharacteristic();
	}

	public static void startReadAppVersionCharacteristic() {
		getInstance().readAppVersionCharacteristic();
	}

	public static void startReadAddressCharacteristic() {
		getInstance().readAddressCharacteristic();
	}

	public static void writeProvisionBegin(int id) {
		getInstance().localWriteProvisionBegin(id);
	}

	/**
	 * The id is kept so localWriteProvisionDone can set the same address later.
	 */
	private void localWriteProvisionBegin(int id) {
		currentProvisionId = id;
		controller.setCurrentProvisionAddress(id);
		byte[] pkg = BLEUtils.createProvisionReprovBegin(id);
		sendProvisionPackage(pkg);
	}

	public static void writeProvisionNetKey() {
		// Each key step adds 100 ms here on top of the 100 ms in sendProvisionPackage.
		getInstance().uiAwait(PROVISION_KEYS_WAIT, () -> {
			byte[] pkg = BLEUtils.createProvisionNetKey();
			getInstance().sendProvisionPackage(pkg);
		});
	}

	public static void writeProvisionAppKey() {
		getInstance().uiAwait(PROVISION_KEYS_WAIT, () -> {
			byte[] pkg = BLEUtils.createProvisionAppKey();
			getInstance().sendProvisionPackage(pkg);
		});
	}

	public static void writeProvisionCommit() {
		getInstance().uiAwait(PROVISION_KEYS_WAIT, () -> {
			byte[] pkg = BLEUtils.createProvisionReprovCommit();
			getInstance().sendProvisionPackage(pkg);
		});
	}

	public static void writeProvisionCancel() {
		byte[] pkg = BLEUtils.createProvisionReprovCancel();
		getInstance().sendProvisionPackage(pkg);
	}

	public static void writeIdentifyProvision() {
		byte[] pkg = BLEUtils.createDefaultAuthOrbIdentify();
		getInstance().sendProvisionPackage(pkg);
	}

	public static void writeProvisionDone() {
		getInstance().localWriteProvisionDone();
	}

	private void localWriteProvisionDone() {
		int id = currentProvisionId;
		// The id is copied before the delay, so a later writeProvisionBegin does not change the
		// address set here.
		getInstance().uiAwait(PROVISION_DONE_WAIT, () -> {
			BLEUtils.setAddressFromInt(id);
			sendProvisionPackage(BLEUtils.createProvisionDoneMoodData());
		});
	}

	public static void writeIdentifyDfu() {
		byte[] pkg = BLEUtils.createDefaultAuthOrbDFUIdentify();
		getInstance().sendProvisionPackage(pkg);
	}

	public static void writeIdentifyEclipse() {
		byte[] pkg = BLEUtils.createDefaultAuthEclipseIdentify();
		getInstance().sendProvisionPackage(pkg);
	}

	public static void writeEclipseLEDTurnOff() {
		byte[] ledOffPkg = BLEUtils.createEclipseSetDiode(false);
		getInstance().sendProvisionPackage(ledOffPkg);
	}


	public static void writeDFUMode() {
		getInstance().localWriteDFUMode();
	}

	/**
	 * The Controller is warned before the restart packet so the coming disconnect is expected;
	 * 2000 ms later the DfuTarg scan starts.
	 */
	public void localWriteDFUMode() {
		byte[] pkg = BLEUtils.createDefaultAuthRestartInDFU();
		controller.disconnectExpected();
		sendDFUModePackage(pkg);
		uiAwait(DFU_MODE_SCAN_WAIT, this::scanForSpecificDfuTarg);
	}

	/**
	 * The timeout runs 3000 ms after the scan starts whatever the scan found, stopping it and
	 * telling the Controller.
	 */
	private void scanForSpecificDfuTarg() {
		controller.dfuOrbTargetScanStarted();
		orbDfuTargetScan();
		controller.placeholderText("Connecting to DFU Target");
		uiAwait(DFU_MODE_SCAN_TIMEOUT_MS, this::scanForSpecificDfuTargTimeout);
	}

	private void scanForSpecificDfuTargTimeout() {
		stopScan();
		controller.dfuOrbTargetScanTimeout();
	}

	/**
	 * Only Orb transfers set dfuInProgress; the DFU listener clears it.
	 */
	private void startOrbDFUTransfer(String address) {
		controller.dfuOrbUploadingDFU();
		dfuInProgress = true;

		final DfuServiceInitiator starter = new DfuServiceInitiator(address)
			.setDeviceName(ORB_DFU_NAME);
		starter.setZip(dfuOrbPackageResId());
		startDfu(starter);

	}

	/**
	 * The listener is registered before the service starts so no early progress event is missed;
	 * Android 8 (API 26) and later need the notification channel first.
	 */
	private void startDfu(DfuServiceInitiator starter) {
		registerProgressListener();
		if (Build.VERSION.SDK_INT >= 26) {
			DfuServiceInitiator.createDfuNotificationChannel(activity);
		}
		starter.start(activity, DfuService.class);
	}

	private int dfuEclipse110PackageResId() {
		return R.raw.app_dfu_package_eclipse_110_v2;
	}

	private int dfuEclipsePackageResId() {
		return R.raw.app_dfu_package_eclipse_v2;
	}

	private int dfuOrbPackageResId() {
		return R.raw.app_dfu_package_orb_v2;
	}

	public static void writeEclipseDFUMode() {
		getInstance().localWriteEclipseDFUMode();
	}

	/**
	 * Timeline from the restart packet: disconnect at 1000 ms, DFU scan at 6000 ms, scan timeout
	 * 3000 ms after that.
	 */
	public void localWriteEclipseDFUMode() {
		byte[] pkg = BLEUtils.createDefaultAuthRestartInDFU();
		sendDFUModePackage(pkg);
		Log.d(TAG, "Eclipse mode written");
		uiAwait(DFU_ECLIPSE_MODE_SET_WAIT, () -> {
			Log.d(TAG, "Eclipse disconnecting");
			disconnect();
		});
		uiAwait(DFU_ECLIPSE_MODE_SCAN_WAIT, () -> {
			Log.d(TAG, "Scanning for Eclipse DFU");
			scanForSpecificDfuTargEclipse();
		});
	}

	private void scanForSpecificDfuTargEclipse() {
		eclipseDfuTargetScan();
		controller.placeholderText("Connecting to Eclipse DFU Target");
		uiAwait(DFU_ECLIPSE_MODE_SCAN_TIMEOUT_MS, this::scanForSpecificDfuTargEclipseTimeout);
	}

	private void scanForSpecificDfuTargEclipseTimeout() {
		stopScan();
		controller.dfuOrbTargetScanTimeout();
	}

	/**
	 * The device name passed is ECLIPSE_DFU_NAME, whichever of the two Eclipse DFU names was
	 * found.
	 */
	private void startEclipseDFUTransfer(String address) {
		controller.dfuEclipseUploadingDFU();
		final DfuServiceInitiator starter = new DfuServiceInitiator(address).setDeviceName(ECLIPSE_DFU_NAME);
		starter.setZip(dfuEclipsePackageResId());
		startDfu(starter);
	}

	private void startEclipse110DFUTransfer(String address) {
		controller.dfuEclipseUploadingDFU();
		final DfuServiceInitiator starter = new DfuServiceInitiator(address).setDeviceName(ECLIPSE_110_DFU_NAME);
		starter.setZip(dfuEclipse110PackageResId());
		startDfu(starter);
	}

	public static void registerProgressListener() {
		synchronized (BLEControl.class) {
			if (instance != null && !progressListenerRegistered) {
				instance.localRegisterProgressListener();
				progressListenerRegistered = true;
			}
		}
	}

	public static void unregisterProgressListener() {
		synchronized (BLEControl.class) {
			if (instance != null && progressListenerRegistered) {
				instance.localUnregisterProgressListener();
				progressListenerRegistered = false;
			}
		}
	}

	private void localRegisterProgressListener() {
		DfuServiceListenerHelper.registerProgressListener(activity, mDfuProgressListener);
	}

	private void localUnregisterProgressListener() {
		DfuServiceListenerHelper.unregisterProgressListener(activity, mDfuProgressListener);
	}

	/**
	 * The DFU service is stopped first; 3000 ms later dfuInProgress is cleared and the Controller
	 * is told the transfer is complete.
	 */
	private void dfuProgressOnDfuCompleted(String deviceAddress) {
		controller.dfuOrbFinalizing();
		final Intent stopIntent = new Intent(activity, DfuService.class);
		activity.stopService(stopIntent);
		uiAwait(DFU_COMPLETED_WAIT_MS, () -> {
			dfuInProgress = false;
			controller.dfuProgressCompleted();
		});
	}

	private void dfuProgressOnDfuAborted() {
		controller.dfuProgressAborted();
		dfuInProgress = false;
	}

	private void dfuProgressOnProgressChanged(int percent) {
		controller.dfuProgressUpdate(percent);
	}

	private void dfuProgressOnError(String deviceAddress, int error, int errorType, String message) {
		controller.placeholderText(message);
		controller.dfuProgressError(deviceAddress, error, errorType, message);
		dfuInProgress = false;
	}

	public static void orbSpecificDFUTransfer(String address) {
		getInstance().startOrbDFUTransfer(address);
	}


	public static void eclipseSpecificDFUTransfer(String address) {
		getInstance().startEclipseDFUTransfer(address);
	}

	public static void eclipse110SpecificDFUTransfer(String address) {
		getInstance().startEclipse110DFUTransfer(address);
	}

	public static void scanAndConnect(String mac) {
		getInstance().deviceSpecificScan(mac);
	}

	public static void newProvisionOrbScan() {
		getInstance().scanForOrbsProducts();
	}

	public static void newProvisionEclipseScan() {
		getInstance().scanForEclipseProducts();
	}

	public static void zoneChange(Orb orb, Zone zone) {
		getInstance().localZoneChange(orb, zone);
	}

	/**
	 * The Orb's address is set before any of its packets is built. Queue order: clear zone, add
	 * zone, mood count, moods, clear associations, ignore unassociated, one associate per Eclipse,
	 * mood index twice. A zone with 2 moods and 1 Eclipse gives 11 commands in the Controller flow
	 * and 16 outside it. In the Controller flow the first is sent at once and each confirmation
	 * sends the next.
	 */
	private void localOrbSync(Orb orb, Zone zone) {
		BLEUtils.setAddressFromInt(orb.getAddress());

		createAndAddCriticalCommand(BLEUtils.createClearZone(), ORB_SYNC_DELAY);
		createAndAddCriticalCommand(BLEUtils.createAddZone(zone.getZoneId()), ORB_SYNC_DELAY);
		createAndAddCriticalCommand(BLEUtils.createMoodCountSet(zone.getMoodList().size()), ORB_SYNC_DELAY);
		List<Mood> moods = zone.getMoodList();
		if (controllerActive) {
			createMoodUpdateListCriticalCommands(moods);
		} else {
			createMoodUpdateIndividualListCriticalCommands(moods);
		}
		createAndAddCriticalCommand(BLEUtils.createEclipseClearAssociations(), ORB_SYNC_DELAY);
		createAndAddCriticalCommand(BLEUtils.createIgnoreUnassociatedEclipse(true), ORB_SYNC_DELAY);

		List<Eclipse> eclipses = zone.getEclipses();
		if (eclipses.size() > 0) {
			for (Eclipse e : eclipses) {
				createAndAddCriticalCommand(BLEUtils.createEclipseAssociateDefault(e.getAddress()), ORB_SYNC_DELAY);
			}
		}
		createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(zone.getMoodIndex()), ORB_SYNC_DELAY);
		createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(zone.getMoodIndex()), ORB_SYNC_DELAY);

		if (controllerActive) {
			provisionCriticalWriteNext();
		}
	}

	/**
	 * Nothing is queued when the Orb is already in this zone. Otherwise the sequence matches
	 * localOrbSync with shorter delays, except that clearing associations gets three times
	 * ZONE_CHANGE_DELAY (450 ms).
	 */
	private void localZoneChange(Orb orb, Zone zone) {
		Zone current = orb.getZone();
		if (zone.equals(current)) return;
		BLEUtils.setAddressFromInt(orb.getAddress());
		createAndAddCriticalCommand(BLEUtils.createClearZone(), ZONE_CHANGE_DELAY);
		createAndAddCriticalCommand(BLEUtils.createAddZone(zone.getZoneId()), ZONE_CHANGE_DELAY);

		createAndAddCriticalCommand(BLEUtils.createMoodCountSet(zone.getMoodList().size()), ZONE_CHANGE_DELAY);
		List<Mood> moods = zone.getMoodList();
		if (controllerActive) {
			createMoodUpdateListCriticalCommands(moods);
		} else {
			createMoodUpdateIndividualListCriticalCommands(moods);
		}

		createAndAddCriticalCommand(BLEUtils.createEclipseClearAssociations(), ZONE_CHANGE_DELAY * 3);
        createAndAddCriticalCommand(BLEUtils.createIgnoreUnassociatedEclipse(true), ZONE_CHANGE_DELAY);
		List<Eclipse> eclipses = zone.getEclipses();
		if (eclipses.size() > 0) {
			for (Eclipse e : eclipses) {
				createAndAddCriticalCommand(BLEUtils.createEclipseAssociateDefault(e.getAddress()), ZONE_CHANGE_DELAY);
			}
		}
		createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(zone.getMoodIndex()), ZONE_CHANGE_DELAY);
		createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(zone.getMoodIndex()), ZONE_CHANGE_DELAY);

		if (controllerActive) {
			provisionCriticalWriteNext();
		}
	}

	/**
	 * Moods are written to indices 0 to n-1 in list order, then saved together with a 300 ms
	 * delay.
	 */
	private void createMoodUpdateListCriticalCommands(List<Mood> moods) {
		for (int i = 0; i < moods.size(); i++) {
			createMoodUpdateCriticalCommand(moods.get(i), i);
		}
		createAndAddCriticalCommand(BLEUtils.createZoneSaveMoods(), ZONE_CHANGE_DELAY*2);
	}

	/**
	 * For each mood: three force-update packets built with index 255, then a save to index i with
	 * 450 ms delay. Two moods give 8 commands.
	 */
	private void createMoodUpdateIndividualListCriticalCommands(List<Mood> moods) {
		for (int i = 0; i < moods.size(); i++) {
			Mood mood = moods.get(i);
			for (int j = 0; j < MOOD_SAVE_MESSAGE_COUNT; j++) {
				createMoodUpdateForceCriticalCommand(mood, 255);
			}
			createAndAddCriticalCommand(BLEUtils.createSaveMood(i), 3*ZONE_CHANGE_DELAY);
		}
	}

	private void createMoodUpdateForceSaveCriticalCommand(Mood mood, int index) {
		for (int k=0; k<MOOD_SAVE_MESSAGE_COUNT; k++) {
			createMoodUpdateForceCriticalCommand(mood, 255);
		}
		createAndAddCriticalCommand(BLEUtils.createSaveMood(index), 3*ZONE_CHANGE_DELAY);
	}

	/**
	 * The index is cut to one byte by the cast, so 255 is sent as 0xFF.
	 */
	private void createMoodUpdateForceCriticalCommand(Mood mood, int index) {
		createAndAddCriticalCommand(BLEUtils.createForceUpdateMoodData((byte)index, mood.getTopWarm(), mood.getTopCold(),
				mood.getBottomWarm(), mood.getBottomCold(), mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(),
				mood.getMidBlue()), ZONE_CHANGE_DELAY);
	}

	private void createMoodUpdateCriticalCommand(Mood mood, int index) {
		createAndAddCriticalCommand(BLEUtils.createUpdateMoodData((byte)index, mood.getTopWarm(), mood.getTopCold(),
				mood.getBottomWarm(), mood.getBottomCold(), mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(),
				mood.getMidBlue()), ZONE_CHANGE_DELAY);
	}

	/**
	 * Moving between two zones with Orbs queues three unassociate packets addressed to the old
	 * zone and three associate packets addressed to the new one. When the zone is unchanged only
	 * the associate packets are queued, and a zone without Orbs gets none.
	 */
	private void localEclipseZoneChange(Eclipse eclipse, Zone zone) {
		Zone current = eclipse.getZone();
		if (!zone.equals(current)) {
			if (current != null && current.hasOrbs()) {
				BLEUtils.setAddressFromInt(current.getZoneId());
				for (int i = 0; i < ECLIPSE_ZONE_CHANGE_REPEATS; i++ ) {
					createAndAddCriticalCommand(BLEUtils.createEclipseUnassociate(eclipse.getAddress()), ZONE_CHANGE_DELAY);
				}
			}
		}
		if (zone.hasOrbs()) {
			BLEUtils.setAddressFromInt(zone.getZoneId());
			Log.d(TAG, "Adding eclipse " + eclipse.getAddress() + " to room " + zone.getZoneId());
			for (int i = 0; i < ECLIPSE_ZONE_CHANGE_REPEATS; i++ ) {
				createAndAddCriticalCommand(BLEUtils.createEclipseAssociateDefault(eclipse.getAddress()), ZONE_CHANGE_DELAY);
			}

		}
	}

	/**
	 * The mood is still in the list here, so the new count is size - 1. For [m0, m1, m2] with m1
	 * removed: count 2, then m0 and m2 are written and saved at indices 0 and 1 (8 commands).
	 * Removing the last mood sends only the count, and a mood not in the list sends nothing.
	 */
	private void localZoneMoodRemoval(Zone zone, Mood mood) {
		BLEUtils.setAddressFromInt(zone.getZoneId());
		List<Mood> moodList = zone.getMoodList();
		int moodIndex = moodList.indexOf(mood);
		if (moodIndex >= 0) {
			createAndAddCriticalCommand(BLEUtils.createMoodCountSet(moodList.size() - 1), MOOD_CHANGE_DELAY);

			if (moodIndex < moodList.size() - 1) { // Moods were not removed from the end
				List<Mood> resetMoodList = new ArrayList<Mood>(moodList);
				resetMoodList.remove(mood);
				createMoodUpdateIndividualListCriticalCommands(resetMoodList);
			}
		}
	}

	/**
	 * Treats the mood as the last in the list: with 3 moods the count is set to 3 and the mood is
	 * written and saved at index 2.
	 */
	public void localZoneMoodAdd(Zone zone, Mood mood) {

		BLEUtils.setAddressFromInt(zone.getZoneId());
		int moodCount = zone.getMoodList().size();
		int moodIndex = moodCount - 1;
		createAndAddCriticalCommand(BLEUtils.createMoodCountSet(moodCount), MOOD_CHANGE_DELAY);
		createMoodUpdateForceCriticalCommand(mood, moodIndex);
		createAndAddCriticalCommand(BLEUtils.createSaveMood(moodIndex), 3*ZONE_CHANGE_DELAY);
	}

	/**
	 * Each mood's data is written and saved at the other's index; the active index follows the
	 * moved mood. With the active index at 1, swapping moods at 1 and 3 sets it to 3.
	 */
	private void localSwapZoneMood(Zone zone, Mood mood1, Mood mood2) {
		BLEUtils.setAddressFromInt(zone.getZoneId());

		createMoodUpdateForceSaveCriticalCommand(mood2, mood1.getMoodIndex());
		createMoodUpdateForceSaveCriticalCommand(mood1, mood2.getMoodIndex());

		if (zone.getMoodIndex() == mood1.getMoodIndex()) {
			createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(mood2.getMoodIndex()), 3*ZONE_CHANGE_DELAY);
		} else if (zone.getMoodIndex() == mood2.getMoodIndex()) {
			createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(mood1.getMoodIndex()), 3*ZONE_CHANGE_DELAY);
		} else {
			createAndAddCriticalCommand(BLEUtils.createMoodIndexSet(zone.getMoodIndex()), 3*ZONE_CHANGE_DELAY);
		}

	}
	private void localSendPowerSet(boolean on) {
		createAndAddCommand(BLEUtils.createPowerSet(on));
	}

	/**
	 * Schedules the delayed clear of controllerActive and drops the link at once.
	 */
	public static void provisioningDisconnect() {
		getInstance().localProvisioningDisconnect();
	}

	private void localProvisioningDisconnect() {
		controllerInactive();
		disconnect();
	}

	public static void provisioningPartDisconnect() {
		getInstance().disconnect();
	}

	public static void eclipseDoneDisconnect() {
		getInstance().localEclipseDoneDisconnect();
	}

	private void localEclipseDoneDisconnect() {
		disconnect();
	}

	public static void eclipseZoneChange(Eclipse eclipse, Zone zone) {
		getInstance().localEclipseZoneChange(eclipse, zone);
	}

	public static void zoneMoodRemoval(Zone zone, Mood mood) {
		getInstance().localZoneMoodRemoval(zone, mood);
	}

	public static void zoneMoodAdd(Zone zone, Mood mood) {
		getInstance().localZoneMoodAdd(zone, mood);
	}

	public static void sendPowerSet(boolean on) {
		getInstance().localSendPowerSet(on);
	}

	public static void saveMood(int index,
								int topWarm,
								int topCold,
								int bottomWarm,
								int bottomCold,
								int midIntensity,
								int midRed,
								int midGreen,
								int midBlue) {
		getInstance().localSaveMood(index, topWarm, topCold, bottomWarm, bottomCold, midIntensity, midRed, midGreen, midBlue);
	}

	private void localSaveMood(int index,
							   int topWarm,
							   int topCold,
							   int bottomWarm,
							   int bottomCold,
							   int midIntensity,
							   int midRed,
							   int midGreen,
							   int midBlue) {
		// Queued as critical: the working mood is forced 50 ms after the previous command, then
		// saved at index after 250 ms.
		createAndAddCriticalCommand(BLEUtils.createForceWorkingMoodSet(topWarm, topCold, bottomWarm, bottomCold,
				midIntensity, midRed, midGreen, midBlue), MOOD_CHANGE_DELAY);
		createAndAddCriticalCommand(BLEUtils.createSaveMood(index), 5*MOOD_CHANGE_DELAY);
	}

	public static void dataSent() {
		if (instance != null) {
			instance.localDataSent();
		}
	}

	/**
	 * In the Controller flow each confirmed write sends the next critical command, and only a
	 * confirmation with the queue already empty is passed on as writeSuccess.
	 */
	private void localDataSent() {
		writeSuccess = true;
		if (controllerActive) {
			if (commandCriticalQueue.isEmpty()) {
				controller.writeSuccess();
			} else {
				provisionCriticalWriteNext();
			}
		}
	}

	public static void deviceDisconnected() {
		if (instance != null) {
			instance.localDeviceDisconnected();
		}
	}

	/**
	 * Setting Disconnected here ends a pending awaitConnection on the command thread. The dropped
	 * link itself ends the write loop's wait for work (processNewCommands).
	 */
	public void localDeviceDisconnected() {
		state = State.Disconnected;
		Log.d(TAG, "Disconnect detected");
		Action.connectionStateChange(false);
		// The Controller is told only when one exists, that is after an add-product or add-Eclipse
		// flow has started.
		if (controller != null) {
			controller.deviceDisconnected();
		}

	}

	/**
	 * Returns null before initialize.
	 */
	public static String getString(@StringRes int stringResId) {
		if (instance != null) {
			return instance.getApplication().getString(stringResId);
		}
		return null;
	}

	/**
	 * Both receivers are registered on the Application context; the location receiver only on
	 * Android 6 (Marshmallow) and later.
	 */
	private void registerBroadcastReceivers() {
		Application app = getApplication();
		app.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		if (Utils.isMarshmallowOrAbove()) {
			app.registerReceiver(mLocationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
		}
	}

	/**
	 * Broadcast receiver to monitor the changes in the location provider
	 */
	private final BroadcastReceiver mLocationProviderChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only logs; nothing else reacts to the change.
			final boolean enabled = Utils.isLocationEnabled(context);
			Log.d(TAG, "Location enabled changed: " + enabled);
		}
	};

	/**
	 * Broadcast receiver to monitor the changes in the Bluetooth adapter state
	 */
	private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Both states default to STATE_OFF when missing from the intent.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
			switch (state) {
				case BluetoothAdapter.STATE_ON: {
					Log.d(TAG, "Bluetooth turned ON");
					break;
				}
				case BluetoothAdapter.STATE_TURNING_OFF:
				case BluetoothAdapter.STATE_OFF: {
					// The scan is stopped only when leaving an on state, so TURNING_OFF followed
					// by OFF stops it once.
					if (previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
						stopScan();
						Log.d(TAG, "Bluetooth turned OFF");
					}
					break;
				}
			}
		}
	};

}
