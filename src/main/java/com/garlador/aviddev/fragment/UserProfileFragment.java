/*
 * Shows another user's profile in a drawer that the user drags or animates between closed,
 * half-open and full heights, and offers wink, favourite, block, private-note, audio/video call
 * and chat actions on that user. onCreate loads the profile from the local user table by the
 * "userId" argument. onCreateView inflates a left- or right-handed layout, wires the views, fills
 * them from the profile and sets up the Google map with the user's marker. Drag touches on the
 * container resize it directly, and releases hand off to animateUp/animateDown, which finish by
 * setting the state and reporting it to stateChangeListener. Going full moves this drawer's
 * MapView back into its own layout, and going down restores the map fragment's MapView found in
 * onResume. Server actions go through AppRestClient and mirror their results into UserDao and
 * AppRoomDao.
 */
package com.garlador.aviddev.fragment;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.ImageViewActivity;
import com.garlador.aviddev.activity.VideoCallActivity;
import com.garlador.aviddev.activity.VideoPlayerActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.drawerui.UserDrawerUIHelper;
import com.garlador.aviddev.fragment.helper.BlockedUserIHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.RoundBitMapListener;
import com.garlador.aviddev.intrface.StateChangeListener;
import com.garlador.aviddev.model.bo.CallMessage;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.ConfirmBlockedUserFragment;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.CallUtil;
import com.garlador.aviddev.util.DeviceUtil;
import com.garlador.aviddev.util.FavUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.WinkUtil;
import com.garlador.aviddev.util.view.RoundedImage;
import com.garlador.aviddev.view.CircularImageView;
import com.garlador.aviddev.view.CircularImageViewJugaad;
import com.garlador.aviddev.view.CustomScrollView;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Implements AnimatableDrawer so that the CustomScrollView, given this fragment in onCreateView,
 * can drive animateUp and animateDown.
 */
@SuppressLint("ValidFragment")
public class UserProfileFragment extends AvidBaseFragment implements OnClickListener, OnMarkerClickListener,AnimatableDrawer {
	/**
	 * Tag passed with every REST request made here, and used as the log tag for media player
	 * errors.
	 */
	protected static final String API_TAG = "UserDrawerUI";
	private View view;
	private EditText privateNoteEditText;
	private ImageView favImageView;
	private ImageView blockImageView;
	private ImageView outlineBorderImageView;
	// Core fields
	private RelativeLayout transParentLayout;
	private RelativeLayout rootTransparentLayout;
	private CustomScrollView scrollView;
	/**
	 * When true the drawer stops at defaultDrawerHeight on its way up or down, and content
	 * scrolling stays off until it reaches full height. When false it goes straight to full or
	 * closed and starts in full styling. It is read in onCreateView, so
	 * isHalfAnimationRequired(boolean) must be called before then.
	 */
	private boolean isHalfAnimationRequired = true;
	/**
	 * Height treated as fully open in the drag ratio. It comes from the "maxHeight" argument and
	 * stays 0 if arguments are missing.
	 */
	private int maxHeight;
	/**
	 * Full height of the translucent header area, copied from rootTransparentLayout in
	 * onCreateView. minUpperHeight (0) is its collapsed height.
	 */
	private int maxUpperHeight;
	private int minUpperHeight;
	private StateChangeListener stateChangeListener;

	/**
	 * The three drawer states stored in state and reported through
	 * stateChangeListener.stateChanged.
	 */
	final private int DRAWER_FULL = 2;
	final private int DRAWER_HALF = 1;
	final private int DRAWER_CLOSED = 0;

	private int state;

	// Views
	private CircularImageView userCircularImageView;
	private CircularImageViewJugaad second_image_view;
	private TextView tv_friend_username;
	private TextView tv_user_headline;
	private TextView tv_user_distance;
	private TextView tv_user_age;
	private TextView tv_user_last_seen_time;
	private ImageView hotImageView;
	private ViewGroup container;
	/**
	 * Half-open drawer height from the "defaultDrawerHeight" argument. It is the stop point in
	 * half mode and the threshold that shows or hides the bottom side panel while dragging.
	 */
	private int defaultDrawerHeight;
	private View botomSlideOptionView;
	private AvidFragmentBaseActivity activity;

	private PreferenceKeeper prefs;

	private ChatMessageFragment chatMessageFragment;

	private Profile profile;
	private ImageView playButtonImageView;
	private SurfaceView surfaceView;

	/**
	 * Returns the last state set by the animations: DRAWER_CLOSED, DRAWER_HALF or DRAWER_FULL, or
	 * 0 before any animation has finished.
	 */
	public int getMyState() {
		return state;
	}

	public void setMyState(int myState) {
		state = myState;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;

	private String typeImageOrVideo;
	private String videoUrl;
	private ImageView winkImageView;

	private String distanceText;
	/**
	 * Set to true once a chat fragment has been opened from this drawer, and exposed through the
	 * getter and setter below.
	 */
	private boolean isChatMessageFragmentCalled;

	@SuppressLint("ValidFragment")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {

			// Any exception while reading arguments or loading the profile is only printed. Fields
			// not yet assigned keep their defaults, for example maxHeight stays 0.
			try {

				if (b.getParcelable("stateChangeListener") != null)
					stateChangeListener = b.getParcelable("stateChangeListener");
				// The profile is read from the local user table by the "userId" argument. This
				// replaces any profile given earlier through setProfile.
				profile = UserDao.getFriendProfile(getActivity(), b.getString("userId"));
				maxHeight = b.getInt("maxHeight");
				defaultDrawerHeight = b.getInt("defaultDrawerHeight");
			} catch (Exception e) {
				e.printStackTrace();
			}

		
	
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.container = container;

		activity = (AvidFragmentBaseActivity) getActivity();
		// The layout is chosen from the handedness preference; both layouts must contain the same
		// view ids, because the code below looks them up without checking which layout is in use.
		if (PreferenceKeeper.getInstance().isLeftHandPrefrence())
			view = inflater.inflate(R.layout.layout_left_user_drawer, null);
		else
			view = inflater.inflate(R.layout.layout_right_user_drawer, null);
		this.activity = (AvidFragmentBaseActivity) getActivity();
		
		// Order matters: prefs and distanceText must be ready before setUserDrawerData formats the
		// distance, and initUserDrawerViewControls must have found the views before they are
		// filled.
		setDistancePrefrence();
		initUserDrawerViewControls();
		setUserDrawerData();
		scrollView = (CustomScrollView) view.findViewById(R.id.scrollView);
		if (isHalfAnimationRequired) {
			scrollView.setScrollable(false);
		}else {
			scrollView.setScrollable(true);
		}
		// Gives the scroll view a reference to this fragment so that it can call animateUp and
		// animateDown.
		scrollView.setChangeMyScrollableState(true);
		scrollView.setAnimatableDrawer(this);
		maxUpperHeight = rootTransparentLayout.getLayoutParams().height;
		minUpperHeight = 0;
		// Both heights are captured once, when the view is created. If the container or its parent
		// has not been laid out yet, getHeight returns 0, and the clamp and release threshold
		// below then use 0.
		final int parentHeight = ((View) container.getParent()).getHeight();
		final ViewGroup.LayoutParams params = container.getLayoutParams();
		final int defaultHeight = container.getHeight();
		
		// Drag handling. A finger-down records the start point; each move past a 40 px dead zone
		// resizes the container by the finger's vertical movement. On release, the drawer animates
		// down if it ends below its starting height and up otherwise.
		container.setOnTouchListener(new OnTouchListener() {
			private float mLastTouchY;
			private int mActivePointerId;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				  switch (event.getActionMasked()) {
	                case MotionEvent.ACTION_DOWN: {
	                	// deltaY is reset on every touch-down, so the 40 px dead zone applies anew
	                	// to each gesture.
	                	deltaY = 0;
						downY = event.getRawY();

	                    final int pointerIndex = event.getActionIndex();
	                    final float y = event.getY(pointerIndex);

	                    // Remember where we started (for dragging)
	                    mLastTouchY = y;

	                    // Save the ID of this pointer (for dragging)
	                    mActivePointerId = event.getPointerId(pointerIndex);
	                    break;
	                }
	                case MotionEvent.ACTION_MOVE: {
	                    
	                	// upY holds the latest raw Y. The else branch below turns it into deltaY =
	                	// downY - upY until the gesture leaves the dead zone.
	                	upY = event.getRawY();
	                	 final int pointerIndex = event.findPointerIndex(mActivePointerId);
	                    final float y = event.getY(pointerIndex);

	                    // Calculate the distance moved
	                    final float dy = y - mLastTouchY;

	                    // Remember this touch position for the next move event
	                    mLastTouchY = y;
	                // Move the object
                		
						if (Math.abs(deltaY) > 40) {
							// Moving the finger up gives a negative dy, so the drawer grows.
							// Example: height 600 and dy -20 gives 620. deltaY is no longer
							// updated once the dead zone is passed, so every later move resizes
							// the drawer.
							params.height = (int) (params.height - dy);
							// The drawer is clamped to the parent's height, and reaching it is
							// what lets the inner content scroll.
							if (parentHeight <= params.height) {
								params.height = parentHeight;
								scrollView.setScrollable(true); 
								Logger.INFO("drawer", "scrollable true");
							}
							container.setLayoutParams(params);
							container.requestLayout();

							// Progress from half to full height drives the header alpha and
							// height. Example: defaultDrawerHeight 400, maxHeight 1000 and height
							// 700 give a ratio of 0.5, so alpha is 0.5 and the header is half of
							// maxUpperHeight. Heights below the default give a negative ratio.
							float ratio = (float) (params.height - defaultDrawerHeight) / ((maxHeight - defaultDrawerHeight));
							Logger.INFO("drawer", "ratio= " + ratio);
							transParentLayout.setAlpha(ratio);
							transParentLayout.getLayoutParams().height = (int) ((maxUpperHeight - minUpperHeight) * ratio + minUpperHeight);
							Logger.INFO("drawer", "transparent area height= " + transParentLayout.getLayoutParams().height);
							transParentLayout.requestLayout();

							// Favourite and block icons show only when the ratio is exactly 1,
							// that is, when the height equals maxHeight.
							if (ratio == 1) {
								favImageView.setVisibility(View.VISIBLE);
								blockImageView.setVisibility(View.VISIBLE);
							} else {
								favImageView.setVisibility(View.GONE);
								blockImageView.setVisibility(View.GONE);
							}
							// Below the half-open height the bottom side panel is hidden while
							// dragging.
							if (params.height < defaultDrawerHeight)
								botomSlideOptionView.setVisibility(View.INVISIBLE);
							else
								botomSlideOptionView.setVisibility(View.VISIBLE);
						} else
							deltaY = downY - upY;
				
	                   
	                    break;
	                }
	                case MotionEvent.ACTION_UP:
	                 
	                	
                			// Releases inside the 40 px dead zone are ignored, leaving the drawer
                			// where it is. defaultHeight is the container height captured in
                			// onCreateView, not defaultDrawerHeight.
                			if (Math.abs(deltaY) > 40) {
								if (params.height < defaultHeight)
									animateDown();
								else {
									animateUp(true);
									scrollView.setScrollable(true);
								}
							}
                	
	                    
	                    break;
	                // When the tracked finger lifts, tracking moves to the other of the first two
	                // pointers so that the drag continues without a jump.
	                case MotionEvent.ACTION_POINTER_UP:
	                    final int pointerIndex = event.getActionIndex();
	                    final int pointerId = event.getPointerId(pointerIndex);

	                    if (pointerId == mActivePointerId) {
	                        // This was our active pointer going up. Choose a new
	                        // active pointer and adjust accordingly.
	                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	                        mLastTouchY = event.getY(newPointerIndex);
	                        mActivePointerId = event.getPointerId(newPointerIndex);
	                    }
	                    break;
	            }
				// Every event on the container is consumed, so no touch on it reaches views
				// beneath.
				return true;
			}
		});
		
		// Any touch on the scroll view hides the keyboard. Returning false lets the scroll view
		// still handle the touch.
		scrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				

					hideSoftKeyboard();
				
				return false;
			}
		});

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The help overlay is shown only once: the preference flag is set right after, and a Nexus
		// 5 gets its own overlay drawables.
		if(!prefs.isHelpScreensUserDrawer()){
			if (DeviceUtil.isNexus5()) {
				helpScreenForNexus5();
			}else{
				normalHelpScreen();
			}
			
			prefs.setHelpScreensUserDrawer(true);
			// The side panel is hidden while the overlay is showing. The touch listener below
			// makes it visible again.
			botomSlideOptionView.setVisibility(View.INVISIBLE);
		}
		// The first touch on the base layout clears the overlay background. Returning false keeps
		// that touch flowing to other handlers.
		activity.findViewById(R.id.activity_avid_base_no_footer).setOnTouchListener(
				new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						activity.findViewById(R.id.activity_avid_base_no_footer)
								.setBackgroundColor(Color.TRANSPARENT);
						botomSlideOptionView.setVisibility(View.VISIBLE);
						return false;
					}
				});
	}
	
	private void normalHelpScreen() {
		if (prefs.isLeftHandPrefrence()) {
			activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_browse_drawer_left);
		} else {
			activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_browse_drawer);
		}
	}

	private void helpScreenForNexus5() {
		if (prefs.isLeftHandPrefrence()) {
			activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_browse_drawer_left_n5);
		} else {
			activity.findViewById(R.id.activity_avid_base_no_footer).setBackgroundResource(R.drawable.help_browse_drawer_n5);
		}
	}

	/**
	 * Gesture values shared with the container's drag listener: raw Y at touch-down, latest raw Y,
	 * and their difference while still inside the dead zone.
	 */
	float deltaY;
	float upY;
	float downY;

	@Override
	public void animateUp(boolean b) {
		Logger.INFO("drawer", "animate up");
		final int from = container.getLayoutParams().height;
		final float alphaFrom = transParentLayout.getAlpha();
		
		final ViewGroup.LayoutParams params = container.getLayoutParams();

		final ViewGroup.LayoutParams transparentAreaParams = transParentLayout.getLayoutParams();
		final int transFrom = transparentAreaParams.height;
		int alphaTo;
		final int to, transTo;
		// Example: in half mode, from 300 with defaultDrawerHeight 400 goes to 400. From 500 it
		// goes to the parent's height.
		if (from < defaultDrawerHeight && isHalfAnimationRequired) {
			to = defaultDrawerHeight;
			transTo = minUpperHeight;
			alphaTo = 0;
		} else {
			to = ((View) container.getParent()).getHeight();

			transTo = maxUpperHeight;
			alphaTo = 1;
			favImageView.setVisibility(View.VISIBLE);
			blockImageView.setVisibility(View.VISIBLE);
		}
		final int toHeight = to;
		final int toTransHeight = transTo;
		final int toAlpha = alphaTo;
		// The interpolator is used as a per-frame callback: input is the elapsed fraction of the
		// 300 ms run, and heights and alpha are set from it directly. Example: from 400 to 1000 at
		// input 0.5 sets height 700. It returns 0 because the animator is given no property to
		// move.
		container.animate().setDuration(300).setInterpolator(new TimeInterpolator() {
			@Override
			public float getInterpolation(float input) {
				params.height = (int) (from - ((from - toHeight) * input));
				transparentAreaParams.height = (int) ((toTransHeight - transFrom) * input + transFrom);

				transParentLayout.setAlpha((toAlpha - alphaFrom) * input + alphaFrom);

				container.setLayoutParams(params);
				container.requestLayout();
				transParentLayout.requestLayout();
				// Work that must happen once is done only on the final frame, input 1: setting the
				// state, switching the map view and notifying the listener.
				if (input == 1) {
					if (toHeight == defaultDrawerHeight && isHalfAnimationRequired) {
						setMyState(DRAWER_HALF);
						scrollView.setScrollable(false);
					} else {
						
						// At full height the shared map fragment's MapView is removed from its
						// parent, and this drawer's own MapView is put back if it is missing.
						// animateDown reverses this.
						if(mapViewFragmentParent != null){
							mapViewFragmentParent.removeView(mapViewFromMapFragment);
						}
						
						if(mapViewParent.indexOfChild(mapView) == -1)
							mapViewParent.addView(mapView);
						setMyState(DRAWER_FULL);
						userCircularImageView.setClickable(true);
						second_image_view.setClickable(true);
				
					}
					stateChangeListener.stateChanged(state);
				}
				return 0;
			}
		}).start();
	}

	@Override
	public void animateDown() {
		// Image clicks open the full-size viewer only in full state, so they are disabled as soon
		// as the drawer starts going down.
		userCircularImageView.setClickable(false);
		second_image_view.setClickable(false);
		favImageView.setVisibility(View.GONE);
		blockImageView.setVisibility(View.GONE);
		if (isHalfAnimationRequired)
			animateDown(false);
		else
			animateDown(true);

	}

	/**
	 * With animateFullDown false, a drawer above half height stops at half. Otherwise it closes to
	 * 0. It is also called directly with true after a block or unblock succeeds.
	 */
	public void animateDown(boolean animateFullDown) {
		Logger.INFO("drawer", "animate down");

		// The private note is saved to the server on every close when the profile is active. Focus
		// is then dropped so the keyboard cannot reopen until the note is touched again.
		if(PreferenceKeeper.isProfileActivate()){
			setPrivateNote();
		}
		privateNoteEditText.setFocusable(false);
		if(scrollView != null)
		scrollView.scrollTo(0, 0);
		final int from = container.getLayoutParams().height;
		final float alphaFrom = transParentLayout.getAlpha();
		final int to;
		// Example: defaultDrawerHeight 400. From 800 with animateFullDown false goes to 400; from
		// 400 itself goes to 0, because the test is strictly greater.
		if (from > defaultDrawerHeight && !animateFullDown)
			to = defaultDrawerHeight;
		else
			to = 0;

		final ViewGroup.LayoutParams transparentAreaParams = transParentLayout.getLayoutParams();
		final ViewGroup.LayoutParams params = container.getLayoutParams();

		final int transFrom = transparentAreaParams.height;
		int transTo;

		// When closing, the header grows to full size during the animation, but the final frame
		// resets it to minUpperHeight with alpha 0.
		if (to == 0)
			transTo = maxUpperHeight;
		else
			transTo = minUpperHeight;

		// Reverses the swap done in animateUp: this drawer's MapView leaves its parent, and the
		// map fragment's MapView goes back into the parent recorded in onResume.
		if (mapViewParent != null)
			mapViewParent.removeView(mapView);
		if (mapViewFromMapFragment != null && mapViewFromMapFragment.getParent() != null)
			((ViewGroup) mapViewFromMapFragment.getParent()).removeView(mapViewFromMapFragment);
		if (mapViewFragmentParent != null && mapViewFromMapFragment != null)
			mapViewFragmentParent.addView(mapViewFromMapFragment);

		final int toHeight = to;
		final int toTransHeight = transTo;
		container.animate().setDuration(300).setInterpolator(new TimeInterpolator() {
			@Override
			public float getInterpolation(float input) {
				params.height = (int) (from - (from - toHeight) * input);
				transparentAreaParams.height = (int) (transFrom - (transFrom - toTransHeight) * input);

				transParentLayout.setAlpha((0 - alphaFrom) * input + alphaFrom);

				if (toHeight == 0)
					botomSlideOptionView.setVisibility(View.INVISIBLE);
				else
					botomSlideOptionView.setVisibility(View.VISIBLE);

				// On the final frame the side panel is shown again whatever the target, the header
				// is collapsed, and the resulting state is reported.
				if (input == 1.0) {
					botomSlideOptionView.setVisibility(View.VISIBLE);
					transParentLayout.setAlpha(0);
					transParentLayout.getLayoutParams().height = minUpperHeight;
					transParentLayout.requestLayout();
					if (toHeight == 0) {
						setMyState(DRAWER_CLOSED);
					} else {
						setMyState(DRAWER_HALF);
						scrollView.setScrollable(false);
					}

					stateChangeListener.stateChanged(state);
				}
				container.setLayoutParams(params);
				container.requestLayout();
				return 0;
			}
		}).start();

	}



	/**
	 * Also the only place prefs is assigned, so it must run before any listener or method that
	 * reads prefs.
	 */
	private void setDistancePrefrence() {
		prefs =  PreferenceKeeper.getInstance();

		 if(prefs.isDistanceInMiles())
			distanceText = "mi away";
		 else
		distanceText = "km away";
	}

	private void initUserDrawerViewControls() {
		tv_friend_username = (TextView) view.findViewById(R.id.tv_friend_username);
		tv_user_headline = (TextView) view.findViewById(R.id.tv_user_headline);
		tv_user_last_seen_time = (TextView) view.findViewById(R.id.tv_user_last_seen_time);
		tv_user_distance = (TextView) view.findViewById(R.id.tv_user_distance);
		tv_user_age = (TextView) view.findViewById(R.id.tv_user_age);
		userCircularImageView = (CircularImageView) view.findViewById(R.id.user_drawer_user_appimageview);
		second_image_view = (CircularImageViewJugaad) view.findViewById(R.id.second_image_view);
		blockImageView = (ImageView) view.findViewById(R.id.iv_friend_profile_block_icon);
		favImageView = (ImageView) view.findViewById(R.id.iv_user_profile_headlinebar_fav);
		hotImageView = (ImageView) view.findViewById(R.id.iv_friend_profile_small_icon);

		privateNoteEditText = (EditText) view.findViewById(R.id.et_user_profile_edit_text_box);

		transParentLayout = (RelativeLayout) view.findViewById(R.id.user_drawer_transparent_layout);
		rootTransparentLayout = (RelativeLayout) view.findViewById(R.id.user_drawer_transparent_root_layout);
		outlineBorderImageView = (ImageView) view.findViewById(R.id.user_drawer_outline_border_imageview);
		botomSlideOptionView = view.findViewById(R.id.bottom_side_panel);

		winkImageView = (ImageView) view.findViewById(R.id.user_profile_side_bar_wink_imageview);
		ImageView phoneImageView = (ImageView) view.findViewById(R.id.user_profile_side_bar_phone_imageview);
		ImageView videoImageView = (ImageView) view.findViewById(R.id.user_profile_side_bar_video_imageview);
		ImageView chatImageView = (ImageView) view.findViewById(R.id.user_profile_side_bar_chat_imageview);

		mapView = (MapView) view.findViewById(R.id.user_drawer_google_map);
		// The MapView's original parent is kept so that the view can be removed from it and added
		// back when the drawer goes down and up.
		mapViewParent = (ViewGroup) mapView.getParent();

		// Without half mode the drawer starts in its full look: full-height opaque header and
		// visible favourite and block icons.
		if (!isHalfAnimationRequired) {
			transParentLayout.getLayoutParams().height = rootTransparentLayout.getLayoutParams().height;
			transParentLayout.setAlpha(1);
			blockImageView.setVisibility(View.VISIBLE);
			favImageView.setVisibility(View.VISIBLE);
		}
		// MapView needs its lifecycle forwarded, starting with onCreate, before its map is used in
		// mapSetUp. onResume, onDestroy and onLowMemory are forwarded below.
		mapView.onCreate(null);
		winkImageView.setOnClickListener(this);
		phoneImageView.setOnClickListener(this);
		videoImageView.setOnClickListener(this);
		chatImageView.setOnClickListener(this);

		// Block toggles: a user currently blocked is unblocked (0), and anyone else, including an
		// unknown flag, is blocked (1). A confirmation fragment is shown first when the preference
		// asks for it.
		blockImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (isUserProfileActive()) {
						int toBeBlock;
						if (profile.getIsBlock() != null && profile.getIsBlock())
							toBeBlock = 0;
						else
							toBeBlock = 1;

						if (prefs.isBlockedConfirmationRequired())
							setConfirmBlockedFragmentOpen((AvidBaseActivity) getActivity(), toBeBlock);
						else
							setBlockedUserApi((AvidBaseActivity) getActivity(), toBeBlock);
					}
				}

				return false;
			}
		});

		// Favourite toggles on touch-down. Only adding a favourite can require confirmation;
		// removing goes straight to the icon update and API call, and the local flag is changed
		// without waiting for the response.
		favImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AvidBaseFragment.getInstance().isUserProfileActive()) {
						boolean isFav;

						if (profile.isFav != null && profile.isFav)
							isFav = false;
						else
							isFav = true;

						if (isFav && prefs.isFavoriteConfirmationRequired())
							FavUtil.setFragmentOpen(isFav, profile, AvidBaseFragment.getInstance(),
									(AvidFragmentBaseActivity) getActivity(), favImageView);
						else {
							FavUtil.manageFavIcon(isFav, favImageView);
							FavUtil.setResFavoriteApi(isFav, profile, AvidBaseFragment.getInstance(),
									(AvidFragmentBaseActivity) getActivity(), favImageView);
							profile.isFav = isFav;
						}

					}
				}
				return false;
			}
		});

		// Losing focus saves the note, as closing the drawer also does.
		privateNoteEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if (!hasFocus) {
					setPrivateNote();
				}
			}
		});

		// Focus in touch mode is re-enabled on each touch, undoing setFocusable(false) from
		// animateDown.
		privateNoteEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				privateNoteEditText.setFocusableInTouchMode(true);

				return false;
			}
		});

		playButtonImageView = (ImageView) view.findViewById(R.id.iv_my_profile_play_btn);
		surfaceView = (SurfaceView) view.findViewById(R.id.iv_my_profile_primary_pic_surface_view);
		playButtonImageView.setOnTouchListener(playVideoListener);
		surfaceView.setOnTouchListener(pauseVideoListener);
		setSurfaceViewVideo();
		userCircularImageView.setOnClickListener(this);
		second_image_view.setOnClickListener(this);
		// In half mode the profile images stay unclickable until animateUp reaches full height.
		if (isHalfAnimationRequired) {
			userCircularImageView.setClickable(false);
			second_image_view.setClickable(false);
		}

	}

	private void setPrivateNote() {
		// Sends the note text to the server. On success it writes the note text, read again at
		// that moment, into the local user row keyed by _id.
		AppRestClient.getClient().sendRequest(AppRequestBuilder.editPrivateNote(profile.get_id(), privateNoteEditText.getText().toString(),
				new AppResponseListener<String>(String.class, getActivity()) {

					@Override
					public void onSuccess(String response, Long serverTime) {

						ContentValues cv = new ContentValues();
						cv.put("_id", profile.get_id());
						cv.put("privateNote", privateNoteEditText.getText().toString());
						UserDao.update(getActivity(), true, cv);
					}

					@Override
					public void onError(ErrorObject error) {
						((AvidBaseActivity) getActivity()).showToast(error.getErrorMessage());
						((AvidBaseActivity) getActivity()).hideProgressBar();

					}
				}), API_TAG);
	}

	private void setConfirmBlockedFragmentOpen(final AvidBaseActivity activity, final int toBeBlock) {
		// The callback is passed to the confirmation fragment as a parcelable argument. Tick runs
		// the block request with the chosen value, and cross does nothing.
		BlockedUserIHelper blockedUserIHelper = new BlockedUserIHelper() {

			@Override
			public void isTickClicked() {

				setBlockedUserApi(activity, toBeBlock);
			}

			@Override
			public void isCrossClicked() {

			}
		};

		Bundle b = new Bundle();
		b.putParcelable("OnBlockedUserListener", blockedUserIHelper);

		ConfirmBlockedUserFragment confirmBlockedUserFragment = new ConfirmBlockedUserFragment();
		confirmBlockedUserFragment.setArguments(b);

		((AvidFragmentBaseActivity) getActivity()).replaceFragment(R.id.activity_avid_base_no_footer, "CONFIRM_IMAGE_DELETE_FRAGMENT", "S1",
				confirmBlockedUserFragment, R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);

	}

	private void setBlockedUserApi(final AvidBaseActivity activity, final int toBeBlock) {
		AvidBaseFragment.getInstance().showProgressBarApi(API_TAG);
		// On success, the profile, the user table and any existing room are updated, and the
		// channel for this user is dropped on block. The drawer then closes fully, and if it was
		// opened over a chat (setParent), a back press leaves that chat too.
		AppRestClient.getClient().sendRequest(AppRequestBuilder.block(profile.get_id(), toBeBlock, new AppResponseListener<String>(String.class, getActivity()) {

			@Override
			public void onError(ErrorObject error) {
				activity.hideProgressBarApiBase();
				activity.showToast(error.getErrorMessage());
			}

			@Override
			public void onSuccess(String t, Long serverTime) {
				activity.hideProgressBarApiBase();
				activity.showToast(toBeBlock == 1 ? "User blocked successfully." : "User unblocked successfully.");
				profile.setIsBlock(toBeBlock == 1);
				UserDao.updateUserIsBlock(profile.get_id(), toBeBlock == 1);
				if (AppRoomDao.getRoomIdUsingUserId(activity, profile.get_id()) != null) {
					AppRoomDao.updateIsBlockByMe(activity, profile.get_id(), toBeBlock == 1);
					if (toBeBlock == 1)
						ChannelSubscriber.getInstance(activity).unsubscribeChannelOnBlock(profile.get_id());
				}

				animateDown(true);

				if (chatMessageFragment != null) 
					getActivity().onBackPressed();
				
			}
		}), API_TAG);
	}
	
	public void setUserDrawerData() {
		setUserDrawerData(profile);
	}

	/**
	 * Replaces the stored profile and fills every view from it. The last steps load the primary
	 * media type, set up the map and attach UserDrawerUIHelper.
	 */
	public void setUserDrawerData(Profile profile) {
		this.profile = profile;
		tv_friend_username.setText(profile.getName());
		if (profile.getSm() == null)
			tv_user_headline.setText("");
		else
			tv_user_headline.setText(profile.getSm());
		tv_user_last_seen_time.setText(ViewUtil.getActiveTime(profile.getLastSeen()));
		// A stored distance equal to 999999.0 leaves the distance empty. Otherwise the distance is
		// recomputed from coordinates rather than taken from the profile.
		if (profile.getDistance() != null && profile.getDistance().doubleValue() == 999999.0)
			tv_user_distance.setText("");
		else
			tv_user_distance.setText(getDistanceBasedOnLatLng() + " " + distanceText);
	
			tv_user_age.setText("");

		privateNoteEditText.setText(profile.getPrivateNote());

		FavUtil.manageFavIcon(profile.isFav, favImageView);
		// The wink icon shows the winked look while the last wink time has not expired.
		WinkUtil.manageWinkImage(!AppUtil.isLastWinkedTimeExpired(profile.getLastWinkTime()), winkImageView);

		hotImageView.setVisibility(View.VISIBLE);
		// DND takes priority over hot for the small badge; with neither, the badge is hidden.
		if (profile.getDnd() != null && profile.getDnd()) {
			hotImageView.setImageResource(R.drawable.collapse_ic);
		} else if (profile.getHot() != null && profile.getHot()) {
			hotImageView.setImageResource(R.drawable.hot_ic);
		} else {
			hotImageView.setVisibility(View.INVISIBLE);
		}
		userCircularImageView.setImage(profile.getPrimaryMedia(), R.drawable.mc_logo_round);
		Logger.INFO("AvidBaseFragment", "adding url to image : " + ViewUtil.getUrl(userCircularImageView, profile.getPrimaryMedia()));

		// setProfileImage must run before any image click, because onClick reads typeImageOrVideo.
		// checkGooglePlayService may finish the activity if Play services are unavailable.
		setProfileImage(profile);
		checkGooglePlayService();

		// getOnline() is a Boolean here, so this resolves to the Boolean overload: green when
		// online, grey otherwise.
		outlineBorderImageView.setImageResource(getLargeBorderResource(profile.getOnline()));
		new UserDrawerUIHelper(view, activity, profile);

	}
	
	/**
	 * Formats a distance in km with "#.##", converting to miles when preferred. Example: 10 km in
	 * miles is 6.21371, shown as "6.21".
	 */
	private String getDistanceBasedOnPrefs(Double distance) {
		String s;

		if (distance != null) {
			DecimalFormat df = new DecimalFormat("#.##");

			if (prefs.isDistanceInMiles()) {
				double conversionFactor = 0.621371;
				s = df.format(distance * conversionFactor);
			} else {
				s = df.format(distance);
			}
		} else {
			// If distance is null then prepare it here itself.
			Filter filter = PreferenceKeeper.getFilter();
			Pos myPosition = new Pos();
			myPosition.setLat(filter.getLat());
			myPosition.setLng(filter.getLng());

			if (myPosition != null && profile.getLat() != null)
				s = getDistanceBasedOnPrefs(AppUtil.getDistance(myPosition.getLat(), myPosition.getLng(), profile.getLat(), profile.getLng(), true));
			else
				s = getDistanceBasedOnPrefs(Double.valueOf(0.0D)); // default
		}
		return s;
	}
	/**
	 * The filter's stored latitude and longitude stand in for the viewer's own position. With both
	 * positions it returns a "#.##" string in km or miles; otherwise it returns the unformatted
	 * "0.0".
	 */
	public String getDistanceBasedOnLatLng() {
		Filter filter = PreferenceKeeper.getFilter();
		Pos myPosition = new Pos();
		myPosition.setLat(filter.getLat());
		myPosition.setLng(filter.getLng());
		Double dis = 0.0D;

		if (myPosition.getLat() != null && myPosition.getLng() != null && profile.getLat() != null) {
			dis = AppUtil.getDistance(myPosition.getLat(), myPosition.getLng(), profile.getLat(), profile.getLng(), true);
			if (dis != null) {
				DecimalFormat df = new DecimalFormat("#.##");
				if (prefs.isDistanceInMiles()) {
					double conversionFactor = 0.621371;
					return df.format(dis * conversionFactor);
				} else {
					return df.format(dis);
				}
			} else {
				dis = 0.0;
			}
		}
		return "" + dis;
	}
	/**
	 * Only type 1 gives the green border; null and every other value give grey.
	 */
	int getLargeBorderResource(Integer type) {
		int resId = R.drawable.user_drawer_grey_border;
		if (type != null) {
			switch (type) {
			case 1:
				resId = R.drawable.user_drawer_green_border;
				break;
			}
		}
		return resId;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_profile_side_bar_wink_imageview:

			if (AvidBaseFragment.getInstance().isUserProfileActive())
				WinkUtil.wink(UserProfileFragment.this, (AvidFragmentBaseActivity) getActivity(), profile, winkImageView);
			break;
		case R.id.user_profile_side_bar_phone_imageview:
			
			phone();
			
			break;

		case R.id.user_profile_side_bar_video_imageview:

			video();
			break;
		case R.id.user_profile_side_bar_chat_imageview:

			chat();
			break;

		case R.id.user_drawer_user_appimageview:
		case R.id.second_image_view:
			// Tapping a profile image opens the full-size viewer only for image media and only in
			// full state. Video is handled by the play button's touch listener.
			if (typeImageOrVideo.equalsIgnoreCase("image") && getMyState() == DRAWER_FULL)
				showFriendImage();

			break;

		}
	}

	int getLargeBorderResource(Boolean isOnline) {
		if (isOnline != null && isOnline)
			return R.drawable.user_drawer_green_border;
		else
			return R.drawable.user_drawer_grey_border;
	}

	protected void phone() {
		// A call needs a chat room. An existing local room is used at once; otherwise one is
		// created on the server, saved locally with the current time as lmt, and the call starts
		// from the success callback.
		if (AvidBaseFragment.getInstance().isUserProfileActive()) {
			AppRoom appRoom = AppRoomDao.getRoomUsingUserId(getActivity(), profile.get_id());
			if (appRoom != null) {
				phoneCall();
			} else {
				AppRestClient.getClient().sendRequest(AppRequestBuilder.createRoom(profile.get_id(), new AppResponseListener<String>(String.class, null) {

					@Override
					public void onError(ErrorObject error) {
						((AvidBaseActivity) UserProfileFragment.this.getActivity()).showToast(error.getErrorMessage());
					}

					@Override
					public void onSuccess(String roomId, Long serverTime) {
						AppRoom appRoom = new AppRoom();
						appRoom.set_id(roomId);
						appRoom.setLmt(System.currentTimeMillis());
						appRoom.setUserId(profile.get_id());
						AppRoomDao.saveRoom(getActivity(), appRoom);
						phoneCall();
					}
				}), API_TAG);
			}
		}

	}

	private void phoneCall() {

		// If the user is in DND, no call screen opens: a toast is shown and CallUtil is asked to
		// send an audio chat message instead.
		if (profile.getDnd() == null || !profile.getDnd()) {
			CallMessage callMessage = new CallMessage();
			callMessage.setType("audio");
			callMessage.setToUserId(profile.get_id());

			getActivity().startActivity(VideoCallActivity.getIntentToLaunch(getActivity(), callMessage));
		} else {
			activity.showToast(activity.getString(R.string.dnd_message));
			CallUtil.callApiForChatMsg(activity, profile.get_id(), "audio");
		}
	}

	protected void video() {
		// Same room lookup and creation as phone(), ending in a video call.
		if (AvidBaseFragment.getInstance().isUserProfileActive()) {
			AppRoom appRoom = AppRoomDao.getRoomUsingUserId(getActivity(), profile.get_id());
			if (appRoom != null) {
				videoCall();
			} else {
				AppRestClient.getClient().sendRequest(AppRequestBuilder.createRoom(profile.get_id(), new AppResponseListener<String>(String.class, null) {

					@Override
					public void onError(ErrorObject error) {
						((AvidBaseActivity) UserProfileFragment.this.getActivity()).showToast(error.getErrorMessage());

					}

					@Override
					public void onSuccess(String roomId, Long serverTime) {
						AppRoom appRoom = new AppRoom();
						appRoom.set_id(roomId);
						appRoom.setLmt(System.currentTimeMillis());
						appRoom.setUserId(profile.get_id());
						AppRoomDao.saveRoom(getActivity(), appRoom);
						videoCall();
					}
				}), API_TAG);
			}
		}
	}

	private void videoCall() {

		// DND is handled as for audio, with type "video".
		if (profile.getDnd() == null || !profile.getDnd()) {
			CallMessage callMessage = new CallMessage();
			callMessage.setType("video");
			callMessage.setToUserId(profile.get_id());
			
			getActivity().startActivity(VideoCallActivity.getIntentToLaunch(getActivity(), callMessage));
		} else {
			activity.showToast(activity.getString(R.string.dnd_message));
			CallUtil.callApiForChatMsg(activity, profile.get_id(), "video");
		}
	}

	public boolean isChatMessageFragmentCalled() {
		return isChatMessageFragmentCalled;
	}

	public void setChatMessageFragmentCalled(boolean isChatMessageFragmentCalled) {
		this.isChatMessageFragmentCalled = isChatMessageFragmentCalled;
	}

	/**
	 * One MediaPlayer is created per view creation and reused for every inline playback.
	 */
	private void setSurfaceViewVideo() {
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setSizeFromLayout();
		mediaPlayer = new MediaPlayer();

	}

	private void setProfileImage(Profile profile) {

		MediaContent mediaContent = profile.getPrimaryMedia();
		// Any type other than "image", compared without case, is treated as video: the play button
		// shows and the video URL is kept.
		typeImageOrVideo = mediaContent.getType();

		if (typeImageOrVideo.equalsIgnoreCase("image")) {
			playButtonImageView.setVisibility(View.INVISIBLE);
		} else {
			videoUrl = mediaContent.getVideoUrl();
			playButtonImageView.setVisibility(View.VISIBLE);
		}

	}

	private void playVideoInFullScreen(MediaContent content) {
		// The URI is passed to the player activity under the "VIDEO_URI" extra.
		Uri uri = Uri.parse(content.getVideoUrl());
		Intent startVideoPlayer = new Intent(getActivity(), VideoPlayerActivity.class);
		startVideoPlayer.putExtra("VIDEO_URI", uri);
		getActivity().startActivity(startVideoPlayer);
	}

	private void onSurfaceViewClick() {

		// Stop followed by reset returns the player to its idle state, so the next setDataSource
		// call works. The picture and play button are then shown again.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		userCircularImageView.setVisibility(View.VISIBLE);
		surfaceView.setVisibility(View.INVISIBLE);
		playButtonImageView.setVisibility(View.VISIBLE);

	}

	private void stopMediaPlayer() {

		onSurfaceViewClick();

	}

	/**
	 * mapView is this drawer's own map. mapViewFromMapFragment and mapViewFragmentParent are the
	 * screen's map fragment view and its parent, swapped in and out by the animations.
	 */
	private GoogleMap mGoogleMap;
	private MapView mapView;
	private MapView mapViewFromMapFragment;
	private ViewGroup mapViewParent;
	private ViewGroup mapViewFragmentParent;
	private Marker userMarker;

	private void mapSetUp() {

		if (mapView != null) {

			MapsInitializer.initialize(activity);
			// getMap may return null, for example when Play services cannot provide a map, and
			// then no marker or listeners are set. Scroll gestures are off so that touches on the
			// map do not pan it.
			mGoogleMap = mapView.getMap();
			if (mGoogleMap != null) {
				mGoogleMap.setMyLocationEnabled(false);
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
				mGoogleMap.setOnMarkerClickListener(this);
				addMyMarker(profile);
				mGoogleMap.setOnMapClickListener(new OnMapClickListener() {

					@Override
					public void onMapClick(LatLng latLng) {

						// Tapping the map or the marker opens the activity's map at the user's
						// position.
						activity.launchMap(profile.getPosition());
					}
				});
				mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
			}

		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		activity.launchMap(profile.getPosition());

		// Returning false lets the map's default marker behaviour run after the launch.
		return false;
	}

	/**
	 * Any previous marker is removed first. The marker icon is built from the user's map picture
	 * with a priority badge and online status, and is added only when the rounded bitmap is ready;
	 * the camera moves to zoom 17 without waiting for it.
	 */
	public void addMyMarker(final Profile profile) {

		if (userMarker != null)
			userMarker.remove();

		AppRestClient.getImageLoader().get(profile.getPrimaryPic().getUrlForMap(), new ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {

				// Volley can deliver a first immediate response with no bitmap, which is skipped.
				// getActivity() is checked because the response may arrive after the fragment has
				// detached.
				if (response.getBitmap() != null && getActivity() != null) {

					Bitmap imageBitmap = response.getBitmap();
					if (profile.getLat() != null) {

						LatLng latLong = new LatLng(profile.getLat(), profile.getLng());
						final MarkerOptions markerOption = new MarkerOptions().position(latLong);
						Logger.INFO("help", "location from listener", null);

						RoundedImage.getInstance().getFinalBitmap(getActivity(), imageBitmap, getSmallIcon(getPriorityBasedIcon(profile)),
								getUserStatus(profile), profile, new RoundBitMapListener() {

									@Override
									public void LoadingFailed(Object myMapData) {
										Logger.INFO("AvidBaseFragment", "Bitmap load failed", null);

									}

									@Override
									public void LoadingComplete(Object myMapData, Bitmap bitmap) {

										markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
										markerOption.anchor(0.5f, 0.5f);

										userMarker = mGoogleMap.addMarker(markerOption);
									}
								});

						moveCamera(latLong, 17);
					}
				}

			}
		});

	}

	private int getPriorityBasedIcon(Profile myMapData) {
		// The badge priority is DND (0), then hot (1), then favourite (2). -1 means no badge,
		// which makes getSmallIcon return null.
		return (myMapData.getDnd() != null && myMapData.getDnd()) ? 0 : (myMapData.getHot() != null && myMapData.getHot()) ? 1 : (myMapData
				.getIsFav() != null && myMapData.getIsFav()) ? 2 : -1;

	}

	/**
	 * Decodes the badge for priority 0, 1 or 2. Any other value, including -1, returns null.
	 */
	public Bitmap getSmallIcon(int type) {
		Bitmap bitmap = null;
		switch (type) {
		case 0:
			bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.collapse_ic);
			break;
		case 1:
			bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.hot_ic);
			break;
		case 2:
			bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.star_ic);
			break;
		}

		return bitmap;

	}

	@Override
	public void onResume() {
		// The map fragment's MapView is looked up in the container's parent on every resume and
		// stored with its parent for the swap.
		MapView mapview = (MapView) ((View) container.getParent()).findViewById(R.id.fragment_google_map);
		if (mapview != null) {
			mapViewFromMapFragment = mapview;
			if (mapViewFromMapFragment != null)
				mapViewFragmentParent = (ViewGroup) mapViewFromMapFragment.getParent();
		}
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null)
			mapView.onDestroy();
	}

	/**
	 * 1 for online, 0 for offline or unknown.
	 */
	private int getUserStatus(Profile myMapData) {
		return (myMapData.getOnline() != null && myMapData.getOnline()) ? 1 : 0;

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null)
			mapView.onLowMemory();
	}

	/**
	 * Cached result of the Play services check: null until checked, then fixed for the life of
	 * this fragment.
	 */
	private Boolean isGooglePlayServiceAvailable;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * If map initialisation throws, the check runs so that a recovery dialog can show. Without
	 * Play services a toast is shown, the activity is finished and the Play Store page for Play
	 * services is opened.
	 */
	private void checkGooglePlayService() {
		try {
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
			checkPlayServices();
		}
		if (checkPlayServices())
			mapSetUp();
		else {
			Toast toast = Toast.makeText(getActivity(), "Please update google play services", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			getActivity().finish();

			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=en"));
			getActivity().startActivity(storeIntent);

		}
	}

	@Override
	public Boolean checkPlayServices() {
		if (isGooglePlayServiceAvailable != null)
			return isGooglePlayServiceAvailable;
		else {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
				isGooglePlayServiceAvailable = false;
			} else
				isGooglePlayServiceAvailable = true;
			return isGooglePlayServiceAvailable;

		}

	}

	private void moveCamera(LatLng lt, float zoom) {
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lt, zoom));
	}

	/**
	 * In half state the video plays inside the circle; in any other state it opens full screen.
	 * The touch is consumed.
	 */
	OnTouchListener playVideoListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (getMyState() == DRAWER_HALF)
					playVideoIncircle();
				else
					playVideoInFullScreen(profile.getPrimaryMedia());
			}
			return true;
		}
	};
	/**
	 * A touch on the playing surface stops playback. Returning false leaves the touch to other
	 * handlers.
	 */
	OnTouchListener pauseVideoListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN)
				onSurfaceViewClick();
			return false;
		}
	};

	private void playVideoIncircle() {
		// Only the type "video", compared without case, plays inline. videoUrl was stored by
		// setProfileImage.
		if (typeImageOrVideo.equalsIgnoreCase("video")) {
			surfaceView.setVisibility(View.VISIBLE);
			playVideoInSurfaceView(Uri.parse(videoUrl));
			playButtonImageView.setVisibility(View.INVISIBLE);
		}
	}

	private void playVideoInSurfaceView(Uri uri) {

		// A player that is still playing is reset to idle first, because setDataSource is only
		// valid in the idle state.
		if (mediaPlayer.isPlaying())
			mediaPlayer.reset();

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDisplay(surfaceHolder);

		try {

			// Preparation is asynchronous: the spinner shows now, playback starts in onPrepared,
			// and the picture and spinner are hidden once buffering reports 100 percent.
			mediaPlayer.setDataSource(activity, uri); // Go to Initialized state

			mediaPlayer.prepareAsync(); // Go to preparing state

			view.findViewById(R.id.video_progress_dialog).setVisibility(View.VISIBLE);

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					// Start playing!
					mediaPlayer.start();
				}
			});

			mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (percent == 100) {
						userCircularImageView.setVisibility(View.INVISIBLE);
						second_image_view.setVisibility(View.INVISIBLE);
						view.findViewById(R.id.video_progress_dialog).setVisibility(View.GONE);
					}
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				// When playback ends, the player is reset to idle so it can be reused, and the
				// pictures and play button return.
				public void onCompletion(MediaPlayer mp) {
					second_image_view.setVisibility(View.VISIBLE);
					userCircularImageView.setVisibility(View.VISIBLE);
					surfaceView.setVisibility(View.INVISIBLE);

					mediaPlayer.reset();
					playButtonImageView.setVisibility(View.VISIBLE);
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					view.findViewById(R.id.video_progress_dialog).setVisibility(View.GONE);

					// Returning false makes MediaPlayer call the completion listener next, which
					// restores the pictures and resets the player.
					return false;
				}

			});
		} catch (IllegalArgumentException e) {

			// Failures to set the source or prepare are only logged; the surface and spinner stay
			// visible.
			Logger.ERROR(API_TAG, e.getMessage(), e.getCause());
		} catch (IllegalStateException e) {

			Logger.ERROR(API_TAG, e.getMessage(), e.getCause());
		} catch (IOException e) {

			Logger.ERROR(API_TAG, e.getMessage(), e.getCause());
		}
	}

	@Override
	public boolean onBackPressed() {

		// Stops inline playback and always returns false.
		stopMediaPlayer();
		return false;
	}

	/**
	 * A non-null parent means the drawer is shown over an open chat. chat() then just closes the
	 * drawer, and a successful block also backs out of the chat.
	 */
	public void setParent(ChatMessageFragment chatMessageFragment) {
		this.chatMessageFragment = chatMessageFragment;
	}

	public void setParent(RoomFragment mRoomFragment) {

	}

	protected void chat() {
		if (chatMessageFragment != null) {
			animateDown();
		} else
			chatCalledFromMapOrBrowse();

	}

	protected void chatCalledFromMapOrBrowse() {
		// Opens the chat with this user in the main body. An existing local room is used at once;
		// otherwise a room is created on the server, saved locally and its channel added, and then
		// the chat fragment replaces the body.
		if (isUserProfileActive()) {
			AppRoom appRoom = AppRoomDao.getRoomUsingUserId(activity, profile.get_id());
			if (appRoom != null) {
				isChatMessageFragmentCalled = true;
				activity.replaceFragment(R.id.base_fragment_body_layout, "CHAT_MESSAGE_FRAGMENT", "", getChatMessageFragmentInstance(appRoom.get_id()), 0, 0, 0,
						0, true, false);
			} else {
				AppRestClient.getClient().sendRequest(AppRequestBuilder.createRoom(profile.get_id(), new AppResponseListener<String>(String.class, null) {

					@Override
					public void onError(ErrorObject error) {
						activity.showToast(error.getErrorMessage());
					}

					@Override
					public void onSuccess(String roomId, Long serverTime) {
						isChatMessageFragmentCalled = true;
						AppRoom appRoom = new AppRoom();
						appRoom.set_id(roomId);
						appRoom.setLmt(System.currentTimeMillis());
						appRoom.setUserId(profile.get_id());
						AppRoomDao.saveRoom(activity, appRoom);

						ChannelSubscriber.getInstance(activity).addChannelToGroup(profile.get_id());
						activity.replaceFragment(R.id.base_fragment_body_layout, "BROWSE_USER_FRAGMENT", "CHAT_MESSAGE_FRAGMENT",
								getChatMessageFragmentInstance(appRoom.get_id()), 0, 0, 0, 0, true, false);
					}
				}), API_TAG);
			}
		}

	}

	public void isHalfAnimationRequired(boolean b) {
		// Must be called before onCreateView, which reads the flag when setting up scrolling and
		// the initial look.
		isHalfAnimationRequired = b;
	}

	private void showFriendImage() {

		Intent startImageViewer = new Intent(getActivity(), ImageViewActivity.class);
		String largeImageUrl;
		// The full-size URL is preferred, with the default URL as fallback. The circle's current
		// URL is passed as a thumbnail to show while the large one loads.
		if (profile.getPrimaryMedia().getFull() != null)
			largeImageUrl = profile.getPrimaryMedia().getFull();
		else
			largeImageUrl = profile.getPrimaryMedia().getDefaultUrl();
		startImageViewer.putExtra("IMAGE_URL", largeImageUrl);
		startImageViewer.putExtra("THUMBNAIL_URL", ViewUtil.getUrl(userCircularImageView, profile.getPrimaryMedia()));
		getActivity().startActivity(startImageViewer);
	}

	public void setScrollTrue() {

		// Lets the drawer content scroll regardless of the drawer's current height.
		scrollView.setScrollable(true);
		
	}
}
