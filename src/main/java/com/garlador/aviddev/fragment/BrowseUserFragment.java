/*
 * Shows a grid of nearby users read from the local user table through a cursor loader, fetches
 * more pages from the server as the user scrolls, and opens filter and profile drawers over the
 * grid. A near-me phase pages with skipSize, which comes from the cursor row count. Once a short
 * page ends that phase, a premium phase pages with premiumskip, but only for premium profiles. The
 * flags allDataFetched, noMorePremiumUserLeft and isReqInProgress decide which request, if any, is
 * sent next. Listeners are registered in onResume and removed in onPause, and the loader is
 * started in onActivityCreated after onCreateView has built the grid.
 */
package com.garlador.aviddev.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.adapter.BrowseViewAdapter;
import com.garlador.aviddev.api.handlers.BrowsePremiumUserResponseHandler;
import com.garlador.aviddev.api.handlers.BrowseResponseHandler;
import com.garlador.aviddev.api.input.NearMeInput;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.FilterTagHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IFilterBackPress;
import com.garlador.aviddev.marker.FilterManager;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.notifier.AppBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.UserStateChangedListener;
import com.garlador.aviddev.pullToRefresh.PullToRefreshBase;
import com.garlador.aviddev.pullToRefresh.PullToRefreshGridView;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.DeviceUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.view.FixHeightScrollView;

import java.util.List;

/**
 * Serves as its own loader callbacks, grid click and scroll listener, and filter and back-press
 * handler, so all paging and drawer state lives in its fields. The grid shows only what the cursor
 * loader reads, and the request methods never touch the adapter directly.
 */
@SuppressLint("NewApi")
public class BrowseUserFragment extends AvidBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, FilterManager, IFilterBackPress
{

    /**
     * Tag for the replace transaction that puts the profile drawer into its container.
     */
    private static final String PROFILE_FRAGMENT_TAG = "profile";

    /**
     * Tag for the replace transaction that puts the filter drawer into its container.
     */
    private static final String FILTER_FRAGMENT_TAG = "filter";

    /**
     * onScroll asks for the next page when fewer than this many items remain from the first
     * visible one, for example with 50 items loaded and item 30 at the top, since 20 < 25.
     */
    private static final int NUMBER_OF_ITEMS_LEFT_TO_MAKE_API_CALL = 25;

    /**
     * Page size sent as the request limit. A response with fewer rows ends its phase, so a 37-row
     * reply stops near-me paging.
     */
    public static final int BROWSE_QUERY_SIZE = 50;

    /**
     * Tags every request this fragment sends, so cancelAll in initiateFirstCall and onPause can
     * cancel exactly these.
     */
    private static final String API_TAG = BrowseUserFragment.class.getName();

    private static final String LOG_TAG = API_TAG;

    private PullToRefreshGridView mPullToRefreshGridView;

    private GridView gridView;

    private BrowseViewAdapter adpter;

    /**
     * Keeps onScroll from sending a second request while one is outstanding. It is cleared through
     * setReqInProgress(false), which also hides the spinner.
     */
    private boolean isReqInProgress;

    private BrowseResponseHandler browseResponseHandler;

    /**
     * Once true, makeNewbrowseUserRequest stops sending near-me requests and tries the premium
     * request instead.
     */
    private boolean allDataFetched;

    private ProgressBar progressBar;

    private BrowsePremiumUserResponseHandler premiumBrowseResponseHandler;

    /**
     * Inflated root, null until onCreateView. Both drawer-opening methods check it before looking
     * up their containers.
     */
    private View parentViewOfThisFragment = null;

    /**
     * The current profile drawer. It is reused with a new profile while visible instead of being
     * replaced.
     */
    private UserProfileFragment userProflieFragment;

    private AppBroadcastListener eventListener;

    private UserStateChangedListener stateChangeListener;

    /**
     * Offset for the next near-me request. onLoadFinished sets it from the cursor row count (50
     * rows loaded means skip 50), and initiateFirstCall resets it to 0.
     */
    private int skipSize;

    private LinearLayout browse_glass_panel;

    private FilterDrawerFragment filterDrawerFragment;

    private FragmentManager fm;

    /**
     * Grid position saved on a profile tap and restored by the profile drawer's listener when the
     * drawer reaches state 0.
     */
    private int lastFirstVisiblePosition;

    /**
     * Set when filter is tapped while a profile drawer is open. The profile listener opens the
     * filter drawer once that drawer reaches state 0, then clears the flag.
     */
    private boolean filterClickedActionPEnding;

    /**
     * Cached profile whose getPm value decides whether premium paging runs and whether the
     * subscription bubble is added.
     */
    private Profile profile;

    /**
     * Offset for premium requests, grown by each premium response size and reset to 0 by
     * initiateFirstCall.
     */
    private int premiumskip = 0;

    /**
     * Set when a premium page comes back short. After that, makeNewbrowseUserRequest sends nothing
     * until initiateFirstCall resets it.
     */
    private boolean noMorePremiumUserLeft;

    private View emptyView;

    private LinearLayout filterLinearLayout;

    /**
     * Measured height of the filter tag bar, added to the grid's bottom padding.
     */
    private int filterTagLayoutHeight;

    public FilterDrawerFragment getFilterDrawer()
    {
        return filterDrawerFragment;
    }

    public void setAllDataFetched(boolean allDataFetched)
    {
        this.allDataFetched = allDataFetched;
    }

    /**
     * Every path that ends a request (onStop, onPause, or a false passed in from elsewhere) also
     * removes the spinner through this method.
     */
    public void setReqInProgress(boolean isReqInProgress)
    {
        Logger.INFO("TAG",
                    "  setReqInProgress " + isReqInProgress);
        this.isReqInProgress = isReqInProgress;
        if (!isReqInProgress) {
            hideProgressBar();
        }
    }

    @Override
    public void hideProgressBar()
    {
        // Checks for null because the bar exists only after initviewcontrols has run.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgressBar()
    {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores id and args: any loader id gets the same near-me cursor loader from UserDao.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                         Bundle args)
    {
        Logger.INFO("AvidBaseFragment",
                    "loader onCreateLoader called");
        return UserDao.getCursorLoaderForUsersNearMe(getActivity());
    }

    /**
     * Runs each time the near-me cursor reloads. It ends any pull-to-refresh, hides the spinner,
     * takes the row count as the next skip offset and hands the cursor to the adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor)
    {
        Logger.INFO(LOG_TAG,
                    "loader onLoadFinished called and cursor count is" + cursor.getCount(),
                    null);

        if (mPullToRefreshGridView != null) {
            mPullToRefreshGridView.onRefreshComplete();
        }

        hideProgressBar();
        // Paging continues from the number of rows held locally rather than from a count of
        // responses, so a reload after a page was stored moves the offset forward.
        skipSize = cursor.getCount();
        Logger.INFO("browse",
                    "skipsize=" + skipSize);

        adpter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    /**
     * The row whose friend id is "0" is the placeholder written by addSubscriptionBubble, so
     * tapping it opens the subscription screen instead of a profile.
     */
    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id)
    {
        Cursor cursor = ((Cursor)gridView.getAdapter().getItem(position));
        String selectedUserId = DBUtil.getFriendId(cursor);
        if (selectedUserId.equals("0")) {
            openFragmentSubscription();
        } else {
            // Saved before the selection moves, so the grid can scroll back here when the profile
            // drawer closes.
            lastFirstVisiblePosition = gridView.getFirstVisiblePosition();
            gridView.setSelection(position);
            gridView.requestFocus(View.FOCUS_UP);
            openProfileDrawer(selectedUserId);
        }

    }

    /**
     * The glass panel covers the grid while a drawer is open. Its click listener in
     * initviewcontrols closes whichever drawer is open.
     */
    private void showGlassPanel()
    {
        if (browse_glass_panel != null) {
            browse_glass_panel.setVisibility(View.VISIBLE);
        }

    }

    private void hideGlassPanel()
    {
        if (browse_glass_panel != null) {
            browse_glass_panel.setVisibility(View.GONE);
        }

    }

    /**
     * Clearing the flag on stop keeps scroll paging from staying blocked by a request that is
     * never answered.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        setReqInProgress(false);
    }

    /**
     * Builds one page request with limit 50, skip skipSize and premium skip premiumskip. Before
     * allDataFetched it always sends near-me. After that it sends the premium request only for a
     * premium profile with premium users left, and otherwise sends nothing and leaves
     * isReqInProgress as it was. Example: skipSize 100 and allDataFetched false sends near-me with
     * skip 100.
     */
    public void makeNewbrowseUserRequest()
    {
        NearMeInput input = new NearMeInput();
        input.setLimit(BROWSE_QUERY_SIZE);
        input.setSkip(skipSize);
        input.setPremiumSkip(premiumskip);

        if (allDataFetched) {
            // A null pm flag counts as not premium.
            boolean isUserPremium = profile.getPm() != null && profile.getPm();
            if (!noMorePremiumUserLeft && isUserPremium) {
                Logger.INFO("browse",
                            "premium api called");
                AppHttpRequest premiumRequest = AppRequestBuilder.findUsersForPremiumLogin(input,
                                                                                           PreferenceKeeper.getFilter(),
                                                                                           premiumBrowseResponseHandler);
                // The flag is set before sending, so scroll events during the request do not queue
                // a duplicate.
                setReqInProgress(true);
                AppRestClient.getClient()
                             .sendRequest(premiumRequest,
                                          API_TAG);
            }
        } else {
            Logger.INFO("browse api call",
                        "in makeNewbrowseUserRequest");
            AppHttpRequest request = AppRequestBuilder.getNearMe(input,
                                                                 PreferenceKeeper.getFilter(),
                                                                 browseResponseHandler);
            // The flag is set before sending, so scroll events during the request do not queue a
            // duplicate.
            setReqInProgress(true);
            AppRestClient.getClient()
                         .sendRequest(request,
                                      API_TAG);
        }

    }

    @Override
    public void onResume()
    {
        // The profile is reloaded on every resume, so the premium check uses the latest saved
        // value.
        super.onResume();
        profile = PreferenceKeeper.getProfile();
        if (isPopToBeShown() && getActivity() != null) {
            ((AvidFragmentBaseActivity)getActivity()).setTranslucentBackground();
            ((AvidFragmentBaseActivity)getActivity()).showCreateAccountPopUp();
        }

        // With an unchanged filter and an unexpired browse time, the stored rows are kept and only
        // the saved empty state is shown again. Otherwise paging restarts from zero with the full
        // loader.
        if (!PreferenceKeeper.getFilter()
                             .isFilterChanged() && !AppUtil.isBrowseTimeExpired()) {
            if (PreferenceKeeper.isBrowseDataEmpty()) {
                gridView.setEmptyView(emptyView);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            Logger.INFO("browse api call",
                        "in on resume api called");
            initiateFirstCall(true);
        }
        // These two registrations are undone in onPause, so each resume registers them once.
        BroadCastManager.getInstance()
                        .listenForFilterChange(eventListener);
        BroadCastManager.getInstance()
                        .listenForUserStateChange(getActivity(),
                                                  stateChangeListener);

        // Uses the static activity field that onAttach sets, and rebuilds the tag bar from the
        // current filter on each resume.
        FilterTagHelper filterTagHelper = new FilterTagHelper(activity,
                                                              filterLinearLayout);
        filterTagHelper.setUpAdapter();
        manageGridViewSpacingFromBottom();
    }

    /**
     * Waits for the next layout pass of the tag bar, then pads the grid by its height. The
     * listener removes itself, so each call adjusts the padding once.
     */
    private void manageGridViewSpacingFromBottom()
    {
        final int deviceDensity = ViewUtil.getDeviceDensity(activity);

        View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_browse_filter_drawer);
        final int filterDrawerHeight = (int)(((View)frameLayout.getParent()).getHeight() * 0.37);

        ViewTreeObserver vto = filterLinearLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                filterTagLayoutHeight = filterLinearLayout.getHeight();
                // Example: with a density value of 3 and a 120 px tag bar, padding becomes left
                // 24, top 12, right 24, bottom 132, so the last row can scroll above the bar.
                gridView.setPadding(8 * deviceDensity,
                                    4 * deviceDensity,
                                    8 * deviceDensity,
                                    (filterTagLayoutHeight + (4 * deviceDensity)));
                // Lets items draw into the padding while scrolling instead of being cut off at the
                // padding edge.
                gridView.setClipToPadding(false);
                // removeOnGlobalLayoutListener exists from API 16, and older versions only have
                // the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    filterLinearLayout.getViewTreeObserver()
                                      .removeOnGlobalLayoutListener(this);
                } else {
                    filterLinearLayout.getViewTreeObserver()
                                      .removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Clears the filter-changed flag so the next onResume does not refetch. An age range of
     * exactly 17 to 100 is stored with both bounds null before saving.
     */
    private void resetFilterChangedForBrowse()
    {
        Filter filter = PreferenceKeeper.getFilter();
        if (filter.getAgeMax() != null && filter.getAgeMin()
                                                .intValue() == 17
            && filter.getAgeMax()
                     .intValue() == 100) {

            filter.setAgeMax(null);
            filter.setAgeMin(null);
        }
        filter.setFilterChanged(false);
        PreferenceKeeper.saveFilter(filter);

    }

    /**
     * Inflates without a parent, then picks which empty-state parts show. The arrows are hidden
     * when the activity reports the filter as enabled, and the left or right layout follows the
     * left-hand preference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater,
                           container,
                           savedInstanceState);
        parentViewOfThisFragment = inflater.inflate(R.layout.fragment_browser,
                                                    null);
        emptyView = parentViewOfThisFragment.findViewById(R.id.browse_empty_layout);

        if (getActivity() != null) {
            if (((AvidFragmentBaseActivity)getActivity()).isFilterEnable()) {
                emptyView.findViewById(R.id.iv_right_arrow)
                         .setVisibility(View.INVISIBLE);
                emptyView.findViewById(R.id.iv_left_arrow)
                         .setVisibility(View.INVISIBLE);
            } else {
                emptyView.findViewById(R.id.iv_right_arrow)
                         .setVisibility(View.VISIBLE);
                emptyView.findViewById(R.id.iv_left_arrow)
                         .setVisibility(View.VISIBLE);
            }

        }

        if (PreferenceKeeper.getInstance()
                            .isLeftHandPrefrence()) {
            emptyView.findViewById(R.id.ll_no_list_left)
                     .setVisibility(View.VISIBLE);
            emptyView.findViewById(R.id.ll_no_list_right)
                     .setVisibility(View.GONE);
        } else {
            emptyView.findViewById(R.id.ll_no_list_left)
                     .setVisibility(View.GONE);
            emptyView.findViewById(R.id.ll_no_list_right)
                     .setVisibility(View.VISIBLE);
        }
        initviewcontrols();
        return parentViewOfThisFragment;
    }

    /**
     * Stores the activity in the shared static field that the FilterTagHelper calls read.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        AvidBaseFragment.activity = activity;
    }

    private boolean isReqInProgress()
    {
        return isReqInProgress;
    }

    @Override
    public void onScrollStateChanged(AbsListView view,
                                     int scrollState)
    {
    }

    /**
     * Pages only when fewer than 25 items remain, no request is running and the grid is not empty,
     * so an empty grid never pages and the first load comes from initiateFirstCall. Example: total
     * 50, first 30: 20 < 25, so a request is sent.
     */
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount)
    {
        if ((((totalItemCount - firstVisibleItem) < NUMBER_OF_ITEMS_LEFT_TO_MAKE_API_CALL) && !isReqInProgress())) {
            if (((totalItemCount - firstVisibleItem) < NUMBER_OF_ITEMS_LEFT_TO_MAKE_API_CALL) && ((totalItemCount) != 0)) {
                Logger.INFO("browse api call",
                            "onscroll makeNewbrowseUserRequest called");
                makeNewbrowseUserRequest();
            }
        }
        // Example: first 40, visible 10, total 50 reaches the end of the grid, so the spinner
        // shows while a request runs.
        if (firstVisibleItem + visibleItemCount == totalItemCount && isReqInProgress()) {
            showProgressBar();
        }
    }

    /**
     * Looks up the views, attaches the adapter and listeners, and caps the filter tag area at a
     * third of screen height. A 1920 px screen gives 633 px.
     */
    private void initviewcontrols()
    {
        mPullToRefreshGridView = (PullToRefreshGridView)parentViewOfThisFragment.findViewById(R.id.fragment_browse_gridview);
        gridView = mPullToRefreshGridView.getRefreshableView();
        browse_glass_panel = (LinearLayout)parentViewOfThisFragment.findViewById(R.id.browse_glass_panel);

        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        gridView.setOnItemClickListener(this);
        adpter = new BrowseViewAdapter(this);
        gridView.setAdapter(adpter);
        gridView.setOnScrollListener(this);
        progressBar = (ProgressBar)parentViewOfThisFragment.findViewById(R.id.progress_bar_browser);

        // Closes every drawer whose state is not 0, which is how the glass panel dismisses an open
        // drawer.
        browse_glass_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                if (userProflieFragment != null && userProflieFragment.getMyState() != 0) {
                    userProflieFragment.animateDown();
                }
                if (filterDrawerFragment != null && filterDrawerFragment.getMyState() != 0) {
                    filterDrawerFragment.animateDown();
                }

            }
        });

        // Pull-to-refresh restarts paging without the full-screen loader, since the refresh view
        // shows its own indicator.
        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView)
            {
                initiateFirstCall(false);
            }
        });

        filterLinearLayout = (LinearLayout)parentViewOfThisFragment.findViewById(R.id.layout_filter_tag_root_layout);
        FixHeightScrollView filterScrollView = (FixHeightScrollView)parentViewOfThisFragment.findViewById(R.id.layout_filter_tag_scrollview_layout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                     .getDefaultDisplay()
                     .getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        filterScrollView.setMaxHeight((int)(height * 0.33));

    }

    /**
     * Creates the response handlers and listeners once per fragment. They are registered in
     * onResume and removed in onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();

        this.browseResponseHandler = new BrowseResponseHandler(this);
        this.premiumBrowseResponseHandler = new BrowsePremiumUserResponseHandler(this);
        // A filter change restarts paging with the loader, then rebuilds the tag bar and the grid
        // padding for the new filter.
        eventListener = new AppBroadcastListener() {
            @Override
            public void handleEvent(Context context,
                                    Intent intent)
            {
                Logger.INFO("browse api call",
                            "filter changed api called");
                initiateFirstCall(true);

                FilterTagHelper filterTagHelper = new FilterTagHelper(activity,
                                                                      filterLinearLayout);
                filterTagHelper.setUpAdapter();
                manageGridViewSpacingFromBottom();
            }
        };

        // A user state change only redraws the visible cells from the current cursor.
        stateChangeListener = new UserStateChangedListener() {
            @Override
            public void handleEvent(String userId)
            {
                adpter.notifyDataSetChanged();
            }
        };

        profile = PreferenceKeeper.getProfile();

    }

    /**
     * Resets both paging phases to zero, deletes the bubble row and cancels this fragment's
     * requests, then marks the next near-me response as first and sends the skip-0 request.
     * toShowApiLoader is false only for pull-to-refresh.
     */
    protected void initiateFirstCall(boolean toShowApiLoader)
    {
        if (toShowApiLoader) {
            showProgressBarApi(API_TAG);
        }
        gridView.setEmptyView(null);
        allDataFetched = false;
        skipSize = 0;
        noMorePremiumUserLeft = false;
        premiumskip = 0;
        adpter.setPos();
        // The bubble row (id "0") is deleted before refetching. This keeps an old bubble row out
        // of the fresh results.
        removeSubscriptionBubble();
        skipSize = 0;
        setAllDataFetched(false);

        // Cancelling happens before the new request is sent, so the fresh request is not among the
        // cancelled ones.
        AppRestClient.getClient()
                     .cancelAll(API_TAG);
        browseResponseHandler.setIsFirstCall(true);
        Logger.INFO("browse api call",
                    "initiatefirst call makeNewbrowseUserRequest called");
        makeNewbrowseUserRequest();
    }

    /**
     * Deletes by a Profile carrying only the id "0", the same id addSubscriptionBubble writes.
     */
    private void removeSubscriptionBubble()
    {
        Profile profile = new Profile();
        profile.set_id("0");
        UserDao.delete(getActivity(),
                       profile);
    }

    /**
     * Loader 0 delivers the near-me cursor to onLoadFinished, which fills the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0,
                                      null,
                                      this);

    }

    /**
     * Undoes both registrations made in onResume, cancels outstanding requests and clears the
     * in-progress flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        BroadCastManager.getInstance()
                        .unregister(eventListener);
        BroadCastManager.getInstance()
                        .unregister(stateChangeListener,
                                    getActivity());
        AppRestClient.getClient()
                     .cancelAll(API_TAG);
        setReqInProgress(false);
    }

    /**
     * Closes the filter drawer first, then the profile drawer, and returns true only when one of
     * them was open (state not 0).
     */
    @Override
    public boolean onBackPressed()
    {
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
     * Receives the size of a near-me response. Example: 50 keeps the near-me phase, while 37 sets
     * allDataFetched so the next call tries the premium request.
     */
    public void responseArrived(int size)
    {
        Logger.INFO("browse",
                    "response size=" + size);
        if (size < BROWSE_QUERY_SIZE) {
            setAllDataFetched(true);
        }
    }

    /**
     * Writes the placeholder row with id "0" that onItemClick treats as the subscription entry. It
     * is marked as browse data, not blocked, with distance 999999.
     */
    private void addSubscriptionBubble()
    {
        Profile profile = new Profile();
        profile.set_id("0");
        profile.setIsBrowseData(true);
        profile.setIsBlock(false);
        profile.setName("dummyname");
        profile.setDistance(999999D);
        UserDao.update(getActivity(),
                       true,
                       profile);
        Logger.INFO("browse",
                    "dummy profile inserted");
    }

    /**
     * Example: premium pages of 50 and then 20 leave premiumskip at 70 and set
     * noMorePremiumUserLeft, because 20 < 50.
     */
    public void premiumResponseArrived(int size)
    {
        Logger.INFO("browse",
                    "response size of premium=" + size);
        premiumskip = premiumskip + size;
        if (size < BROWSE_QUERY_SIZE) {
            noMorePremiumUserLeft = true;
        }

    }

    /**
     * Tells the activity about the destruction before super.onDestroy runs.
     */
    @Override
    public void onDestroy()
    {
        ((AvidFragmentBaseActivity)getActivity()).onFragmentDestroy(3);
        super.onDestroy();
    }

    /**
     * If a profile drawer is open, closes it and defers the filter drawer through
     * filterClickedActionPEnding. If the filter drawer is visible, state 2 closes it, state 1
     * calls animateUp(true), and any other state calls animateUp(false). Otherwise a new filter
     * drawer is opened.
     */
    @Override
    public void filterClicked()
    {
        if (userProflieFragment != null && userProflieFragment.getMyState() != 0) { // if
                                                                                    // profile
                                                                                    // fragment
                                                                                    // is
                                                                                    // visible
                                                                                    // then
                                                                                    // first
                                                                                    // closed
                                                                                    // it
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
     * Creates a fresh drawer each time and sizes its container to 37% of the parent, so a 1600 px
     * parent gives 592 px. The state and open flag are set right after commit, while the drawer is
     * handed its container.
     */
    private void openFilterDrawer()
    {
        if (parentViewOfThisFragment != null) {
            filterDrawerFragment = getFilterDrawerFragment();

            View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_browse_filter_drawer);
            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            params.height = (int)(((View)frameLayout.getParent()).getHeight() * 0.37);
            frameLayout.requestLayout();

            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.fragment_browse_filter_drawer,
                          filterDrawerFragment,
                          FILTER_FRAGMENT_TAG);
            trans.commit();
            filterDrawerFragment.setMyState(1);
            filterDrawerFragment.setiAmOpen(true);
        }

    }

    /**
     * The listener travels as a Parcelable argument and hides the glass panel when the drawer
     * reports state 0.
     */
    public FilterDrawerFragment getFilterDrawerFragment()
    {
        FilterDrawerFragment filterDrawerFragment = new FilterDrawerFragment();
        StateChangeListenerIHelper helper = new StateChangeListenerIHelper() {
            @Override
            public void stateChanged(int state)
            {
                if (state == 0) {
                    hideGlassPanel();
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putParcelable("stateChangeListener",
                             helper);
        bundle.putBoolean("isAnimRequired",
                          true);
        filterDrawerFragment.setArguments(bundle);
        return filterDrawerFragment;
    }

    // ///////////////////////////PROFILE FRAGMENT
    private void openProfileDrawer(String userId)
    {

        // Shows the glass panel and closes an open filter drawer. A visible profile drawer is
        // refilled with the new profile; otherwise a new one is committed into a container of 64%
        // of parent height on a Nexus 5 and 60% elsewhere, so a 1600 px parent gives 960 px.
        if (parentViewOfThisFragment != null) {
            showGlassPanel();
            if (filterDrawerFragment != null && filterDrawerFragment.isVisible()) { // if
                                                                                    // filter
                                                                                    // drawer
                                                                                    // is
                                                                                    // visible
                                                                                    // then
                                                                                    // first
                                                                                    // closed
                                                                                    // it
                if (filterDrawerFragment.getMyState() != 0) {
                    filterDrawerFragment.animateDown();
                }
            }

            if (userProflieFragment != null && userProflieFragment.isVisible()) {
                userProflieFragment.setProfile(UserDao.getFriendProfile(getActivity(),
                                                                        userId));
                userProflieFragment.setUserDrawerData();
                userProflieFragment.animateUp(true);
            } else {

                View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_browse_user_drawer);
                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                if (DeviceUtil.isNexus5()) {
                    params.height = (int)(((View)frameLayout.getParent()).getHeight() * 0.64);
                } else {
                    params.height = (int)(((View)frameLayout.getParent()).getHeight() * 0.6);
                }

                int parentHeight = ((View)frameLayout.getParent()).getHeight();
                FragmentTransaction trans = fm.beginTransaction();
                userProflieFragment = getUserProfileFragment(userId,
                                                             parentHeight,
                                                             params.height);
                trans.setCustomAnimations(R.anim.animation_up,
                                          0,
                                          0,
                                          0);
                trans.replace(R.id.fragment_browse_user_drawer,
                              userProflieFragment,
                              PROFILE_FRAGMENT_TAG);
                trans.commit();
                frameLayout.requestLayout();
                userProflieFragment.setMyState(1);
            }
        }
    }

    /**
     * State 0 hides the panel, runs any deferred filter opening and scrolls back to the saved
     * position. Any other state shows the panel.
     */
    private UserProfileFragment getUserProfileFragment(String userId,
                                                       int parentHeight,
                                                       int drawerHeight)
    {
        StateChangeListenerIHelper userProfileInterfacce = new StateChangeListenerIHelper() {
            @Override
            public void stateChanged(int state)
            {
                if (state == 0) {
                    hideGlassPanel();
                    if (filterClickedActionPEnding) {
                        openFilterDrawer();
                        filterClickedActionPEnding = false;
                    }
                    gridView.setSelection(lastFirstVisiblePosition);
                    gridView.requestFocus(View.FOCUS_DOWN);
                } else {
                    showGlassPanel();
                }
            }
        };
        return getUserProfileFragmentInstance(userProfileInterfacce,
                                              userId,
                                              parentHeight,
                                              drawerHeight,
                                              false);

    }

    /**
     * Adds the bubble after a short page. A null pm adds it even for an empty page, a false pm
     * adds it only when the page has rows, and a true pm never adds it. Example: pm false and size
     * 0 adds nothing.
     */
    public void checkToAddBubble(int size)
    {
        if (size < BROWSE_QUERY_SIZE) {
            if (profile.getPm() == null || (profile.getPm() == false && size != 0)) {
                addSubscriptionBubble();
            }
        }

    }

    /**
     * Gives the list to the premium handler and marks its next response as first before
     * requesting. The premium request goes out only if allDataFetched is already true.
     */
    public void fireApiForPermiumUser(List<Profile> users)
    {

        premiumBrowseResponseHandler.setUsersPendingToBeSaved(users);
        premiumBrowseResponseHandler.setIsFirstCall(true);
        makeNewbrowseUserRequest();
    }

    /**
     * Clears the filter-changed flag first. The persisted empty flag lets onResume show the empty
     * view again without refetching, with 0 records setting it to true and any other count to
     * false.
     */
    public void showEmptyView(int records)
    {
        resetFilterChangedForBrowse();
        if (records == 0) {
            gridView.setEmptyView(emptyView);
            emptyView.setVisibility(View.VISIBLE);
            PreferenceKeeper.setBrowseDataEmpty(true);
        } else {
            gridView.setEmptyView(null);
            emptyView.setVisibility(View.GONE);
            PreferenceKeeper.setBrowseDataEmpty(false);
        }
    }

    /**
     * Delegates to onBackPressed, so the activity gets true only when a drawer was closed.
     */
    @Override
    public boolean isBackPressConsumed()
    {
        return onBackPressed();
    }
}
