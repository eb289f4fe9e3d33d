/*
 * Runs the main screen. Each footer tab swaps a newly created tab fragment into the body
 * container, and overlay containers stacked above the body hold pop-ups such as account creation
 * and the premium prompt. The back-stack listener, the tab methods and onBackPressed share
 * previousPosition and currentTabFragment, which keep the footer selection, header title and
 * filter button in step with the fragment in the body. Broadcast listeners registered in onResume
 * and removed in onPause keep the chat and wink badges current. A global-layout listener infers
 * keyboard visibility from the visible window height and reports each change to one registered
 * listener.
 */
package com.garlador.aviddev.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.garlador.aviddev.R;
import com.garlador.aviddev.alert_dialogs.OkCancelAlertDialog;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.BrowseUserFragment;
import com.garlador.aviddev.fragment.MapUserFragment;
import com.garlador.aviddev.fragment.ProfileFragment;
import com.garlador.aviddev.fragment.RoomFragment;
import com.garlador.aviddev.fragment.WinkFragment;
import com.garlador.aviddev.fragment.helper.IVerifyCreateAccountIHelper;
import com.garlador.aviddev.fragment.helper.ProfileFragmentHelper;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.intrface.ICreateAccount;
import com.garlador.aviddev.intrface.IFilterBackPress;
import com.garlador.aviddev.intrface.KeyboardOpenCloseListener;
import com.garlador.aviddev.marker.FilterManager;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.notification.NotificationBuilder;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.notifier.UnReadMessageBroadcastListener;
import com.garlador.aviddev.notifier.WinkCountUpdateBroadcastListener;
import com.garlador.aviddev.subfragment.ChatMessageFragment;
import com.garlador.aviddev.subfragment.CreateAccPopUpFragment;
import com.garlador.aviddev.subfragment.PopUpVerificationFragment;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.view.PremiumPromptUtil;

/**
 * The main screen: a header with the filter button, the tab body and a footer with the tabs
 * 0 my profile, 1 rooms, 2 wink, 3 browse and 4 map (11 marks an open chat), plus the overlay
 * containers the other screens are placed in.
 */
public class AvidFragmentBaseActivity extends AvidBaseActivity {

	/**
	 * Position 4 is the map tab. It opens at start unless the intent comes from a chat
	 * notification, and it is the first value of mPositionSetCameraCross.
	 */
	private static final int DEFAULT_TAB = 4;
	/**
	 * Indexed by footer position. Its length of 5 is the bound that separates tab positions 0 to 4
	 * from the chat position 11 in selectFooter, onBottomIconClick and launchMap.
	 */
	private static final String[] TITLES = { "Me", "Chats", "Wink", "Browse", "Map" };
	/**
	 * Used as both the fragment tag and the back-stack entry name, so popBackStack with this tag
	 * and POP_BACK_STACK_INCLUSIVE removes the pop-up together with everything pushed after it.
	 */
	private static final String CREATE_ACC_POP_UP_TAG = "CREATE_ACC_POP_UP_FRAGMENT";
	/**
	 * Also labels the loader shown during verification, so requests under this tag are cancelled
	 * when the loader is hidden.
	 */
	private static final String POP_UP_VERIFICATION_TAG = "POP_UP_VERIFICATION_FRAGMENT";

	/**
	 * Static handle to the live activity. It is set in both onCreate and onResume, so it points at
	 * whichever instance resumed last.
	 */
	public static AvidFragmentBaseActivity instance;

	/**
	 * Footer position shown now: 0 to 4 for the tabs, 11 for an open chat.
	 */
	public static int previousPosition = -1;

	/**
	 * Set when the app comes back from another activity (camera, gallery, crop).
	 */
	public static boolean isFromAnotherActivity;

	/**
	 * The tab shown before the current one; profile creation goes back to it when cancelled.
	 */
	public int mPositionSetCameraCross = DEFAULT_TAB;

	/**
	 * Indexed by footer position in the same order as TITLES, newTabFragment and positionOf.
	 */
	private View[] footerTabs;
	private TextView titleTextView;
	private View filterView;
	private TextView roomsBadge;
	private TextView winkBadge;
	private View rootView;

	/**
	 * The tab fragment (or chat) last put into the body through the six-argument replaceFragment.
	 * Filter visibility, filter clicks and setFooterOnTouch read it, and onFragmentDestroy clears
	 * it.
	 */
	private Fragment currentTabFragment;
	private boolean filterEnabled;
	/**
	 * True while the overlay layer is darkened. The back-stack listener resets it once the overlay
	 * container holds no fragment.
	 */
	private boolean translucentBackground;
	private KeyboardOpenCloseListener keyboardOpenCloseListener;
	/**
	 * Last reported keyboard state, so the listener fires only on a change and not on every layout
	 * pass.
	 */
	private boolean keyboardOpen;

	/**
	 * Created once in onCreate, so the same objects are registered in onResume and unregistered in
	 * onPause.
	 */
	private UnReadMessageBroadcastListener unReadMessageListener;
	private WinkCountUpdateBroadcastListener winkCountListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_base);
		instance = this;
		initViewControls();
		// After every push or pop, the footer is derived again from whatever fragment now sits in
		// the body. A result of -1 (empty body or a non-tab fragment) leaves the footer as it was.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int pos = positionOf(getFragmentManager().findFragmentById(R.id.base_fragment_body_layout));
				if (pos >= 0) {
					selectFooter(pos);
				}
				// Undarkens the overlay layer as soon as the pop-up that darkened it has left the
				// back stack.
				if (translucentBackground
						&& getFragmentManager().findFragmentById(R.id.activity_avid_base_no_footer) == null) {
					translucentBackground = false;
					findViewById(R.id.activity_avid_base_no_footer).setBackgroundColor(0);
				}
			}
		});
		// The unread broadcast carries the count, so the rooms badge is set directly.
		unReadMessageListener = new UnReadMessageBroadcastListener() {
			@Override
			public void handleEvent(int count) {
				setBadge(roomsBadge, count);
			}
		};
		// The wink broadcast carries no count, so the count is fetched again from the server.
		winkCountListener = new WinkCountUpdateBroadcastListener() {
			@Override
			public void handleEvent() {
				requestWinkCount();
			}
		};
		// A chat-notification intent opens tab 1 instead of the map. The premium prompt is placed
		// afterwards in an overlay container above the tab.
		onBottomIconClick(isChatIntent(getIntent()) ? 1 : DEFAULT_TAB);
		showPremiumPrompt();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for later reads. A non-chat intent leaves the shown tab
		// untouched.
		setIntent(intent);
		if (isChatIntent(intent)) {
			onBottomIconClick(1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// Registration is paired with onPause, so badge updates arrive only while this activity is
		// in the foreground.
		BroadCastManager.getInstance().listenForUnReadMessage(this, unReadMessageListener);
		BroadCastManager.getInstance().listenForProfileWinkCount(this, winkCountListener);
		if (PreferenceKeeper.isProfileActivate()) {
			setBadge(roomsBadge, RoomMessageDao.getUnReadMsgCount(this));
			requestWinkCount();
		}
	}

	@Override
	protected void onPause() {
		// Listeners are removed before super.onPause, mirroring their registration after
		// super.onResume.
		BroadCastManager.getInstance().unregister(unReadMessageListener, this);
		BroadCastManager.getInstance().unregister(winkCountListener, this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared only when it still points here. An older instance destroyed after a newer one
		// resumed must not null the newer reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * True only for a non-null intent whose MSG_FOR extra equals CHAT_MSG.
	 */
	private boolean isChatIntent(Intent intent) {
		return intent != null && NotificationBuilder.CHAT_MSG.equals(intent.getStringExtra(NotificationBuilder.MSG_FOR));
	}

	private void initViewControls() {
		rootView = findViewById(R.id.activity_fragment_base_root);
		titleTextView = (TextView) findViewById(R.id.base_header_title);
		filterView = findViewById(R.id.base_header_filter);
		roomsBadge = (TextView) findViewById(R.id.footer_chat_badge);
		winkBadge = (TextView) findViewById(R.id.footer_wink_badge);
		footerTabs = new View[] { findViewById(R.id.footer_tab_profile), findViewById(R.id.footer_tab_chat),
				findViewById(R.id.footer_tab_wink), findViewById(R.id.footer_tab_browse),
				findViewById(R.id.footer_tab_map) };
		for (int i = 0; i < footerTabs.length; i++) {
			// Copied into a final local so each anonymous listener keeps its own tab position.
			final int pos = i;
			footerTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard();
					onBottomIconClick(pos);
				}
			});
		}
		filterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment in the body gets the filter click first. Otherwise the click goes
				// to the current tab fragment, if that one filters.
				Fragment body = getFragmentManager().findFragmentById(R.id.base_fragment_body_layout);
				if (body instanceof FilterManager) {
					((FilterManager) body).filterClicked();
				} else if (currentTabFragment instanceof FilterManager) {
					((FilterManager) currentTabFragment).filterClicked();
				}
			}
		});
		// Treats the keyboard as open when the visible frame is shorter than the root view by more
		// than 150 dp. Example at density 2: the threshold is 300 px, and a root of 1920 with a
		// visible frame of 1100 gives a difference of 820, so the keyboard counts as open.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
				boolean open = heightDiff > 150 * getResources().getDisplayMetrics().density;
				if (open != keyboardOpen) {
					keyboardOpen = open;
					if (keyboardOpenCloseListener != null) {
						keyboardOpenCloseListener.onkeyBoardChanged(open);
					}
				}
			}
		});
	}

	/**
	 * Shows tab pos as if its footer icon was tapped: screens pushed over the tabs are closed and
	 * the tab starts fresh.
	 */
	public void onBottomIconClick(int pos) {
		FragmentManager fm = getFragmentManager();
		// Pops every back-stack entry synchronously, so screens pushed over the tabs are gone
		// before the new tab is placed.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Remembers the tab being left, but only a real tab that differs from the target. For
		// example, going from 3 to 0 stores 3; leaving chat (11) keeps the older value.
		if (previousPosition >= 0 && previousPosition < TITLES.length && previousPosition != pos) {
			mPositionSetCameraCross = previousPosition;
		}
		// Goes through the six-argument replaceFragment so currentTabFragment is updated. The tab
		// is not put on the back stack, which lets a back press with no entries reach the exit
		// dialog.
		replaceFragment(R.id.base_fragment_body_layout, newTabFragment(pos), false, false, 0, 0);
		selectFooter(pos);
	}

	/**
	 * Any position other than 0 to 3 yields the map, including 11 and negative values.
	 */
	private Fragment newTabFragment(int pos) {
		switch (pos) {
		case 0:
			return new ProfileFragment();
		case 1:
			return new RoomFragment();
		case 2:
			return new WinkFragment(this);
		case 3:
			return new BrowseUserFragment();
		default:
			return new MapUserFragment();
		}
	}

	/**
	 * The inverse of newTabFragment plus 11 for an open chat. It returns -1 for null or any other
	 * fragment, so callers can pass currentTabFragment after it has been cleared.
	 */
	private int positionOf(Fragment f) {
		if (f instanceof ProfileFragment) {
			return 0;
		} else if (f instanceof RoomFragment) {
			return 1;
		} else if (f instanceof WinkFragment) {
			return 2;
		} else if (f instanceof BrowseUserFragment) {
			return 3;
		} else if (f instanceof MapUserFragment) {
			return 4;
		} else if (f instanceof ChatMessageFragment) {
			return 11;
		}
		return -1;
	}

	private void selectFooter(int pos) {
		// Recorded even for 11, which is why the tab methods check the range before copying it
		// into mPositionSetCameraCross.
		previousPosition = pos;
		// Tab positions mark their footer icon and title. Position 11 leaves the icons as they
		// were and titles the header "Chat".
		if (pos < TITLES.length) {
			for (int i = 0; i < footerTabs.length; i++) {
				footerTabs[i].setSelected(i == pos);
			}
			titleTextView.setText(TITLES[pos]);
		} else {
			titleTextView.setText("Chat");
		}
		// The filter button shows only on a tab whose current fragment filters. INVISIBLE keeps
		// its space in the header.
		filterView.setVisibility(pos < TITLES.length && currentTabFragment instanceof FilterManager
				? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Marks footer icon pos; when another tab is showing, that tab is opened as by a tap.
	 */
	public void setFooterOnTouch(int pos) {
		// If the current tab was destroyed, positionOf returns -1, so any pos reopens a fresh tab.
		if (positionOf(currentTabFragment) == pos) {
			selectFooter(pos);
		} else {
			onBottomIconClick(pos);
		}
	}

	public void setFooterPosition(int pos) {
		selectFooter(pos);
	}

	/**
	 * Changes the recorded position without touching the footer views.
	 */
	public void setPrePositionToChatMessageFragment(int pos) {
		previousPosition = pos;
	}

	/**
	 * Called by a tab fragment when it is destroyed.
	 */
	public void onFragmentDestroy(int pos) {
		// Compares positions so that a replaced tab's late destroy does not clear the tab that
		// took its place.
		if (positionOf(currentTabFragment) == pos) {
			currentTabFragment = null;
		}
	}

	/**
	 * Replaces without a tag; a tab fragment placed in the body becomes the current tab.
	 */
	public void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack,
			boolean commitAllowingStateLoss, int enter, int exit) {
		// Only fragments positionOf recognises become current, which includes a chat (11) placed
		// in the body.
		if (containerId == R.id.base_fragment_body_layout && positionOf(fragment) >= 0) {
			currentTabFragment = fragment;
		}
		// With no tag, a back-stack entry added here has no name and cannot be removed by
		// removeFragmentWithAnimation. Pop animations are 0.
		replaceFragment(containerId, null, null, fragment, enter, exit, 0, 0, addToBackStack, commitAllowingStateLoss);
	}

	public void removeFragmentWithAnimation(String tag) {
		// Pops back to and including the named entry. This runs asynchronously, so the back-stack
		// listener fires afterwards.
		getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public boolean isFilterEnable() {
		return filterEnabled;
	}

	/**
	 * Marks the header filter button as active while a filter is set.
	 */
	public void manageFilterOption(boolean enabled) {
		filterEnabled = enabled;
		filterView.setSelected(enabled);
	}

	public void setKeyboardOpenCloseListener(KeyboardOpenCloseListener listener) {
		keyboardOpenCloseListener = listener;
	}

	/**
	 * Opens the map tab centred on pos.
	 */
	public void launchMap(LatLng pos) {
		// Does the same as onBottomIconClick(4), except that the new map fragment gets its launch
		// coordinates before it is placed.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		MapUserFragment mapUserFragment = new MapUserFragment();
		mapUserFragment.setLaunchCoordinates(pos);
		if (previousPosition >= 0 && previousPosition < TITLES.length && previousPosition != 4) {
			mPositionSetCameraCross = previousPosition;
		}
		replaceFragment(R.id.base_fragment_body_layout, mapUserFragment, false, false, 0, 0);
		selectFooter(4);
	}

	/**
	 * Darkens the overlay layer behind a pop-up; cleared when the layer is empty again.
	 */
	public void setTranslucentBackground() {
		translucentBackground = true;
		// Black with alpha 0x99, about 60 % opacity (153 of 255).
		findViewById(R.id.activity_avid_base_no_footer).setBackgroundColor(0x99000000);
	}

	/**
	 * The create-account pop-up for a profile made with "I am new": a verified phone number, and
	 * optionally a new name and photo.
	 */
	public void showCreateAccountPopUp() {
		showCreateAccountPopUp(null);
	}

	private void showCreateAccountPopUp(Bundle defaults) {
		// A supplied bundle is reused with the callback added; the public overload passes null.
		Bundle b = defaults != null ? defaults : new Bundle();
		b.putParcelable("iCreateAccount", new PopUpCreateAccount());
		CreateAccPopUpFragment fragment = new CreateAccPopUpFragment();
		fragment.setArguments(b);
		// This entry's name is the tag, so success can pop it inclusively and take the
		// verification step pushed after it along with it.
		replaceFragment(R.id.activity_avid_base_no_footer, CREATE_ACC_POP_UP_TAG, "", fragment, 0, 0, 0, 0, true, false);
	}

	/**
	 * One object is handed as a Parcelable to both the pop-up and its verification step. It keeps
	 * what completed delivered until success uses it.
	 */
	private class PopUpCreateAccount extends IVerifyCreateAccountIHelper implements ICreateAccount {

		private CapturedData capturedData;
		private String userName;
		private String mobile;
		private boolean imageChanged;

		@Override
		public void canceled() {
			// Both the pop-up and its verification step use this: each closes the screen on top.
			getFragmentManager().popBackStack();
		}

		@Override
		public void onDetachCalled() {
		}

		@Override
		public void completed(CapturedData capturedData, String userName, String mobile, boolean imageChanged) {
			// Stored because success runs later, after the verification step, and needs these
			// values.
			this.capturedData = capturedData;
			this.userName = userName;
			this.mobile = mobile;
			this.imageChanged = imageChanged;
			Bundle b = new Bundle();
			b.putParcelable("verifyCreateAccount", this);
			b.putString("mobile", mobile);
			PopUpVerificationFragment fragment = new PopUpVerificationFragment();
			fragment.setArguments(b);
			replaceFragment(R.id.activity_avid_base_no_footer, POP_UP_VERIFICATION_TAG, "", fragment, 0, 0, 0, 0, true, false);
		}

		@Override
		public void showProcess() {
			// Same tag as the verification fragment, so hiding the loader cancels its pending
			// requests.
			showProgressBarApiBase(POP_UP_VERIFICATION_TAG);
		}

		@Override
		public void success() {
			hideProgressBarApiBase();
			final Profile profile = PreferenceKeeper.getProfile();
			// Spaces and hyphens are stripped before storing, e.g. "+1 23-45" becomes "+12345".
			profile.setPhone(mobile.replaceAll("[\\s\\-]+", ""));
			// A null name or one equal to the stored name counts as unchanged.
			boolean nameChanged = userName != null && !userName.equals(profile.getName());
			if (nameChanged) {
				profile.setName(userName);
			}
			PreferenceKeeper.saveProfile(profile);
			PreferenceKeeper.getInstance().setAccountVerified(true);
			// Only a changed name is sent to the server; the phone number is stored locally only.
			if (nameChanged) {
				Profile edit = new Profile();
				edit.setName(userName);
				// Sent under the pop-up's tag. Nothing happens on success because the profile is
				// already saved.
				AppRestClient.getClient().sendRequest(AppRequestBuilder.editMyProfile(edit,
						new AppResponseListener<String>(String.class, AvidFragmentBaseActivity.this) {
							@Override
							public void onSuccess(String response, Long serverTime) {
							}

							@Override
							public void onError(ErrorObject error) {
								showToast(error.getErrorMessage());
							}
						}), CREATE_ACC_POP_UP_TAG);
			}
			// The new photo is uploaded only when the user changed it and capture data exists.
			if (imageChanged && capturedData != null) {
				ProfileFragmentHelper.uploadPrimaryMedia(AvidFragmentBaseActivity.this, capturedData, null);
			}
			// Inclusive pop by name closes the create pop-up and the verification step above it.
			getFragmentManager().popBackStack(CREATE_ACC_POP_UP_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showToast("Your account is ready.");
		}
	}

	private void showPremiumPrompt() {
		Profile profile = PreferenceKeeper.getProfile();
		// Boolean.TRUE.equals treats a null premium flag as not premium.
		if (PreferenceKeeper.isProfileActivate() && !Boolean.TRUE.equals(profile.getPm())
				&& PremiumPromptUtil.isPopUpShow()) {
			// Added to the back stack in its own overlay container, so a back press can close it.
			replaceFragment(R.id.activity_avid_base_no_footer_second_layout, "PREMIUM_SUB_DIALOG_FRAGMENT", "",
					new PremiumSubDialogFragment(), R.anim.animation_up, R.anim.animation_down,
					R.anim.animation_up, R.anim.animation_down, true, false);
		}
	}

	private void requestWinkCount() {
		AppRestClient.getClient().sendRequest(AppRequestBuilder.getWinkCount(
				new AppResponseListener<Integer>(Integer.class, this) {
					@Override
					public void onSuccess(Integer count, Long serverTime) {
						// A null count is stored and shown as 0.
						PreferenceKeeper.setWinkCount(count == null ? 0 : count);
						setBadge(winkBadge, count == null ? 0 : count);
					}

					@Override
					public void onError(ErrorObject error) {
					}
				}), "WINK_COUNT");
	}

	/**
	 * Zero (or less) hides the badge with GONE, so it takes no space.
	 */
	private void setBadge(TextView badge, int count) {
		badge.setText(String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The top screen gets the back press first: a tab closing its drawer, or a fragment that
	 * consumes it. With nothing left to close, leaving the app is confirmed.
	 */
	@Override
	public void onBackPressed() {
		// An IFilterBackPress fragment that does not consume the press is not also asked as an
		// AvidBaseFragment, because of the else-if.
		Fragment top = getTopFragment();
		if (top instanceof IFilterBackPress) {
			if (((IFilterBackPress) top).isBackPressConsumed()) {
				return;
			}
		} else if (top instanceof AvidBaseFragment && ((AvidBaseFragment) top).onBackPressed()) {
			return;
		}
		// With no back-stack entries, only the bottom tab is left, so leaving needs confirmation;
		// otherwise the default pops one entry.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			OkCancelAlertDialog.newInstance(this, new OkCancelAlertDialog.OnOptionOkClickListener() {
				@Override
				public void onOptionOkListener() {
					finish();
				}

				@Override
				public void onOptionCancelListener() {
				}
			}).show(getFragmentManager(), "exit");
		} else {
			super.onBackPressed();
		}
	}

	private Fragment getTopFragment() {
		// Ordered from the topmost container down to the body; the first occupied one is returned,
		// and null when every container is empty.
		int[] containers = { R.id.activity_spalsh_capture_media_fragment, R.id.activity_avid_base_no_footer_pop_up,
				R.id.activity_avid_base_no_footer_fourth_layout, R.id.activity_avid_base_no_footer_third_layout,
				R.id.activity_avid_base_no_footer_second_layout, R.id.activity_avid_base_no_footer,
				R.id.base_fragment_body_layout };
		for (int id : containers) {
			Fragment f = getFragmentManager().findFragmentById(id);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
