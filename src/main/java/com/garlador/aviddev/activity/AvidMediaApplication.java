/*
 * Sets up process-wide services when the app starts: the HTTP client and broadcast manager, the
 * three DAOs, the preference store, the request builder and the UserVoice support SDK. When a
 * profile is active, it also starts a channel subscription for it. A static instance is kept for
 * get(). A background/foreground flag is driven by a timer pair: startActivityTransitionTimer()
 * sets wasInBackground to true after 2000 ms unless stopActivityTransitionTimer() cancels it
 * first, and the stop call itself sets the flag to false.
 */
package com.garlador.aviddev.activity;

import android.app.Application;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.notifier.BroadCastManager;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.Timer;
import java.util.TimerTask;

public class AvidMediaApplication extends Application {
    private static AvidMediaApplication _instance;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Starts true and stays true until stopActivityTransitionTimer() clears it. The scheduled
     * timer task sets it back to true.
     */
    public boolean wasInBackground = true;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private static String LOGTAG = AvidMediaApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        initializeVolley();
        initializeDBDao();
        // The instance is stored only after the client and DAO setup above, so get() returns null
        // to anything called from initializeVolley() or initializeDBDao().
        _instance = this;
        // The context is handed to PreferenceKeeper before getInstance() and before the profile
        // checks that read from it.
        PreferenceKeeper.setContext(getApplicationContext());
        PreferenceKeeper.getInstance();
        // The subscription starts only when the profile is active and has a non-null id.
        if (PreferenceKeeper.isProfileActivate() && PreferenceKeeper.getProfileId() != null) {
            ChannelSubscriber.getInstance(this).startPubNub(PreferenceKeeper.getProfileId());
        }
        AppRequestBuilder.setContext(getApplicationContext());
        initializeUserVoice();
    }

    private void initializeDBDao() {
        UserDao.init(getApplicationContext());
        AppRoomDao.init(getApplicationContext());
        RoomMessageDao.init(getApplicationContext());
    }

    private void initializeVolley() {
        AppRestClient.init(getBaseContext());
        BroadCastManager.init(getBaseContext());
    }

    public static AvidMediaApplication get() {
        return _instance;
    }

    private void initializeUserVoice() {
        Config config = new Config("support.example");
        UserVoice.init(config, this);
    }

    /**
     * Schedules a one-shot task on a new Timer. If stopActivityTransitionTimer() runs within 2000
     * ms, the task never fires and the flag stays false.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                AvidMediaApplication.this.wasInBackground = true;
            }
        };
        this.mActivityTransitionTimer.schedule(this.mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Works even if start was never called, because both fields are null-checked before cancel().
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        this.wasInBackground = false;
    }
}
