/*
 * Runs the on-screen steps of adding an orb or eclipse product, showing one panel at a time. A
 * scan button refreshes the room list, shows progress and passes this fragment and the progress
 * text to BLEControl. The public show*, progress and setController methods let outside code move
 * the screen between panels and supply the Controller. Yes/no buttons pass the user's answers to
 * that controller. The room step ends with either controller.addToZone or
 * controller.createNewZone. Both room spinners share one adapter and one position-to-zone map, and
 * the last adapter entry is always the "create room" item.
 */
package one.shade.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import one.shade.app.MainActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.BLEControl;
import one.shade.app.bluetooth.provision.Controller;
import one.shade.app.bluetooth.provision.DeviceType;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Zone;
import one.shade.app.view.IconUtil;

public class AddProductFragment extends Fragment {
    private Context context;
    private FrameLayout view;
    private View scanButton;
    private View  scanEclipseButton;
    private ProgressBar progressView;
    private TextView progressText;
    private Spinner orbGroupSelectSpinner;
    private Spinner eclipseGroupSelectSpinner;
    private Spinner groupIconSpinner;
    private TextView progressPercentText;
    /**
     * Stays null until setController is called. The yes/no handlers ignore clicks while it is
     * null, but room selection, room creation and isShadeOrb dereference it directly, so it must
     * be set before any room panel can be used.
     */
    private Controller controller = null;
    private View provisionIdentifyLayout;
    private View dfuIdentifyLayout;
    private View dfuAcceptLayout;
    private View dfuOrbFoundLayout;
    private View eclipseProvisionIdentifyLayout;
    private View eclipseDfuAcceptLayout;
    private View eclipseDfuFoundLayout;
    private View orbRoomSelectionLayout;
    private TextView orbRoomSelectButtonText;
    private ImageView orbRoomSelectButtonBackground;
    private View eclipseRoomSelectionLayout;
    private TextView eclipseRoomSelectButtonText;
    private ImageView eclipseRoomSelectButtonBackground;
    private View roomCreationLayout;
    private View roomCreationBackButton;
    private TextView roomCreationNameTextView;
    private ImageView roomCreationGroupIcon;
    /**
     * A single adapter feeds both the orb and the eclipse room spinner, so a position means the
     * same entry in either one. Its last entry is always the create-room text, at index getCount()
     * - 1.
     */
    private ArrayAdapter<CharSequence> groupSelectAdapter;
    /**
     * Maps adapter positions 0..n-1 to the sorted zones. Each fill replaces it with a new map. The
     * create-room position never has a key, so looking it up returns null.
     */
    private Map<Integer, Zone> indexToZoneMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Kept for later use: finding the drawer, getting the input method service, and the
        // MainActivity check in changeToMyShade.
        context = inflater.getContext();
        view = (FrameLayout) inflater.inflate(R.layout.activity_products, container, false);
        setupView();
        return view;
    }

    private void setupView() {
        setupMenuListeners(view.findViewById(R.id.menu_button));
        setupButtons();
    }

    private void setupMenuListeners(@NonNull ImageView button) {
        // The drawer is looked up through the host activity, not through this fragment's view, and
        // it opens from the start edge.
        button.setOnClickListener(v -> ((DrawerLayout) ((FragmentActivity) context).findViewById(R.id.drawer_layout)).openDrawer(Gravity.START));
    }

    private void setupButtons() {
        scanButton = view.findViewById(R.id.scan_for_products);
        scanEclipseButton = view.findViewById(R.id.scan_for_products_eclipses);
        progressView = view.findViewById(R.id.product_progress_bar);
        progressText = view.findViewById(R.id.product_progress_text);
        progressPercentText = view.findViewById(R.id.product_progress_percent_text);

        provisionIdentifyLayout = view.findViewById(R.id.provision_identify_layout);
        View provisionIdentifyYesButton = view.findViewById(R.id.provision_identify_yes);
        View provisionIdentifyNoButton = view.findViewById(R.id.provision_identify_no);
        dfuIdentifyLayout = view.findViewById(R.id.dfu_identify_layout);
        View dfuIdentifyYesButton = view.findViewById(R.id.dfu_identify_yes);
        View dfuIdentifyNoButton = view.findViewById(R.id.dfu_identify_no);
        dfuAcceptLayout = view.findViewById(R.id.dfu_accept_layout);
        View dfuAcceptYesButton = view.findViewById(R.id.dfu_accept_yes);
        View dfuAcceptNoButton = view.findViewById(R.id.dfu_accept_no);
        dfuOrbFoundLayout = view.findViewById(R.id.dfu_orb_found_fix_layout);
        View dfuOrbFoundYesButton = view.findViewById(R.id.dfu_orb_found_fix_yes);
        View dfuOrbFoundNoButton = view.findViewById(R.id.dfu_orb_found_fix_no);
        eclipseProvisionIdentifyLayout = view.findViewById(R.id.provision_eclipse_identify_layout);
        View eclipseProvisionIdentifyYesButton = view.findViewById(R.id.provision_eclipse_identify_yes);
        View eclipseProvisionIdentifyNoButton = view.findViewById(R.id.provision_eclipse_identify_no);
        eclipseDfuAcceptLayout = view.findViewById(R.id.dfu_eclipse_accept_layout);
        View eclipseDfuAcceptYesButton = view.findViewById(R.id.dfu_eclipse_accept_yes);
        View eclipseDfuAcceptNoButton = view.findViewById(R.id.dfu_eclipse_accept_no);
        eclipseDfuFoundLayout = view.findViewById(R.id.dfu_eclipse_found_fix_layout);
        View eclipseDfuFoundYesButton = view.findViewById(R.id.dfu_eclipse_found_fix_yes);
        View eclipseDfuFoundNoButton = view.findViewById(R.id.dfu_eclipse_found_fix_no);
        orbRoomSelectionLayout = view.findViewById(R.id.orb_room_selection);
        View orbRoomSelectButton = view.findViewById(R.id.orb_group_button_ok);
        orbRoomSelectButtonText = view.findViewById(R.id.orb_group_button_text);
        orbRoomSelectButtonBackground = view.findViewById(R.id.orb_group_button_background);
        eclipseRoomSelectionLayout = view.findViewById(R.id.eclipse_room_selection);
        View eclipseRoomSelectButton = view.findViewById(R.id.eclipse_group_button_ok);
        eclipseRoomSelectButtonText = view.findViewById(R.id.eclipse_group_button_text);
        eclipseRoomSelectButtonBackground = view.findViewById(R.id.eclipse_group_button_background);
        roomCreationLayout = view.findViewById(R.id.room_creation);
        roomCreationBackButton = view.findViewById(R.id.group_creation_back);
        View roomCreationCreateButton = view.findViewById(R.id.group_creation_create);
        roomCreationNameTextView = view.findViewById(R.id.group_name_edit);
        roomCreationGroupIcon = view.findViewById(R.id.add_product_room_creation_icon);

        // Must run after roomCreationNameTextView is bound, because populateSelectSpinner sets a
        // hint on it. Calling it earlier would reach a null field.
        setupSpinners();

        scanButton.setOnClickListener(v -> scanForProducts());
        scanEclipseButton.setOnClickListener(v -> scanForEclipses());

        provisionIdentifyYesButton.setOnClickListener(v -> provisionIdentifyYes());
        provisionIdentifyNoButton.setOnClickListener(v -> provisionIdentifyNo());

        dfuIdentifyYesButton.setOnClickListener(v -> dfuIdentifyYes());
        dfuIdentifyNoButton.setOnClickListener(v -> dfuIdentifyNo());

        dfuAcceptYesButton.setOnClickListener(v -> dfuAcceptYes());
        dfuAcceptNoButton.setOnClickListener(v -> dfuAcceptNo());

        dfuOrbFoundYesButton.setOnClickListener(v -> dfuOrbFoundYes());
        dfuOrbFoundNoButton.setOnClickListener(v -> dfuOrbFoundNo());

        eclipseProvisionIdentifyYesButton.setOnClickListener(v -> eclipseProvisionIdentifyYes());
        eclipseProvisionIdentifyNoButton.setOnClickListener(v -> eclipseProvisionIdentifyNo());

        eclipseDfuAcceptYesButton.setOnClickListener(v -> eclipseDfuAcceptYes());
        eclipseDfuAcceptNoButton.setOnClickListener(v -> eclipseDfuAcceptNo());

        eclipseDfuFoundYesButton.setOnClickListener(v -> eclipseDfuFoundYes());
        eclipseDfuFoundNoButton.setOnClickListener(v -> eclipseDfuFoundNo());

        orbRoomSelectButton.setOnClickListener(v -> orbRoomSelect());
        eclipseRoomSelectButton.setOnClickListener(v -> eclipseRoomSelect());
        roomCreationBackButton.setOnClickListener(v -> roomCreationBack());
        roomCreationCreateButton.setOnClickListener(v -> roomCreationCreate());
    }

    /**
     * The last spinner position opens the room creation panel. Any other position adds the device
     * to the zone at that position.
     */
    private void orbRoomSelect() {
        if (orbCreateRoomSelected()) {
            showRoomCreation();
        } else {
            addToSelectedZone();
        }
    }

    private void eclipseRoomSelect() {
        if (eclipseCreateRoomSelected()) {
            showRoomCreation();
        } else {
            addToSelectedZone();
        }
    }

    /**
     * If no zone is found for the selected position, nothing happens and the selection panel stays
     * up. Otherwise the device type picks which confirmation message is shown.
     */
    private void addToSelectedZone() {
        Zone zone = selectedZone();

        if (zone != null) {
            controller.addToZone(zone);
            if (controller.getDeviceType() == DeviceType.ShadeOrb) {
                showOrbAddedExistingZone();
            } else {
                showEclipseAddedExistingZone();
            }
        }
    }

    /**
     * The device type picks which spinner to read. Both spinners share the adapter and the map, so
     * the same position gives the same zone.
     */
    private Zone selectedZone() {
        if (isShadeOrb()) {
            return indexToZoneMap.get(orbGroupSelectSpinner.getSelectedItemPosition());
        } else {
            return indexToZoneMap.get(eclipseGroupSelectSpinner.getSelectedItemPosition());
        }
    }

    private void roomCreationBack() {
        if (isShadeOrb()) {
            showOrbRoomSelection();
        } else {
            showEclipseRoomSelection();
        }
    }

    private boolean isShadeOrb() {
        return controller.getDeviceType() == DeviceType.ShadeOrb;
    }

    /**
     * The keyboard is hidden first so it does not stay over the result message. If the name is
     * left blank, the icon's default group name string is used instead. That gives every new zone
     * a non-empty name.
     */
    private void roomCreationCreate() {
        closeSoftInput();

        String name = roomCreationNameTextView.getText().toString();
        IconZone icon = getZoneIcon();
        if (name.isEmpty()) {
            name = getActivity().getString(IconUtil.getGroupDefaultName(icon));
        }

        controller.createNewZone(name, icon);

        if (controller.getDeviceType() == DeviceType.ShadeOrb) {
            showOrbAddedNewZone();
        } else {
            showEclipseAddedNewZone();
        }
    }

    /**
     * Uses the window token of the fragment's root view, so this works whichever field currently
     * has focus.
     */
    private void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @NonNull
    private IconZone getZoneIcon() {
        return IconUtil.getZoneIconFromSpinnerIndex(groupIconSpinner.getSelectedItemPosition());
    }

    private void setupSpinners() {
        orbGroupSelectSpinner = view.findViewById(R.id.orb_group_select_spinner);
        eclipseGroupSelectSpinner = view.findViewById(R.id.eclipse_group_select_spinner);
        groupIconSpinner = view.findViewById(R.id.group_icon_spinner);

        populateSelectSpinner();
    }

    /**
     * Creates a new adapter and new map on every call, so showing a room selection panel picks up
     * zones added since the last call. Each spinner starts on the last entry. For example, with 3
     * zones the adapter has 4 entries and selection is set to 3, the create-room item. The
     * listeners are attached again each time.
     */
    private void populateSelectSpinner() {
        groupSelectAdapter = createGroupSelectArrayAdapter();
        orbGroupSelectSpinner.setAdapter(groupSelectAdapter);
        orbGroupSelectSpinner.setSelection(groupSelectAdapter.getCount() - 1);

        orbGroupSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                orbGroupSpinnerClick(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        eclipseGroupSelectSpinner.setAdapter(groupSelectAdapter);
        eclipseGroupSelectSpinner.setSelection(groupSelectAdapter.getCount() - 1);

        eclipseGroupSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                eclipseGroupSpinnerClick(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        groupIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                groupIconSpinnerClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sets the starting hint from the icon spinner's current position, matching what
        // groupIconSpinnerClick sets after a change.
        roomCreationNameTextView.setHint(IconUtil.getGroupDefaultNameFromSpinnerIndex(groupIconSpinner.getSelectedItemPosition()));
    }

    /**
     * Ignores the clicked position and reads the icon spinner's current selection through
     * getZoneIcon. It then refreshes both the preview image and the default-name hint.
     */
    private void groupIconSpinnerClick() {
        roomCreationGroupIcon.setImageResource(IconUtil.getIconZoneResourceId(getZoneIcon()));
        roomCreationNameTextView.setHint(IconUtil.getGroupDefaultName(getZoneIcon()));
    }

    /**
     * Refills the existing adapter in place instead of creating a new one, so both spinners show
     * the new list. It then moves both back to the create-room entry.
     */
    private void updateSelectAdapter() {
        groupSelectArrayAdapterFill(groupSelectAdapter);
        orbGroupSelectSpinner.setSelection(groupSelectAdapter.getCount() - 1);
        eclipseGroupSelectSpinner.setSelection(groupSelectAdapter.getCount() - 1);
    }

    @NonNull
    private ArrayAdapter<CharSequence> createGroupSelectArrayAdapter() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        groupSelectArrayAdapterFill(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Clears the adapter, rebuilds the map, then appends the create-room entry last. For example,
     * zones A and B give adapter [A, B, create] and map {0:A, 1:B}, and the create index is 3 - 1
     * = 2. With no zones the adapter holds only [create], the map is empty, and the create index
     * is 0.
     */
    private void groupSelectArrayAdapterFill(ArrayAdapter<CharSequence> adapter) {
        adapter.clear();
        int i = 0;
        indexToZoneMap = new HashMap<>();
        for (Zone zone : SingletonHouse.getSortedZones()) {
            adapter.add(zone.getName());
            indexToZoneMap.put(i, zone);
            ++i;
        }
        adapter.add(getString(R.string.add_product_room_create_dropdown_text));
    }

    /**
     * Only the button label changes between "create" and "select". The background resource is the
     * same in both branches.
     */
    private void orbGroupSpinnerClick(int position) {
        if (isSpinnerCreateRoomIndex(position)) {
            orbRoomSelectButtonText.setText(R.string.add_product_room_create);
            orbRoomSelectButtonBackground.setImageResource(R.drawable.button_rounded_normal);
        } else {
            orbRoomSelectButtonText.setText(R.string.add_product_room_select);
            orbRoomSelectButtonBackground.setImageResource(R.drawable.button_rounded_normal);
        }
    }

    private void eclipseGroupSpinnerClick(int position) {
        if (isSpinnerCreateRoomIndex(position)) {
            eclipseRoomSelectButtonText.setText(R.string.add_product_room_create);
            eclipseRoomSelectButtonBackground.setImageResource(R.drawable.button_rounded_normal);
        } else {
            eclipseRoomSelectButtonText.setText(R.string.add_product_room_select);
            eclipseRoomSelectButtonBackground.setImageResource(R.drawable.button_rounded_normal);
        }
    }

    /**
     * Compares against the adapter's current count, so this stays correct after a refill changes
     * the number of zones.
     */
    private boolean isSpinnerCreateRoomIndex(int position) {
        return position == groupSelectAdapter.getCount() - 1;
    }

    private boolean orbCreateRoomSelected() {
        return (orbGroupSelectSpinner.getSelectedItemPosition() == groupSelectAdapter.getCount() - 1);
    }

    private boolean eclipseCreateRoomSelected() {
        return (eclipseGroupSelectSpinner.getSelectedItemPosition() == groupSelectAdapter.getCount() - 1);
    }

    /**
     * Every show* method starts by calling this, either directly or through
     * showRoomCreationNoBack, so only one panel is visible at a time. progressText and the room
     * creation back button are not touched here. Callers set those themselves.
     */
    private void hideAllElements() {
        progressView.setVisibility(View.GONE);
        progressPercentText.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
        scanEclipseButton.setVisibility(View.GONE);
        provisionIdentifyLayout.setVisibility(View.GONE);
        dfuIdentifyLayout.setVisibility(View.GONE);
        dfuAcceptLayout.setVisibility(View.GONE);
        dfuOrbFoundLayout.setVisibility(View.GONE);
        eclipseProvisionIdentifyLayout.setVisibility(View.GONE);
        eclipseDfuAcceptLayout.setVisibility(View.GONE);
        eclipseDfuFoundLayout.setVisibility(View.GONE);
        eclipseRoomSelectionLayout.setVisibility(View.GONE);
        orbRoomSelectionLayout.setVisibility(View.GONE);
        roomCreationLayout.setVisibility(View.GONE);
    }

    /**
     * Refreshes the room list before scanning so later room selection matches the current zones.
     * It then shows the progress panel, asks for a redraw, and starts the BLEControl orb/product
     * scan.
     */
    private void scanForProducts() {
        updateSelectAdapter();
        showProgress();
        view.invalidate();

        BLEControl.startAddProducts(this, progressText);
    }

    /**
     * Same steps as scanForProducts, but starts the eclipse scan instead.
     */
    private void scanForEclipses() {
        updateSelectAdapter();
        showProgress();
        view.invalidate();

        BLEControl.startAddEclipses(this, progressText);
    }

    public void showProgress() {
        hideAllElements();
        progressView.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    public void showOrbProvisionIdentify() {
        hideAllElements();
        provisionIdentifyLayout.setVisibility(View.VISIBLE);
    }

    public void showOrbDfuIdentify() {
        hideAllElements();
        dfuIdentifyLayout.setVisibility(View.VISIBLE);
    }

    public void showOrbDfuAccept() {
        hideAllElements();
        dfuAcceptLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Clears the progress text as the fix panel appears. showOrbDfuAccept leaves the text as it
     * is.
     */
    public void showOrbDfuFound() {
        hideAllElements();
        dfuOrbFoundLayout.setVisibility(View.VISIBLE);
        progressText.setText("");
    }

    public void showEclipseProvisionIdentify() {
        hideAllElements();
        eclipseProvisionIdentifyLayout.setVisibility(View.VISIBLE);
    }

    public void showEclipseDfuAccept() {
        hideAllElements();
        eclipseDfuAcceptLayout.setVisibility(View.VISIBLE);
        progressText.setText("");
    }

    public void showEclipseDfuFound() {
        hideAllElements();
        eclipseDfuFoundLayout.setVisibility(View.VISIBLE);
        progressText.setText("");
    }

    public void showScanButton() {
        hideAllElements();
        scanButton.setVisibility(View.VISIBLE);
        scanEclipseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the spinner before choosing a panel. With no zones there is nothing to select, so
     * room creation opens without a back button. progressText is hidden explicitly because
     * hideAllElements leaves it visible.
     */
    public void showOrbRoomSelection() {
        populateSelectSpinner();        // Rebuild room selector in case a new room has been added
        if (SingletonHouse.getSortedZones().size() <= 0) {
            showRoomCreationNoBack();
        } else {
            hideAllElements();
            progressText.setVisibility(View.GONE);
            orbRoomSelectionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as showOrbRoomSelection, but shows the eclipse room selection panel.
     */
    public void showEclipseRoomSelection() {
        populateSelectSpinner();        // Rebuild room selector in case a new room has been added
        if (SingletonHouse.getSortedZones().size() <= 0) {
            showRoomCreationNoBack();
        } else {
            hideAllElements();
            progressText.setVisibility(View.GONE);
            eclipseRoomSelectionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the back button visible again, because showRoomCreationNoBack may have hidden it
     * during an earlier visit.
     */
    private void showRoomCreation() {
        hideAllElements();
        roomCreationBackButton.setVisibility(View.VISIBLE);
        roomCreationLayout.setVisibility(View.VISIBLE);
    }

    private void showRoomCreationNoBack() {
        hideAllElements();
        roomCreationLayout.setVisibility(View.VISIBLE);
        roomCreationBackButton.setVisibility(View.GONE);
    }

    private void showOrbAddedExistingZone() {
        showEndScenario(R.string.add_product_orb_add_existing_zone);
    }

    private void showEclipseAddedExistingZone() {
        showEndScenario(R.string.add_product_eclipse_add_existing_zone);
    }

    private void showOrbAddedNewZone() {
        showEndScenario(R.string.add_product_orb_add_new_zone);
    }

    private void showEclipseAddedNewZone() {
        showEndScenario(R.string.add_product_eclipse_add_new_zone);
    }

    /**
     * Final state: the progress bar and text stay on screen with the given result message, and
     * every other panel is hidden.
     */
    private void showEndScenario(@StringRes int id) {
        hideAllElements();
        progressText.setText(id);
        progressText.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * The three identify-step handlers switch to the progress panel before passing the answer on.
     * They do nothing while no controller is set.
     */
    private void provisionIdentifyNo() {
        if (controller != null) {
            showProgress();
            controller.receiveUserIdentify(false);
        }
    }

    private void provisionIdentifyYes() {
        if (controller != null) {
            showProgress();
            controller.receiveUserIdentify(true);
        }
    }

    private void dfuIdentifyNo() {
        if (controller != null) {
            showProgress();
            controller.receiveUserIdentify(false);
        }
    }

    private void dfuIdentifyYes() {
        if (controller != null) {
            showProgress();
            controller.receiveUserIdentify(true);
        }
    }

    /**
     * The DFU accept and fix handlers only pass the answer on. The current panel stays until
     * outside code calls a show* method.
     */
    private void dfuAcceptNo() {
        if (controller != null) {
            controller.receiveUserDFUAccept(false);
        }
    }

    private void dfuAcceptYes() {
        if (controller != null) {
            controller.receiveUserDFUAccept(true);
        }
    }

    private void dfuOrbFoundNo() {
        if (controller != null) {
            controller.receiveUserDFUAccept(false);
        }
    }

    private void dfuOrbFoundYes() {
        if (controller != null) {
            controller.receiveUserDFUAccept(true);
        }
    }

    private void eclipseProvisionIdentifyNo() {
        if (controller != null) {
            showProgress();
            controller.receiveUserIdentify(false);
        }
    }

    private void eclipseProvisionIdentifyYes() {
        if (controller != null) {
            showProgress();
            controller.receiveUserIdentify(true);
        }
    }

    private void eclipseDfuAcceptNo() {
        if (controller != null) {
            controller.receiveUserDFUAccept(false);
        }
    }

    private void eclipseDfuAcceptYes() {
        if (controller != null) {
            controller.receiveUserDFUAccept(true);
        }
    }

    private void eclipseDfuFoundNo() {
        if (controller != null) {
            controller.receiveUserDFUAccept(false);
        }
    }

    private void eclipseDfuFoundYes() {
        if (controller != null) {
            controller.receiveUserDFUAccept(true);
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * The local string hides the progressText field. The value is formatted into a string
     * resource, and the percent label becomes visible if it was hidden.
     */
    public void progressUpdate(int progress) {
        String progressText = getString(R.string.add_product_progress_text, progress);
        progressPercentText.setText(progressText);
        progressPercentText.setVisibility(View.VISIBLE);
    }

    /**
     * Has the same effect as hidePercentage.
     */
    public void progressDone() {
        progressPercentText.setVisibility(View.GONE);
    }

    /**
     * Only opens the zone list when the host context is MainActivity. With any other host, nothing
     * happens.
     */
    public void changeToMyShade() {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.startZoneListActivity();
        }
    }

    public void hidePercentage() {
        progressPercentText.setVisibility(View.GONE);
    }
}
