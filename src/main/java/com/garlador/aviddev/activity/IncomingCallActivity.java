/*
 * Shows a full-screen ringing prompt for an incoming call, built from a CallMessage parcel.
 * onCreate sets the static isIncomingCallPopShown flag and starts a 70-second timeout. It then
 * shows the caller's name, picture and an accept icon chosen by call type, listens for miss-call
 * broadcasts, plays the ringtone and adds window flags that keep the screen on and show it over
 * the lock screen. Accept, decline, back, timeout and a matching miss-call broadcast each stop the
 * ringtone, clear the flag and finish. Accept first sends acceptCall and opens the video call
 * screen, while decline, back and timeout send endCall. getIntentForIncomingCall builds the
 * launching intent.
 */
package com.garlador.aviddev.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.RoomService;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.CallMessage;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.notifier.AppBroadcastListener;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.RingtoneUtil;
import com.garlador.aviddev.view.AppImageView;
import com.garlador.aviddev.view.CircularImageView;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends AvidBaseActivity {
    /**
     * Static, so other classes can read it. Set in onCreate and cleared by each exit handler
     * below.
     */
    public static boolean isIncomingCallPopShown = false;
    private ImageView acceptButton;
    private CallMessage callMessage;
    private ImageView declineButton;
    private AppBroadcastListener eventMissCallListener;
    private ImageView friendBorderImageView;
    private AppImageView friendImageView;
    private TextView friendName;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_incoming_call);
        isIncomingCallPopShown = true;
        // The task only fires after 70 s, by which time getDataFromIntent() has set callMessage.
        startTimer();
        getDataFromIntent();
        initializeUI();
        this.eventMissCallListener = new AppBroadcastListener() {
            @Override
            public void handleEvent(Context context, Intent data) {
                // Only a broadcast carrying this call's room id closes the screen; broadcasts for
                // other rooms are ignored. No endCall request is sent on this path.
                if (data.getExtras() != null && data.getStringExtra("CALL_ROOM_ID").equals(IncomingCallActivity.this.callMessage.getRoom())) {
                    // Cancelling the timeout stops it from later finishing the screen again and
                    // sending endCall.
                    IncomingCallActivity.this.timer.cancel();
                    RingtoneUtil.stopRingTone();
                    IncomingCallActivity.isIncomingCallPopShown = false;
                    IncomingCallActivity.this.finish();
                }
            }
        };
        // Registered here and removed in onDestroy().
        BroadCastManager.getInstance().listenForMissCall(this.eventMissCallListener);
        RingtoneUtil.playRingTone(this);
        manageScreenKeepOn();
    }

    /**
     * After 70000 ms with no answer, the call is handled like a decline: ringtone stopped, flag
     * cleared, screen finished and endCall sent.
     */
    private void startTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RingtoneUtil.stopRingTone();
                IncomingCallActivity.isIncomingCallPopShown = false;
                IncomingCallActivity.this.finish();
                IncomingCallActivity.this.callEndCallApi();
            }
        };
        this.timer = new Timer();
        long CALL_POP_UP_SHOW_DURATION = 70000;
        this.timer.schedule(timerTask, CALL_POP_UP_SHOW_DURATION);
    }

    private void manageScreenKeepOn() {
        // Together these flags let the call show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            // The parcel stored under "GCM_RESPONSE" by getIntentForIncomingCall.
            this.callMessage = intent.getParcelableExtra("GCM_RESPONSE");
            // ROOM_ID is optional. When present, it is written back into the static
            // RoomService.CURRENT_ROOM_ID.
            String roomId = intent.getExtras().getString("ROOM_ID");
            if (roomId != null) {
                RoomService.CURRENT_ROOM_ID = roomId;
            }
        }
    }

    private void initializeUI() {
        this.acceptButton = (ImageView) findViewById(R.id.call_accept_button);
        this.declineButton = (ImageView) findViewById(R.id.call_decline_button);
        this.friendImageView = (CircularImageView) findViewById(R.id.incoming_call_friend_imageView);
        this.friendName = (TextView) findViewById(R.id.incoming_call_friend_name_textview);
        this.friendBorderImageView = (ImageView) findViewById(R.id.incoming_call_outline_border_imageview);
        setValueInUI();
        initializeListeners();
    }

    private void setValueInUI() {
        // toUserId holds the caller's id here, copied from getFrom() in getIntentForIncomingCall,
        // so this looks up the caller's profile.
        Profile friendProfile = UserDao.getFriendProfile(this, this.callMessage.getToUserId());
        loadImage(friendProfile, this.friendImageView);
        this.friendName.setText(friendProfile.getName());
        // Only the exact string "video" gets the video icon; any other type gets the phone icon.
        if (this.callMessage.getType().equals("video")) {
            this.acceptButton.setImageResource(R.drawable.incoming_call_video_ic);
        } else {
            this.acceptButton.setImageResource(R.drawable.phone_tab_ic);
        }
    }

    private void initializeListeners() {
        // The activity is passed as the listener, so clicks arrive in onClick() below.
        this.acceptButton.setOnClickListener(this);
        this.declineButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // acceptCall is sent before the video call screen opens. The timer is cancelled so the
            // timeout cannot send endCall after an accepted call.
            case R.id.call_accept_button:
                callAcceptCallApi();
                startActivity(VideoCallActivity.getIncomingCallIntentToLaunch(this, this.callMessage));
                RingtoneUtil.stopRingTone();
                isIncomingCallPopShown = false;
                this.timer.cancel();
                finish();
                return;
            // Decline ends the call on the server before closing, the same as the back button.
            case R.id.call_decline_button:
                callEndCallApi();
                RingtoneUtil.stopRingTone();
                isIncomingCallPopShown = false;
                this.timer.cancel();
                finish();
                return;
            default:
                return;
        }
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed endCall goes unnoticed, and the
     * request is sent with a null tag.
     */
    private void callEndCallApi() {
        AppHttpRequest httpRequest = AppRequestBuilder.endCall(this.callMessage.getSId(), new AppResponseListener<Integer>(Integer.class, this) {
            @Override
            public void onSuccess(Integer result, Long timestamp) {
            }

            @Override
            public void onError(ErrorObject error) {
            }
        });
        AppRestClient.getClient().sendRequest(httpRequest, null);
    }

    /**
     * Also fire-and-forget; the video call screen is launched whatever this request returns.
     */
    private void callAcceptCallApi() {
        AppHttpRequest httpRequest = AppRequestBuilder.acceptCall(this.callMessage.getSId(), new AppResponseListener<Integer>(Integer.class, this) {
            @Override
            public void onSuccess(Integer result, Long timestamp) {
            }

            @Override
            public void onError(ErrorObject error) {
            }
        });
        AppRestClient.getClient().sendRequest(httpRequest, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The miss-call listener is removed only here, so it stays registered until the activity
        // is destroyed.
        BroadCastManager.getInstance().unregister(this.eventMissCallListener);
    }

    /**
     * Mutates the given message by copying the sender's id into toUserId before it is parcelled.
     */
    public static Intent getIntentForIncomingCall(CallMessage callMessage, Context context) {
        callMessage.setToUserId(callMessage.getFrom().get_id());
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra("GCM_RESPONSE", callMessage);
        // FLAG_ACTIVITY_NEW_TASK is needed when starting this screen from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Forwards the current room id only when one is set; onCreate restores it from this extra.
        if (RoomService.CURRENT_ROOM_ID != null) {
            intent.putExtra("ROOM_ID", RoomService.CURRENT_ROOM_ID);
        }
        return intent;
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a decline: endCall is sent and the timeout cancelled before the
        // default back handling finishes the screen.
        callEndCallApi();
        RingtoneUtil.stopRingTone();
        isIncomingCallPopShown = false;
        this.timer.cancel();
        super.onBackPressed();
    }

    /**
     * Left empty, so API calls show no progress UI on this screen.
     */
    @Override
    public void showProgressBarApiBase(String message) {
    }

    @Override
    public void hideProgressBarApiBase() {
    }

    /**
     * Image media gets a URL from ViewUtil.getUrl for this view, and other media uses its
     * thumbnail from getTn(). The user_image drawable serves as both placeholder and error image,
     * and the white border is set in either case.
     */
    private void loadImage(Profile profile, AppImageView img) {
        String url;
        MediaContent mediaContent = profile.getPrimaryMedia();
        if (mediaContent.isImage()) {
            url = ViewUtil.getUrl(img, mediaContent);
        } else {
            url = mediaContent.getTn();
        }
        img.setImageUrl(url, R.drawable.user_image, R.drawable.user_image);
        this.friendBorderImageView.setImageResource(R.drawable.user_drawer_white_border);
    }
}
