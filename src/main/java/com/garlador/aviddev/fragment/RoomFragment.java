/*
 * Lists chat rooms from a cursor loader and opens a user profile drawer over the list.
 * onCreateView inflates the layout, builds the adapter and creates four broadcast listeners;
 * onStart registers them and onStop unregisters them. Loader 1 is started only when the user
 * profile is active. A loading overlay is shown while chat history is unsynced and hidden by a
 * broadcast, or by onStart once sync has finished. The no-messages view is attached only when a
 * loaded cursor is empty and history is synced, so an empty list during sync shows no such
 * message.
 */
package com.garlador.aviddev.fragment;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.adapter.RoomListAdapter;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.BlockUnblockBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.LoaderUiUpdateBroadcastListener;
import com.garlador.aviddev.notifier.TypingStartListener;
import com.garlador.aviddev.notifier.UserStateChangedListener;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.CustomLoaderView;

public class RoomFragment extends AvidBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private View view = null;
    private ListView list_view_chat;
    private View emptyView;
    /**
     * Fed cursors by the loader callbacks and redrawn on user-state broadcasts.
     */
    private RoomListAdapter listAdapter;
    private UserStateChangedListener eventListener;
    private TypingStartListener typingStartListener;
    private BlockUnblockBroadcastListener blockUnblockBroadcastListener;
    private CustomLoaderView customLoaderView;
    private LoaderUiUpdateBroadcastListener loaderUiUpdateBroadcastListener;
    /**
     * The drawer shown by openDrawer; it is reused while visible and replaced otherwise.
     */
    private UserProfileFragment userProflieFragment;

    public RoomFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        emptyView = inflater.inflate(R.layout.layout_chat_list_no_message, container, false);
        customLoaderView = (CustomLoaderView) (view.findViewById(R.id.custom_loader_view_fragment));
        setUI();
        // Any user-state broadcast redraws every row; the name passed in is not used.
        eventListener = new UserStateChangedListener() {
            @Override
            public void handleEvent(String name) {
                listAdapter.notifyDataSetChanged();
            }
        };

        // The typing and block/unblock listeners have empty handlers but are still registered and
        // unregistered along with the others.
        typingStartListener = new TypingStartListener() {
            @Override
            public void handleEvent(String name) {
            }
        };
        blockUnblockBroadcastListener = new BlockUnblockBroadcastListener() {
            @Override
            public void handleEvent(String room_id) {
            }
        };

        // The overlay appears at view creation only if history is not yet synced; the loader
        // broadcast or onStart hides it later.
        if (!ChannelSubscriber.getInstance(getActivity())
                .isChatHistorySynched()) {
            Logger.INFO("AvidBaseFragment", "INSIDE SHOW LOADER");
            customLoaderView.showView("AvidBaseFragment");

        }
        loaderUiUpdateBroadcastListener = new LoaderUiUpdateBroadcastListener() {

            @Override
            public void handleEvent() {
                Logger.INFO("AvidBaseFragment", "INSIDE HIDE LOADER");
                customLoaderView.hideView();
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        // Each resume cancels pending chat notifications. The create-account popup also requires
        // an activated profile and isPopToBeShown.
        AvidFragmentBaseActivity activity = (AvidFragmentBaseActivity) getActivity();
        NotificationBuilder.cancelNotificationForChat(activity);
        if (PreferenceKeeper.isProfileActivate()) {
            if (isPopToBeShown()) {
                if (getActivity() != null) {
                    activity.setTranslucentBackground();
                    activity.showCreateAccountPopUp();
                }
            }
        }
        super.onResume();
    }


    private void setUI() {
        list_view_chat = (ListView) view.findViewById(R.id.list_view_chat);
        RelativeLayout ll_chat_user_root = (RelativeLayout) view.findViewById(R.id.ll_chat_user_root);
        ((ViewGroup) list_view_chat.getParent()).addView(emptyView);
        emptyView.setVisibility(View.GONE);
        listAdapter = new RoomListAdapter((AvidFragmentBaseActivity) getActivity(), this, ll_chat_user_root);
        list_view_chat.setAdapter(listAdapter);
        // Without an active profile no loader starts, so the adapter keeps no cursor and the list
        // stays empty.
        if (isUserProfileActive()) {
            getLoaderManager().initLoader(1, null, this);
        }


    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        BroadCastManager.getInstance().listenForUserStateChange(getActivity(),
                eventListener);
        BroadCastManager.getInstance().listenForTypingStartMessage(
                getActivity(), typingStartListener);
        BroadCastManager.getInstance().listenForBlockUnblockMessage(
                getActivity(), blockUnblockBroadcastListener);
        // Each register call here is paired with an unregister call in onStop.
        BroadCastManager.getInstance().listenForLoaderUiAtRoom(getActivity(), loaderUiUpdateBroadcastListener);
        // A sync that finished while stopped sent its broadcast to no one, so the state is read again.
        if (customLoaderView.isVisible() && ChannelSubscriber.getInstance(getActivity())
                .isChatHistorySynched()) {
            customLoaderView.hideView();
        }
    }

    @Override
    public boolean onBackPressed() {
        // This screen never consumes the back press.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and arguments are ignored, so every id gets the same room cursor loader.
        return AppRoomDao.getCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        listAdapter.swapCursor(cursor);
        // A null cursor, a non-empty cursor or unsynced history leaves the empty view unset.
        if (cursor != null
                && cursor.getCount() == 0
                && ChannelSubscriber.getInstance(getActivity())
                .isChatHistorySynched()) {
            list_view_chat.setEmptyView(emptyView);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so rows stop reading the old data.
        listAdapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        ((AvidFragmentBaseActivity) getActivity()).onFragmentDestroy(1);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        BroadCastManager.getInstance().unregister(eventListener,
                getActivity());
        BroadCastManager.getInstance().unregister(typingStartListener,
                getActivity());
        BroadCastManager.getInstance().unregister(blockUnblockBroadcastListener,
                getActivity());
        BroadCastManager.getInstance().unregister(loaderUiUpdateBroadcastListener, getActivity());
        super.onStop();
    }

    /**
     * A visible drawer is refreshed in place with the profile reloaded through UserDao and
     * animated up. Otherwise a new drawer is created at the full parent height, which is passed as
     * both heights, and it slides in.
     */
    public void openDrawer(Profile friendProfile) {
        hideSoftKeyboard();
        if (userProflieFragment != null && userProflieFragment.isVisible()) {
            Profile profile = UserDao.getFriendProfile(getActivity(), friendProfile.get_id());
            userProflieFragment.setProfile(profile);
            userProflieFragment.setUserDrawerData();
            userProflieFragment.setScrollTrue();
            userProflieFragment.animateUp(true);
            return;
        }
        View frameLayout = view.findViewById(R.id.fragment_browse_user_drawer);
        int parentHeight = ((View) frameLayout.getParent()).getHeight();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        userProflieFragment = getUserProfileFragment(friendProfile, parentHeight, parentHeight);
        // Only the enter animation is set; the 0 values request no exit or pop animations.
        trans.setCustomAnimations(R.anim.animation_up, 0, 0, 0);
        trans.replace(R.id.fragment_browse_user_drawer,
                userProflieFragment, "userProfile");
        trans.commit();
        userProflieFragment.isHalfAnimationRequired(false);
        // Opens directly in state 2, unlike the cluster screen's state 1, and the drawer is given
        // this fragment as its parent.
        userProflieFragment.setMyState(2);
        userProflieFragment.setParent(this);
    }

    /**
     * The listener only forwards to the base stateChanged, so a collapse here triggers no extra
     * work.
     */
    private UserProfileFragment getUserProfileFragment(Profile profile, int parentHeight, int height){
        StateChangeListenerIHelper userProfileInterfacce = new StateChangeListenerIHelper() {
            @Override
            public void stateChanged(int newState) {
               super.stateChanged(newState);
            }
        };
        return getUserProfileFragmentInstance(
                userProfileInterfacce, profile.get_id(),
                parentHeight, height, false);
    }

}
