/*
 * Builds and drives a zone screen inside an Activity's view: a row of big zone tiles ending in an
 * add tile, a mood bar for the selected zone, rows for that zone's orbs and eclipses, and a
 * collapsible grid of house template moods. createVisuals must run first, because it finds the
 * fixed layouts and fills the view-to-model maps that every click and drag listener reads. A user
 * action is mapped back to its Zone, Orb, Eclipse or Mood, sent out through BLEControl or NetUtil,
 * persisted with StorageUtil.save, and the affected views are rebuilt by refreshZone or
 * refreshAll. Drags carry an Orb, Eclipse or MoodDrag as local state, and each drop target accepts
 * only the kinds it handles. The two Action model listeners stay registered until onDestroy
 * removes them.
 */
package one.shade.app.view;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import one.shade.app.MoodEditActivity;
import one.shade.app.OrbActivity;
import one.shade.app.R;
import one.shade.app.bluetooth.BLEControl;
import one.shade.app.control.Action;
import one.shade.app.control.EventBusUtil;
import one.shade.app.control.IModelListener;
import one.shade.app.control.ModelChange;
import one.shade.app.model.SingletonHouse;
import one.shade.app.model.core.Eclipse;
import one.shade.app.model.core.IconZone;
import one.shade.app.model.core.Mood;
import one.shade.app.model.core.Orb;
import one.shade.app.model.core.Zone;
import one.shade.app.model.storage.StorageUtil;
import one.shade.app.net.NetUtil;

public class ZoneVisualizer
{
	public final static String TAG = "ZoneVisualizer";

	/**
	 * Bounds on a zone's mood count: a bar mood cannot be dragged while the zone holds the
	 * minimum, and template moods cannot be dragged in once it holds the maximum.
	 */
	private final static int ZONE_MIN_MOOD_COUNT		= 1;
	private final static int ZONE_MAX_MOOD_COUNT		= 8;

	/**
	 * Text sizes below are in sp; every layout size is in dp and goes through dpToPixels.
	 */
	private final static int ZONE_BIG_ICON_TEXT_SIZE				= 14;
	private final static int ZONE_BIG_ICON_SUBTEXT_SIZE				= 10;

	/**
	 * The first zone tile is WIDTH wide and each later one WIDTH plus SPACING, the spacing being
	 * its left padding, so 120 dp and then 132 dp.
	 */
	private final static int ZONE_BIG_LAYOUT_WIDTH					= 120;
	private final static int ZONE_BIG_LAYOUT_HEIGHT					= 140;
	private final static int ZONE_BIG_LAYOUT_SPACING				= 12;
	/**
	 * Top paddings that stack the icon, name and info text inside the same tile; the icon also
	 * gets a per-icon offset from IconUtil.
	 */
	private final static int ZONE_BIG_ICON_TOP_OFFSET				= 16;
	private final static int ZONE_BIG_ICON_TEXT_OFFSET				= 92;
	private final static int ZONE_BIG_ICON_SUBTEXT_OFFSET			= 112;

	/**
	 * Each orb row is HEIGHT plus SPACING tall with SPACING as top margin, so 76 dp plus a 12 dp
	 * gap.
	 */
	private final static int ZONE_ORB_LAYOUT_WIDTH					= 339;
	private final static int ZONE_ORB_LAYOUT_HEIGHT					= 64;
	private final static int ZONE_ORB_LAYOUT_SPACING				= 12;

	private final static int ZONE_ECLIPSE_LAYOUT_WIDTH				= 339;
	private final static int ZONE_ECLIPSE_LAYOUT_HEIGHT				= 64;
	private final static int ZONE_ECLIPSE_LAYOUT_SPACING			= 12;
	/**
	 * Eclipse rows inset their background by this margin on both sides, which orb rows do not.
	 */
	private final static int ZONE_ECLIPSE_BACKGROUND_MARGIN			= 12;
	private final static int ZONE_ECLIPSE_INNER_LAYOUT_LEFT_PADDING = 24;

	/**
	 * Left padding between mood icons on the bar; the first icon has none, and the add-mood
	 * placeholder gets it too.
	 */
	private final static int ZONE_SWITCH_LEFT_MARGIN				= 15;

	private static final int ORB_MOOD_TEXT_SIZE 					= 16;
	private static final int ORB_MOOD_TEXT_WIDTH 					= 238;
	private final static int ORB_MOOD_LEFT_MARGIN 					= 12;
	private final static int ORB_MOOD_RIGHT_MARGIN 					= 18;
	private static final int ORB_ARROW_PADDING_LEFT					= 12;
	private static final int ORB_ARROW_PADDING_TOP					= 12;
	private static final int ORB_ARROW_PADDING_BOTTOM				= 12;
	private static final int ORB_ARROW_PADDING_RIGHT				= 12;
	private static final int ORB_ARROW_PADDING						= 12;

	private static final int ECLIPSE_MOOD_TEXT_SIZE 				= 16;
	private static final int ECLIPSE_MOOD_TEXT_WIDTH 				= 238;
	private static final int ECLIPSE_ARROW_PADDING_LEFT				= 12;
	private static final int ECLIPSE_ARROW_PADDING_TOP				= 12;
	private static final int ECLIPSE_ARROW_PADDING_BOTTOM			= 12;
	private static final int ECLIPSE_ARROW_PADDING_RIGHT			= 12;
	private static final int ECLIPSE_ARROW_PADDING					= 12;

	/**
	 * Template grid layout: five moods per row, and the panel's stretch height is 45 dp plus 64 dp
	 * per row.
	 */
	private static final int CONFIGURE_COLUMN_COUNT 				= 5;
	private static final int CONFIGURE_MOOD_ROW_HEIGHT 				= 45;
	private static final int CONFIGURE_MOOD_ROW_HEIGHT_MULTIPLIER 	= 64;
	private static final int CONFIGURE_MOOD_TEXT_TOP_MARGIN 		= 2;
	private static final int CONFIGURE_MOOD_TEXT_SIZE 				= 10;
	private static final int CONFIGURE_MOOD_LAYOUT_WIDTH 			= 62;
	private static final int CONFIGURE_ROW_FIRST_TOP_MARGIN 		= 24;
	private static final int CONFIGURE_ROW_TOP_MARGIN 				= 18;
	private static final int CONFIGURE_ROW_WIDTH 					= 339;
	private static final int CONFIGURE_ROW_LEFT_MARGIN 				= 13;

	/**
	 * Root view that every fixed layout is looked up from.
	 */
	private final View view;
	/**
	 * Currently selected zone; null when none is selected, in which case the mood bar, device list
	 * and template panel are not built.
	 */
	Zone zone;
	private FrameLayout scrollFrameLayout;
	/**
	 * Background image of the selected zone tile; processZoneClick compares against it to tell
	 * switching zones from toggling power.
	 */
	private View selectedZoneView;
	/**
	 * Mood bar icons, removed from the bar by revisualize before a rebuild.
	 */
	private Collection<View> zoneViews;
	/**
	 * Orb mood icons, redrawn from each orb's current mood and power after a mood or power change.
	 */
	private Collection<ImageView> orbMoodViews;
	/**
	 * Bar icon of the zone's last mood, set by updateLastMoodView and blinked when a deletion
	 * targets another mood.
	 */
	View lastMoodView;
	final Activity activity;
	private LinearLayout moodBarLayout;
	private View addZoneView;
	private View addMoodView;
	private LinearLayout zoneLinearLayout;
	/**
	 * The maps below are keyed by views created in this class and are replaced with empty maps
	 * only in createDynamicControls.
	 */
	private Map<Orb, View> orbToIconMap;
	private Map<Orb, TextView> orbToTextViewMap;
	private Map<View, Orb> viewToOrbMap;
	private Map<Eclipse, TextView> eclipseToTextViewMap;
	private Map<View, Eclipse> viewToEclipseMap;
	private Map<View, Mood> viewToMoodMap;
	private Map<View, Zone> viewToZoneMap;
	private Map<Zone, List<View>> zoneToMoodViews;
	private Map<Zone, TextView> zoneToSubtextMap;

	/**
	 * Rebuilt each time the template panel opens; keyed by each grid cell's layout, which is the
	 * view that receives the long press.
	 */
	private Map<View, Mood> viewToConfigureMoodMap;

	/**
	 * Local state of a mood drag; template is true for a house template from the grid and false
	 * for a mood already on the zone bar, and each drop target checks it.
	 */
	class MoodDrag
	{
		public Mood mood;
		public boolean template;

		public MoodDrag(Mood mood, boolean template)
		{
			this.mood = mood;
			this.template = template;
		}
	}

	/**
	 * Whether a forced preview of a dragged template mood has been sent, so that the preview is
	 * sent once and the zone's current mood restored once per drag.
	 */
	enum TemplateMoodDragState
	{
		IDLE, DRAGGING
	}

	/**
	 * What the zone creation dialog should move into the new zone, if anything.
	 */
	enum AddZoneType
	{
		Empty, Orb, Eclipse
	}

	/**
	 * Template panel views; closed and open swap visibility, and the open view is also the drop
	 * target for deleting moods.
	 */
	private View configureMoodsClosed;
	private View configureMoodsOpen;
	private View configureMoodsTop;
	private View configureMoodsStretch;
	private LinearLayout configureMoodsLayout;
	private ImageView configureMoodsArrow;
	/**
	 * Parts of the zone creation dialog currently shown, set in showZoneCreateDialog and read by
	 * its spinner and button handlers.
	 */
	private AlertDialog roomCreationDialog;
	private EditText roomCreationNameTextView;
	private ImageView roomCreationGroupIcon;
	private Spinner roomCreationGroupIconSpinner;

	/**
	 * Connection listener kept so onDestroy can remove it from Action.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private IModelListener listener = null;
	/**
	 * Listener on ORB_ZONE_CHANGE that rebuilds everything, kept for removal in onDestroy.
	 */
	private IModelListener zoneChangeListener = null;
	private Switch switchButton = null;
	/**
	 * Bar icon of the zone's current mood; its selected state mirrors the zone's power.
	 */
	private View selectedMoodView = null;

	/**
	 * Each constructor sets the type that matches its single payload and leaves the other payload
	 * null; roomCreateHandle switches on the type.
	 */
	class AddZoneParams
	{
		public AddZoneType type;
		public Orb orb;
		public Eclipse eclipse;

		public AddZoneParams()
		{
			type = AddZoneType.Empty;
		}

		public AddZoneParams(Orb orb)
		{
			type = AddZoneType.Orb;
			this.orb = orb;
		}

		public AddZoneParams(Eclipse eclipse)
		{
			type = AddZoneType.Eclipse;
			this.eclipse = eclipse;
		}
	}

	/**
	 * Tapping an orb's mood icon finds the orb through viewToOrbMap and opens the mood editor for
	 * it.
	 */
	private final View.OnClickListener onOrbMoodClicker = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			Orb orb = viewToOrbMap.get(view);

			startOrbMoodEditActivity(view, orb);
		}
	};

	/**
	 * Sends the orb's name, its address as orb_id and its mood index; with a view the editor
	 * scales up from the view's bounds, and with null no options bundle is passed.
	 */
	private void startOrbMoodEditActivity(@Nullable View view, Orb orb)
	{
		Intent intent = new Intent(activity, MoodEditActivity.class);
		intent.putExtra("call_type", MoodEditActivity.INTENT_CALL_TYPE_ORB);
		intent.putExtra("orb", orb.getName());
		intent.putExtra("orb_id", orb.getAddress());
		intent.putExtra("mood_index", orb.getMoodIndex());

		ActivityOptions activityOptions = null;
		if (view != null)
			activityOptions = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
		ActivityCompat.startActivity(activity, intent, activityOptions != null ? activityOptions.toBundle() : null);
	}

	/**
	 * Same as the orb variant but keyed by zone name and zone id.
	 */
	private void startZoneMoodEditActivity(@Nullable View view, Zone zone)
	{
		Intent intent = new Intent(activity, MoodEditActivity.class);
		intent.putExtra("call_type", MoodEditActivity.INTENT_CALL_TYPE_ZONE);
		intent.putExtra("zone", zone.getName());
		intent.putExtra("zone_id", zone.getZoneId());
		intent.putExtra("mood_index", zone.getMoodIndex());

		ActivityOptions activityOptions = null;
		if (view != null)
			activityOptions = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
		ActivityCompat.startActivity(activity, intent, activityOptions != null ? activityOptions.toBundle() : null);
	}

	/**
	 * Tapping an orb's name opens OrbActivity with call_type 1 and the orb's guid as orb_id,
	 * whereas the mood editor receives the address.
	 */
	private final View.OnClickListener onOrbClicker = new View.OnClickListener()
	{
		@Override public void onClick(@NonNull View view)
		{
			Intent intent = new Intent(activity, OrbActivity.class);
			Orb orb = viewToOrbMap.get(view);

			intent.putExtra("call_type", 1);
			intent.putExtra("orb", orb.getName());
			intent.putExtra("orb_id", orb.getGuid());
			intent.putExtra("mood_index", orb.getMoodIndex());

			ActivityOptions activityOptions = ActivityOptions
					.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
			ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
		}
	};

	/**
	 * Routes the tap through runOnUiThread to processMoodClick, which looks the mood up from the
	 * tapped view.
	 */
	private final View.OnClickListener onMoodClicker = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			activity.runOnUiThread(() -> processMoodClick(view));
		}
	};

	private final View.OnClickListener onZoneClicker = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			activity.runOnUiThread(() -> processZoneClick(view));
		}
	};

	private final View.OnClickListener onAddZoneClicker = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			activity.runOnUiThread(ZoneVisualizer.this::processAddZoneClick);
		}
	};

	/**
	 * Drop target on each zone tile background, used to move a dragged orb or eclipse into that
	 * tile's zone.
	 */
	private final View.OnDragListener onZoneDragListener = new View.OnDragListener()
	{
		@Override public boolean onDrag(View view, DragEvent event)
		{
			int dragEvent = event.getAction();

			Zone zone = viewToZoneMap.get(view);

			switch (dragEvent)
			{
				case DragEvent.ACTION_DRAG_STARTED:
				{
					// Returning true only for an Orb or Eclipse makes this view take part in
					// device drags and decline mood drags.
					Object localState = event.getLocalState();
					return localState instanceof Orb || localState instanceof Eclipse;
				}

				case DragEvent.ACTION_DROP:
				{
					Object localState = event.getLocalState();
					if (localState instanceof Orb)
					{
						Orb orb = (Orb) localState;
						orbZoneChange(orb, zone);
					} else if (localState instanceof Eclipse)
					{
						Eclipse eclipse = (Eclipse) localState;
						eclipseZoneChange(eclipse, zone);
					} else
					{
						return false;
					}

					return true;
				}

				case DragEvent.ACTION_DRAG_ENDED:
					return false;

				default:
					return false;
			}
		}
	};

	/**
	 * Drop target on the add tile: a dropped orb or eclipse opens the creation dialog with that
	 * device, and the move happens only when the dialog's create button is pressed.
	 */
	private final View.OnDragListener onAddZoneDragListener = (dragView, event) ->
	{
		int dragEvent = event.getAction();

		switch (dragEvent)
		{
			case DragEvent.ACTION_DRAG_STARTED:
			{
				Object localState = event.getLocalState();
				return localState instanceof Orb || localState instanceof Eclipse;
			}

			case DragEvent.ACTION_DROP:
			{
				Object localState = event.getLocalState();
				if (localState instanceof Orb)
				{
					Orb orb = (Orb) localState;
					addNewZone(orb);
				} else if (localState instanceof Eclipse)
				{
					Eclipse eclipse = (Eclipse) localState;
					addNewZone(eclipse);
				} else
				{
					return false;
				}

				return true;
			}

			case DragEvent.ACTION_DRAG_ENDED:
				return true;

			default:
				return false;
		}
	};
	/**
	 * Drop target on the open template panel, so dragging a bar mood onto it deletes that mood;
	 * template drags are declined because they are not on the bar.
	 */
	private final View.OnDragListener onMoodDeleteDragListener = new View.OnDragListener()
	{
		@Override public boolean onDrag(View view, DragEvent event)
		{
			int dragEvent = event.getAction();

			switch (dragEvent)
			{
				case DragEvent.ACTION_DRAG_STARTED:
				{
					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;
						return !moodDrag.template;
					}

					return false;
				}

				case DragEvent.ACTION_DROP:
				{
					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;

						if (!moodDrag.template)
						{
							// Only the mood whose index equals the zone's last mood index is
							// removed; with last index 2, dropping index 2 deletes it and dropping
							// index 1 blinks the last icon.
							if (moodDrag.mood.getMoodIndex() == zone.getLastMoodIndex())
							{
								// BLEControl is told before the mood leaves the zone, and
								// refreshZone then rebuilds the bar without it.
								BLEControl.zoneMoodRemoval(zone, moodDrag.mood);

								zone.removeMood(moodDrag.mood);
								StorageUtil.save();

								refreshZone();
							} else
							{
								// Only the last mood can be removed, so blink it
								lastMoodView.postDelayed(() ->
								{
									// Five 75 ms passes with reversal, about 375 ms in all,
									// dimming the icon to half alpha and back.
									Animation animation = new AlphaAnimation(1.0f, 0.5f);
									animation.setInterpolator(new AccelerateDecelerateInterpolator());
									animation.setDuration(75); // in ms
									animation.setRepeatCount(4);
									animation.setRepeatMode(Animation.REVERSE);

									lastMoodView.startAnimation(animation);
								}, 0);
							}
						}
					}

					return false;
				}

				default:
					return false;
			}
		}
	};
	/**
	 * Shared between STARTED, DROP and ENDED of one template drag on the mood bar.
	 */
	private TemplateMoodDragState templateDraggingState = TemplateMoodDragState.IDLE;
	/**
	 * Drop target on the mood bar layout, where a template mood dropped in is added as a new zone
	 * mood.
	 */
	private final View.OnDragListener onMoodAddDragListener = new View.OnDragListener()
	{
		@Override public boolean onDrag(View view, DragEvent event)
		{
			int dragEvent = event.getAction();

			switch (dragEvent)
			{
				case DragEvent.ACTION_DRAG_STARTED:
				{
					// A full bar declines the drag outright, so neither the placeholder nor a
					// preview appears.
					if (zone.getMoodList().size() >= ZONE_MAX_MOOD_COUNT) return false;

					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;

						if (moodDrag.template)
						{
							// The add-mood placeholder is shown at the end of the bar only while a
							// template drag is active; ENDED removes it.
							moodBarLayout.addView(addMoodView);

							// The template mood is sent to the zone as a forced preview once, on
							// the first move from IDLE to DRAGGING.
							if (templateDraggingState == TemplateMoodDragState.IDLE)
							{
								templateDraggingState = TemplateMoodDragState.DRAGGING;
								NetUtil.sendZoneForceUpdateMood(zone.getZoneId(), moodDrag.mood);
							}

							return true;
						}
					}

					return false;
				}

				case DragEvent.ACTION_DROP:
				{
					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;

						if (moodDrag.template)
						{
							// The zone receives the result of Mood.duplicate rather than the
							// template object itself.
							Mood mood = Mood.duplicate(moodDrag.mood);

							zone.addMood(mood);
							BLEControl.zoneMoodAdd(zone, mood);

							StorageUtil.save();

							refreshZone();

							// Restores the zone's current mood after the preview and returns to
							// IDLE, so ENDED will not send it again.
							if (templateDraggingState == TemplateMoodDragState.DRAGGING)
							{
								NetUtil.sendZoneForceUpdateMood(zone.getZoneId(), zone.getCurrentMood());
								templateDraggingState = TemplateMoodDragState.IDLE;
							}
						}
					}

					break;
				}

				case DragEvent.ACTION_DRAG_ENDED:
				{
					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;
						if (moodDrag.template)
						{
							moodBarLayout.removeView(addMoodView);

							// Reached when the drag ended without a drop here; the preview is
							// undone so the zone shows its real mood again.
							if (templateDraggingState == TemplateMoodDragState.DRAGGING)
							{
								NetUtil.sendZoneForceUpdateMood(zone.getZoneId(), zone.getCurrentMood());
								templateDraggingState = TemplateMoodDragState.IDLE;
							}

							return true;
						}
					}

					break;
				}
			}

			return false;
		}
	};
	/**
	 * Drop target on each bar icon, where dropping one bar mood on another swaps their places.
	 */
	private final View.OnDragListener onMoodReplaceDragListener = new View.OnDragListener()
	{
		@Override public boolean onDrag(View view, DragEvent event)
		{
			int dragEvent = event.getAction();

			switch (dragEvent)
			{
				case DragEvent.ACTION_DRAG_STARTED:
				{
					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;
						return !moodDrag.template;
					}

					return false;
				}

				case DragEvent.ACTION_DROP:
				{
					Object localState = event.getLocalState();
					if (localState instanceof MoodDrag)
					{
						MoodDrag moodDrag = (MoodDrag) localState;

						if (!moodDrag.template)
						{
							Mood mood = viewToMoodMap.get(view);

							if (mood != null)
							{
								// Dropping a mood onto itself changes nothing; otherwise
								// BLEControl and the zone swap the pair, then it is saved and the
								// bar rebuilt.
								if (mood.getMoodIndex() != moodDrag.mood.getMoodIndex())
								{
									BLEControl.swapZoneMood(zone, moodDrag.mood, mood);
									zone.swapMood(moodDrag.mood, mood);
									StorageUtil.save();

									refreshZone();
								}
							}
						}
					}

					return false;
				}

				case DragEvent.ACTION_DRAG_ENDED:
					return false;

				default:
					return false;
			}
		}
	};

	/**
	 * Only stores its arguments; createVisuals has to be called before any other method.
	 */
	public ZoneVisualizer(Zone zone, Activity activity, View view)
	{
		this.zone = zone;
		this.activity = activity;
		this.view = view;
	}

	/**
	 * Layouts are found before setupButtons and createDynamicControls use them, and
	 * setupConfigureMoods runs before createDynamicControls, which may hide the template entry
	 * when no zone is selected.
	 */
	public void createVisuals()
	{
		scrollFrameLayout = view.findViewById(R.id.frame_layout);
		zoneLinearLayout = view.findViewById(R.id.zones_big_icon_list);
		setupButtons();

		createDynamicControls();

		// Any orb zone change elsewhere rebuilds tiles, bar and device rows through revisualize.
		zoneChangeListener = Action.addModelListener(ModelChange.ORB_ZONE_CHANGE, (modelChange, value, origin) -> revisualize());
	}

	private void setupButtons()
	{
		setupConfigureMoods();
		setupConnectionButton();
	}

	/**
	 * Ties the connected switch to BLE forced connect and disconnect, and mirrors connection
	 * events onto it.
	 */
	private void setupConnectionButton()
	{
		switchButton = view.findViewById(R.id.connected_switch);

		switchButton.setOnCheckedChangeListener((button, checked) -> connectedSwitchChange(button, checked));
		switchButton.setChecked(SingletonHouse.getConnected());

		// Connection events are stored in SingletonHouse and mirrored on the switch. The change
		// listener is detached meanwhile, so an event is never taken for the user's connect or
		// disconnect.
		listener = Action.addModelListener(ModelChange.CONNECTION_CHANGE, (modelChange, value, origin) ->
		{
			// Only Boolean values are applied; other payloads are ignored.
			if (ZoneVisualizer.this.switchButton != null && value instanceof Boolean)
			{
				boolean boolValue = (boolean) value;
				SingletonHouse.setConnected(boolValue);
				activity.runOnUiThread(() ->
				{
					switchButton.setOnCheckedChangeListener(null);
					switchButton.setChecked(boolValue);
					switchButton.setOnCheckedChangeListener((button, checked) -> connectedSwitchChange(button, checked));
				});
			}
		});
	}

	/**
	 * Removes both model listeners registered by this class; without it they would keep referring
	 * to this object and its views.
	 */
	public void onDestroy()
	{
		Action.removeModelListener(ModelChange.CONNECTION_CHANGE, listener);
		Action.removeModelListener(ModelChange.ORB_ZONE_CHANGE, zoneChangeListener);
	}

	/**
	 * A checked switch forces a connection and an unchecked one forces a disconnect.
	 */
	private void connectedSwitchChange(CompoundButton button, boolean isChecked)
	{
		if (isChecked)
			BLEControl.userForcedConnect();
		else BLEControl.userForcedDisconnect();
	}

	/**
	 * Adds a half-transparent tile (alpha 128 of 255) after all zone tiles; a tap opens an empty
	 * creation dialog and a drop opens it with the dropped device.
	 */
	private void createAddZoneView()
	{
		// Create the icon view
		ImageView imageView = new ImageView(activity);
		imageView.setImageResource(R.drawable.background_zone_big_icon);
		imageView.setPadding(dpToPixels(ZONE_BIG_LAYOUT_SPACING), 0, 0, 0);
		imageView.setImageAlpha(128);

		imageView.setOnDragListener(onAddZoneDragListener);
		imageView.setOnClickListener(onAddZoneClicker);

		addZoneView = imageView;

		// Actually add the view
		zoneLinearLayout.addView(addZoneView);
	}

	//region Configure moods setup
	private void setupConfigureMoods()
	{
		configureMoodsClosed = view.findViewById(R.id.zone_configure_moods_closed);
		configureMoodsOpen = view.findViewById(R.id.zone_configure_moods_open);
		configureMoodsTop = view.findViewById(R.id.zone_configure_moods_top);
		configureMoodsStretch = view.findViewById(R.id.zone_configure_moods_stretch);
		configureMoodsLayout = view.findViewById(R.id.zone_configure_moods_layout);
		configureMoodsArrow = view.findViewById(R.id.zone_configure_moods_arrow);

		configureMoodsClosed.setOnClickListener(view -> onConfigureMoodsClosedClick());
		configureMoodsTop.setOnClickListener(view -> onConfigureMoodsTopClick());
		configureMoodsOpen.setOnDragListener(onMoodDeleteDragListener);
	}

	/**
	 * The grid is rebuilt on every opening, so it shows the house moods at that moment.
	 */
	private void onConfigureMoodsClosedClick()
	{
		configureMoodsClosed.setVisibility(View.GONE);
		configureMoodsOpen.setVisibility(View.VISIBLE);

		configureMoodsArrow.setImageResource(R.drawable.dropup);

		createConfigureVisuals();
	}

	/**
	 * The map is replaced and the layout cleared first, so reopening never doubles the cells.
	 */
	private void createConfigureVisuals()
	{
		viewToConfigureMoodMap = new HashMap<>();

		List<Mood> houseMoods = SingletonHouse.getHouse().getHouseMoods();

		int stretchSize = calculateConfigureStretchHeight(houseMoods.size());
		configureMoodsStretch.setMinimumHeight(dpToPixels(stretchSize));

		configureMoodsLayout.removeAllViews();
		createConfigureMoodGrid(houseMoods);
	}

	/**
	 * Rounds the row count up; 7 moods give 7 / 5 = 1 plus one row for the remainder 2, so 45 + 2
	 * × 64 = 173 dp, 5 moods give 109 dp and none give 45 dp.
	 */
	private int calculateConfigureStretchHeight(int houseMoodsCount)
	{
		int rows = houseMoodsCount / CONFIGURE_COLUMN_COUNT;
		int extraRows = houseMoodsCount % CONFIGURE_COLUMN_COUNT > 0 ? rows + 1 : rows;

		return CONFIGURE_MOOD_ROW_HEIGHT + (extraRows * CONFIGURE_MOOD_ROW_HEIGHT_MULTIPLIER);
	}

	/**
	 * count cycles from 0 to 4, and a new row starts whenever it is 0, so 7 moods fill one row of
	 * 5 and one of 2; an empty list builds no rows.
	 */
	private void createConfigureMoodGrid(List<Mood> houseMoods)
	{
		int count = 0;
		LinearLayout rowLayout = null;
		boolean firstRow = true;
		for (Mood mood : houseMoods)
		{
			if (count <= 0)
			{
				rowLayout = createConfigureRowLayout(firstRow);

				if (firstRow)
					firstRow = false;
			}

			createConfigureMood(mood, rowLayout);

			count++;
			if (count >= CONFIGURE_COLUMN_COUNT)
			{
				count = 0;
			}
		}
	}

	/**
	 * Adds a horizontal row to the panel; only the first row gets the larger 24 dp top margin,
	 * later rows 18 dp.
	 */
	private LinearLayout createConfigureRowLayout(boolean firstRow)
	{
		LinearLayout linearLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				dpToPixels(CONFIGURE_ROW_WIDTH),
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (firstRow)
			layoutParams.topMargin = dpToPixels(CONFIGURE_ROW_FIRST_TOP_MARGIN);
		else
			layoutParams.topMargin = dpToPixels(CONFIGURE_ROW_TOP_MARGIN);

		layoutParams.leftMargin = dpToPixels(CONFIGURE_ROW_LEFT_MARGIN);
		linearLayout.setLayoutParams(layoutParams);

		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		configureMoodsLayout.addView(linearLayout);

		return linearLayout;
	}

	/**
	 * The cell is built first so the icon sits above the name in its vertical layout.
	 */
	private void createConfigureMood(Mood mood, LinearLayout rowLayout)
	{
		LinearLayout layout = createConfigureMoodLayout(rowLayout, mood);
		createConfigureMoodIconView(mood, layout);

		createConfigureMoodTextView(mood, layout);
	}

	private void createConfigureMoodIconView(Mood mood, LinearLayout layout)
	{
		ImageView image = new ImageView(activity);
		FrameLayout.LayoutParams params = basicLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		image.setLayoutParams(params);

		image.setImageResource(IconUtil.getIconMoodDarkResourceId(mood.getIcon()));

		layout.addView(image);
	}

	private void createConfigureMoodTextView(Mood mood, LinearLayout layout)
	{
		TextView text = new TextView(activity);
		FrameLayout.LayoutParams params = basicLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.topMargin = dpToPixels(CONFIGURE_MOOD_TEXT_TOP_MARGIN);
		text.setLayoutParams(params);

		text.setText(mood.getName());
		text.setTextColor(0xFFFFFFFF);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, CONFIGURE_MOOD_TEXT_SIZE);
		text.setMaxLines(1);

		layout.addView(text);
	}

	/**
	 * The long-press listener is on the cell, and the cell is the map key, so
	 * onTemplateMoodLongClick can find the mood from the view it receives.
	 */
	private LinearLayout createConfigureMoodLayout(LinearLayout rowLayout, Mood mood)
	{
		LinearLayout moodLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				dpToPixels(CONFIGURE_MOOD_LAYOUT_WIDTH),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		moodLayout.setLayoutParams(params);

		moodLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		moodLayout.setOrientation(LinearLayout.VERTICAL);

		viewToConfigureMoodMap.put(moodLayout, mood);

		moodLayout.setOnLongClickListener(view -> onTemplateMoodLongClick(moodLayout));

		rowLayout.addView(moodLayout);

		return moodLayout;
	}

	/**
	 * Hides the panel and flips the arrow; the grid stays until the next opening rebuilds it.
	 */
	private void onConfigureMoodsTopClick()
	{
		configureMoodsClosed.setVisibility(View.VISIBLE);
		configureMoodsOpen.setVisibility(View.GONE);

		configureMoodsArrow.setImageResource(R.drawable.dropdown);
	}
	//endregion

	private void createDynamicControls()
	{
		// Initialize zone local variables
		orbToIconMap = new HashMap<>();
		orbToTextViewMap = new HashMap<>();
		viewToOrbMap = new HashMap<>();
		viewToEclipseMap = new HashMap<>();
		eclipseToTextViewMap = new HashMap<>();
		viewToMoodMap = new HashMap<>();
		viewToZoneMap = new HashMap<>();
		zoneToMoodViews = new HashMap<>();
		zoneToSubtextMap = new HashMap<>();

		// Initialize house local variables
		zoneViews = new HashSet<>();
		orbMoodViews = new HashSet<>();

		createZones();

		if (zone != null)
		{
			createZoneControls();
			createDevices();
		} else
		{
			// Without a selected zone there is no bar to drag templates into, so the template
			// entry is hidden; roomCreationCreate shows it again.
			configureMoodsClosed.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists the zone's orbs first and its eclipses after them in the same layout.
	 */
	private void createDevices()
	{
		LinearLayout orbLinearLayout = view.findViewById(R.id.zones_device_list);

		boolean first = true;
		for (Orb orb : zone.getOrbs())
		{
			createOrb(orb, orbLinearLayout, first);
			first = false;
		}

		for (Eclipse eclipse : zone.getEclipses())
		{
			createEclipse(eclipse, orbLinearLayout, first);
			first = false;
		}
	}

	/**
	 * Resets selectedZoneView so only the tile for the current zone is marked selected while the
	 * tiles are rebuilt; the add tile always comes last.
	 */
	private void createZones()
	{
		selectedZoneView = null;

		boolean first = true;
		for (Zone zone : SingletonHouse.getSortedZones())
		{
			createZone(zone, zoneLinearLayout, first);
			first = false;
		}

		createAddZoneView();
	}

	/**
	 * The background goes in first so the icon and texts draw over it; the background holds the
	 * click and drag listeners and the map entry.
	 */
	private void createZone(Zone zone, LinearLayout linearLayout, boolean first)
	{
		RelativeLayout relativeLayout = createZoneLayout(linearLayout, first);
		zoneBigIconBackgroundView(zone, relativeLayout, zone.equals(this.zone));
		zoneBigIconView(zone.getIcon(), relativeLayout);
		zoneBigIconText(zone, relativeLayout);
		zoneBigIconSubText(zone, relativeLayout);
	}

	private RelativeLayout createZoneLayout(ViewGroup layout, boolean first)
	{
		int width = first ? ZONE_BIG_LAYOUT_WIDTH : ZONE_BIG_LAYOUT_WIDTH + ZONE_BIG_LAYOUT_SPACING;

		RelativeLayout relativeLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				dpToPixels(width),
				dpToPixels(ZONE_BIG_LAYOUT_HEIGHT));

		if (!first)
			relativeLayout.setPadding(dpToPixels(ZONE_BIG_LAYOUT_SPACING), 0, 0, 0);

		layout.addView(relativeLayout, params);

		return relativeLayout;
	}

	/**
	 * Layers a full-size background that toggles power and starts drags, and over it an inner row
	 * with mood icon, name and rename arrow.
	 */
	private void createOrb(Orb orb, ViewGroup viewGroup, boolean first)
	{
		FrameLayout orbLayout = createOrbLayout(viewGroup, first);
		createOrbBackground(orbLayout, orb);
		LinearLayout orbInnerLayout = createOrbInnerLayout(orbLayout);
		createOrbMood(orb, orbInnerLayout);
		createOrbText(orb, orbInnerLayout);
		createOrbArrow(orbInnerLayout, orb);
	}

	private FrameLayout createOrbLayout(ViewGroup viewGroup, boolean first)
	{
		FrameLayout orbLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dpToPixels(ZONE_ORB_LAYOUT_WIDTH),
				dpToPixels(ZONE_ORB_LAYOUT_HEIGHT + ZONE_ORB_LAYOUT_SPACING));

		params.topMargin = dpToPixels(ZONE_ORB_LAYOUT_SPACING);

		viewGroup.addView(orbLayout, params);
		return orbLayout;
	}

	/**
	 * A tap toggles the orb's power and a long press starts dragging the orb toward a zone tile or
	 * the add tile.
	 */
	private void createOrbBackground(ViewGroup orbLayout, Orb orb)
	{
		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		imageView.setImageResource(R.drawable.zone_orb_background);

		orbLayout.addView(imageView, params);

		viewToOrbMap.put(imageView, orb);
		imageView.setOnClickListener(view -> onOrbBackgroundClick(view));
		imageView.setOnLongClickListener(view -> onOrbLongClick(view));
	}

	private LinearLayout createOrbInnerLayout(FrameLayout orbLayout)
	{
		LinearLayout orbInnerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 17;

		orbInnerLayout.setGravity(Gravity.CENTER);

		orbLayout.addView(orbInnerLayout, params);
		return orbInnerLayout;
	}

	/**
	 * Selected state shows whether the orb is powered; the icon is kept in orbMoodViews so mood
	 * and power changes can redraw it.
	 */
	private void createOrbMood(Orb orb, ViewGroup orbInnerLayout)
	{
		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imageView.setPadding(dpToPixels(ORB_MOOD_LEFT_MARGIN), 0,
							 dpToPixels(ORB_MOOD_RIGHT_MARGIN), 0);
		imageView.setImageResource(IconUtil.getIconMoodDarkResourceId(orb.getCurrentMoodIcon()));
		imageView.setSelected(orb.getPower());

		orbInnerLayout.addView(imageView, params);
		viewToOrbMap.put(imageView, orb);
		orbToIconMap.put(orb, imageView);

		orbMoodViews.add(imageView);

		imageView.setOnClickListener(onOrbMoodClicker);
	}

	/**
	 * One line at most; registered in orbToTextViewMap so a rename can update the label in place.
	 */
	private void createOrbText(Orb orb, ViewGroup orbInnerLayout)
	{
		TextView orbText = new TextView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dpToPixels(ORB_MOOD_TEXT_WIDTH),
				FrameLayout.LayoutParams.WRAP_CONTENT);

		orbText.setText(orb.getName());
		orbText.setTextColor(0xFFFFFFFF);
		orbText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ORB_MOOD_TEXT_SIZE);
		orbText.setMaxLines(1);

		orbToTextViewMap.put(orb, orbText);
		viewToOrbMap.put(orbText, orb);
		orbText.setOnClickListener(onOrbClicker);
		orbInnerLayout.addView(orbText, params);
	}

	/**
	 * Tapping the arrow opens the rename dialog for this orb.
	 */
	private void createOrbArrow(ViewGroup orbInnerLayout, Orb orb)
	{
		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imageView.setPadding(dpToPixels(ORB_ARROW_PADDING_LEFT),
							 dpToPixels(ORB_ARROW_PADDING_TOP),
							 dpToPixels(ORB_ARROW_PADDING_RIGHT),
							 dpToPixels(ORB_ARROW_PADDING_BOTTOM));
		imageView.setImageResource(R.drawable.right_arrow);

		imageView.setOnClickListener(view -> onOrbArrowClicked(view));

		viewToOrbMap.put(imageView, orb);

		orbInnerLayout.addView(imageView, params);
	}

	/**
	 * Same layering as an orb row, but with no mood icon and a background that only starts drags.
	 */
	private void createEclipse(Eclipse eclipse, ViewGroup viewGroup, boolean first)
	{
		FrameLayout eclipseLayout = createEclipseLayout(viewGroup, first);
		createEclipseBackground(eclipseLayout, eclipse);
		LinearLayout eclipseInnerLayout = createEclipseInnerLayout(eclipseLayout);
		createEclipseText(eclipse, eclipseInnerLayout);
		createEclipseArrow(eclipseInnerLayout, eclipse);
	}

	private FrameLayout createEclipseLayout(ViewGroup viewGroup, boolean first)
	{
		FrameLayout eclipseLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dpToPixels(ZONE_ECLIPSE_LAYOUT_WIDTH),
				dpToPixels(ZONE_ECLIPSE_LAYOUT_HEIGHT + ZONE_ECLIPSE_LAYOUT_SPACING));

		params.topMargin = dpToPixels(ZONE_ECLIPSE_LAYOUT_SPACING);

		viewGroup.addView(eclipseLayout, params);
		return eclipseLayout;
	}

	private void createEclipseBackground(ViewGroup eclipseLayout, Eclipse eclipse)
	{
		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = dpToPixels(ZONE_ECLIPSE_BACKGROUND_MARGIN);
		params.rightMargin = dpToPixels(ZONE_ECLIPSE_BACKGROUND_MARGIN);

		imageView.setImageResource(R.drawable.zone_orb_background);


		eclipseLayout.addView(imageView, params);

		viewToEclipseMap.put(imageView, eclipse);

		imageView.setOnLongClickListener(view -> onEclipseLongClick(view));
	}

	/**
	 * The 24 dp left padding lines the name up inside the inset background.
	 */
	private LinearLayout createEclipseInnerLayout(FrameLayout eclipseLayout)
	{
		LinearLayout eclipseInnerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 17;

		eclipseInnerLayout.setPadding(dpToPixels(ZONE_ECLIPSE_INNER_LAYOUT_LEFT_PADDING), 0, 0, 0);

		eclipseInnerLayout.setGravity(Gravity.CENTER);

		eclipseLayout.addView(eclipseInnerLayout, params);
		return eclipseInnerLayout;
	}

	/**
	 * Registered in eclipseToTextViewMap so eclipseNewName can update it; the name itself has no
	 * click action.
	 */
	private void createEclipseText(Eclipse eclipse, ViewGroup eclipseInnerLayout)
	{
		TextView eclipseText = new TextView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				dpToPixels(ECLIPSE_MOOD_TEXT_WIDTH),
				FrameLayout.LayoutParams.WRAP_CONTENT);

		eclipseText.setText(eclipse.getName());
		eclipseText.setTextColor(0xFFFFFFFF);
		eclipseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ECLIPSE_MOOD_TEXT_SIZE);
		eclipseText.setMaxLines(1);

		eclipseToTextViewMap.put(eclipse, eclipseText);
		eclipseInnerLayout.addView(eclipseText, params);
	}

	private void createEclipseArrow(ViewGroup eclipseInnerLayout, Eclipse eclipse)
	{
		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imageView.setPadding(dpToPixels(ECLIPSE_ARROW_PADDING_LEFT),
							 dpToPixels(ECLIPSE_ARROW_PADDING_TOP),
							 dpToPixels(ECLIPSE_ARROW_PADDING_RIGHT),
							 dpToPixels(ECLIPSE_ARROW_PADDING_BOTTOM));
		imageView.setImageResource(R.drawable.right_arrow);

		viewToEclipseMap.put(imageView, eclipse);

		imageView.setOnClickListener(view -> onEclipseArrowClicked(view));

		eclipseInnerLayout.addView(imageView, params);
	}

	/**
	 * Arrow views are the only ones with this listener, and the null check guards a view missing
	 * from the map.
	 */
	private void onOrbArrowClicked(View view)
	{
		Orb orb = viewToOrbMap.get(view);
		if (orb != null)
			showOrbNameEditDialog(orb);
	}

	/**
	 * Accept passes the edited text to orbNewName, which substitutes the default name for an empty
	 * entry; Cancel only closes the dialog.
	 */
	private void showOrbNameEditDialog(Orb orb)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_name_edit, null);
		EditText editText = layout.findViewById(R.id.dialog_name_edit);
		editText.setText(orb.getName());

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(layout);

		dialog.setTitle("Orb");
		dialog.setMessage("Name");
		dialog.setPositiveButton("Accept", (dialogInterface, i) ->
		{
			String name = editText.getText().toString();
			orbNewName(orb, name);
		});
		dialog.setNegativeButton("Cancel", (dialogInterface, i) ->
		{
		});
		dialog.create().show();
	}

	/**
	 * The created dialog is kept in roomCreationDialog so the back and create buttons can close
	 * it.
	 */
	private void showZoneCreateDialog(AddZoneParams parameter)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_zone_create, null);
		setupZoneCreateDialog(layout, parameter);

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(layout);

		roomCreationDialog = dialog.create();
		roomCreationDialog.show();
	}

	/**
	 * The name hint starts as the default for spinner index 0 and then follows the selected icon.
	 */
	private void setupZoneCreateDialog(View layout, AddZoneParams parameter)
	{
		View roomCreationBack = layout.findViewById(R.id.group_creation_back);
		View roomCreationSubmit = layout.findViewById(R.id.group_creation_create);

		roomCreationNameTextView = layout.findViewById(R.id.group_name_edit);
		roomCreationGroupIcon = layout.findViewById(R.id.add_product_room_creation_icon);
		roomCreationGroupIconSpinner = layout.findViewById(R.id.group_icon_spinner);

		roomCreationNameTextView.setHint(IconUtil.getGroupDefaultNameFromSpinnerIndex(0));

		// Set the listeners
		roomCreationGroupIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
			{
				roomCreationGroupIconSpinnerClick();
			}

			@Override public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
		roomCreationBack.setOnClickListener(view -> roomCreationBack());
		roomCreationSubmit.setOnClickListener(view -> roomCreationCreate(parameter));
	}

	/**
	 * Keeps preview icon and name hint in step with the spinner position.
	 */
	private void roomCreationGroupIconSpinnerClick()
	{
		roomCreationGroupIcon.setImageResource(IconUtil.getIconZoneResourceId(getZoneIcon()));
		roomCreationNameTextView.setHint(IconUtil.getGroupDefaultNameFromSpinnerIndex(roomCreationGroupIconSpinner.getSelectedItemPosition()));

		Log.d(TAG, "Group icon spinner click: " + roomCreationGroupIconSpinner.getSelectedItemPosition());
	}

	private void roomCreationBack()
	{
		Log.d(TAG, "Cancel called");
		roomCreationDialog.cancel();
	}

	/**
	 * An empty name falls back to the default name of the chosen icon. If no zone was selected,
	 * the new zone becomes current and the template entry is shown again; refreshAll then rebuilds
	 * the tiles so the new zone appears.
	 */
	private void roomCreationCreate(AddZoneParams parameter)
	{
		IconZone iconZone = getZoneIcon();
		String groupName = roomCreationNameTextView.getText().toString();
		if (groupName.isEmpty())
		{
			groupName = activity.getText(IconUtil.getGroupDefaultName(iconZone)).toString();
		}

		Zone newZone = createZone(groupName, iconZone);

		roomCreateHandle(newZone, parameter);
		if (this.zone == null)
		{
			this.zone = newZone;
			configureMoodsClosed.setVisibility(View.VISIBLE);
		}

		roomCreationDialog.dismiss();

		refreshAll();
	}

	/**
	 * Empty saves directly; the Orb and Eclipse cases rely on orbZoneChange and eclipseZoneChange,
	 * which save when the device's zone differs from the new one.
	 */
	private void roomCreateHandle(Zone newZone, AddZoneParams parameter)
	{
		switch (parameter.type)
		{
			case Empty:
			{
				StorageUtil.save();

			} break;
			case Orb:
			{
				orbZoneChange(parameter.orb, newZone);
			} break;
			case Eclipse:
			{
				eclipseZoneChange(parameter.eclipse, newZone);
			} break;

			default:
			{
				Log.e(TAG, "Unknown add zone parameter: " + parameter.type);
			} break;
		}
	}

	/**
	 * The id comes from StorageUtil.nextZoneId and the zone is added to the house here, but saving
	 * is left to the caller.
	 */
	public Zone createZone(String groupName, IconZone iconZone)
	{
		Zone zone = new Zone(StorageUtil.nextZoneId());
		zone.setName(groupName);
		zone.setIcon(iconZone);
		SingletonHouse.getHouse().addZone(zone);
		return zone;
	}

	/**
	 * Maps the spinner's selected position to a zone icon through IconUtil.
	 */
	private IconZone getZoneIcon()
	{
		return IconUtil.getZoneIconFromSpinnerIndex(roomCreationGroupIconSpinner.getSelectedItemPosition());
	}

	private void zoneCreated()
	{
		Log.d(TAG, "Zone created");
	}

	/**
	 * An empty name becomes the default orb name; the model is saved before the visible label
	 * changes.
	 */
	private void orbNewName(Orb orb, String name)
	{
		if (name.isEmpty())
		{
			name = orbDefaultName();
		}

		orb.setName(name);
		StorageUtil.save();
		orbToTextViewMap.get(orb).setText(name);
	}

	private void onEclipseArrowClicked(View view)
	{
		Eclipse eclipse = viewToEclipseMap.get(view);
		if (eclipse != null)
			showEclipseNameEditDialog(eclipse);
	}

	private void showEclipseNameEditDialog(Eclipse eclipse)
	{
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_name_edit, null);
		EditText editText = layout.findViewById(R.id.dialog_name_edit);
		editText.setText(eclipse.getName());

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(layout);

		dialog.setTitle("Eclipse");
		dialog.setMessage("Name");
		dialog.setPositiveButton("Accept", (dialogInterface, i) ->
		{
			String name = editText.getText().toString();
			eclipseNewName(eclipse, name);
		});
		dialog.setNegativeButton("Cancel", (dialogInterface, i) ->
		{
		});
		dialog.create().show();
	}

	/**
	 * Same as orbNewName, with the default eclipse name.
	 */
	private void eclipseNewName(Eclipse eclipse, String name)
	{
		if (name.isEmpty())
		{
			name = eclipseDefaultName();
		}

		eclipse.setName(name);
		StorageUtil.save();
		eclipseToTextViewMap.get(eclipse).setText(name);
	}

	private String eclipseDefaultName()
	{
		return activity.getString(R.string.eclipse_default_name);
	}

	private String orbDefaultName()
	{
		return activity.getString(R.string.orb_default_name);
	}

	/**
	 * Top padding is 16 dp plus the icon's own offset from IconUtil, both converted to pixels.
	 */
	private void zoneBigIconView(IconZone iconZone, ViewGroup relativeLayout)
	{
		int iconResourceId = IconUtil.getIconZoneResourceId(iconZone);
		int topOffset = dpToPixels(IconUtil.getIconZoneResourceTopOffset(iconZone));

		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);

		imageView.setImageResource(iconResourceId);
		imageView.setPadding(0, dpToPixels(ZONE_BIG_ICON_TOP_OFFSET) + topOffset, 0, 0);

		relativeLayout.addView(imageView, params);
	}

	/**
	 * The selected state drives the tile's look; the selected tile is remembered in
	 * selectedZoneView, and this image is the tile's click and drop target.
	 */
	private void zoneBigIconBackgroundView(Zone zone, ViewGroup relativeLayout, boolean selected)
	{
		ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		imageView.setImageResource(R.drawable.background_zone_big_icon);

		imageView.setSelected(selected);
		if (selected)
			selectedZoneView = imageView;

		viewToZoneMap.put(imageView, zone);
		imageView.setOnClickListener(onZoneClicker);
		imageView.setOnDragListener(onZoneDragListener);

		relativeLayout.addView(imageView, params);
	}

	/**
	 * 92 dp top padding puts the name below the icon; a long name is cut with an ellipsis.
	 */
	private void zoneBigIconText(Zone zone, RelativeLayout relativeLayout)
	{
		TextView textView = new TextView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);
		textView.setLayoutParams(params);
		textView.setPadding(0, dpToPixels(ZONE_BIG_ICON_TEXT_OFFSET), 0, 0);
		textView.setText(zone.getName());
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ZONE_BIG_ICON_TEXT_SIZE);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setMaxLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);

		relativeLayout.addView(textView, params);
	}

	/**
	 * Zone info text at 112 dp, registered in zoneToSubtextMap so updateSubtexts can refresh it
	 * without a rebuild.
	 */
	private void zoneBigIconSubText(Zone zone, RelativeLayout relativeLayout)
	{
		TextView textView = new TextView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL);
		textView.setLayoutParams(params);
		textView.setPadding(0, dpToPixels(ZONE_BIG_ICON_SUBTEXT_OFFSET), 0, 0);
		textView.setText(zone.infoText());
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ZONE_BIG_ICON_SUBTEXT_SIZE);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setMaxLines(1);

		zoneToSubtextMap.put(zone, textView);

		relativeLayout.addView(textView, params);
	}

	/**
	 * The rebuild runs through runOnUiThread because it changes views; bar icons, tiles and device
	 * rows are removed before createDynamicControls adds them again.
	 */
	private void revisualize()
	{
		activity.runOnUiThread(() ->
		{
			for (View view : zoneViews)
			{
				moodBarLayout.removeView(view);
			}
			zoneLinearLayout.removeAllViews();
			((ViewGroup) view.findViewById(R.id.zones_device_list)).removeAllViews();

			createDynamicControls();
		});
	}

	/**
	 * Flips the orb's power, sends the new state to the orb's address, then updates its mood
	 * icon's selected state.
	 */
	private void onOrbBackgroundClick(View view)
	{
		Orb orb = viewToOrbMap.get(view);
		if (orb != null)
		{
			if (orb.getPower())
			{
				orb.setPower(false);
				NetUtil.sendGroupPowerSet(orb.getAddress(), false);
			} else
			{
				orb.setPower(true);
				NetUtil.sendGroupPowerSet(orb.getAddress(), true);
			}

			View icon = orbToIconMap.get(orb);
			if (icon != null)
				icon.setSelected(orb.getPower());
		}
	}

	/**
	 * Each bar icon gets left padding after the first, and only the icon whose index matches the
	 * zone's mood index is selected; the add-mood placeholder is created here but attached only
	 * during a template drag.
	 */
	private void createZoneControls()
	{
		LinearLayout linearLayout = view.findViewById(R.id.zone_mood_bar_layout);
		moodBarLayout = linearLayout;

		List<View> views = new ArrayList<>();
		zoneToMoodViews.put(zone, views);

		boolean first = true;
		for (Mood mood : zone.getMoodList())
		{
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(IconUtil.getIconMoodResourceId(mood.getIcon()));
			if (first)
			{
				first = false;
			} else
			{
				imageView.setPadding(dpToPixels(ZONE_SWITCH_LEFT_MARGIN), 0, 0, 0);
			}

			if (mood.getMoodIndex() == zone.getMoodIndex())
			{
				imageView.setSelected(true);
				selectedMoodView = imageView;
			}

			imageView.setOnClickListener(onMoodClicker);
			imageView.setOnLongClickListener(v -> onControlMoodLongClick(v));
			imageView.setOnDragListener(onMoodReplaceDragListener);

			linearLayout.addView(imageView);
			viewToMoodMap.put(imageView, mood);
			views.add(imageView);
			zoneViews.add(imageView);
		}

		updateLastMoodView();

		moodBarLayout.setOnDragListener(onMoodAddDragListener);
		ImageView imageView = new ImageView(activity);
		imageView.setImageResource(R.drawable.wizard_page_icon);
		imageView.setPadding(dpToPixels(ZONE_SWITCH_LEFT_MARGIN), 0, 0, 0);
		addMoodView = imageView;
	}

	/**
	 * Needs the zone's entry in zoneToMoodViews, so it works only after the bar icons are built;
	 * the view whose mood equals getLastMood becomes lastMoodView.
	 */
	private void updateLastMoodView()
	{
		Mood lastMood = zone.getLastMood();
		List<View> moodViews = zoneToMoodViews.get(zone);

		for (View view : moodViews)
		{
			Mood value = viewToMoodMap.get(view);
			if (lastMood.equals(value))
				lastMoodView = view;
		}
	}

	private FrameLayout.LayoutParams basicLayoutParams()
	{
		return new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Scales by screen density and rounds; at density 2.0, 12 dp is 24 px, and at 1.5, 45 dp is
	 * 67.5 rounded to 68 px.
	 */
	private int dpToPixels(int dp)
	{
		return Math.round(dp * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Tapping the current mood opens the editor when the zone is on and powers the zone on when it
	 * is off; tapping another mood changes it through Action and sends the new index. The state is
	 * saved, then the bar and orb icons are redrawn.
	 */
	final void processMoodClick(@NonNull View moodView)
	{
		Mood mood = viewToMoodMap.get(moodView);
		List<View> moodViews = zoneToMoodViews.get(zone);

		if (zone == null || mood == null || moodViews == null) return;
		if (zone.getMoodIndex() == mood.getMoodIndex())
		{
			if (zone.getPower())
			{
				startZoneMoodEditActivity(moodView, zone);
			} else
			{
				zone.setPower(true);
				NetUtil.sendGroupPowerSet(zone.getZoneId(), zone.getPower());
			}
		} else
		{
			Action.zoneMoodChange(zone, mood);
			NetUtil.sendMoodIndexSet(zone.getZoneId(), zone.getMoodIndex());
		}

		StorageUtil.save();

		//Change all the mood views (selected mood)
		for (View view : moodViews)
		{
			if (view == moodView)
			{
				// The tapped icon shows as selected only while the zone is powered; all others are
				// cleared.
				moodView.setSelected(zone.getPower());
				selectedMoodView = moodView;
			} else
			{
				view.setSelected(false);
			}
		}

		//Reset all the selected moods
		for (ImageView orbMoodView : orbMoodViews)
		{
			Orb orb = viewToOrbMap.get(orbMoodView);
			orbMoodView.setImageResource(IconUtil.getIconMoodDarkResourceId(orb.getCurrentMoodIcon()));
			orbMoodView.setSelected(orb.getPower());
		}
	}

	/**
	 * Tapping another tile selects it and switches to its zone; tapping the selected tile toggles
	 * the zone's power and redraws the selected mood and the orb icons.
	 */
	final void processZoneClick(View zoneView)
	{
		if (zoneView != selectedZoneView)
		{
			changeSelectedView(zoneView);
			applyNewZone(viewToZoneMap.get(zoneView));
		} else
		{
			zone.setPower(!zone.getPower());
			NetUtil.sendGroupPowerSet(zone.getZoneId(), zone.getPower());
			if (selectedMoodView != null)
			{
				selectedMoodView.setSelected(zone.getPower());
			}

			for (ImageView orbMoodView : orbMoodViews)
			{
				Orb orb = viewToOrbMap.get(orbMoodView);
				orbMoodView.setImageResource(IconUtil.getIconMoodDarkResourceId(orb.getCurrentMoodIcon()));
				orbMoodView.setSelected(orb.getPower());
			}
		}
	}

	final void processAddZoneClick()
	{
		addNewZone();
	}

	/**
	 * Records the zone as the house's selected zone, then rebuilds the bar and device rows for it.
	 */
	private void applyNewZone(Zone zone)
	{
		this.zone = zone;
		SingletonHouse.getHouse().setSelectedZoneId(zone.getZoneId());
		refreshZone();
	}

	/**
	 * Rebuilds the tiles first so the selection matches this.zone, then the zone-specific views.
	 */
	private void refreshAll()
	{
		zoneLinearLayout.removeAllViews();
		createZones();
		refreshZone();
	}

	/**
	 * Does nothing without a selected zone; otherwise clears and rebuilds the bar and device rows,
	 * then refreshes every tile's info text.
	 */
	public void refreshZone()
	{
		if (zone == null) return;

		LinearLayout moodLayout = view.findViewById(R.id.zone_mood_bar_layout);
		LinearLayout devicesLayout = view.findViewById(R.id.zones_device_list);

		moodLayout.removeAllViews();
		devicesLayout.removeAllViews();
		createZoneControls();
		createDevices();
		updateSubtexts();
	}

	/**
	 * Only zones with a subtext registered in the tile row are updated.
	 */
	private void updateSubtexts()
	{
		for (Zone zone : SingletonHouse.getSortedZones())
		{
			TextView textView = zoneToSubtextMap.get(zone);
			if (textView != null)
			{
				textView.setText(zone.infoText());
			}
		}
	}

	private void changeSelectedView(View zoneView)
	{
		// No zone view is selected while no zone is chosen yet
		if (selectedZoneView != null)
			selectedZoneView.setSelected(false);
		zoneView.setSelected(true);

		selectedZoneView = zoneView;
	}

	/**
	 * Hands power switch wiring for an orb to EventBusUtil.
	 */
	private void setupSwitchListeners(Switch powerSwitch, Orb orb)
	{
		EventBusUtil.setupOrbPowerSetter(powerSwitch, orb);

		EventBusUtil.setupOrbPowerChangeListener(powerSwitch, orb, activity);
	}

	/**
	 * The three overloads differ only in which AddZoneParams they pass to the creation dialog.
	 */
	private void addNewZone()
	{
		Log.d(TAG, "Creating a new empty room");

		showZoneCreateDialog(new AddZoneParams());
	}

	private void addNewZone(Orb orb)
	{
		Log.d(TAG, "Creating a new room and adding Orb: " + orb.getName());

		showZoneCreateDialog(new AddZoneParams(orb));
	}

	private void addNewZone(Eclipse eclipse)
	{
		Log.d(TAG, "Creating a new room and adding Eclipse: " + eclipse.getName());

		showZoneCreateDialog(new AddZoneParams(eclipse));
	}

	/**
	 * Refuses while the zone has at most the minimum of one mood, so the last remaining mood can
	 * never be dragged to deletion; returning true consumes the long press.
	 */
	private boolean onControlMoodLongClick(View v)
	{
		if (zone.getMoodList().size() <= ZONE_MIN_MOOD_COUNT) return false;

		Mood mood = viewToMoodMap.get(v);
		MoodDrag moodDrag = new MoodDrag(mood, false);
		v.startDrag(ClipData.newPlainText("Label", "Mood"), new View.DragShadowBuilder(v), moodDrag, 0);

		return true;
	}

	/**
	 * Refuses once the zone holds the maximum of eight moods, matching the check in
	 * onMoodAddDragListener.
	 */
	private boolean onTemplateMoodLongClick(View v)
	{
		if (zone.getMoodList().size() >= ZONE_MAX_MOOD_COUNT) return false;

		Mood mood = viewToConfigureMoodMap.get(v);
		MoodDrag moodDrag = new MoodDrag(mood, true);
		v.startDrag(ClipData.newPlainText("Label", "Mood"), new View.DragShadowBuilder(v), moodDrag, 0);

		return true;
	}

	/**
	 * The Orb itself is the local state, which onZoneDragListener and onAddZoneDragListener test
	 * for.
	 */
	private boolean onOrbLongClick(View v)
	{
		Orb orb = viewToOrbMap.get(v);
		v.startDrag(ClipData.newPlainText("Label", "Orb"), new View.DragShadowBuilder(v), orb, 0);

		return true;
	}

	private boolean onEclipseLongClick(View v)
	{
		Eclipse eclipse = viewToEclipseMap.get(v);
		v.startDrag(ClipData.newPlainText("Label", "Eclipse"), new View.DragShadowBuilder(v), eclipse, 0);

		return true;
	}

	/**
	 * Compares zones by identity; BLEControl is told before the zone applies the change, then the
	 * state is saved and the zone views rebuilt.
	 */
	private void orbZoneChange(Orb orb, Zone newZone)
	{
		if (orb.getZone() != newZone)
		{
			BLEControl.zoneChange(orb, newZone);
			newZone.applyOn(orb);

			StorageUtil.save();
			refreshZone();
		}
	}

	/**
	 * The containsEclipse check keeps the eclipse from being added to the new zone twice.
	 */
	private void eclipseZoneChange(Eclipse eclipse, Zone newZone)
	{
		if (eclipse.getZone() != newZone)
		{
			BLEControl.eclipseZoneChange(eclipse, newZone);
			if (!newZone.containsEclipse(eclipse))
			{
				newZone.addEclipse(eclipse);
			}

			StorageUtil.save();

			refreshZone();
		}
	}
}
