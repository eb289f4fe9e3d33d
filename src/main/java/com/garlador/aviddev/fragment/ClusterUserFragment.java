/*
 * Shows the profiles of one map cluster in a grid and opens bottom drawers over it: a profile
 * drawer when a grid item is tapped, and a filter drawer when filterClicked is called.
 * onCreateView builds the grid, and onResume refreshes the premium flag and the map helper that
 * item taps rely on. Both drawers report changes through StateChangeListenerIHelper callbacks,
 * where state 0 means collapsed. When the profile drawer collapses, the glass panel is hidden and,
 * if a filter tap was deferred, the filter drawer opens. onBackPressed collapses whichever drawer
 * is open, checking the filter drawer first, and reports whether it did.
 */
package com.garlador.aviddev.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.maps.android.clustering.Cluster;
import com.garlador.aviddev.R;
import com.garlador.aviddev.adapter.ClusterUserViewAdapter;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.MapUserFragmentHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.intrface.IFilterBackPress;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Shows the profiles of a map cluster in a grid.
 */
public class ClusterUserFragment extends AvidBaseFragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, IFilterBackPress {

    /**
     * Root view inflated in onCreateView; the drawer containers, the glass panel and the grid are
     * all looked up inside it.
     */
    private View parentViewOfThisFragment = null;
    private GridView gridView;
    private View emptyView;
    private static final String FILTER_FRAGMENT_TAG = "ftag";
    /**
     * Profiles handed to the grid adapter; set only by the two-argument constructor and null after
     * the no-argument one.
     */
    private Cluster<Profile> profileCluster;

    /**
     * Set when a filter tap arrives while the profile drawer is open. The profile drawer's
     * collapse callback clears it after opening the filter drawer.
     */
    private boolean filterClickedActionPEnding;
    private FilterDrawerFragment filterDrawerFragment;
    /**
     * Captured in onCreate and used for the filter drawer transactions, while the profile drawer
     * calls getFragmentManager directly.
     */
    private FragmentManager fm ;
    /**
     * Read again from the stored own profile on every resume, so a change in premium status takes
     * effect after the next resume.
     */
    private boolean isPremiumUser;
    private UserProfileFragment userProflieFragment;
    private LinearLayout backToMapLinearLayout;
    private View browse_glass_panel;
    /**
     * Rebuilt in onResume from the activity and the map fragment; onItemClick asks it whether a
     * profile is near the user.
     */
    private MapUserFragmentHelper mapUserFragmentHelper;
    private MapUserFragment mapUserFragment;


    public ClusterUserFragment() {
    }

    /**
     * Supplies the cluster shown in the grid and the map fragment that onResume passes to the
     * helper.
     */
    public ClusterUserFragment(Cluster<Profile> profileCluster, MapUserFragment mapUserFragment){
        this.profileCluster = profileCluster;
        this.mapUserFragment = mapUserFragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item supplies only the id. The full profile is reloaded through UserDao
        // before the access decision is made.
        Profile profile = (Profile) gridView.getAdapter().getItem(position);
        profile = UserDao.getFriendProfile(getActivity(), profile.get_id());
        // Premium users always get the drawer. Other users get it only for profiles the helper
        // counts as near, and are sent to the subscription screen otherwise.
        if (!isPremiumUser) {
            if (mapUserFragmentHelper.isNearUser(profile)) {
                openDrawer(profile);
            } else {
                openFragmentSubscription();
            }
        } else {
            openDrawer(profile);
        }
    }

    /**
     * Sizes the drawer container to 60% of its parent's height. For example, a 1000 px parent
     * gives a 600 px drawer, and the profile fragment receives 1000 and 600 as its parent and
     * drawer heights.
     */
    private void openDrawer(Profile profile) {
        showGlassPanel();
        View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_browse_user_drawer);
        int parentHeight = ((View) frameLayout.getParent()).getHeight();
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        params.height = (int) (((View) frameLayout.getParent()).getHeight() * 0.6);
        frameLayout.requestLayout();

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Runs whenever the profile fragment changes state; only the collapsed state (0) triggers
        // any work.
        StateChangeListenerIHelper userProfileInterfacce = new StateChangeListenerIHelper() {
            @Override
            public void stateChanged(int newState) {

                // 0: drawer collapsed
                if (newState == 0) {
                    hideGlassPanel();
                    // The deferred filter tap is honored only once the profile drawer has fully
                    // collapsed, so the filter drawer opens after the profile drawer has closed.
                    if (filterClickedActionPEnding) {
                        openFilterDrawer();
                        filterClickedActionPEnding = false;
                    }
                }

            }
        };
        userProflieFragment = getUserProfileFragmentInstance(
                userProfileInterfacce, profile.get_id(),
                parentHeight, params.height, false);

        trans.replace(R.id.fragment_browse_user_drawer,
                userProflieFragment);
        trans.commit();
        // State 1 is set right after commit, which is applied later, so onBackPressed and
        // filterClicked already treat the drawer as open.
        userProflieFragment.setMyState(1);

    }

    private void showGlassPanel() {
        browse_glass_panel.setVisibility(View.VISIBLE);
    }

    private void hideGlassPanel() {
        browse_glass_panel.setVisibility(View.GONE);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Profile myProfile = PreferenceKeeper.getProfile();
        isPremiumUser = myProfile.getPm();
        mapUserFragmentHelper = new MapUserFragmentHelper(getActivity(), mapUserFragment);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        emptyView = inflater.inflate(R.layout.layout_browse_list_no_message, container, false);
        parentViewOfThisFragment = inflater.inflate(R.layout.fragment_cluster,
                null);
        // The left-hand preference decides which side's no-message block is visible; the other
        // side's block is hidden.
        if (PreferenceKeeper.getInstance().isLeftHandPrefrence()) {
            emptyView.findViewById(R.id.ll_no_list_left).setVisibility(View.VISIBLE);
            emptyView.findViewById(R.id.ll_no_list_right).setVisibility(View.GONE);
        } else {
            emptyView.findViewById(R.id.ll_no_list_left).setVisibility(View.GONE);
            emptyView.findViewById(R.id.ll_no_list_right).setVisibility(View.VISIBLE);
        }
        initViewControls();


        return parentViewOfThisFragment;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    private void initViewControls() {
        gridView = (GridView) parentViewOfThisFragment.findViewById(R.id.fragment_cluster_gridview);
        ((ViewGroup) gridView.getParent()).addView(emptyView);
        emptyView.setVisibility(View.GONE);
        browse_glass_panel = parentViewOfThisFragment.findViewById(R.id.browse_glass_panel);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        gridView.setOnItemClickListener(this);
        ClusterUserViewAdapter adpter  = new ClusterUserViewAdapter(getActivity(), profileCluster);
        gridView.setAdapter(adpter);
        gridView.setOnScrollListener(this);
        backToMapLinearLayout = (LinearLayout) parentViewOfThisFragment.findViewById(R.id.back_to_map_layout);
        backToMapLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, when getActivity returns
                // null.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            }

        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onPause() {

        super.onPause();

    }


    /**
     * The filter drawer takes precedence over the profile drawer. Returns true when a drawer was
     * told to animate down, and false when both are absent or in state 0, which leaves the back
     * press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean isBackPressConsumed = true;
        if (filterDrawerFragment != null
                && filterDrawerFragment.getMyState() != 0) {
            filterDrawerFragment.animateDown();
        } else if (userProflieFragment != null
                && userProflieFragment.getMyState() != 0) {
            userProflieFragment.animateDown();
        } else {
            isBackPressConsumed = false;
        }
        return isBackPressConsumed;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Handles a filter tap. An open profile drawer is collapsed first. Otherwise a visible filter
     * drawer steps by state: 2 collapses, 1 calls animateUp(true), and any other state calls
     * animateUp(false). When no filter drawer is visible, a new one is opened.
     */
    public void filterClicked() {
        if (userProflieFragment != null
                && userProflieFragment.getMyState() != 0) {
            userProflieFragment.animateDown(true);
            // The filter drawer is not opened here. The profile drawer's collapse callback opens
            // it and resets this flag.
            filterClickedActionPEnding = true;
            return;
        }
        if (filterDrawerFragment != null && filterDrawerFragment.isVisible()) {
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
     * Each call builds a fresh filter drawer at 37% of the parent height, so a 1000 px parent
     * gives 370 px. It replaces any fragment in the container under the "ftag" tag.
     */
    private void openFilterDrawer() {
        filterDrawerFragment = getFilterDrawerFragment();
        View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_browse_filter_drawer);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        params.height = (int) (((View) frameLayout.getParent()).getHeight() * 0.37);
        frameLayout.requestLayout();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.fragment_browse_filter_drawer,
                filterDrawerFragment, FILTER_FRAGMENT_TAG);
        trans.commit();
        // Marked open straight away, like the profile drawer, because the replace is not yet
        // applied.
        filterDrawerFragment.setMyState(1);
        filterDrawerFragment.setiAmOpen(true);


    }



    /**
     * Creates a new filter drawer each time. The state listener is passed as a parcelable
     * argument, and its collapsed state (0) hides the glass panel.
     */
    public FilterDrawerFragment getFilterDrawerFragment() {

        FilterDrawerFragment filterDrawerFragment = new FilterDrawerFragment();
        StateChangeListenerIHelper filterInterfacce = new StateChangeListenerIHelper() {
            @Override
            public void stateChanged(int newState) {
                if (newState == 0) {
                    // hiding glass panel;
                    hideGlassPanel();
                }
            }
        };
        Bundle bundle  = new Bundle();
        bundle.putParcelable("stateChangeListener", filterInterfacce);
        bundle.putBoolean("isAnimRequired", true);
        filterDrawerFragment.setArguments(bundle);
        return filterDrawerFragment;
    }

    @Override
    public boolean isBackPressConsumed() {
        return onBackPressed();
    }


}
