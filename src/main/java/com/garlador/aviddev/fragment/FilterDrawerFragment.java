/*
 * Backs a slide-up search-filter drawer whose every control edits one Filter object loaded from
 * PreferenceKeeper and writes it back through saveFilterChanges. When drag animation is enabled,
 * onCreateView makes the container drag-resizable, and animateUp and animateDown animate its
 * height between zero, a half height and the parent's full height, reporting DRAWER_CLOSED,
 * DRAWER_HALF or DRAWER_FULL to the listener from the arguments. init must run after the view
 * exists: it binds views, builds the attribute helper, then loads the filter into the controls.
 * City search sends typed text to the server, geocodes the chosen city in the background, and
 * closing the drawer broadcasts location or filter changes.
 */
package com.garlador.aviddev.fragment;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.adapter.LocationArrayAdapter;
import com.garlador.aviddev.api.handlers.LocationResponseHandler;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.fragment.helper.FilterFragmentHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.KeyboardOpenCloseListener;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.model.bo.FilterMetaData;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.seekbar.RangeBar;
import com.garlador.aviddev.util.view.CustomEditText;
import com.garlador.aviddev.util.view.Utils;
import com.garlador.aviddev.view.CustomScrollView;
import com.garlador.aviddev.view.CustomTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilterDrawerFragment extends AvidBaseFragment implements AnimatableDrawer {

	/**
	 * Request tag used both to send city-search requests and to cancel the pending ones before
	 * each new search.
	 */
	private static final String GET_CITY_NAMES = "filterlocationtag";
	private final static String TAG = FilterDrawerFragment.class.getName();
	private AvidFragmentBaseActivity activity;
	private RangeBar ageRangeBar;
	/**
	 * Kilometres in one mile.
	 */
	public static final double oneMile = 1.60934;
	private int ageLeftThumbIndex;
	private int ageRightThumbIndex;

	private CheckBox winkCheckBox;
	private CheckBox hotCheckBox;
	private CheckBox favCheckBox;
	private CheckBox hideLocationCheckBox;
	private CheckBox hideInactiveUsersCheckBox;

	private EditText locationEditText;
	private FilterFragmentHelper filterContainer;
	private Filter filter;
	private Handler saveFilterHandler;

	private TextView locationTextView;
	private ListView locationListView;
	private ImageView currentLocationImageView;
	private LinearLayout locationEditableLinearLayout;
	private LocationArrayAdapter locAdapter;
	private Geocoder geocoder;
	public CustomScrollView scrollView;
	/**
	 * Drawer states handed to stateChangeListener; state always holds one of these three values.
	 */
	public final int DRAWER_FULL = 2;
	public final int DRAWER_HALF = 1;
	public final int DRAWER_CLOSED = 0;
	private int state;
	private ViewGroup container;
	/**
	 * Half-open height, read from the container when the view is created; drags and animations
	 * compare against it to decide between half-open and closed.
	 */
	private int defaultHeight;
	/**
	 * Height of the container's parent, used as the fully open height and as the upper clamp while
	 * dragging.
	 */
	private int parentHeight;
	/**
	 * Read from the fragment arguments; when false the drawer is not drag-resizable and its scroll
	 * view is always scrollable.
	 */
	private boolean isAnimRequired;
	private StateChangeListenerIHelper stateChangeListener;
	private View view;
	private LinearLayout slidePaneLayout;
	private Handler SideBarHandler;
	private CustomEditText userNameCustomEditText;
	private boolean isHideOptionView;
	public int getMyState() {
		return state;
	}

	public void setMyState(int state) {
		this.state = state;
	}

	/**
	 * Baseline filter used only by isFilterEnable to tell whether the user's filter differs from
	 * the default.
	 */
	private final Filter newFilter = PreferenceKeeper.getDefaultFilter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values come from arguments set by whoever creates the fragment; with no bundle the
		// listener stays null and animation is off.
		Bundle bundle = getArguments();
		if (bundle != null) {
			stateChangeListener = bundle.getParcelable("stateChangeListener");
			isAnimRequired = bundle.getBoolean("isAnimRequired");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.container = container;

		// The layout is mirrored for left- or right-hand preference; both must contain the same
		// view ids because later lookups do not check which one was inflated.
		if (PreferenceKeeper.getInstance().isLeftHandPrefrence()) {
			view = inflater.inflate(R.layout.fragment_filter_left_pref_layout,
					null);
		} else {
			view = inflater.inflate(R.layout.fragment_filter_right_pref_layout,
					null);
		}

		scrollView = (CustomScrollView) view
				.findViewById(R.id.fragment_filter_root_scrollView);
		// With animation on, the scroll view starts locked so vertical drags resize the drawer; it
		// is unlocked only once the drawer reaches full height.
		if (!isAnimRequired) {
			scrollView.setScrollable(true);
		} else {
			scrollView.setAnimatableDrawer(this);
			scrollView.setScrollable(false);
			scrollView.setChangeMyScrollableState(true);

			// Heights are read here, so the container and its parent must already be laid out; a
			// height of zero would make every drag and animation target zero.
			parentHeight = ((View) container.getParent()).getHeight();

			final ViewGroup.LayoutParams params = container.getLayoutParams();
			defaultHeight = container.getHeight();

			// Drag handler that resizes the container directly by changing its layout height.
			container.setOnTouchListener(new View.OnTouchListener() {
				private int mActivePointerId;
				private float mLastTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {

						// Remember where we started (for dragging)
						activity.setKeyboardOpenCloseListener(null);
						final int pointerIndex = event.getActionIndex();
						final float y = event.getY(pointerIndex);
						// Save the ID of this pointer (for dragging)
						mLastTouchY = y;
						mActivePointerId = event.getPointerId(pointerIndex);
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						// Find the index of the active pointer and fetch its
						// position
						final int pointerIndex = event
								.findPointerIndex(mActivePointerId);
						final float y = event.getY(pointerIndex);

						// Calculate the distance moved
						final float dy = y - mLastTouchY;

						// Movements of 10 pixels or less are ignored. Dragging upward gives a
						// negative dy, so the height grows: dy = -40 on a 600 px drawer gives 640.
						if (Math.abs(dy) > 10) {
							params.height -= dy;
							// Clamped at the parent's height; reaching it also unlocks scrolling
							// of the content.
							if (parentHeight <= params.height) {
								params.height = parentHeight;
								scrollView.setScrollable(true);
							}
							container.setLayoutParams(params);
							container.requestLayout();
							// The side panel is hidden while the drawer is dragged below its
							// half-open height.
							if (params.height < defaultHeight) {

								slidePaneLayout.setVisibility(View.INVISIBLE);
							} else {
								slidePaneLayout.setVisibility(View.VISIBLE);

							}
						}
						break;
					}

					case MotionEvent.ACTION_POINTER_UP: {

						final int pointerIndex = event.getActionIndex();
						final int pointerId = event.getPointerId(pointerIndex);

						if (pointerId == mActivePointerId) {
							// This was our active pointer going up. Choose a
							// new
							// active pointer and adjust accordingly.
							final int newPointerIndex = pointerIndex == 0 ? 1
									: 0;
							mLastTouchY = event.getY(newPointerIndex);
							mActivePointerId = event
									.getPointerId(newPointerIndex);
						}
						break;
					}
					case MotionEvent.ACTION_UP:
						activity.setKeyboardOpenCloseListener(keyboardOpenCloseListener);
						// On release the drawer snaps: below half height it closes, otherwise it
						// opens fully, never stopping at half.
						if (params.height < defaultHeight) {
							animateDown();
						} else
							animateUp(true);
						break;
					}

					return true;
				}
			});

		}

		return view;
	}

	/**
	 * Locks the scroll view again so the next vertical drag resizes the drawer instead of
	 * scrolling.
	 */
	public void manageScrollViewAnimation() {
		if (scrollView != null) {
			scrollView.setScrollable(false);
			scrollView.setChangeMyScrollableState(true);
		}
	}

	@Override
	public void animateUp(final boolean openFullDrawer) {

		// The filter is reloaded from preferences on each open, so the in-memory copy reflects
		// changes saved elsewhere.
		filter = PreferenceKeeper.getFilter();
		final ViewGroup.LayoutParams params = container.getLayoutParams();
		final int from = params.height;
		final int finalHeight = openFullDrawer ? parentHeight : defaultHeight;
		// The animator runs for 300 ms while the interpolator callback sets the height itself:
		// height = from - (from - finalHeight) * input, so from 400 to 1200 at input 0.5 gives
		// 800. It returns 0 to the animator.
		container.animate().setDuration(300)
				.setInterpolator(new TimeInterpolator() {
					@Override
					public float getInterpolation(float input) {
						params.height = (int) (from - (from - finalHeight)
								* input);
						container.setLayoutParams(params);
						container.requestLayout();
						// State is reported once, at the last frame; stateChangeListener must not
						// be null here, so the arguments must supply it when animation is used.
						if (input == 1) {
							if (finalHeight == parentHeight) {
								scrollView.setScrollable(true);
								setMyState(DRAWER_FULL);
							} else {
								setMyState(DRAWER_HALF);
							}

							stateChangeListener.stateChanged(state);
						}
						return 0;
					}
				}).start();

		// Opening to half height rebuilds the UI from the freshly loaded filter; a full open keeps
		// the current controls.
		if (!openFullDrawer) {
			init();
			registerRangeBarListener();

		}

		// Keeps the name field from taking focus and raising the keyboard until it is touched
		// again.
		userNameCustomEditText.setFocusable(false);
		scrollView.smoothScrollTo(0, 0);

	}

	/**
	 * Single write path for every control: normalises, marks the filter changed, persists it, and
	 * tells the activity whether a non-default filter is active.
	 */
	public void saveFilterChanges() {
		// The full age range 17 to 100 is stored as no age limit, so a filter with only the range
		// widened back to full counts as default.
		if (filter.getAgeMax() != null && filter.getAgeMin() == 17
				&& filter.getAgeMax() == 100) {
			filter.setAgeMax(null);
			filter.setAgeMin(null);
		}
		filter.setFilterChanged(true);

		PreferenceKeeper.saveFilter(filter);

		activity.manageFilterOption(isFilterEnable());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		registerRangeBarListener();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (AvidFragmentBaseActivity) activity;
	}

	/**
	 * Order matters: views are bound first, then the helper is built, then setUpListeners loads
	 * the filter and hands it to that helper.
	 */
	public void init() {
		PreferenceKeeper prefs = PreferenceKeeper.getInstance();
		prefs.isDistanceInMiles();
		activity.setKeyboardOpenCloseListener(keyboardOpenCloseListener);

		initializeUI();
		initializeFilterUI();
		setUpListeners();

	}

	/**
	 * Hides the side panel while the soft keyboard is open and shows it again, slightly delayed,
	 * once it closes.
	 */
	KeyboardOpenCloseListener keyboardOpenCloseListener = new KeyboardOpenCloseListener() {
		@Override
		public void onkeyBoardChanged(boolean isOpen) {

			if (isOpen) {
				view.findViewById(R.id.fragment_filter_side_panel_layout)
						.setVisibility(View.GONE);
			} else {
				showSideBar();
			}
		}
	};

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * The handler is created lazily on first use; posting the same runnable lets the panel
	 * reappear 50 ms after the keyboard closes.
	 */
	private void showSideBar() {
		if (SideBarHandler == null)
			SideBarHandler = new Handler();
		SideBarHandler.postDelayed(sideBarRunnable, 50);
	}

	Runnable sideBarRunnable = new Runnable() {

		@Override
		public void run() {

			view.findViewById(R.id.fragment_filter_side_panel_layout)
					.setVisibility(View.VISIBLE);

		}

	};

	/**
	 * Binds the controls from the inflated view and attaches the listeners that do not depend on
	 * the loaded filter.
	 */
	private void initializeUI() {
		slidePaneLayout = (LinearLayout) view
				.findViewById(R.id.fragment_filter_side_panel_layout);

		hideLocationCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_hide_location_checkbox);
		hideInactiveUsersCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_hide_inactive_checkbox);
		ageRangeBar = (RangeBar) view
				.findViewById(R.id.fragment_filter_age_range_bar);
		initializeAgeRangeBar();
		winkCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_wink_toggleButton);
		hotCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_hot_toggleButton);
		favCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_star_toggleButton);
		locationTextView = (TextView) view
				.findViewById(R.id.fragment_filter_location_textview);
		locationListView = (ListView) view
				.findViewById(R.id.fragment_filter_location_listview);
		// While the finger moves, the parent is told not to intercept, so the suggestion list
		// scrolls inside the outer scroll view; any other action gives interception back.
		locationListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
		currentLocationImageView = (ImageView) view
				.findViewById(R.id.fragment_filter_search_location_imageView);

		locationEditText = (EditText) view
				.findViewById(R.id.fragment_filter_location_editText);
		locationEditableLinearLayout = (LinearLayout) view
				.findViewById(R.id.fragment_filter_editable_layout);

		CustomTextView clearAllCustomTextView = (CustomTextView) view
				.findViewById(R.id.filter_fragment_clear_all_textview);
		clearAllCustomTextView.setOnClickListener(this);

		userNameCustomEditText = (CustomEditText) view
				.findViewById(R.id.fragment_filter_user_name_edittext);

		// isHideOptionView decides whether the side panel is shown at all.
		if (slidePaneLayout != null && isHideOptionView) {
			slidePaneLayout.setVisibility(View.GONE);
		} else {
			slidePaneLayout.setVisibility(View.VISIBLE);
		}

		userNameCustomEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed text is compared with the stored name so that no-op edits, such as
				// setting the same text or an empty field over a null name, do not save the
				// filter.
				String value = s.toString().trim();

				String prevValue = filter.getUserName();
				if ((value.equals("") && prevValue == null)
						|| value.equals(prevValue)) {
					return;
				}
				// An empty field is stored as null; otherwise the untrimmed text is saved.
				if (value.equalsIgnoreCase("")) {
					filter.setUserName(null);
				} else {
					filter.setUserName(s.toString());
				}
				saveFilterChanges();

			}
		});

		// Not focusable until touched, so opening the drawer does not pop up the keyboard.
		userNameCustomEditText.setFocusable(false);

		userNameCustomEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				userNameCustomEditText.setFocusableInTouchMode(true);
				// Touching the name field first expands the drawer to full height so the field and
				// keyboard have room.
				if (getMyState() != DRAWER_FULL) {
					container.getLayoutParams().height = parentHeight;
					animateUp(true);
				}
				// Returning false lets the edit text handle the touch itself and take focus.
				return false;
			}
		});

	}

	/**
	 * Loads the filter, pushes its values into the controls, then attaches listeners; checkboxes
	 * are set before their listeners so the initial state does not trigger a save.
	 */
	private void setUpListeners() {
		setUpFilterListeners();

		hideInactiveUsersCheckBox.setChecked(filter.isHideInActUser());
		hideInactiveUsersCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						filter.setHideInActUser(isChecked);
						saveFilterChanges();
					}
				});

		hideLocationCheckBox.setChecked(filter.isHideLoc());
		hideLocationCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						filter.setHideLoc(isChecked);
						saveFilterChanges();
					}
				});

		winkCheckBox.setChecked(filter.isWink());
		// Wink, favourite and hot use click listeners that toggle from the filter's own value, not
		// the checkbox state, because the helpers may need to revert the box.
		winkCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				manageWinkClick(winkCheckBox, false);
			}
		});

		favCheckBox.setChecked(filter.isFav());
		favCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				manageFavClick(favCheckBox, false);
			}
		});

		hotCheckBox.setChecked(filter.isHot());
		hotCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				manageHotClick(hotCheckBox, false);
			}
		});

		locationTextView.setOnClickListener(this);
		locationEditText.setOnClickListener(this);
		currentLocationImageView.setOnClickListener(this);

		// Picking a suggestion geocodes it in the background; picking the placeholder text only
		// clears the field. Either way the list is emptied and shrunk back to wrap its content.
		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String item = (String) parent.getItemAtPosition(position);
				hideSoftKeyboard(locationEditText);
				if (item.equals("No such location found.")) {
					locationEditText.setText("");
				} else {
					setLatLngInFilter(item);
				}
				locAdapter.clear();
				locationEditText.setText("");
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) locationListView
						.getLayoutParams();
				param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				locationListView.setLayoutParams(param);
				locationListView.refreshDrawableState();
			}
		});
		locationEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String textToSearch = locationEditText.getText().toString()
						.trim();
				// Searching starts only at three or more non-space characters, so shorter input
				// leaves the current suggestions in place.
				if (textToSearch != null && textToSearch.length() >= 3) {
					getLocationsBasedOnString(textToSearch);
				}
			}
		});
		initializeUI();
	}

	/**
	 * Builds one listener per attribute list; each replaces that list in the filter's metadata and
	 * saves at once. They are passed by position, so their order must match the helper's
	 * constructor.
	 */
	private void initializeFilterUI() {
		ProfileFragment.SelectionChangeListener upForChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setUpFor(selectedfilterElements);
				saveFilterChanges();

			}
		};
		ProfileFragment.SelectionChangeListener orientationChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setOrientation(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener bodyTypeChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setBodyType(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener temperamentChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setTemperament(selectedfilterElements);
				saveFilterChanges();
			}
		};

		ProfileFragment.SelectionChangeListener sizeChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setSize(selectedfilterElements);
				saveFilterChanges();
			}
		};

		ProfileFragment.SelectionChangeListener hivStatusChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setHivStatus(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener heightChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setHeight(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener drinkChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setDrink(selectedfilterElements);
				saveFilterChanges();
			}
		};

		ProfileFragment.SelectionChangeListener eyeColorChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setEyeColor(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener roleChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setRole(selectedfilterElements);
				saveFilterChanges();
			}
		};

		ProfileFragment.SelectionChangeListener personaChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setPersona(selectedfilterElements);
				saveFilterChanges();
			}
		};

		ProfileFragment.SelectionChangeListener bodyHairChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setBodyHair(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener cutChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setCut(selectedfilterElements);
				saveFilterChanges();
			}
		};

		ProfileFragment.SelectionChangeListener ethnicityChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setEthnicity(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener outToChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setOutTo(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener smokeChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setSmoke(selectedfilterElements);
				saveFilterChanges();
			}
		};
		ProfileFragment.SelectionChangeListener hairColorChangeListener = new ProfileFragment.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(ArrayList<String> selectedfilterElements) {
				filter.getMetaData().setHairColor(selectedfilterElements);
				saveFilterChanges();
			}
		};

		// The helper receives all seventeen listeners and builds its controls inside the inflated
		// view.
		filterContainer = new FilterFragmentHelper(activity,
				upForChangeListener, orientationChangeListener,
				bodyTypeChangeListener, temperamentChangeListener,
				sizeChangeListener, hivStatusChangeListener,
				heightChangeListener, drinkChangeListener,
				eyeColorChangeListener, roleChangeListener,
				personaChangeListener, bodyHairChangeListener,
				cutChangeListener, ethnicityChangeListener,
				outToChangeListener, smokeChangeListener,
				hairColorChangeListener);
		filterContainer.initializeFilterUI(view);
	}

	private void initializeAgeRangeBar() {

		ageRangeBar.setConnectingLineColor(activity.getResources().getColor(
				R.color.range_bar_connecting_line_color));
		// 84 ticks give indices 0 to 83, mapped to ages 17 to 100 by adding 17.
		ageRangeBar.setTickCount(84);
		ageRangeBar.setConnectingLineWeight(24f);
	}

	/**
	 * A null minimum or maximum means no limit and puts the thumb at the end of the bar. A stored
	 * minimum of 25 gives index 8; a maximum of 60 gives index 43.
	 */
	private void setAgeBarThumbValues() {
		if (filter.getAgeMin() == null) {
			ageLeftThumbIndex = 0;
			ageRangeBar.setLeftThumbText("17");
		} else {
			ageLeftThumbIndex = filter.getAgeMin() - 17;
			ageRangeBar.setLeftThumbText(filter.getAgeMin() + "");
		}

		if (filter.getAgeMax() == null) {
			ageRightThumbIndex = 83;
			ageRangeBar.setRightThumbText("100");

		} else {
			ageRightThumbIndex = filter.getAgeMax() - 17;
			ageRangeBar.setRightThumbText(filter.getAgeMax() + "");
		}

		ageRangeBar.setThumbIndices(ageLeftThumbIndex, ageRightThumbIndex);

	}

	private int locThumbIndex;
	private final int LocTickCountInKM = 24;
	private final int LocTickCountInMile = 15;

	private void setLocationThumbValues() {
	}

	/**
	 * Asks the server for city names matching the text and fills the suggestion list with the
	 * result; an error shows a toast.
	 */
	private void getLocationsBasedOnString(String location) {

		AppHttpRequest requestBuilder = AppRequestBuilder
				.getLocationsBasedOnString(location,
						new LocationResponseHandler(activity) {

							@Override
							public void onSuccess(String[] locations,
									Long serverTime) {

								ArrayList<String> locationList = new ArrayList<String>(
										Arrays.asList(locations));
								refreshLocationSearchAdapter(locationList);

							}

							@Override
							public void onError(ErrorObject errorObj) {
								activity.showToast("Error fetching locations");
							}
						});
		// Earlier searches still pending are cancelled, so only the latest text's results reach
		// the list.
		AppRestClient.getClient().cancelAll(GET_CITY_NAMES);
		AppRestClient.getClient().sendRequest(requestBuilder, GET_CITY_NAMES,
				500);
	}

	/**
	 * Normalises the result so the list is never empty: a null or empty result becomes one
	 * placeholder entry, and a blank first entry is replaced by the placeholder.
	 */
	private void refreshLocationSearchAdapter(List<String> list) {
		if ((list != null) && (list.size() > 0)) {
			if (list.get(0).trim().length() == 0) {
				list.set(0, activity.getString(R.string.no_location_found));
			}

		} else {
			if ((list == null) || (list.size() == 0)) {
				list = new ArrayList<>();
				list.add("");
			}

			list.set(0, activity.getString(R.string.no_location_found));
		}

		locAdapter = new LocationArrayAdapter(activity, list);
		locationListView.setAdapter(locAdapter);

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) locationListView
				.getLayoutParams();
		// The list is sized to its rows, up to five: three results give a three-row list, eight
		// give five rows with scrolling.
		if (locationListView.getAdapter().getCount() < 5) {
			param.height = Utils
					.getListViewHeightBasedOnChildren(locationListView,
							locationListView.getAdapter().getCount());
		} else {
			param.height = Utils.getListViewHeightBasedOnChildren(locationListView, 5);
		}
		locationListView.setLayoutParams(param);
		locationListView.refreshDrawableState();
	}

	/**
	 * Toggles wink against the filter's stored value. If isUserProfileActive() is false, the box
	 * is put back to its previous state and nothing is saved. isOuterView means the box passed in
	 * is not this fragment's own one, so the fragment's box is updated to match.
	 */
	public void manageWinkClick(CheckBox winkCheckBox, boolean isOuterView) {
		boolean isChecked = !filter.isWink();

		if (isUserProfileActive()) {
			filter.setWink(isChecked);
			winkCheckBox.setChecked(isChecked);
			if (isOuterView)
				this.winkCheckBox
						.setChecked(isChecked);

			saveFilterChanges();
		} else {
			winkCheckBox.setChecked(!isChecked);
			if (isOuterView)
				this.winkCheckBox
						.setChecked(isChecked ? false : true);
		}
	}

	/**
	 * Same toggle as wink, but with no profile check, so it always saves.
	 */
	public void manageHotClick(CheckBox hotCheckBox, boolean isOuterView) {
		boolean isChecked = !filter.isHot();
		filter.setHot(isChecked);
		hotCheckBox.setChecked(isChecked);
		if (isOuterView)
			this.hotCheckBox
					.setChecked(isChecked);
		saveFilterChanges();
	}

	public void manageFavClick(CheckBox favCheckBox, boolean isOuterView) {
		boolean isChecked = !filter.isFav();

		if (isUserProfileActive()) {
			filter.setFav(isChecked);
			favCheckBox.setChecked(isChecked);
			if (isOuterView)
				this.favCheckBox
						.setChecked(isChecked);

			saveFilterChanges();
		} else {
			favCheckBox.setChecked(!isChecked);
			if (isOuterView)
				this.favCheckBox
						.setChecked(isChecked ? false : true);
		}
	}

	/**
	 * Set when a new location is saved; animateDown broadcasts the location on close and clears
	 * the flag.
	 */
	private boolean locationChanged;

	/**
	 * Geocoding runs off the UI thread; the filter is updated in the task's onPostExecute.
	 */
	private void setLatLngInFilter(String location) {

		new GetLocationAsync(location).execute();
	}

	/**
	 * Thumb moves update the labels and the in-memory filter only; the filter is saved once, when
	 * the finger lifts from the bar.
	 */
	public void registerRangeBarListener() {
		ageRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onIndexChangeListener(RangeBar rangeBar,
					int leftThumbIndex, int rightThumbIndex) {
				ageLeftThumbIndex = leftThumbIndex;
				ageRightThumbIndex = rightThumbIndex;
				// Index to age: index 0 gives 17, index 83 gives 100.
				int ageMin = ageLeftThumbIndex + 17;
				int ageMax = ageRightThumbIndex + 17;
				rangeBar.setLeftThumbText(ageMin + "");
				rangeBar.setRightThumbText(ageMax + "");

				filter.setAgeMin(ageMin);
				filter.setAgeMax(ageMax);
			}
		});
		ageRangeBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					saveFilterChanges();
				}
				// Returning false lets the range bar still handle the touch itself.
				return false;
			}
		});
	}

	/**
	 * Binds the same views as initializeUI() from the given view, without attaching any listeners.
	 */
	private void initializeUI(View view) {
		slidePaneLayout = (LinearLayout) view
				.findViewById(R.id.fragment_filter_side_panel_layout);

		hideLocationCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_hide_location_checkbox);
		hideInactiveUsersCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_hide_inactive_checkbox);
		ageRangeBar = (RangeBar) view
				.findViewById(R.id.fragment_filter_age_range_bar);
		initializeAgeRangeBar();
		winkCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_wink_toggleButton);
		hotCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_hot_toggleButton);
		favCheckBox = (CheckBox) view
				.findViewById(R.id.fragment_filter_star_toggleButton);
		locationTextView = (TextView) view
				.findViewById(R.id.fragment_filter_location_textview);
		locationListView = (ListView) view
				.findViewById(R.id.fragment_filter_location_listview);

		currentLocationImageView = (ImageView) view
				.findViewById(R.id.fragment_filter_search_location_imageView);

		locationEditText = (EditText) view
				.findViewById(R.id.fragment_filter_location_editText);
		locationEditableLinearLayout = (LinearLayout) view
				.findViewById(R.id.fragment_filter_editable_layout);

		if (slidePaneLayout != null && isHideOptionView) {
			slidePaneLayout.setVisibility(View.GONE);
		} else {
			slidePaneLayout.setVisibility(View.VISIBLE);
		}

	}

	private void setUpFilterListeners() {

		// Falls back to an empty Filter when none is saved, and gives it metadata before the
		// helper reads it.
		filter = PreferenceKeeper.getFilter();

		if (filter == null) {

			filter = new Filter();
		}
		setValuesInUI();

		if (filter.getMetaData() == null) {
			filter.setMetaData(new FilterMetaData());
		}

		filterContainer.setFilterAdapter(filter);

	}

	private void setValuesInUI() {
		// A city name is shown only when one is stored and current location is off. If the
		// subscription has expired, a stored city is replaced by current location, which also
		// saves the filter.
		if (filter.isCurrentLoc() || filter.getCurrLoc() == null) {
			locationTextView.setText("Current Location");
		} else {
			if (AppUtil.isSubscriptionExpired()) {
				getCurrentLocation();
			} else
				locationTextView.setText(filter.getCurrLoc());
		}

		setAgeBarThumbValues();
		setLocationThumbValues();
		if (filter.getUserName() == null
				|| filter.getUserName().equalsIgnoreCase("")) {
			userNameCustomEditText.setText("");
		} else {
			userNameCustomEditText.setText(filter.getUserName());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_fragment_clear_all_textview:
			clearFilter();
			break;

		case R.id.fragment_filter_location_textview:
			// Editing the location needs getPm() to be true; a null or false value opens the
			// premium dialog instead.
			if (PreferenceKeeper.getProfile().getPm() == null
					|| !PreferenceKeeper.getProfile().getPm()) {
				activity.replaceFragment(
						R.id.activity_avid_base_no_footer_second_layout,
						"PREMIUM_SUB_DIALOG_FRAGMENT",
						"", new PremiumSubDialogFragment(), 0, 0, 0, 0, true,
						false);
			} else {
				// The drawer is expanded first so the editable location row is visible, then the
				// label is swapped for the edit field.
				if (getMyState() != DRAWER_FULL)
					animateUp(true);
				locationTextView.setVisibility(View.GONE);
				locationEditableLinearLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.fragment_filter_location_editText:
			locationEditText.setCursorVisible(true);
			break;
		case R.id.fragment_filter_search_location_imageView:
			getCurrentLocation();
			break;
		}
	}

	/**
	 * Only a non-default filter is reset: a new empty filter is saved, reloaded and pushed through
	 * init again, and the activity is told filtering is off. The keyboard is hidden in either
	 * case.
	 */
	private void clearFilter() {
		if (isFilterEnable()) {
			Filter filter = new Filter();
			filter.setMetaData(new FilterMetaData());
			PreferenceKeeper.saveFilter(filter);
			this.filter = PreferenceKeeper.getFilter();
			init();
			registerRangeBarListener();
			activity.manageFilterOption(false);
		}
		hideSoftKeyboard();
	}

	/**
	 * Switches the filter to the device location, saves it, and marks the location as changed so
	 * closing the drawer broadcasts it.
	 */
	private void getCurrentLocation() {
		filter.setCurrentLoc(true);
		filter.setCurrLoc("Current Location");
		setLocationInTextView("Current Location");
		saveFilterChanges();
		hideSoftKeyboard();
		locationChanged = true;
		PreferenceKeeper.setFilterLocationChanged(true);
	}

	/**
	 * Reverse-geocodes a point into "locality, admin area, country", skipping null parts without
	 * stray commas: a null locality gives "admin area, country". If all three are null, the
	 * address lines are joined instead. An IOException yields an empty buffer.
	 */
	private StringBuffer getLocationName(double latitude, double longitude) {
		if (geocoder == null) {
			geocoder = new Geocoder(activity, Locale.getDefault());
		}
		StringBuffer locationName = new StringBuffer();
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude,
					longitude, 1);

			Address address = addresses.get(0);
			if (address.getLocality() != null) {
				locationName.append(address.getLocality());
			}

			if (address.getAdminArea() != null) {
				if (locationName.length() > 0) {
					locationName.append(", ");
				}
				locationName.append(address.getAdminArea());
			}

			if (address.getCountryName() != null) {
				if (locationName.length() > 0) {
					locationName.append(", ");
				}
				locationName.append(address.getCountryName());
			}

			if (locationName.length() == 0) {
				int maxLineAddress = addresses.get(0).getMaxAddressLineIndex();
				for (int i = 0; i < maxLineAddress; i++) {
					locationName.append(addresses.get(0).getAddressLine(i)).append("\n");
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return locationName;
	}

	/**
	 * Returns the location row to display mode with the given text, and empties and shrinks the
	 * suggestion list if one was shown.
	 */
	private void setLocationInTextView(String item) {

		locationTextView.setText(item);
		locationTextView.setVisibility(View.VISIBLE);
		locationEditableLinearLayout.setVisibility(View.GONE);
		if (locAdapter != null) {
			locAdapter.clear();
			locationEditText.setText("");
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) locationListView
					.getLayoutParams();
			param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			locationListView.setLayoutParams(param);
			locationListView.refreshDrawableState();
		}

	}

	public Filter getFilter() {
		return filter;
	}

	/**
	 * Past 40 percent of the slide the side panel is pinned to the bottom, otherwise to the top.
	 * -1 sets a RelativeLayout rule and 0 removes it, so only one of each opposing pair is active.
	 * The horizontal side follows the hand preference.
	 */
	public void onFilterPanelSlide(View panel, float slideOffset) {
		try {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidePaneLayout
					.getLayoutParams();

			if (slideOffset > 0.4) {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			}
			if (PreferenceKeeper.getInstance().isLeftHandPrefrence()) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			}
			slidePaneLayout.setLayoutParams(params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Syncs the three side checkboxes from the current filter without saving.
	 */
	private void manageSideOptionSelection() {
		Filter filter = getFilter();
		winkCheckBox.setChecked(filter.isWink());
		hotCheckBox.setChecked(filter.isHot());
		favCheckBox.setChecked(filter.isFav());
	}

	/**
	 * Looks up the chosen city name with the platform Geocoder and applies the first match to the
	 * filter.
	 */
	private class GetLocationAsync extends AsyncTask<Void, Void, Address> {

		private final String location;

		public GetLocationAsync(String location) {
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			showProgressBarApi(null);
			// A new geocoder is created before each run, on the UI thread, for the background step
			// to use.
			geocoder = new Geocoder(activity, Locale.getDefault());
		}

		Geocoder geocoder;

		@Override
		protected Address doInBackground(Void... params) {

			Address address;

			try {
				List<Address> addresses = geocoder.getFromLocationName(
						location, 1);
				// No match or an IOException both give null, which onPostExecute treats as
				// failure.
				address = (addresses != null && addresses.size() > 0) ? addresses.get(0) : null;
			} catch (IOException e) {
				e.printStackTrace();
				address = null;
			}
			return address;
		}

		@Override
		protected void onPostExecute(Address address) {
			hideProgressBarApi();
			if (address != null) {
				locationTextView.setText(location);
				filter.setCurrLoc(location);
				locationTextView.setVisibility(View.VISIBLE);
				locationEditableLinearLayout.setVisibility(View.GONE);
				// On success the city's coordinates replace the device location, and current
				// location is turned off.
				filter.setLat(address.getLatitude());
				filter.setLng(address.getLongitude());
				filter.setCurrentLoc(false);
				saveFilterChanges();

				locationChanged = true;
				PreferenceKeeper.setFilterLocationChanged(true);

			}
			else {
				// On failure the label falls back to the last saved location; the filter is still
				// saved, which also refreshes the activity's filter state.
				showToast("Could not get location for this city.");
				if (filter.isCurrentLoc() || filter.getCurrLoc() == null) {
					locationTextView.setText("Current Location");
				} else {

					locationTextView.setText(filter.getCurrLoc());
				}
				saveFilterChanges();
				locationTextView.setVisibility(View.VISIBLE);
				locationEditableLinearLayout.setVisibility(View.GONE);

			}
		}
	}

	public void unregisterRangeBarListener() {
		ageRangeBar.setOnRangeBarChangeListener(null);
	}

	/**
	 * Detaches the favourite and wink click handlers; the checkboxes keep their current checked
	 * state.
	 */
	public void unregisterFavWink() {
		favCheckBox.setOnClickListener(null);
		winkCheckBox.setOnClickListener(null);
	}

	@Override
	public void animateDown() {
		// The keyboard listener stays off during the close animation and is restored on the last
		// frame.
		hideSoftKeyboard();
		activity.setKeyboardOpenCloseListener(null);
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}

		final ViewGroup.LayoutParams params = container.getLayoutParams();

		final int from = params.height;
		// Closing from above half height first turns the location row back into a label, so an
		// unfinished search is dropped.
		if (from > defaultHeight) {

			if (!filter.isCurrentLoc() && filter.getCurrLoc() != null) {
				setLocationInTextView(filter.getCurrLoc());
			} else {
				setLocationInTextView("Current Location");
			}
		}
		final int to = 0;

		setiAmOpen(false);
		slidePaneLayout.setVisibility(View.INVISIBLE);
		// Same frame-driven height animation as animateUp, down to zero: from 900 at input 0.25
		// gives 675.
		container.animate().setDuration(300)
				.setInterpolator(new TimeInterpolator() {

					@Override
					public float getInterpolation(float input) {
						params.height = (int) (from - (from - to) * input);
						container.setLayoutParams(params);
						container.requestLayout();
						if (input == 1) {
							activity.setKeyboardOpenCloseListener(keyboardOpenCloseListener);
							if (to == 0) {
								// Broadcasts are sent only when the drawer is fully closed: the
								// location is taken from the saved filter, and a filter change
								// uses the in-memory filter's flag.
								if (locationChanged) {
									locationChanged = false;
									Filter filter = PreferenceKeeper
											.getFilter();
									BroadCastManager
											.getInstance()
											.updateLocation(filter.getLat(),
													filter.getLng());
								}
								if (filter.isFilterChanged()) {
									BroadCastManager.getInstance()
											.updateFilterChanged();
								}

								setMyState(DRAWER_CLOSED);
								setiAmOpen(false);
								manageScrollViewAnimation();
							} else {
								setMyState(DRAWER_HALF);
							}

							stateChangeListener.stateChanged(state);
						}
						return 0;
					}
				}).start();
	}

	private boolean iAmOpen = false;

	public boolean isiAmOpen() {
		return iAmOpen;
	}

	public void setiAmOpen(boolean iAmOpen) {
		this.iAmOpen = iAmOpen;
	}

	/**
	 * The range bar listener is tied to onStart and onStop, so thumb moves are not applied while
	 * the fragment is stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerRangeBarListener();
	}

	@Override
	public void onStop() {
		unregisterRangeBarListener();
		super.onStop();
	}

	/**
	 * The location fields are copied from the user's filter into the baseline, so coordinates
	 * never count as a change and "Current Location" matches by itself; a named city is compared
	 * against null, so it makes the filter count as non-default. All other fields are compared
	 * through their toString output.
	 */
	private boolean isFilterEnable() {

		if (filter.getCurrLoc() != null
				&& filter.getCurrLoc().equalsIgnoreCase("Current Location"))
			newFilter.setCurrLoc("Current Location");
		else
			newFilter.setCurrLoc(null);

		newFilter.setLat(filter.getLat());
		newFilter.setLng(filter.getLng());
		return (!filter.toString().equals(newFilter.toString()));
	}
}
