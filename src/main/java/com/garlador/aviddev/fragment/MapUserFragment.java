/*
 * Shows other users on a map, together with a marker for the user's own position, a clustered
 * layer of profile markers, a filter drawer and a profile drawer that slide over the map. Every
 * camera move goes through one listener. It clamps zoom to 10–17, swaps the user's own position
 * between a separate marker and a cluster item, and passes the visible rectangle to
 * MapUserFragmentHelper.fireApi. User lists given to saveUsers are stored in the database by an
 * AsyncTask, which then rebuilds the cluster layer from the users inside the helper's rectangle.
 * Order matters: onViewCreated builds the views, the map and the cluster manager; onResume then
 * places the camera and registers broadcast listeners, and onPause unregisters them while saving
 * the camera and the hidden flag. Marker icons are built from profile pictures that load
 * asynchronously, each with a small badge chosen from the profile's dnd, hot and IsFav flags.
 */
package com.garlador.aviddev.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.alert_dialogs.LocationAlertDialog;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.FilterTagHelper;
import com.garlador.aviddev.fragment.helper.MapUserFragmentHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IFilterBackPress;
import com.garlador.aviddev.intrface.OnHotIconClick;
import com.garlador.aviddev.intrface.RoundBitMapListener;
import com.garlador.aviddev.marker.FilterManager;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.notifier.AppBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.UpdateLocationChangedListener;
import com.garlador.aviddev.subfragment.ConfirmFlameToggleFragment;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.DeviceUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.RoundedImage;
import com.garlador.aviddev.view.FixHeightScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@SuppressLint("ValidFragment")
public class MapUserFragment extends AvidBaseFragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, ClusterManager.OnClusterClickListener<Profile>, ClusterManager.OnClusterItemClickListener<Profile>, FilterManager, IFilterBackPress {
    private static final String LOG_TAG = MapUserFragment.class.getSimpleName();
    /**
     * Minimum gap between getNearUsers calls for non-premium users in onResume: 15 × 60 × 1000 =
     * 900000 ms, which is fifteen minutes.
     */
    private static final long TIMEOUT = 15 * 60 * 1000;//in millisecond
    /**
     * Time of the last getNearUsers call, where 0 means no call yet. Because it is static, every
     * instance of this fragment in the process shares it, and it outlives a recreated fragment.
     */
    private static long currentTime = 0;
    private GoogleMap mGoogleMap;
    private MapView mapView;
    private AppBroadcastListener eventListener;
    private UpdateLocationChangedListener updateLocationEventListener;
    private View parentViewOfThisFragment;
    private LinearLayout filterLinearLayout;
    private FragmentManager fm;
    private FilterDrawerFragment filterDrawerFragment;
    private UserProfileFragment userProflieFragment;
    private LinearLayout map_glass_panel;
    /**
     * Separate marker for the user's own position. It is null while that position is drawn as
     * dummyProfileForCluster inside the cluster layer, and before the first marker is built.
     */
    private Marker myLocationMarker;
    private Profile myProfile;
    private CameraPosition lastCameraPosition;
    private PreferenceKeeper prefs;
    /**
     * Set when the filter button is pressed while the profile drawer is up. The drawer's state-0
     * callback in getUserProfileFragment then opens the filter drawer and clears this flag.
     */
    private boolean filterClickedActionPEnding;
    private ImageView hotImageView;
    /**
     * Last device fix from LocationManager. addMyMarker overwrites its latitude and longitude with
     * the filter position whenever the filter is not on the current location.
     */
    public Location myCoordinates;
    private ImageView mapImageView;
    private Bitmap starIcnBitMap;
    private Bitmap hotIcnBitMap;
    private Bitmap dndIcnBitMap;
    /**
     * Stays false until onResume reads a non-null pm value from the saved profile. It decides
     * whether profile taps and near-user calls are limited.
     */
    private boolean isPremiumUser;
    private MapUserFragmentHelper mapUserFragmentHelper;
    /**
     * One-shot camera target set through setLaunchCoordinates. onResume moves there at zoom 17 and
     * then clears it, so it outranks every other start position exactly once.
     */
    private LatLng launchCoordinates;
    /**
     * True while the user's own position is drawn as a cluster item rather than as
     * myLocationMarker. The camera listener sets it below zoom 17 and clears it at exactly 17;
     * onResume resets it to false and onPause stores it.
     */
    private boolean isHidden;
    private AvidFragmentBaseActivity activity;
    /**
     * The user's own profile object, added to the cluster manager while isHidden is set so that
     * its position can be grouped with other users. onResume sets it from the saved profile.
     */
    private Profile dummyProfileForCluster;
    /**
     * Makes the first visible-region lookup also show users already in the database, before any
     * network reply arrives.
     */
    private boolean isFirstMapLoad = true;
    private RoundedImage roundedImage = null;
    /**
     * Rendered single-user markers keyed by profile id. onClusterItemRendered fills it; entries go
     * when their profile joins a cluster or when the whole layer is rebuilt. openProfileDrawer
     * looks markers up here to restyle them.
     */
    private HashMap<String, Marker> markerIdMap = new HashMap<String, Marker>();
    /**
     * Profile whose marker is drawn in the selected style while its drawer is open. Its marker is
     * restyled back when another profile is picked or when the drawer reaches state 0.
     */
    private Profile purpleProfile;
    private OnHotIconClick onHotIconClick;
    private LocationAlertDialog locationDialogFragment;
    private ClusterManager<Profile> mClusterManager;
    /**
     * List handed over by saveUsers, then read and cleared by the background task.
     */
    private List<Profile> usersToSave;
    private ClusterUserFragment clusterUserFragment;
    /**
     * Passed to fireApi along with the visible rectangle. It is set true around lookups from
     * onResume and from filter broadcasts, and set back to false after each camera change.
     */
    private boolean forceApi;
    /**
     * True between onResume and onStop. While it is false, a filter press goes to the open cluster
     * user list instead of to this map's drawer.
     */
    private boolean isMapScreenVisible = true;
    private static final String FILTER_FRAGMENT_TAG = "ftag";
    private static final String PROFILE_FRAGMENT_TAG = "ptag";

    @SuppressLint("ValidFragment")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();
        // Filter-change broadcast: forces a fresh lookup for the visible area, then rebuilds the
        // filter tag row so that it shows the new filter.
        eventListener = new AppBroadcastListener() {

            @Override
            public void handleEvent(Context context, Intent intent) {
                // findNewUsersNearBy reads forceApi synchronously, so the flag is true for this
                // one call only.
                setForceApi(true);
                findNewUsersNearBy();
                setForceApi(false);
                FilterTagHelper filterTagHelper = new FilterTagHelper(activity, filterLinearLayout);
                filterTagHelper.setUpAdapter();
            }
        };

        // Location broadcast: moves the user's own position, either as the cluster item when
        // hidden or as the separate marker. If a filter-location change is pending, the camera
        // follows it.
        updateLocationEventListener = new UpdateLocationChangedListener() {

            @Override
            public void updateLocation(double lat, double lng) {

                Profile profile = PreferenceKeeper.getProfile();
                // Pos is filled field by field here; elsewhere its constructor takes longitude
                // first, then latitude.
                Pos pos = new Pos();
                pos.setLat(lat);
                pos.setLng(lng);
                profile.setPos(pos);
                // When hidden, the item is removed, moved and added again, and cluster() runs so
                // that the grouping reflects the new position.
                if (isHidden) {
                    if (myLocationMarker != null) {
                        myLocationMarker.remove();
                        myLocationMarker = null;
                    }
                    mClusterManager.removeItem(dummyProfileForCluster);
                    if (dummyProfileForCluster != null) {
                        dummyProfileForCluster.setPos(pos);
                    }

                    mClusterManager.addItem(dummyProfileForCluster);
                    mClusterManager.cluster();

                } else {

                    if (myLocationMarker != null) {
                        myLocationMarker.setPosition(new LatLng(profile.getPos().getLat(), profile.getPos().getLng()));
                    } else {
                        addMyMarker(profile, profile.getPos(), true);
                    }
                }

                if (dummyProfileForCluster != null) {
                    dummyProfileForCluster.setPos(pos);
                }
                // The flag is consumed here so the jump happens only once. The cluster item and
                // the camera go to the filter's position, not to the reported one, at zoom 17.
                if (PreferenceKeeper.getFilterLocationChanged()) {
                    PreferenceKeeper.setFilterLocationChanged(false);
                    Filter filter = PreferenceKeeper.getFilter();
                    dummyProfileForCluster.setPos(new Pos(filter.getLng(), filter.getLat()));
                    moveCamera(new LatLng(filter.getLat(), filter.getLng()), 17);
                }
            }
        };

        prefs = PreferenceKeeper.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentViewOfThisFragment = inflater.inflate(R.layout.fragment_map, container, false);
        return parentViewOfThisFragment;
    }

    /**
     * Called when the fragment is attached to an activity
     *
     * @param activity The activity that this fragment will be attached to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host activity is an AvidFragmentBaseActivity. Every later step that
        // needs activity views or resources goes through this field.
        this.activity = (AvidFragmentBaseActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters. initViewControls finds mapView and calls its onCreate, then
        // checkGooglePlayService builds mGoogleMap from it, and setUpClusterer needs that map, so
        // the cluster manager comes last.
        initViewControls();
        initialComponents();
        initialBitmapComponets();
        checkGooglePlayService();
        // The helper is created after mapSetUp but before onResume, where addMyMarker first uses
        // it to draw marker icons.
        mapUserFragmentHelper = new MapUserFragmentHelper(getActivity(), this);
        setOtherListener();
        setUpClusterer();
        // The help overlay appears only once, because the preference is set right after the
        // background is drawn. The hot icon stays hidden until the first touch.
        if (!prefs.isHelpScreensMap()) {

            // DeviceUtil chooses between two overlay image sets, and the handedness preference
            // picks the left or right image within each set.
            if (DeviceUtil.isNexus5()) {
                helpScreenForNexus5();
            } else {
                normalHelpScreen();
            }

            prefs.setHelpScreensMap(true);
            hotImageView.setVisibility(View.INVISIBLE);
        }

        // Any touch on the overlay root clears its background and shows the hot icon. Returning
        // false lets the touch carry on to the views below.
        activity.findViewById(R.id.activity_avid_base_no_footer).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundColor(Color.TRANSPARENT);
                hotImageView.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // Filter tags are built once here, and again on each filter broadcast.
        FilterTagHelper filterTagHelper = new FilterTagHelper(activity, filterLinearLayout);
        filterTagHelper.setUpAdapter();


    }

    private void helpScreenForNexus5() {
        if (prefs.isLeftHandPrefrence()) {
            activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.bg_trans_left_n5);
        } else {
            activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.bg_trans_right_n5);
        }
    }

    private void normalHelpScreen() {
        if (prefs.isLeftHandPrefrence()) {
            activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_map_left);
        } else {
            activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_map);
        }
    }

    @Override
    public void onResume() {
        // Set before super, so that filter-press routing sees the map as visible from the start of
        // the resume.
        isMapScreenVisible = true;
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }


        // The first lookup after a resume is forced and is marked as the helper's first call.
        setForceApi(true);
        mapUserFragmentHelper.setIsFirstApiCall(true);
        myProfile = PreferenceKeeper.getProfile();
        dummyProfileForCluster = myProfile;
        // The user's own marker is drawn from the saved profile before the camera moves.
        addMyMarker(myProfile, myProfile.getPos(), true);

        isHidden = PreferenceKeeper.getHiddenFlag();
        Filter filter = PreferenceKeeper.getFilter();
        boolean isFirstRun = PreferenceKeeper.getFirstRunFlag();

        lastCameraPosition = PreferenceKeeper.getLastLocation();
        // The camera start is the first match in this order: launch coordinates; the filter
        // position, on a first run with a pinned filter or after a filter-location change; the
        // saved camera; the fixed default when no position is known at all; the profile position;
        // the device location. Example: on a first run with a pinned filter, the saved camera is
        // skipped and both flags are cleared.
        if (launchCoordinates != null) {
            moveCamera(new LatLng(launchCoordinates.latitude, launchCoordinates.longitude), 17);
            launchCoordinates = null;
        } else if ((!filter.isCurrentLoc() && isFirstRun) || PreferenceKeeper.getFilterLocationChanged()) {
            PreferenceKeeper.setFirstRunFlag(false);
            PreferenceKeeper.setFilterLocationChanged(false);
            moveCamera(new LatLng(filter.getLat(), filter.getLng()), 17);
        } else if (lastCameraPosition != null) {
            moveCamera(lastCameraPosition.target, lastCameraPosition.zoom);
        } else if (myProfile.getPos() == null && myCoordinates == null) {
            Pos p = AppUtil.getSanfranciscoPos();
            moveCamera(new LatLng(p.getLat(), p.getLng()), 17);
        } else if (myProfile.getPos() != null) {
            moveCamera(new LatLng(myProfile.getPos().getLat(), myProfile.getPos().getLng()), 17);
        } else if (myCoordinates != null) {
            moveCamera(new LatLng(myCoordinates.getLatitude(), myCoordinates.getLongitude()), 17);
        }
        // Registered here and unregistered in onPause, so broadcasts reach the map only while it
        // is resumed.
        BroadCastManager.getInstance().listenForFilterChange(eventListener);
        BroadCastManager.getInstance().listenForupdateLocation(updateLocationEventListener);
        myProfile = PreferenceKeeper.getProfile();

        // A null pm leaves isPremiumUser at its previous value.
        if (myProfile.getPm() != null) {
            isPremiumUser = myProfile.getPm();
        }

        // Near-user throttle for non-premium users. Example: a resume at minute 0 calls
        // getNearUsers and stores the time; a resume at minute 10 does nothing; a resume at minute
        // 16 calls again and starts a new 15-minute window.
        if (!isPremiumUser) {
            if (currentTime == 0) {

                currentTime = System.currentTimeMillis();
                mapUserFragmentHelper.getNearUsers(myProfile.getLat(), myProfile.getLng());
            } else {
                long newTime = System.currentTimeMillis();
                if ((newTime - currentTime) >= TIMEOUT) { // 15 min time out for
                    // calling my near
                    // user
                    currentTime = newTime;
                    mapUserFragmentHelper.getNearUsers(myProfile.getLat(), myProfile.getLng());
                }
            }
        }
        // Whatever hidden flag was stored, onResume ends with the user's own position treated as a
        // separate marker, matching the marker drawn above.
        isHidden = false;

        if (isPopToBeShown()) {
            activity.setTranslucentBackground();
            activity.showCreateAccountPopUp();
        }
    }

    @Override
    public boolean isFilterDrawerMode() {
        return true;

    }

    /**
     * Decodes the three badge bitmaps up front. Each getter also runs its decoder lazily if the
     * field was left null.
     */
    private void initialBitmapComponets() {
        try {
            initiaSmallHotIconBitmap();
            initiaSmallStarIconBitmap();
            initiaSmallDndIconBitmap();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void initialComponents() {
        roundedImage = RoundedImage.getInstance();
    }

    private void initViewControls() {
        mapView = (MapView) parentViewOfThisFragment.findViewById(R.id.fragment_google_map);
        hotImageView = (ImageView) parentViewOfThisFragment.findViewById(R.id.iv_fragment_map_hot);
        ImageView gpsImageView = (ImageView) parentViewOfThisFragment.findViewById(R.id.iv_fragment_map_gps);
        map_glass_panel = (LinearLayout) parentViewOfThisFragment.findViewById(R.id.map_glass_panel);

        hotImageView.setOnClickListener(this);
        gpsImageView.setOnClickListener(this);
        // The MapView must receive onCreate before getMap is called in mapSetUp. A null bundle
        // means no saved map state is restored.
        mapView.onCreate(null);
        filterLinearLayout = (LinearLayout) parentViewOfThisFragment.findViewById(R.id.layout_filter_tag_root_layout);
        FixHeightScrollView filterScrollView = (FixHeightScrollView) parentViewOfThisFragment.findViewById(R.id.layout_filter_tag_scrollview_layout);
        // The filter tag scroll view is capped at a third of the screen height. Example: a 1920 px
        // screen gives (int)(1920 × 0.33) = 633 px.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        filterScrollView.setMaxHeight((int) (height * 0.33));
        manageHotIconSelection();
        // The glass panel sits over the map while a drawer is up. Tapping it collapses any drawer
        // whose state is not 0.
        map_glass_panel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (userProflieFragment != null) {
                    if (userProflieFragment.getMyState() != 0) {
                        userProflieFragment.animateDown();
                    }
                }
                if (filterDrawerFragment != null) {
                    if (filterDrawerFragment.getMyState() != 0) {
                        filterDrawerFragment.animateDown();
                    }
                }
            }
        });
    }

    /**
     * The hot button's selected state mirrors the saved profile's hot flag; a null flag counts as
     * not hot.
     */
    private void manageHotIconSelection() {

        Profile profile = PreferenceKeeper.getProfile();
        if (profile.getHot() != null && profile.getHot()) {
            hotImageView.setSelected(true);
        } else {
            hotImageView.setSelected(false);
        }
    }

    /**
     * Sets up the map if Google Play services are available, otherwise closes
     * the activity and opens the Play Store page to update them.
     */
    private void checkGooglePlayService() {
        // If MapsInitializer throws, checkPlayServices runs once in the catch block, and runs
        // again below, where its result decides the path.
        try {
            // Initialises the MapsInitializer
            MapsInitializer.initialize(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
            checkPlayServices();
        }

        // On success the map is built. Otherwise the user sees a short centred toast, the activity
        // finishes, and the store page for Play services opens.
        if (checkPlayServices()) {
            mapSetUp();
        } else {

            Toast toast = Toast.makeText(getActivity(), "Please update google play services", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            getActivity().finish();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=en"));
            startActivity(i);
        }

    }

    /**
     * Fixed fallback view at zoom 17. mapSetUp uses it when no location source is usable and the
     * profile has no position.
     */
    private void setDefaultLocation() {

        LatLng myCurrentLocation = new LatLng(AppUtil.getSanfranciscoPos().getLat(), AppUtil.getSanfranciscoPos().getLng());

        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myCurrentLocation, 17));

    }

    /**
     * Initialises the map and its listeners. Falls back to the default
     * location when no location is available, and requests the last known
     * location when the profile has no position yet.
     */
    private void mapSetUp() {

        // Nothing is built when mapView is missing or getMap returns null; mGoogleMap then stays
        // null.
        if (mapView != null) {
            MapsInitializer.initialize(activity);
            @SuppressWarnings("unused")
            GoogleMapOptions options = new GoogleMapOptions().zOrderOnTop(true);
            mGoogleMap = mapView.getMap();
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(false);

                Profile profile = PreferenceKeeper.getProfile();
                // Early return: with no usable location and no saved position, the camera goes to
                // the default, and the map type, zoom controls and listeners below are not set.
                if (!checkAndManageLocationHandler() && profile.getPos() == null) {
                    setDefaultLocation();
                    return;
                }
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.setOnMarkerClickListener(this);
                mGoogleMap.setOnCameraChangeListener(this);
                if (profile.getPos() == null) {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    // Passing false as enabledOnly lets getBestProvider name a disabled provider
                    // too.
                    String provider = locationManager.getBestProvider(new Criteria(), false);
                    myCoordinates = locationManager.getLastKnownLocation(provider);
                    // A cached fix is saved at once. Without one, updates are requested with 0 ms
                    // and 0 m minimums, so every fix is delivered until onDestroyView removes the
                    // listener.
                    if (myCoordinates != null) {
                        PreferenceKeeper.setLocation(new Pos(myCoordinates.getLongitude(), myCoordinates.getLatitude()));

                    } else {
                        myLocationListener = new MyLocationListener();
                        locationManager.requestLocationUpdates(provider, 0, 0, myLocationListener);
                    }
                }

            }
        }

    }

    /**
     * Kept so that onDestroyView can remove the updates it requested.
     */
    private MyLocationListener myLocationListener;

    /**
     * Instant, unanimated move; mGoogleMap must already have been set by mapSetUp.
     */
    public void moveCamera(LatLng lt, float zoom) {
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lt, zoom));
    }

    /**
     * Receives the fixes requested in mapSetUp. It stores each fix and saves it as a Pos built
     * longitude first. It then moves the user's own marker, or builds one through
     * setMyProfileMarker if none exists.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            myCoordinates = location;
            if (myLocationMarker != null) {
                myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                PreferenceKeeper.setLocation(new Pos(myCoordinates.getLongitude(), myCoordinates.getLatitude()));
            } else {
                PreferenceKeeper.setLocation(new Pos(myCoordinates.getLongitude(), myCoordinates.getLatitude()));
                setMyProfileMarker();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Options object shared by addMyMarker and its asynchronous callbacks. Each callback sets icon
     * and position on whatever object the field holds when it runs, then adds the marker.
     */
    private MarkerOptions markerOption = null;

    /**
     * set the default user marker
     */
    public void addMyMarker(final Profile profile, final Pos pos, final boolean isMyProfile) {

        try {

            // A filter away from the current location wins. Its coordinates are written into the
            // given Pos object itself and into myCoordinates, so a caller that passes
            // profile.getPos() sees that Pos changed.
            Filter filter = PreferenceKeeper.getFilter();
            if (!filter.isCurrentLoc()) {

                pos.setLat(filter.getLat());
                pos.setLng(filter.getLng());
                if (myCoordinates != null) {
                    myCoordinates.setLatitude(pos.getLat());
                    myCoordinates.setLongitude(pos.getLng());
                }
            }

            // Without primary media the round logo serves as the picture. With primary media, the
            // picture is loaded through Volley first.
            if (profile.getPrimaryMedia() == null) {

                // The user's own marker uses pos, falling back to the profile's position. It is
                // drawn with no badge, since getSmallIcon(-1) returns null, and with status 2. The
                // old marker is removed before the new one is added, so only one own marker
                // exists.
                if (isMyProfile) {
                    if (pos == null && profile.getPos() != null) {
                        markerOption = new MarkerOptions().position(new LatLng(profile.getPos().getLat(), profile.getPos().getLng()));
                    } else if (pos == null) {
                        return;
                    } else {

                        markerOption = new MarkerOptions().position(new LatLng(pos.getLat(), pos.getLng()));

                    }

                    Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mc_logo_round);
                    Bitmap finalBitmap = mapUserFragmentHelper.getUserMarkerImage(activity, imageBitmap, getSmallIcon(-1), 2);
                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                    if (myLocationMarker != null) {
                        myLocationMarker.remove();
                        myLocationMarker = null;
                    }
                    myLocationMarker = mGoogleMap.addMarker(markerOption);
                    // onMarkerClick recognises the user's own marker by this MYPROFILE title.
                    myLocationMarker.setTitle("MYPROFILE");
                    myLocationMarker.hideInfoWindow();

                } else {
                    // Another user's profile without a position is given the fixed default
                    // position, which changes that Profile object.
                    if (profile.getPos() == null) {
                        profile.setPos(AppUtil.getSanfranciscoPos());
                    }
                    final LatLng latLong = new LatLng(profile.getPos().getLat(), profile.getPos().getLng());
                    // RoundedImage builds the icon asynchronously with the priority badge and the
                    // online status. The marker is added only in LoadingComplete; a failure is
                    // only logged.
                    roundedImage.getFinalBitmap(getActivity(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.mc_logo_round), getSmallIcon(
                            getPriorityBasedIcon(profile)
                    ), getUserStatus(profile), profile, new RoundBitMapListener() {

                        @Override
                        public void LoadingFailed(Object myMapData) {
                            Logger.INFO(LOG_TAG, "Bitmap load failed", null);

                        }

                        @Override
                        public void LoadingComplete(Object myMapData, Bitmap myBitmap) {
                            markerOption.icon(BitmapDescriptorFactory.fromBitmap(myBitmap));
                            markerOption.position(latLong);
                            if (myLocationMarker != null) {
                                myLocationMarker.remove();
                                myLocationMarker = null;
                            }
                            myLocationMarker = mGoogleMap.addMarker(markerOption);

                        }
                    });

                }
            } else {
                // Volley's ImageLoader can answer at once with an empty container before the real
                // bitmap arrives. onResponse therefore draws only when there is a bitmap and the
                // fragment is still attached.
                AppRestClient.getImageLoader().get(ViewUtil.getUrl(getMarkerView(), profile.getPrimaryPic()), new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null && getActivity() != null) {
                            Bitmap imageBitmap = response.getBitmap();
                            // The user's own profile gets its priority badge on this path, whereas
                            // the logo path above passes -1.
                            if (isMyProfile) {
                                if (pos == null && profile.getPos() != null) {
                                    markerOption = new MarkerOptions().position(new LatLng(profile.getPos().getLat(), profile.getPos().getLng()));
                                } else if (pos == null) {
                                    return;
                                } else {

                                    markerOption = new MarkerOptions().position(new LatLng(pos.getLat(), pos.getLng()));

                                }

                                Bitmap finalBitmap = mapUserFragmentHelper.getUserMarkerImage(activity, imageBitmap, getSmallIcon(getPriorityBasedIcon(profile)),
                                        2);
                                markerOption.icon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                                if (myLocationMarker != null) {
                                    myLocationMarker.remove();
                                    myLocationMarker = null;
                                }

                                myLocationMarker = mGoogleMap.addMarker(markerOption);
                                myLocationMarker.setTitle("MYPROFILE");
                            } else {
                                final LatLng latLong = new LatLng(profile.getPos().getLat(), profile.getPos().getLng());
                                roundedImage.getFinalBitmap(getActivity(), imageBitmap, getSmallIcon(getPriorityBasedIcon(profile)), getUserStatus(profile), profile,
                                        new RoundBitMapListener() {

                                            @Override
                                            public void LoadingFailed(Object myMapData) {
                                                Logger.INFO(LOG_TAG, "Bitmap load failed", null);

                                            }

                                            @Override
                                            public void LoadingComplete(Object myMapData, Bitmap myBitmap) {
                                                markerOption.icon(BitmapDescriptorFactory.fromBitmap(myBitmap));
                                                markerOption.position(latLong);
                                                if (myLocationMarker != null) {
                                                    myLocationMarker.remove();
                                                    myLocationMarker = null;
                                                }

                                                myLocationMarker = mGoogleMap.addMarker(markerOption);

                                            }
                                        });
                            }
                        }
                    }

                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------
    // Inner
    // classes--------------------------------------------------------------------
    public class CustomClusterRenderer extends DefaultClusterRenderer<Profile> {
        /**
         * Renders the user clusters. Groups of two or more profiles become a numbered circle;
         * single profiles become picture markers registered in markerIdMap. The icon generator
         * draws a square text view on a two-layer oval background.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(MapUserFragment.this.getActivity());
        /**
         * shouldRenderAsCluster compares with >, so a group of 1 is drawn as a single marker and
         * any group of 2 or more as a cluster.
         */
        private static final int MIN_CLUSTER_SIZE = 1;
        /**
         * Cluster icons, cached by the key that getBucket returns.
         */
        private SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();
        private ShapeDrawable mColoredCircleBackground;
        /**
         * Screen density, used to turn dp into px.
         */
        private final float mDensity = MapUserFragment.this.getActivity().getResources().getDisplayMetrics().density;

        public CustomClusterRenderer() {
            super(MapUserFragment.this.getActivity(), mGoogleMap, mClusterManager);
            mIconGenerator.setContentView(makeSquareTextView(MapUserFragment.this.getActivity()));
            mIconGenerator.setTextAppearance(R.style.ClusterIcon_TextAppearance);
            mIconGenerator.setBackground(makeClusterBackground());
        }

        private SquareTextView makeSquareTextView(Context context) {
            SquareTextView squareTextView = new SquareTextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            squareTextView.setLayoutParams(layoutParams);
            squareTextView.setId(R.id.text);
            // 12 dp of padding on each side; at density 2.0 that is 24 px.
            int twelveDpi = (int) (12 * mDensity);
            squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
            return squareTextView;
        }

        private LayerDrawable makeClusterBackground() {
            // The outline layer is a half-transparent white oval. The coloured oval sits on top of
            // it, inset by a 3 dp stroke, so a ring shows around it; at density 2.0 the inset is 6
            // px.
            mColoredCircleBackground = new ShapeDrawable(new OvalShape());
            ShapeDrawable outline = new ShapeDrawable(new OvalShape());
            outline.getPaint().setColor(0x80ffffff); // Transparent white.
            LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});
            int strokeWidth = (int) (mDensity * 3);
            background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
            return background;
        }

        private int getColor() {
            return Color.rgb(66, 164, 213);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<Profile> cluster) {
            return cluster.getSize() > MIN_CLUSTER_SIZE;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Profile> cluster, MarkerOptions markerOptions) {
            // Draw multiple people.
            // Note: this method runs on the UI thread. Don't spend too much
            // time in here.
            super.onBeforeClusterRendered(cluster, markerOptions);

            // getBucket can map different sizes to one key, so a cached icon may show the count of
            // another cluster in the same bucket. onClusterRendered then redraws the icon with
            // this cluster's exact size.
            int bucket = getBucket(cluster);
            BitmapDescriptor descriptor = mIcons.get(bucket);
            if (descriptor == null) {
                // The colour must be set before makeIcon, which draws the background as it is at
                // that moment.
                mColoredCircleBackground.getPaint().setColor(getColor());
                descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(String.valueOf(cluster.getSize())));
                mIcons.put(bucket, descriptor);
            }

            markerOptions.icon(descriptor);
            // Profiles now inside a cluster lose their entries in markerIdMap, so later restyling
            // finds no single marker for them.
            removeClusterItemsFromMap(cluster);

        }

        @Override
        protected void onClusterRendered(Cluster<Profile> cluster, Marker marker) {

            int bucket = getBucket(cluster);

            // The icon is rebuilt from the real size and replaces the bucket's cached entry.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(String.valueOf(cluster.getSize())));

            mIcons.put(bucket, descriptor);
            marker.setIcon(descriptor);
        }

        @Override
        protected void onBeforeClusterItemRendered(final Profile profile, final MarkerOptions markerOptions) {
            // Without primary media, the logo resource is used directly. With media, the picture
            // loads asynchronously: if the marker exists by then, getMarker finds it and it is
            // updated in place; otherwise the options are updated before the marker is made.
            if (profile.getPrimaryMedia() == null) {
                final LatLng latLong = new LatLng(profile.getPos().getLat(), profile.getPos().getLng());
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mc_logo_round));

                markerOptions.position(latLong);

            } else {
                AppRestClient.getImageLoader().get(ViewUtil.getUrl(getMarkerView(), profile.getPrimaryPic()), new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // An empty response, such as Volley's immediate answer before the picture
                        // is ready, falls back to the logo.
                        if (response.getBitmap() == null) {

                            LatLng latLong = new LatLng(profile.getPos().getLat(), profile.getPos().getLng());
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mc_logo_round));
                            markerOptions.position(latLong);
                        } else {
                            Bitmap imageBitmap = response.getBitmap();
                            Bitmap finalBitmap = mapUserFragmentHelper.getUserMarkerImage(activity, imageBitmap, getSmallIcon(getPriorityBasedIcon(profile)), getUserStatus(profile));
                            if (finalBitmap != null) {
                                Marker marker = getMarker(profile);
                                if (marker != null) {
                                    try {
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                                    } catch (Exception e) {
                                        Logger.ERROR("AvidBaseFragment", e.getMessage(), e);
                                    }
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                                } else {
                                    LatLng latLong = new LatLng(profile.getPos().getLat(), profile.getPos().getLng());
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                                    markerOptions.position(latLong);
                                }
                            }
                        }
                    }
                });

            }

        }

        @Override
        protected void onClusterItemRendered(Profile profile, Marker marker) {
            // Registers the rendered marker by profile id, so the profile drawer can restyle it
            // later.
            markerIdMap.put(profile.get_id(), marker);

        }
    }

    /**
     * it is called when a cluster is clicked.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public boolean onClusterClick(Cluster<Profile> profileCluster) {

        // Each cluster tap builds a new ClusterUserFragment that holds the tapped cluster and this
        // fragment, and shows it over the base body with an upward animation.
        replaceFragment(R.id.base_fragment_body_layout, "CLUSTER_USER_FRAGMENT", "", getClusterUserFragment(profileCluster), R.anim.animation_up, 0, 0, 0, true, false);
        return false;
    }

    /**
     * The fragment is kept so that filter presses can be routed to it while the map is not
     * visible.
     */
    private ClusterUserFragment getClusterUserFragment(Cluster<Profile> profileCluster) {
        clusterUserFragment = new ClusterUserFragment(profileCluster, this);
        return clusterUserFragment;
    }

    /**
     * it is called when a single item is clicked.
     */
    @Override
    public boolean onClusterItemClick(Profile profile) {

        // Taps on an item without an id, or on the user's own profile, go to the activity's first
        // bottom icon. For other users, the profile is reloaded from the database by id.
        // Non-premium accounts open the profile drawer only for users the helper counts as near,
        // and see the subscription screen otherwise; premium accounts always open the drawer.
        Profile myProfile = PreferenceKeeper.getProfile();
        if (profile.get_id() == null) {
            ((AvidFragmentBaseActivity) getActivity()).onBottomIconClick(0);
        } else {

            if (myProfile.get_id() != null && myProfile.get_id().equals(profile.get_id())) {
                ((AvidFragmentBaseActivity) getActivity()).onBottomIconClick(0);
            } else {

                // An open filter drawer is collapsed first, so that the two drawers are not up at
                // the same time.
                if (filterDrawerFragment != null && filterDrawerFragment.isVisible() && filterDrawerFragment.getMyState() != 0) {
                    filterDrawerFragment.animateDown();
                }
                if (!isPremiumUser) {
                    if (mapUserFragmentHelper.isNearUser(profile)) {
                        openProfileDrawer(UserDao.getFriendProfile(getActivity(), profile.get_id()));
                    } else {
                        openFragmentSubscription();
                    }
                } else {
                    openProfileDrawer(UserDao.getFriendProfile(getActivity(), profile.get_id()));
                }
            }
        }
        return false;
    }

    /**
     * Runs when the filter drawer reports state 0.
     */
    private void hideGlassPanel() {
        map_glass_panel.setVisibility(View.GONE);

    }

    @Override
    public boolean isBackPressConsumed() {
        return onBackPressed();
    }

    /**
     * Drops the markerIdMap entry of each profile in the cluster; ids with no entry are left
     * alone.
     */
    private void removeClusterItemsFromMap(Cluster<Profile> cluster) {

        HashSet<Profile> profileSet = new HashSet<Profile>(cluster.getItems());

        for (int i = 0; i < cluster.getSize(); i++) {
            for (Profile profile : profileSet) {
                if (markerIdMap.containsKey(profile.get_id())) {
                    markerIdMap.remove(profile.get_id());
                }
            }
        }
    }

    /**
     * Status code for the marker frame: 2 for the user's own profile, matched by id; 1 for an
     * online user; 0 otherwise. The id check comes first, so an online own profile still gives 2.
     */
    private int getUserStatus(Profile myMapData) {
        Profile profile = PreferenceKeeper.getProfile();
        return (profile.get_id() != null && profile.get_id().equals(myMapData.get_id())) ? 2
                : ((myMapData.getOnline() != null && myMapData.getOnline()) ? 1 : 0);
    }

    /**
     * Badge type for getSmallIcon, in priority order: dnd gives 0, else hot gives 1, else IsFav
     * gives 2, else -1. Example: a profile that is both dnd and hot gets 0, the dnd badge. A null
     * flag counts as false.
     */
    private int getPriorityBasedIcon(Profile myMapData) {
        return (myMapData.getDnd() != null && myMapData.getDnd()) ? 0 : ((myMapData.getHot() != null && myMapData.getHot()) ? 1
                : ((myMapData.getIsFav() != null && myMapData.getIsFav()) ? 2 : -1));
    }

    /**
     * get the small status icon
     *
     * @param type 0 for dnd, 1 for hot, 2 for star
     * @return the matching icon, or null for any other type
     */
    public Bitmap getSmallIcon(int type) {

        Bitmap bitmap = null;
        switch (type) {

            case 2:
                bitmap = getStarIconBitMap();

                break;
            case 1:
                bitmap = getHotIconBitMap();
                break;
            case 0:
                bitmap = getDndIconBitMap();
                break;

            // -1 and every other unlisted value fall through with a null bitmap, which means no
            // badge.
            default:

                break;
        }
        return bitmap;
    }

    /**
     * Each getter decodes its bitmap lazily, so icons cleared in onDestroyView are decoded again
     * on next use. If a decode throws, for example while the fragment is detached, the field stays
     * null and no badge is drawn.
     */
    private Bitmap getStarIconBitMap() {
        if (starIcnBitMap == null) {
            initiaSmallStarIconBitmap();
        }
        return starIcnBitMap;
    }

    private void initiaSmallStarIconBitmap() {
        try {
            starIcnBitMap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.star_ic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get the hot icon
     *
     * @return the hot icon of small size.
     */
    private Bitmap getHotIconBitMap() {
        if (hotIcnBitMap == null) {
            initiaSmallHotIconBitmap();
        }
        return hotIcnBitMap;
    }

    private Bitmap getDndIconBitMap() {
        if (dndIcnBitMap == null) {
            initiaSmallDndIconBitmap();
        }
        return dndIcnBitMap;
    }

    private void initiaSmallHotIconBitmap() {
        try {
            hotIcnBitMap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.hot_ic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initiaSmallDndIconBitmap() {
        try {
            dndIcnBitMap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.collapse_ic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // The badge bitmaps are dropped along with the view; the getters decode them again when
        // needed.
        hotIcnBitMap = null;
        starIcnBitMap = null;
        dndIcnBitMap = null;
        // The location updates asked for in mapSetUp end with the view they were asked for.
        if (myLocationListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);
            myLocationListener = null;
        }
        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {
        // GPS button: the cluster item that stands for the user's own position first moves to the
        // filter position. With a pinned filter the camera goes there at zoom 17. Otherwise it
        // goes to the profile position, or stays put when that position is null.
        switch (v.getId()) {
            case R.id.iv_fragment_map_gps:
                Filter filter = PreferenceKeeper.getFilter();
                dummyProfileForCluster.setPos(new Pos(filter.getLng(), filter.getLat()));

                if (!filter.isCurrentLoc()) {

                    moveCamera(new LatLng(filter.getLat(), filter.getLng()), 17);
                } else {
                    Profile myProfile = PreferenceKeeper.getProfile();
                    if (myProfile.getPos() != null) {
                        moveCamera(new LatLng(myProfile.getPos().getLat(), myProfile.getPos().getLng()), 17);
                    }
                }
                break;
            case R.id.iv_fragment_map_hot:
                // The hot toggle runs only when the base class reports the user profile as active.
                if (isUserProfileActive()) {
                    onFeelingHotClick();
                }

                break;
        }
    }

    /**
     * Clamps zoom to 10–17 by animating back, and stores the requested zoom and target from before
     * the clamp. Example: a pinch to 18.5 animates to 17 and saves 18.5. Each change is followed
     * by a lookup for the visible area, after which forceApi is cleared.
     */
    @Override
    public void onCameraChange(CameraPosition camPos) {
        if (camPos.zoom > 17) {
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(17), 1, null);
            PreferenceKeeper.getInstance().setmZoomLevel(camPos.zoom);
            PreferenceKeeper.getInstance().setmZoomLevelLatLng(String.valueOf(camPos.target.latitude), String.valueOf(camPos.target.longitude));
        }
        if (camPos.zoom < 10) {
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(10), 1, null);
            PreferenceKeeper.getInstance().setmZoomLevel(camPos.zoom);
            PreferenceKeeper.getInstance().setmZoomLevelLatLng(String.valueOf(camPos.target.latitude), String.valueOf(camPos.target.longitude));
        }
        findNewUsersNearBy();
        setForceApi(false);
    }

    private void setForceApi(boolean forceApi) {
        this.forceApi = forceApi;
    }

    /**
     * The visible region's farRight corner serves as north-east and nearLeft as south-west. Both
     * go to fireApi as Pos objects built longitude first. Only the first call also loads users
     * already in the database, through SaveDisplayUsers without saving.
     */
    private void findNewUsersNearBy() {
        LatLng ne = mGoogleMap.getProjection().getVisibleRegion().farRight;
        LatLng sw = mGoogleMap.getProjection().getVisibleRegion().nearLeft;

        mapUserFragmentHelper.fireApi(new Pos(sw.longitude, sw.latitude), new Pos(ne.longitude, ne.latitude), forceApi);

        if (isFirstMapLoad) {
            new SaveDisplayUsers(false).execute(0);
            isFirstMapLoad = false;
        }
    }

    /**
     * The user's own marker is recognised by its MYPROFILE title, in any case. Every other marker
     * goes to the cluster manager. Returning true on both paths stops the map's default click
     * handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (marker.getTitle() != null && marker.getTitle().equalsIgnoreCase("MYPROFILE")) {
            ((AvidFragmentBaseActivity) getActivity()).onBottomIconClick(0);
            return true;
        } else {
            mClusterManager.onMarkerClick(marker);
        }
        return true;
    }

    @Override
    public void onPause() {

        // Counterpart of onResume: broadcasts stop, the helper pauses, and the camera position and
        // hidden flag are stored for the next onResume.
        super.onPause();
        BroadCastManager.getInstance().unregister(eventListener);
        BroadCastManager.getInstance().unregister(updateLocationEventListener);
        mapUserFragmentHelper.onPause();
        lastCameraPosition = mGoogleMap.getCameraPosition();
        PreferenceKeeper.setLastLocation(lastCameraPosition);
        PreferenceKeeper.setHiddenFlag(isHidden);
    }

    /**
     * Back closes the filter drawer first, then the profile drawer, and consumes the press when
     * either drawer's state is not 0. Otherwise the press is left to the caller.
     */
    @Override
    public boolean onBackPressed() {

        if (filterDrawerFragment != null && filterDrawerFragment.getMyState() != 0) {
            filterDrawerFragment.animateDown();

            return true;
        } else if (userProflieFragment != null && userProflieFragment.getMyState() != 0) {
            userProflieFragment.animateDown();

            return true;
        }
        return false;
    }

    /**
     * Draws the user's own position from the saved profile, and does nothing when there is no
     * position. When hidden it becomes a cluster item; otherwise it becomes the separate marker.
     */
    private void setMyProfileMarker() {
        Profile profile = PreferenceKeeper.getProfile();
        if (profile.getPos() != null) {
            if (isHidden) {
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                    myLocationMarker = null;
                }
                mClusterManager.addItem(dummyProfileForCluster);
            } else {
                addMyMarker(profile, profile.getPos(), true);

            }
        }

    }

    /**
     * Accepts a non-null list only while the fragment is attached, then saves and redisplays it in
     * the background.
     */
    public void saveUsers(List<Profile> users) {

        if ((this.isAdded())) {
            if (users != null) {
                this.usersToSave = users;
                new SaveDisplayUsers(true).execute(0);
            }
        }
    }

    /**
     * The background half writes users to the database and queries those inside the helper's
     * rectangle; the UI half rebuilds the cluster layer. doInBackground returns a list on each
     * path, and that list is empty when the rectangle is not yet known.
     */
    private class SaveDisplayUsers extends AsyncTask<Integer, Integer, List<Profile>> {
        private boolean isApiCall;

        private SaveDisplayUsers(boolean isApiCall) {
            this.isApiCall = isApiCall;
        }

        @Override
        protected List<Profile> doInBackground(Integer... params) {

            // API results replace the map set. The map flags of stored users are cleared first,
            // then the new list is inserted, and the shared list is emptied for the next call.
            if (isApiCall) {
                UserDao.updateToshowMapDataToNull(getActivity());
                UserDao.bulkInsertForMap(getActivity(), usersToSave);
                usersToSave.clear();
            }

            List<Profile> usersFromDB = null;

            if (mapUserFragmentHelper != null && mapUserFragmentHelper.getBottomLeftRect() != null && mapUserFragmentHelper.getUpperRightRect() != null) {
                // Selects users inside the rectangle given by the helper's bottom-left and
                // upper-right corners. Each row gets a Pos built longitude first from its own
                // coordinates.
                Cursor usersCursor = UserDao.getUsersWithin(mapUserFragmentHelper.getBottomLeftRect(), mapUserFragmentHelper.getUpperRightRect(), getActivity());
                if (usersCursor.getCount() > 0) {
                    usersCursor.moveToFirst();
                    usersFromDB = new ArrayList<Profile>();
                    do {
                        Profile profile = DBUtil.getProfile(usersCursor);
                        profile.setPos(new Pos(profile.getLng(), profile.getLat()));
                        usersFromDB.add(profile);

                    } while (usersCursor.moveToNext());
                } else {
                    usersFromDB = new ArrayList<Profile>();
                }
                // The cursor is closed on both the empty path and the filled one.
                usersCursor.close();

                return usersFromDB;
            } else {
                usersFromDB = new ArrayList<Profile>();
                return usersFromDB;
            }
        }

        @Override
        protected void onPostExecute(List usersFromDB) {
            if (usersFromDB != null) {
                // Redraw from scratch. The user's own marker and all cluster items go, and the id
                // map is emptied since its markers are gone. Own position is added back according
                // to the hidden flag, and cluster() lays out the new items.
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                    myLocationMarker = null;
                }
                markerIdMap.clear();
                mClusterManager.clearItems();
                setMyProfileMarker();
                mClusterManager.addItems(usersFromDB);
                mClusterManager.cluster();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The static skip flag is set for every result before the request code is checked. Request
        // code 1001 reruns the Play services check and map setup; other codes go to the base
        // class.
        AvidBaseActivity.skipPasscode = true;
        switch (requestCode) {

            case 1001:
                checkGooglePlayService();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void filterClicked() {

        // Filter button routing. A raised profile drawer is lowered, and the filter drawer opens
        // once that drawer reports state 0. A visible filter drawer steps by state: 2 lowers it, 1
        // raises it with true, and any other state raises it with false. With no visible drawer, a
        // new one is opened.
        if (userProflieFragment != null && userProflieFragment.getMyState() != 0) {
            userProflieFragment.animateDown(true);
            filterClickedActionPEnding = true;
        } else if (filterDrawerFragment != null && filterDrawerFragment.isVisible()) {
            if (filterDrawerFragment.getMyState() == 2) {
                filterDrawerFragment.animateDown();
            } else if (filterDrawerFragment.getMyState() == 1) {
                filterDrawerFragment.animateUp(true);
            } else {
                filterDrawerFragment.animateUp(false);
            }
        } else {
            openFilterDrawer();
        }
    }

    /**
     * Turning hot off is immediate. Turning it on is immediate unless the confirmation preference
     * is set; then the confirm fragment is shown and onHotIconClick finishes the change. The
     * button and saved profile change before the server answers, and hotUnhotApi restores them on
     * error.
     */
    private void onFeelingHotClick() {
        Profile profile = PreferenceKeeper.getProfile();
        Boolean isHot = profile.getHot();
        if (isHot != null && isHot) {
            hotImageView.setSelected(false);
            profile.setHot(false);
            PreferenceKeeper.saveProfile(profile);
            hotUnhotApi(0);

        } else if (!PreferenceKeeper.getInstance().isFlameConfirmationRequire()) {
            hotImageView.setSelected(true);
            profile.setHot(true);
            PreferenceKeeper.saveProfile(profile);
            hotUnhotApi(1);
        } else {
            replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_FLAME_TOGGLE_FRAGMENT", "S1", ConfirmFlameToggleFragment.getInstance(onHotIconClick),
                    R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);
        }
        // myProfile is updated on all three paths, including the confirm path, where the hot flag
        // has not changed yet.
        myProfile = profile;
    }

    private void setOtherListener() {
        // Callbacks for the confirm fragment. The tick sets hot the same way as the direct path;
        // the cross leaves the button unselected and removes the fragment.
        onHotIconClick = new OnHotIconClick() {

            @Override
            public void isTickClicked() {
                hotImageView.setSelected(true);
                Profile profile = PreferenceKeeper.getProfile();
                profile.setHot(true);
                PreferenceKeeper.saveProfile(profile);
                myProfile = profile;
                hotUnhotApi(1);
            }

            @Override
            public void isCrossClicked() {
                hotImageView.setSelected(false);
                removeFragmentWithAnimation("CONFIRM_FLAME_TOGGLE_FRAGMENT");
            }

        };
    }

    /**
     * @param flag 1 if hot click and 0 if its un hot.
     */
    private void hotUnhotApi(final int flag) {

        AppHttpRequest request = AppRequestBuilder.getHotUnhot(flag, new AppResponseListener<String>(String.class, getActivity()) {

            @Override
            public void onSuccess(String t, Long serverTime) {
                // On success the user's own marker is redrawn, so it picks up the new badge.
                manageMyMarker();
            }

            @Override
            public void onError(ErrorObject error) {
                showToast(error.getErrorMessage());
                // The change failed on the server, so the state from before it is restored.
                Profile profile = PreferenceKeeper.getProfile();
                if (flag == 0) {
                    hotImageView.setSelected(true);
                    profile.setHot(true);

                    PreferenceKeeper.saveProfile(profile);
                } else if (flag == 1) {
                    hotImageView.setSelected(false);
                    profile.setHot(false);
                    PreferenceKeeper.saveProfile(profile);
                }

            }
        });

        AppRestClient.getClient().sendRequest(request, "AvidBaseFragment");

    }

    /**
     * this method will manage the marker according to the know if its in hide
     * or show mode.
     */
    protected void manageMyMarker() {
        // Redraws the user's own position from the saved profile: as a cluster item when hidden,
        // otherwise by replacing the separate marker.
        Profile profile = PreferenceKeeper.getProfile();

        if (isHidden) {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }
            mClusterManager.addItem(dummyProfileForCluster);
        } else {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }
            addMyMarker(profile, profile.getPos(), true);
        }
    }

    @Override
    public void onDestroy() {

        // The MapView receives onDestroy to match the onCreate call in initViewControls, and then
        // the activity is told with code 4.
        if (mapView != null) {
            mapView.onDestroy();
        }
        ((AvidFragmentBaseActivity) getActivity()).onFragmentDestroy(4);
        super.onDestroy();
    }

    /**
     * Density truncated to an int: 2.75 gives 2 and 1.5 gives 1.
     */
    private int getDeviceDensity() {
        return (int) getActivity().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onStop() {
        // Marks the map as not visible, which sends filter presses to the cluster user list, and
        // dismisses the location dialog without needing saved state.
        isMapScreenVisible = false;
        super.onStop();
        if (locationDialogFragment != null) {
            locationDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Lazily built square ImageView, 60 × truncated density px on each side, passed to
     * ViewUtil.getUrl for marker pictures; at density 3.0 it is 180 × 180 px. It stays null if
     * requested before the fragment is added.
     */
    private View getMarkerView() {

        if (mapImageView == null && this.isAdded()) {
            mapImageView = new ImageView(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(60 * getDeviceDensity(), 60 * getDeviceDensity());
            mapImageView.setLayoutParams(params);
        }
        return mapImageView;
    }

    private void setUpClusterer() {

        // Grid-based grouping, wrapped in PreCachingAlgorithmDecorator, which computes results for
        // nearby zoom levels ahead of time.
        mClusterManager = new ClusterManager<Profile>(getActivity(), mGoogleMap);
        mClusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<Profile>(new GridBasedAlgorithm<Profile>()));
        mClusterManager.setRenderer(new CustomClusterRenderer());
        // This replaces the camera listener set in mapSetUp, because setUpClusterer runs after
        // mapSetUp in onViewCreated. The listener from getCameraChangeListener also passes each
        // camera change on to the cluster manager.
        mGoogleMap.setOnCameraChangeListener(getCameraChangeListener());
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
    }

    public GoogleMap.OnCameraChangeListener getCameraChangeListener() {
        // Installed by setUpClusterer. In order, it clamps zoom, swaps the user's own position
        // between marker and cluster item, looks up users for the new area, and reclusters.
        return new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition camPos) {
                // Zoom is kept within 10–17 by animating back over 1 ms, saving the requested zoom
                // and target. Example: zoom 9.2 animates to 10 and saves 9.2.
                if (camPos.zoom < 10) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(10), 1, null);
                    PreferenceKeeper.getInstance().setmZoomLevel(camPos.zoom);
                    PreferenceKeeper.getInstance().setmZoomLevelLatLng(String.valueOf(camPos.target.latitude), String.valueOf(camPos.target.longitude));
                }
                if (camPos.zoom > 17) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(17), 1, null);
                    PreferenceKeeper.getInstance().setmZoomLevel(camPos.zoom);
                    PreferenceKeeper.getInstance().setmZoomLevelLatLng(String.valueOf(camPos.target.latitude), String.valueOf(camPos.target.longitude));
                }
                // Below 17, the user's own marker is swapped into the cluster layer as a cluster
                // item. It comes back as the separate marker only at exactly 17, a float equality.
                // Example: zoom 16.9 hides it, 17.0 restores it, and 17.3 does neither and only
                // clamps.
                if (camPos.zoom < 17) {

                    if (!isHidden && myLocationMarker != null) {
                        myLocationMarker.remove();
                        myLocationMarker = null;
                        mClusterManager.addItem(dummyProfileForCluster);
                        isHidden = true;
                    }
                }
                if (camPos.zoom == 17) {
                    if (isHidden) {
                        Profile profile = PreferenceKeeper.getProfile();
                        mClusterManager.removeItem(dummyProfileForCluster);
                        mClusterManager.cluster();
                        addMyMarker(profile, profile.getPos(), true);
                        isHidden = false;
                    }
                }

                // After the swap, the visible area is looked up, forceApi is cleared, and the
                // cluster manager is given the current camera so that it reclusters.
                findNewUsersNearBy();
                setForceApi(false);
                mClusterManager.onCameraChange(mGoogleMap.getCameraPosition());

            }
        };
    }

    /**
     * Open filter drawer
     */
    private void openFilterDrawer() {
        // When the map is not visible and a cluster user list exists, the press goes to that list.
        // Otherwise a new filter drawer replaces the container, which is sized to 37% of its
        // parent (e.g. 370 px of 1000), and the drawer is marked as state 1 and open. Any
        // exception is logged.
        try {
            if (clusterUserFragment != null && !isMapScreenVisible) {

                clusterUserFragment.filterClicked();
            } else {
                filterDrawerFragment = getFilterDrawerFragment();
                View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_map_filter_drawer_layout);

                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                params.height = (int) (((View) frameLayout.getParent()).getHeight() * 0.37);
                frameLayout.requestLayout();
                FragmentTransaction trans = fm.beginTransaction();
                trans.replace(R.id.fragment_map_filter_drawer_layout, filterDrawerFragment, FILTER_FRAGMENT_TAG);
                trans.commit();
                filterDrawerFragment.setMyState(1);
                filterDrawerFragment.setiAmOpen(true);
            }
        } catch (Exception e) {
            Logger.ERROR("AvidBaseFragment", e.getMessage(), e);
        }
    }

    public FilterDrawerFragment getFilterDrawerFragment() {
        FilterDrawerFragment filterDrawerFragment = new FilterDrawerFragment();

        // The drawer reports state changes through this listener, which is passed as a Parcelable
        // argument; state 0 hides the glass panel.
        StateChangeListenerIHelper helper = new StateChangeListenerIHelper() {

            @Override
            public void stateChanged(int state) {
                if (state == 0) {
                    hideGlassPanel();
                }
            }
        };

        Bundle bundle = new Bundle();
        bundle.putParcelable("stateChangeListener", helper);
        bundle.putBoolean("isAnimRequired", true);

        filterDrawerFragment.setArguments(bundle);

        return filterDrawerFragment;
    }

    /**
     * Open user profile drawer
     */
    private void openProfileDrawer(final Profile profile) {
        if (parentViewOfThisFragment != null) {

            // Before switching, the previous selection is restyled to its normal icon, or its
            // marker is removed if the database now marks that user as blocked.
            if (purpleProfile != null) {
                Profile lastSelectedUser = UserDao.getFriendProfile(getActivity(), purpleProfile.get_id());
                final Marker marker = markerIdMap.get(purpleProfile.get_id());
                if (lastSelectedUser.getIsBlock() != null && lastSelectedUser.getIsBlock()) {
                    if (marker != null) {
                        marker.remove();
                    }
                } else {
                    AppRestClient.getImageLoader().get(ViewUtil.getUrl(getMarkerView(), purpleProfile.getPrimaryPic()), new ImageLoader.ImageListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap imageBitmap = response.getBitmap();
                            Bitmap finalBitmap = mapUserFragmentHelper.getUserMarkerImage(activity, imageBitmap, getSmallIcon(getPriorityBasedIcon(purpleProfile)),
                                    getUserStatus(purpleProfile));
                            if (finalBitmap != null && marker != null) {
                                try {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                                } catch (Exception e) {
                                    Logger.ERROR("AvidBaseFragment", e.getMessage(), e);
                                }
                            }
                        }
                    });
                }
            }

            purpleProfile = profile;

            // trying to set the position of the marker which is clicked according to the change
            // caused due to opening of the profile fragment.
            LatLng ne = mGoogleMap.getProjection().getVisibleRegion().farRight;
            LatLng sw = mGoogleMap.getProjection().getVisibleRegion().nearLeft;
            // The camera is placed south of the profile by a quarter of the visible latitude span,
            // keeping the zoom, so the profile shows halfway between the centre and the top edge,
            // above the drawer. Example: a 0.02° span gives 0.005°, so for latitude 40.000 the
            // camera centres on 39.995.
            double displayLat = (ne.latitude - sw.latitude) / 4;
            moveCamera(new LatLng(profile.getLat() - displayLat, profile.getLng()), mGoogleMap.getCameraPosition().zoom);
            final Marker marker = markerIdMap.get(profile.get_id());
            AppRestClient.getImageLoader().get(ViewUtil.getUrl(getMarkerView(), profile.getPrimaryPic()), new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap imageBitmap = response.getBitmap();
                    // Status 3 draws the selected style on the tapped marker. A null marker, such
                    // as one inside a cluster, is left as it is.
                    Bitmap finalBitmap = mapUserFragmentHelper.getUserMarkerImage(activity, imageBitmap, getSmallIcon(getPriorityBasedIcon(profile)), 3);

                    if (finalBitmap != null && marker != null) {
                        try {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                        } catch (Exception e) {
                            Logger.ERROR("AvidBaseFragment", e.getMessage(), e);
                        }
                    }
                }
            });

            // A visible drawer is reused with the new profile, and raised if it sits at state 0.
            // Otherwise a new one is made at 60% of the parent's height (e.g. 600 of 1000 px) and
            // given both heights.
            if (userProflieFragment != null && userProflieFragment.isVisible()) {
                userProflieFragment.setProfile(profile);
                userProflieFragment.setUserDrawerData();
                if (userProflieFragment.getMyState() == 0) {
                    userProflieFragment.animateUp(true);
                }
            } else {
                View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_map_user_drawer_layout);
                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                params.height = (int) (((View) frameLayout.getParent()).getHeight() * 0.60);
                int height = ((View) frameLayout.getParent()).getHeight();
                FragmentTransaction trans = fm.beginTransaction();
                userProflieFragment = getUserProfileFragment(profile, height, params.height);
                trans.setCustomAnimations(R.anim.animation_up, 0, 0, 0);
                trans.replace(R.id.fragment_map_user_drawer_layout, userProflieFragment, PROFILE_FRAGMENT_TAG);
                trans.commit();
                frameLayout.requestLayout();
                userProflieFragment.setMyState(1);
            }
        }
    }

    private UserProfileFragment getUserProfileFragment(final Profile profile, int height, int highlightAreaHeight) {

        StateChangeListenerIHelper userProfileInterfacce = new StateChangeListenerIHelper() {

            @Override
            public void stateChanged(int state) {

                // When the drawer reaches state 0, the selected marker is restored or removed as
                // in openProfileDrawer, a filter drawer left pending by filterClicked is opened,
                // and the selection is cleared.
                if (state == 0) {

                    if (purpleProfile != null) {
                        final Marker marker = markerIdMap.get(purpleProfile.get_id());
                        Profile lastSelectedUser = UserDao.getFriendProfile(getActivity(), purpleProfile.get_id());
                        if (lastSelectedUser.getIsBlock() != null && lastSelectedUser.getIsBlock()) {
                            if (marker != null) {
                                marker.remove();
                            }
                        } else {
                            AppRestClient.getImageLoader().get(ViewUtil.getUrl(getMarkerView(), purpleProfile.getPrimaryPic()), new ImageLoader.ImageListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }

                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    Bitmap imageBitmap = response.getBitmap();
                                    Bitmap finalBitmap = mapUserFragmentHelper.getUserMarkerImage(activity, imageBitmap, getSmallIcon(getPriorityBasedIcon(purpleProfile)),
                                            getUserStatus(purpleProfile));
                                    if (finalBitmap != null && marker != null) {
                                        try {
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
                                        } catch (Exception e) {
                                            Logger.ERROR("AvidBaseFragment", e.getMessage(), e);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    if (filterClickedActionPEnding) {
                        openFilterDrawer();
                        filterClickedActionPEnding = false;
                    }
                    purpleProfile = null;
                }
            }
        };

        return getUserProfileFragmentInstance(userProfileInterfacce, profile.get_id(), height, highlightAreaHeight, true);

    }

    public void setLaunchCoordinates(LatLng launchCoordinates) {
        this.launchCoordinates = launchCoordinates;
    }

    @Override
    public void showLocationAlertDialog() {

        // OK pops the back stack through the activity's static instance and opens the settings
        // screen; cancel only pops. The dialog is kept so that onStop can dismiss it.
        locationDialogFragment = LocationAlertDialog.newInstance(getActivity(),
                new LocationAlertDialog.LocationDialogOptionsClickListener() {

                    @Override
                    public void LocDialogOkListener() {
                        try {
                            AvidFragmentBaseActivity.instance.getFragmentManager().popBackStack();
                            showSettingsScreen();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void LocDialogCancelListener() {
                        AvidFragmentBaseActivity.instance.getFragmentManager().popBackStack();
                    }
                });

        locationDialogFragment.show(getFragmentManager(), "dialog");
    }

}
