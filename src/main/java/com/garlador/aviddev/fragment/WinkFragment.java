/*
 * Runs a card-swiping game over profiles. Dragging or tapping the top card sends it right to wink,
 * left to mark the user not interested, or down to favorite, and each of these is followed by a
 * server call. Cards are built from profiles that UserDao reads from the local database.
 * callWinkGameApi refills that database from the server, and its usersAdded callback rebuilds the
 * deck through initCards. cardQueue keeps the card views in stacking order, and only its head, as
 * visibleCard, gets touch and click listeners. Each finished dismissal pops the queue, and each
 * API response tops it back up through getMoreData.
 */
package com.garlador.aviddev.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.api.handlers.WinkGameResponseHandler;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.helper.ConfirmFavIHelper;
import com.garlador.aviddev.fragment.helper.ICreateProfileIHelper;
import com.garlador.aviddev.fragment.helper.StateChangeListenerIHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.IFilterBackPress;
import com.garlador.aviddev.intrface.IWinkResponse;
import com.garlador.aviddev.marker.FilterManager;
import com.garlador.aviddev.notifier.AppBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.subfragment.ConfirmFavoriteFragment;
import com.garlador.aviddev.subfragment.CreateProfileFragment;
import com.garlador.aviddev.util.AudioPlayerAnimation;
import com.garlador.aviddev.util.DeviceUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.CircularImageView;
import com.garlador.aviddev.view.CustomLoaderView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Serves as touch listener for the top card and click listener for its three buttons, and drives a
 * filter drawer whose open state decides back-press handling.
 */
public class WinkFragment extends AvidBaseFragment implements View.OnTouchListener, FilterManager, IFilterBackPress {
    private RelativeLayout rootLayout;
    private ImageView iv_wink_like;
    private ImageView iv_wink_dislike;
    private ImageView iv_wink_favorite;
    private AvidFragmentBaseActivity activity;
    /**
     * Id of the pointer whose movement drags the card; it is reassigned on ACTION_POINTER_UP when
     * that pointer lifts.
     */
    private int mActivePointerId;
    /**
     * Touch position recorded on ACTION_DOWN or on pointer hand-over; move events measure their
     * offset from it, because it is not updated on ACTION_MOVE.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Upper bound on cards held in the deck: initCards reads this many profiles and getMoreData
     * asks only for the free slots.
     */
    private final int NUMBER_OF_RECORDS = 5;
    /**
     * Card views in stacking order, with the head being the card drawn on top; created in
     * initViewControls, replaced in initCards and drained in onStop.
     */
    Queue<View> cardQueue = null;
    private CustomLoaderView progress_wink_game;
    private AppBroadcastListener noUserListener;
    /**
     * The card_view child of the queue head, which is what drags and animates; the queued view
     * itself is what gets removed from rootLayout.
     */
    private RelativeLayout visibleCard;
    private AppBroadcastListener filterChangeListener;
    private View parentViewOfThisFragment;
    /**
     * Set when a fresh load is wanted, so that usersAdded rebuilds the deck even while cards
     * remain queued; cleared once initCards runs or the no-users broadcast arrives.
     */
    private boolean loadData;
    private FragmentManager fm;
    private PreferenceKeeper prefs;
    private static final String FILTER_FRAGMENT_TAG = "filter";
    private FilterDrawerFragment filterDrawerFragment;
    private LinearLayout wink_glass_panel;
    private View transculentView;

    public WinkFragment() {
        super();
    }

    /**
     * Error code compared case-insensitively against failed not-interested, favorite and wink
     * responses; a match blocks further dismissals.
     */
    private String premiumErrorCode = "sub065";
    /**
     * Set by the filter broadcast; on the next successful game load, every child of rootLayout is
     * removed once and the flag is cleared.
     */
    private boolean filterChanged;
    /**
     * While true, swipes snap back and taps on the card buttons open the subscription screen
     * instead of dismissing. It is set by a premiumErrorCode error and cleared in onResume only
     * when the profile's getPm() is true.
     */
    private boolean dontRemoveCard;
    /**
     * Tag shared by the game-user request and the progress view, so cancelAll with it targets the
     * pending load.
     */
    private static final String WINK_GAME = "winkGame";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();
        // A filter change forces a reload: filterChanged makes the load's onSuccess clear the
        // layout, and initatiteGetDataForWink sets loadData so usersAdded rebuilds the deck.
        filterChangeListener = new AppBroadcastListener() {

            @Override
            public void handleEvent(Context context, Intent intent) {
                Logger.INFO("wink", "filter changed called");
                filterChanged = true;
                initatiteGetDataForWink();
            }
        };
        // Fired when the server has no users. It stops waiting and, only if nothing is on screen,
        // shows the empty message, picking the left or right layout from the hand preference.
        noUserListener = new AppBroadcastListener() {

            @Override
            public void handleEvent(Context context, Intent intent) {
                Logger.INFO("wink", "broadcast received");
                loadData = false;
                hideProgressBar();
                if (rootLayout.getChildCount() == 0) {
                    View view= activity.getLayoutInflater().inflate(R.layout.layout_browse_list_no_message, null);
                    if(PreferenceKeeper.getInstance().isLeftHandPrefrence()){
                        view.findViewById(R.id.ll_no_list_left).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ll_no_list_right).setVisibility(View.GONE);
                    }else{
                        view.findViewById(R.id.ll_no_list_left).setVisibility(View.GONE);
                        view.findViewById(R.id.ll_no_list_right).setVisibility(View.VISIBLE);
                    }
                    // Index 0 places the message beneath any views added later.
                    rootLayout.addView(view, 0);
                }
            }
        };
    }

    /**
     * Sets loadData before requesting, so the response's usersAdded calls initCards even if cards
     * are already queued.
     */
    private void initatiteGetDataForWink() {
        if (activity != null) {
            UserDao.updateIsWinkGameDataToNull(activity.getApplicationContext());
        }
        loadData = true;
        callWinkGameApi();
    }

    /**
     * Takes the host activity up front; onActivityCreated reassigns it from getActivity in either
     * case.
     */
    public WinkFragment(AvidFragmentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentViewOfThisFragment = inflater.inflate(R.layout.fragment_wink_card, container, false);
        rootLayout = (RelativeLayout) parentViewOfThisFragment.findViewById(R.id.root_layout);
        prefs = PreferenceKeeper.getInstance();
        // initViewControls needs parentViewOfThisFragment set, and it creates cardQueue before any
        // callback can read it.
        initViewControls();
        // Without an active profile the game does not load; a placeholder card fills the screen
        // while the create-profile screen is shown over the activity.
        if (!PreferenceKeeper.isProfileActivate()) {
            View placeholderCard = inflater.inflate(R.layout.wink_card, container, false);
            rootLayout.addView(placeholderCard);
            final ICreateProfileIHelper iCreateProfileIHelper = new ICreateProfileIHelper() {
                @Override
                public void launched() {

                }

                @Override
                public void completed() {
                    // After the profile is created, the body switches to ProfileFragment, a game
                    // load starts and the placeholder is removed; all of this is skipped when the
                    // fragment has no activity.
                    if(activity != null) {
                        activity.replaceFragment(R.id.base_fragment_body_layout, new ProfileFragment(), false, false, 0, 0);
                        activity.setFooterOnTouch(0);
                        callWinkGameApi();
                        rootLayout.removeView(placeholderCard);
                    }
                }

                @Override
                public void canceled() {
                    // Returns the footer to the position stored in mPositionSetCameraCross.
                    activity.setFooterOnTouch(activity.mPositionSetCameraCross);
                }
            };
            CreateProfileFragment createProfileFragment = getCreateProfileFragment(0,0, iCreateProfileIHelper);
            replaceFragment(R.id.activity_avid_base_no_footer, "CREATE_PROFILE_FRAGMENT", "S1", createProfileFragment, 0, 0, 0, 0, true, false);
        }
        return parentViewOfThisFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebinds activity from the host, which the no-argument constructor path relies on.
        activity = (AvidFragmentBaseActivity) getActivity();
        if (PreferenceKeeper.getInstance().isProfileActivate()) {
            // The help background shows on the first visit only, since the preference is set true
            // right after, whether or not it was already.
            if (!prefs.isHelpScreensWink()) {
                // Devices for which DeviceUtil.isNexus5() is true get their own help image.
                if (DeviceUtil.isNexus5()) {
                    activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.wink_game_help_screen);
                } else {
                    activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_wink);
                }
            }
            prefs.setHelpScreensWink(true);
        }
        // The first touch anywhere in the container clears the help background to transparent;
        // returning false lets the touch reach the views beneath.
        activity.findViewById(R.id.activity_avid_base_no_footer).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundColor(0);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a fresh load on every resume, plus the account popup when isPopToBeShown says so.
        // This is skipped without an active profile, in which case onCreateView has already opened
        // profile creation.
        if (PreferenceKeeper.isProfileActivate()) {
            initatiteGetDataForWink();
            if (isPopToBeShown()) {
                activity.setTranslucentBackground();
                activity.showCreateAccountPopUp();
            }
        }
        // Listeners are registered here and removed in onPause, so broadcasts reach the fragment
        // only while it is resumed.
        BroadCastManager.getInstance().listenForNoUsers(noUserListener);
        BroadCastManager.getInstance().listenForFilterChange(filterChangeListener);
        Profile profile = PreferenceKeeper.getProfile();
        // A true getPm() lifts the block that a premiumErrorCode error put on dismissals.
        if (profile.getPm()) {
            dontRemoveCard = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        BroadCastManager.getInstance().unregister(noUserListener);
        BroadCastManager.getInstance().unregister(filterChangeListener);
        // Cancels requests sent under WINK_GAME, the tag callWinkGameApi uses.
        AppRestClient.getClient().cancelAll(WINK_GAME);
    }

    @Override
    public void showProgressBar() {
        progress_wink_game.showView(WINK_GAME);
    }

    @Override
    public void hideProgressBar() {
        // Does nothing when the view is missing or already hidden, so callers may call it
        // repeatedly.
        if (progress_wink_game != null && progress_wink_game.getVisibility() == View.VISIBLE) {
            progress_wink_game.hideView();
        }
    }

    /**
     * Rebuilds the deck from scratch with up to NUMBER_OF_RECORDS profiles from the database, then
     * wires the new top card.
     */
    public void initCards() {
        if (activity != null) {
            List<Profile> users = UserDao.getWinkGameUsers(activity.getApplicationContext(), NUMBER_OF_RECORDS);
            Logger.INFO("wink", "in init cards and users size::" + users.size());
            // An empty read starts a server load and sets loadData so that its usersAdded calls
            // back here; the empty queue is still rebuilt below.
            if (users.size() == 0) {
                callWinkGameApi();
                loadData = true;
            }

            // Cards of the queue being replaced leave the screen with it.
            for (View card : cardQueue) {
                rootLayout.removeView(card);
            }
            cardQueue = new ArrayDeque<View>();
            addUserCards(users);
            // Only the top card gets listeners; the rest stay inert until they reach the head.
            addAnimationToVisibleView();
        }
    }

    private void initViewControls() {
        // Created before any data path runs, since initCards, getMoreData and onStop all read it.
        cardQueue = new ArrayDeque<View>();
        progress_wink_game = (CustomLoaderView) parentViewOfThisFragment.findViewById(R.id.progress_wink_game);
        iv_wink_like = ((ImageView) parentViewOfThisFragment.findViewById(R.id.iv_wink_like));
        iv_wink_dislike = ((ImageView) parentViewOfThisFragment.findViewById(R.id.iv_wink_dislike));
        iv_wink_favorite = ((ImageView) parentViewOfThisFragment.findViewById(R.id.iv_wink_favorite));
        wink_glass_panel = (LinearLayout) parentViewOfThisFragment.findViewById(R.id.wink_glass_panel);
        // Tapping the glass panel closes an open filter drawer, using the same check as
        // onBackPressed.
        wink_glass_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterDrawerFragment != null && filterDrawerFragment.getMyState() != 0) {
                    filterDrawerFragment.animateDown();
                }
            }
        });

    }

    @Override
    public void onClick(final View v) {
        // Each button's tag holds the user id set in getViewForUser. Each branch flies the card
        // off-screen and animates the matching icon; when the animation ends, it pops the queue
        // and sends the request.
        switch (v.getId()) {
            case R.id.iv_wink_favorite_button:
                // Blocked dismissals open the subscription screen and leave the card in place.
                if (dontRemoveCard) {
                    openFragmentSubscription();
                } else {
                    // Favorite moves the card downward to 250 px past its own height; for a 900 px
                    // card, y ends at 1150.
                    visibleCard.animate().setDuration(300).setInterpolator(new LinearInterpolator()).y(visibleCard.getHeight() + 250)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Logger.INFO("wink", "dismiss fav animation ended", null);
                                    // The queue is popped before the request, so the next card is
                                    // live while the server answers.
                                    performActionOnAnimationComplete((String) v.getTag());
                                    // With confirmation on, the confirm screen decides whether
                                    // favApi runs; otherwise the favorite is sent straight away.
                                    if (prefs.isFavoriteConfirmationRequired()) {
                                        callFavApi((String) v.getTag());
                                    } else {
                                        favApi((String) v.getTag());
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }
                            });
                    // The favorite icon slides from its own height above its rest position back to
                    // rest.
                    ValueAnimator animateFav = ObjectAnimator.ofFloat(iv_wink_favorite, "translationY", new float[]{-iv_wink_favorite.getHeight(), 0f});
                    animateFav.setDuration(300);
                    animateFav.start();
                }
                break;
            case R.id.iv_wink_unwink_button:
                if (dontRemoveCard) {
                    openFragmentSubscription();
                } else {
                    // Not-interested flies the card left to 250 px past its width, and down to an
                    // eighth of its height.
                    visibleCard.animate().setDuration(300).setInterpolator(new LinearInterpolator()).x(-visibleCard.getWidth() - 250)
                            .y(visibleCard.getHeight() / 8).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Logger.INFO("wink", "dismiss animation ended", null);
                                    performActionOnAnimationComplete((String) v.getTag());
                                    callNotInterestedApi((String) v.getTag());
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }
                            });
                    // The dislike icon slides back to rest from an offset equal to the like icon's
                    // width.
                    ValueAnimator animatePass = ObjectAnimator.ofFloat(iv_wink_dislike, "translationX",
                            new float[]{iv_wink_like.getWidth(), 0f});
                    animatePass.setDuration(300);
                    animatePass.start();
                }
                break;
            case R.id.iv_wink_wink_button:
                if (dontRemoveCard) {
                    openFragmentSubscription();
                } else {
                    // Wink mirrors the left throw to the right, so x ends at width + 250.
                    visibleCard.animate().setDuration(300).setInterpolator(new LinearInterpolator()).x(visibleCard.getWidth() + 250)
                            .y(visibleCard.getHeight() / 8).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Logger.INFO("wink", "dismiss animation ended", null);
                                    performActionOnAnimationComplete((String) v.getTag());
                                    winkApi((String) v.getTag());
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }
                            });
                    // The like icon slides in from one icon width to its left.
                    ValueAnimator animateWink = ObjectAnimator.ofFloat(iv_wink_like, "translationX", new float[]{-iv_wink_like.getWidth(),
                            0f});
                    animateWink.setDuration(300);
                    animateWink.start();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // The card is dragged by one tracked pointer while the three action icons move in
        // proportion; on release, the icon offsets, not the card's, decide which action fires. The
        // user id comes from v's tag.
        final String userId = (String) v.getTag();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers where the drag began and which pointer owns it.
                final int pointerIndex = event.getActionIndex();
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = event.getPointerId(pointerIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                // Looks the tracked pointer up by id, because its index can change when other
                // pointers go down or up.
                final int movePointerIndex = event.findPointerIndex(mActivePointerId);
                final float moveX = event.getX(movePointerIndex);
                final float moveY = event.getY(movePointerIndex);
                final float dx = moveX - mLastTouchX;
                final float dy = moveY - mLastTouchY;
                // Offsets of 10 px or less on both axes leave the card still, acting as a dead
                // zone.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    visibleCard.setTranslationX(visibleCard.getTranslationX() + dx);
                    visibleCard.setTranslationY(visibleCard.getTranslationY() + dy);
                }
                // Horizontal drags past 50 px, while the card is less than 500 px down, move the
                // like icon by the card's offset, scaled so that half a card width equals one icon
                // width. Example: an 800 px card and a 100 px icon give a factor of 100 / 400 =
                // 0.25, so a 240 px right drag moves the icon by -60.
                if (Math.abs(visibleCard.getTranslationX()) > 50 && visibleCard.getTranslationY() < 500) {
                    float factor = (float) iv_wink_like.getWidth() / (float) (visibleCard.getWidth() / 2);
                    float trans = visibleCard.getTranslationX() * factor;
                    // Beyond one icon width, the like icon parks 10 px short of fully out: a 500
                    // px drag gives trans 125, so the translation is -90.
                    if (trans < iv_wink_like.getWidth()) {

                        iv_wink_like.setTranslationX(-trans);
                    } else {
                        iv_wink_like.setTranslationX(-iv_wink_like.getWidth() + 10);
                    }
                }
                // Vertical drags past 50 px either way move the favorite icon up by the card's
                // downward offset times icon height over half the card height, capped at one icon
                // height.
                if (Math.abs(visibleCard.getTranslationY()) > 50) {
                    float factor = (float) iv_wink_favorite.getHeight() / (float) (visibleCard.getHeight() / 2);
                    float trans = visibleCard.getTranslationY() * factor;
                    if (trans < iv_wink_favorite.getHeight()) {

                        iv_wink_favorite.setTranslationY(-trans);
                    } else {
                        iv_wink_favorite.setTranslationY(-iv_wink_favorite.getHeight());
                    }
                }
                // The dislike icon mirrors the like one: a left drag gives a negative trans, so
                // -trans moves the icon right, where it parks 10 px short of its width.
                if (Math.abs(visibleCard.getTranslationX()) > 50 && visibleCard.getTranslationY() < 500) {
                    float factor = (float) iv_wink_dislike.getWidth() / (float) (visibleCard.getWidth() / 2);
                    float trans = visibleCard.getTranslationX() * factor;
                    if (-trans < iv_wink_dislike.getWidth()) {
                        iv_wink_dislike.setTranslationX(-trans);
                    } else {
                        iv_wink_dislike.setTranslationX(iv_wink_dislike.getWidth() - 10);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:

                // Starts return-to-rest animations for the card and all three icons in any of
                // these cases: the like icon has moved left less than half its width, the dislike
                // icon has moved right less than half its width, the favorite icon is up by less
                // than half its height, or dismissals are blocked. The three checks below run on
                // their own afterward.
                if (-iv_wink_like.getTranslationX() < iv_wink_like.getWidth() / 2 || iv_wink_dislike.getTranslationX() < iv_wink_dislike.getWidth() / 2
                        || (iv_wink_favorite.getTranslationY() < 0 && Math.abs(iv_wink_favorite.getTranslationY()) < iv_wink_favorite.getHeight() / 2)
                        || dontRemoveCard) {
                    ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(visibleCard, PropertyValuesHolder.ofFloat("translationX", 0f),
                            PropertyValuesHolder.ofFloat("translationY", 0f), PropertyValuesHolder.ofFloat("rotation", 0f));
                    animator.setDuration(300);
                    animator.start();

                    ValueAnimator likeIconAnimator = ObjectAnimator.ofPropertyValuesHolder(iv_wink_like, PropertyValuesHolder.ofFloat("translationX", 0f),
                            PropertyValuesHolder.ofFloat("translationY", 0f));
                    likeIconAnimator.setDuration(300);
                    likeIconAnimator.start();

                    ValueAnimator dislikeIconAnimator = ObjectAnimator.ofPropertyValuesHolder(iv_wink_dislike, PropertyValuesHolder.ofFloat("translationX", 0f),
                            PropertyValuesHolder.ofFloat("translationY", 0f));
                    dislikeIconAnimator.setDuration(300);
                    dislikeIconAnimator.start();

                    ValueAnimator favoriteIconAnimator = ObjectAnimator.ofPropertyValuesHolder(iv_wink_favorite, PropertyValuesHolder.ofFloat("translationX", 0f),
                            PropertyValuesHolder.ofFloat("translationY", 0f));
                    favoriteIconAnimator.setDuration(300);
                    favoriteIconAnimator.start();
                }
                // The like icon has moved left by at least half its width; in the 800/100 example,
                // this takes a right drag of 200 px or more.
                if (-iv_wink_like.getTranslationX() >= iv_wink_like.getWidth() / 2) {
                    if (dontRemoveCard) {
                        openFragmentSubscription();
                    } else {
                        removeLayoutWink(userId);
                    }
                }
                // The dislike icon has moved right by at least half its width, which takes a 200
                // px left drag in the same example.
                if (iv_wink_dislike.getTranslationX() >= iv_wink_dislike.getWidth() / 2) {
                    if (dontRemoveCard) {
                        openFragmentSubscription();
                    } else {
                        removeLayoutUnwink(userId);
                    }
                }
                // The favorite icon is pulled up by at least half its height, which takes a
                // downward drag of a quarter of the card height or more.
                if (iv_wink_favorite.getTranslationY() < 0 && Math.abs(iv_wink_favorite.getTranslationY()) >= iv_wink_favorite.getHeight() / 2) {
                    if (dontRemoveCard) {
                        openFragmentSubscription();
                    } else {
                        removeForFav(userId);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                final int upPointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(upPointerIndex);
                if (pointerId == mActivePointerId) {
                    // The active pointer went up, continue tracking with the other one
                    final int newPointerIndex = upPointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        // Always consumes the event so the card keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Throws the card right only when it sits right of rest; otherwise x animates to 0. The wink
     * is sent either way once the animation ends.
     */
    private void removeLayoutWink(final String id) {
        float targetX = 0;
        if (visibleCard.getTranslationX() > 0) {
            targetX = visibleCard.getWidth() + 250;
        }
        // x() sets an absolute position: for an 800 px card dragged right, x ends at 1050, and y
        // ends at a quarter of the card height.
        visibleCard.animate().setDuration(300).setInterpolator(new LinearInterpolator()).x(targetX)
                .y(visibleCard.getHeight() / 4).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logger.INFO("wink", "dismiss animation ended", null);
                        performActionOnAnimationComplete(id);
                        winkApi(id);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
    }

    /**
     * Marks the user as out of the game locally as soon as the card leaves, before any server
     * answer; skipped without an activity.
     */
    private void saveInDb(String id) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("isForWinkGame", false);
        if (activity != null) {
            UserDao.update(activity, false, cv);
        }
    }

    /**
     * Left-side counterpart of removeLayoutWink: a card left of rest goes to -(width + 250), for
     * example -1050 for an 800 px card.
     */
    private void removeLayoutUnwink(final String id) {
        float targetX = 0;
        if (visibleCard.getTranslationX() < 0) {
            targetX = -visibleCard.getWidth() - 250;
        }
        visibleCard.animate().setDuration(300).setInterpolator(new LinearInterpolator()).x(targetX)
                .y(visibleCard.getHeight() / 4).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logger.INFO("wink", "dismiss animation ended", null);
                        performActionOnAnimationComplete(id);
                        Logger.INFO("repeat", "no action api called for=" + id);
                        callNotInterestedApi(id);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
    }

    /**
     * Sends the card down to 250 px past its height, nudged right by an eighth of its width, then
     * favorites with or without confirmation.
     */
    private void removeForFav(final String id) {
        visibleCard.animate().setDuration(300).setInterpolator(new LinearInterpolator()).x(visibleCard.getWidth() / 8)
                .y(visibleCard.getHeight() + 250).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logger.INFO("wink", "dismiss fav animation ended", null);
                        performActionOnAnimationComplete(id);
                        if (prefs.isFavoriteConfirmationRequired()) {
                            callFavApi(id);
                        } else {
                            favApi(id);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
    }

    /**
     * Reports the user as not interested. Success writes the same out-of-game flag as saveInDb and
     * refills the deck. A premiumErrorCode error blocks dismissals and opens subscription without
     * refilling, while other errors are logged and the deck is refilled.
     */
    private void callNotInterestedApi(final String id) {
        Logger.INFO("winkresponse", "api called with id=" + id);
        String NOT_INTERESTED_API_TAG = "notInterested";

        AppRestClient.getClient().sendRequest(AppRequestBuilder.notInterestedApi(id, new AppResponseListener<String>(String.class, activity) {
            @Override
            public void onSuccess(String response, Long serverTime) {
                ContentValues cv = new ContentValues();
                cv.put("_id", id);
                cv.put("isForWinkGame", false);
                if (activity != null) {
                    UserDao.update(activity, false, cv);
                    Logger.INFO("dbcheck", "api sucess response for " + id + " =" + response);
                }

                getMoreData();
            }

            @Override
            public void onError(ErrorObject error) {
                if (error.getErrorCode().equalsIgnoreCase(premiumErrorCode)) {
                    dontRemoveCard = true;
                    openFragmentSubscription();
                } else {
                    Logger.INFO("wink", "error=" + error.getErrorCode());
                    getMoreData();
                }
            }
        }), NOT_INTERESTED_API_TAG);
    }

    /**
     * Shows the confirm-favorite screen over the activity, passing the callbacks as a Parcelable
     * argument. Confirming closes it and calls favApi; cancelling only closes it, so no favorite
     * request or refill follows for this card.
     */
    private void callFavApi(final String id) {
        ConfirmFavIHelper confirmFavIHelper = new ConfirmFavIHelper() {

            @Override
            public void launched() {

            }

            @Override
            public void fav() {
                removeFragmentWithAnimation("CONFIRM_FAVORITE_FRAGMENT");

                favApi(id);
            }

            @Override
            public void checkedDontPrompt(boolean isChecked) {
                // A checked "don't prompt" box means confirmation is no longer required.
                prefs.setIsFavoriteConfirmationRequired(!isChecked);

            }

            @Override
            public void canceled() {
                removeFragmentWithAnimation("CONFIRM_FAVORITE_FRAGMENT");

            }
        };
        Bundle b = new Bundle();
        b.putParcelable("IConfirmFav", confirmFavIHelper);
        ConfirmFavoriteFragment confirmFavoriteFragment = new ConfirmFavoriteFragment();
        confirmFavoriteFragment.setArguments(b);
        // Uses the up and down animations for both the enter and exit pairs.
        replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_FAVORITE_FRAGMENT", "S1", confirmFavoriteFragment,
                R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);
    }

    /**
     * Favorites the user. Success stops the shared audio animation, marks the user as favorite and
     * out of the game in the database, then refills. Errors show their message as a toast and
     * refill, except premiumErrorCode, which blocks dismissals instead.
     */
    private void favApi(final String id) {
        String FAV_API_TAG = "fav";

        AppRestClient.getClient().sendRequest(AppRequestBuilder.fav(id, 1, new AppResponseListener<String>(String.class, activity) {

            @Override
            public void onError(ErrorObject error) {
                Logger.INFO("wink", "error=" + error.getErrorCode());
                if (error.getErrorCode().equalsIgnoreCase(premiumErrorCode)) {
                    dontRemoveCard = true;
                    openFragmentSubscription();
                } else {
                    Toast.makeText(activity, error.getErrorMessage(), Toast.LENGTH_LONG).show();
                    getMoreData();
                }
            }

            @Override
            public void onSuccess(String t, Long serverTime) {
                AudioPlayerAnimation.getInstance().stop();
                ContentValues cv = new ContentValues();
                cv.put("_id", id);
                cv.put("isFav", true);
                cv.put("isForWinkGame", false);
                if (activity != null) {
                    UserDao.update(activity, false, cv);
                }
                getMoreData();
            }
        }, true), FAV_API_TAG);
    }

    /**
     * Winks at the user; on success, the server time handed to the listener is saved as
     * lastWinkTime along with the out-of-game flag. Error handling matches favApi.
     */
    private void winkApi(final String id) {
        String WINK_API_TAG = "wink";

        AppRestClient.getClient().sendRequest(AppRequestBuilder.wink(id, new AppResponseListener<String>(String.class, activity) {

            @Override
            public void onSuccess(String response, Long serverTime) {
                AudioPlayerAnimation.getInstance().stop();
                ContentValues cv = new ContentValues();
                cv.put("_id", id);
                cv.put("isForWinkGame", false);
                cv.put("lastWinkTime", serverTime);
                if (activity != null) {
                    UserDao.update(activity, false, cv);
                }

                getMoreData();
            }

            @Override
            public void onError(ErrorObject error) {
                Logger.INFO("wink", "error=" + error.getErrorCode());
                if (error.getErrorCode().equalsIgnoreCase(premiumErrorCode)) {
                    dontRemoveCard = true;
                    openFragmentSubscription();
                } else {
                    Toast.makeText(activity, error.getErrorMessage(), Toast.LENGTH_LONG).show();
                    getMoreData();
                }
            }
        }, true), WINK_API_TAG);
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        if (filterDrawerFragment != null && filterDrawerFragment.getMyState() != 0) {
            filterDrawerFragment.animateDown();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean isFilterDrawerMode() {
        return true;
    }

    public void showFDTransculentView() {
        // Fades in the cover view only when it exists; the animation object is shared from
        // AvidBaseActivity.
        if (transculentView != null) {
            transculentView.setVisibility(View.VISIBLE);
            transculentView.setAnimation(AvidBaseActivity.fadeInAnimation);
        }
    }

    public void hideFDTransculentView() {
        // Counterpart of showFDTransculentView, fading out and leaving the view invisible rather
        // than gone.
        if (transculentView != null) {
            transculentView.setAnimation(AvidBaseActivity.fadeoutAnimation);
            transculentView.setVisibility(View.INVISIBLE);
        }
    }

    public void setFDDragViews(int layoutFriendsProfileHeaderRoot) {

    }

    /**
     * Adds one card per profile above the existing children, flags each one as in queue and saves
     * them all in one bulk insert.
     */
    public void addUserCards(List<Profile> users) {
        ArrayList<View> holder = new ArrayList<View>();
        for (Profile user : users) {

            View view = getViewForUser(user);
            holder.add(view);
            rootLayout.addView(view);
            user.setInQueue(true);
        }
        // Passes the profiles, now flagged as in queue, to a single bulk insert.
        UserDao.bulkInsert(activity, users);

        // The last added view is on top, so it goes first into the queue
        for (int i = holder.size(); i > 0; i--) {
            // For profiles A, B, C, the views stack A, B, C with C on top, and the queue becomes
            // C, B, A.
            cardQueue.add(holder.get(i - 1));
        }
    }

    private View getViewForUser(Profile user) {
        // Inflated with no parent, so the card's layout params come from rootLayout when it is
        // added.
        View view = activity.getLayoutInflater().inflate(R.layout.wink_card, null);

        // When DeviceUtil.isNexus5() is true, the photo and its border are forced to 840 by 840
        // px.
        if (DeviceUtil.isNexus5()) {
            CircularImageView uImage = (CircularImageView) view.findViewById(R.id.iv_wink_user_image);
            ImageView borderImage = (ImageView) view.findViewById(R.id.iv_user_border);
            uImage.getLayoutParams().height = 840;
            uImage.getLayoutParams().width = 840;
            borderImage.getLayoutParams().height = 840;
            borderImage.getLayoutParams().width = 840;
        }

        TextView username = (TextView) view.findViewById(R.id.tv_wink_username);
        TextView headline = (TextView) view.findViewById(R.id.tv_wink_headline);
        CircularImageView primaryPic = (CircularImageView) view.findViewById(R.id.iv_wink_user_image);
        ImageView borderImage = (ImageView) view.findViewById(R.id.iv_user_border);
        username.setText(user.getName());
        headline.setText(user.getSm());
        primaryPic.setImage(user.getPrimaryPic(), R.drawable.mc_logo_round);
        ImageView smallIcon = (ImageView) view.findViewById(R.id.iv_wink_user_small_icon);
        // Online is checked for null first; null counts as offline and gets the grey border.
        if (user.getOnline() != null && user.getOnline()) {
            borderImage.setImageResource(R.drawable.circle_border_green);
        } else {
            borderImage.setImageResource(R.drawable.circle_border_grey);

        }
        // The small icon stays visible only for profiles where getHot() is true.
        if (!user.getHot()) {
            smallIcon.setVisibility(View.GONE);
        }
        ImageView winkButton = (ImageView) view.findViewById(R.id.iv_wink_wink_button);
        // Each button and the card root carry the user id as tag; onClick, onTouch and onStop read
        // it back.
        winkButton.setTag(user.get_id());
        ImageView noActionButton = (ImageView) view.findViewById(R.id.iv_wink_unwink_button);
        noActionButton.setTag(user.get_id());
        ImageView fav = (ImageView) view.findViewById(R.id.iv_wink_favorite_button);
        fav.setTag(user.get_id());
        view.setTag(user.get_id());
        return view;
    }

    private void addAnimationToVisibleView() {
        // With an empty queue nothing is wired, and visibleCard keeps pointing at the last card.
        if (!cardQueue.isEmpty()) {
            Logger.INFO("wink", "aniamtion stopped");
            View view = cardQueue.peek();
            visibleCard = (RelativeLayout) view.findViewById(R.id.card_view);
            // Listeners are set on the new head only; earlier cards leave rootLayout when they are
            // popped.
            visibleCard.setOnTouchListener(this);
            ImageView winkButton = (ImageView) view.findViewById(R.id.iv_wink_wink_button);
            winkButton.setOnClickListener(this);
            ImageView noActionButton = (ImageView) view.findViewById(R.id.iv_wink_unwink_button);
            noActionButton.setOnClickListener(this);
            ImageView fav = (ImageView) view.findViewById(R.id.iv_wink_favorite_button);
            fav.setOnClickListener(this);
        }
    }

    /**
     * Runs at the end of every dismissal animation: it marks the user out of the game, removes the
     * top view and promotes the next card. Emptying the queue shows the loader until more cards
     * arrive.
     */
    private void performActionOnAnimationComplete(String id) {
        saveInDb(id);
        if (!cardQueue.isEmpty()) {
            Logger.INFO("wink", "card queue not empty");
            rootLayout.removeView(cardQueue.poll());
            if (cardQueue.isEmpty()) {
                showProgressBar();
                Logger.INFO("wink", "card queue is empty");
            }
            addAnimationToVisibleView();
        }
    }

    private void getMoreData() {
        if (activity != null) {
            // Asks only for free slots: with 3 cards queued and NUMBER_OF_RECORDS at 5, up to 2
            // profiles are read.
            List<Profile> user = UserDao.getWinkGameUsers(activity.getApplicationContext(), NUMBER_OF_RECORDS - cardQueue.size());
            Logger.INFO("wink", "response size from db::" + user.size());
            if (!user.isEmpty()) {
                addUsersToGame(user);
            } else {
                // The server is asked only when both the database and the deck are empty;
                // otherwise the remaining cards play on.
                if (cardQueue.isEmpty()) {
                    callWinkGameApi();
                }
            }
        }
    }

    /**
     * Requests up to 50 users for the stored location and filter; WinkGameResponseHandler reports
     * back through the IWinkResponse callbacks below.
     */
    private void callWinkGameApi() {
        Logger.INFO("wink", "api called");
        showProgressBar();
        int limitSize = 50;
        final AppHttpRequest requestForWinkGame = (AppRequestBuilder.getWinkGameUsers(PreferenceKeeper.getLocation(), limitSize, PreferenceKeeper
                .getFilter(), new WinkGameResponseHandler(activity.getApplicationContext(), new IWinkResponse() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                // A filter change clears every child of rootLayout, old cards and empty message
                // alike, once per change.
                if (filterChanged) {
                    rootLayout.removeAllViews();
                    filterChanged = false;
                }

            }

            @Override
            public void onError(ErrorObject error) {
                // Matches the same code as premiumErrorCode, but opens subscription without
                // setting dontRemoveCard.
                if ("sub065".equalsIgnoreCase(error.getErrorCode())) {
                    openFragmentSubscription();
                } else {
                    showToast(error.getErrorMessage());
                }
                hideProgressBar();
            }

            @Override
            public void usersAdded() {
                // Rebuilds the deck only for a requested load or an empty deck, so refills do not
                // reshuffle cards the user is viewing.
                if (loadData || cardQueue.isEmpty()) {
                    Logger.INFO("wink", "wink suc");
                    loadData = false;
                    hideProgressBar();
                    initCards();
                }
            }
        })));
        // Cancels earlier requests under the tag before sending, so the newest load is the one
        // sent.
        AppRestClient.getClient().cancelAll(WINK_GAME);
        AppRestClient.getClient().sendRequest(requestForWinkGame, WINK_GAME);
    }

    /**
     * Appends refills beneath the current cards: each view goes to child index 0 and to the queue
     * tail, so queue order stays equal to stacking order.
     */
    private void addUsersToGame(List<Profile> users) {

        for (Profile user : users) {
            Logger.INFO("dbcheck", "user name=" + user.getName());
            View view = getViewForUser(user);
            cardQueue.add(view);
            rootLayout.addView(view, 0);
            // Any arriving card ends the loading state that an emptied queue started.
            hideProgressBar();
            Logger.INFO("wink", "1 view added");
            user.setInQueue(true);
        }
        if (activity != null) {
            UserDao.bulkInsert(activity, users);
        }
        Logger.INFO("wink", "child count::" + rootLayout.getChildCount());

    }

    @Override
    public void onStop() {
        // Cards still queued are given back to the database as not in queue, so the next load can
        // show them again. Their views leave rootLayout with them.
        super.onStop();
        Logger.INFO("wink", "onstop called");
        ArrayList<String> UserIds = new ArrayList<String>();
        if (cardQueue != null) {
            while (!cardQueue.isEmpty()) {
                View view = cardQueue.poll();
                rootLayout.removeView(view);
                // The tag is the user id set in getViewForUser.
                UserIds.add(view.getTag().toString());
                Logger.INFO("dbcheck", "userid removed from queue=" + view.getTag().toString());
            }
        }
        if (activity != null) {
            UserDao.setInqueueFalse(UserIds, activity);
        }
    }

    @Override
    public void onDestroy() {
        // Notifies the host with code 2 before the base class tears down.
        activity.onFragmentDestroy(2);
        super.onDestroy();
    }

    @Override
    public void filterClicked() {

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
     * Opens a new drawer in the fragment's drawer frame at 37% of its parent's height, so a 1600
     * px parent gives 592 px. Any exception is logged rather than thrown.
     */
    private void openFilterDrawer() {
        try {
            showGlassPanel();
            filterDrawerFragment = getFilterDrawerFragment();

            View frameLayout = parentViewOfThisFragment.findViewById(R.id.fragment_wink_filter_drawer);

            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();

            params.height = ((int) (((View) frameLayout.getParent()).getHeight() * .37));

            frameLayout.requestLayout();
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.fragment_wink_filter_drawer, filterDrawerFragment, FILTER_FRAGMENT_TAG);
            trans.commit();
            // State 1 is set right after a commit that runs asynchronously, so the next
            // filterClicked sees state 1 and calls animateUp(true).
            filterDrawerFragment.setMyState(1);
            filterDrawerFragment.setiAmOpen(true);

        } catch (Exception e) {
            Logger.ERROR(AvidBaseFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }

    private void showGlassPanel() {
        if (wink_glass_panel != null) {
            wink_glass_panel.setVisibility(View.VISIBLE);
        }
    }

    private void hideGlassPanel() {
        if (wink_glass_panel != null) {
            wink_glass_panel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new drawer whose state callbacks hide the glass panel for state 0 and show it for
     * any other state.
     */
    public FilterDrawerFragment getFilterDrawerFragment() {
        FilterDrawerFragment filterDrawerFragment = new FilterDrawerFragment();
        StateChangeListenerIHelper helper = new StateChangeListenerIHelper() {

            @Override
            public void stateChanged(int state) {
                if (state == 0) {
                    hideGlassPanel();
                } else {
                    showGlassPanel();
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putParcelable("stateChangeListener", helper);
        bundle.putBoolean("isAnimRequired", true);
        filterDrawerFragment.setArguments(bundle);
        return filterDrawerFragment;
    }

    @Override
    public boolean isBackPressConsumed() {
        return onBackPressed();
    }

}
