/*
 * Shows a chat image full screen. The thumbnail is displayed at once while the full image loads
 * through the shared Volley image loader, and the full bitmap replaces the thumbnail when it
 * arrives. A tap anywhere on the root layout closes the screen. For a message whose media isSD
 * equals 1, showing the full image starts an 11-second on-screen countdown that closes the screen.
 * Destroying the screen then sets isSD to 2, saves it locally and sends a server delete request.
 * onCreate must read the intent and bind the views before setData(), which uses both.
 */
package com.garlador.aviddev.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.view.AppImageView;
import com.garlador.aviddev.view.CustomTextView;

public class ImageViewActivity extends AvidBaseActivity {
    protected static final String TAG = ImageViewActivity.class.getSimpleName();
    private AppImageView chat_image_view;
    private String defaultUrl;
    private ImageView full_screen_image_view;
    private ProgressBar progressBar;
    private RoomMessage roomMessage;
    private RelativeLayout root_image_activity;
    private CustomTextView tv_timer;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        getIntentData();
        initViewControls();
        setData();
    }

    private void setData() {
        // INVISIBLE, unlike GONE, keeps the view's layout space.
        this.progressBar.setVisibility(View.VISIBLE);
        this.full_screen_image_view.setVisibility(View.INVISIBLE);
        // The thumbnail gives something to look at while the full image is fetched.
        this.chat_image_view.setImageUrl(this.defaultUrl);
        // With no IMAGE_URL extra, the loader fetches the thumbnail URL instead.
        if (this.url == null) {
            this.url = this.defaultUrl;
        }
        // Volley's ImageLoader can call onResponse immediately with a null bitmap when the image
        // is not cached. The null check below skips that call and waits for the one that carries
        // the loaded bitmap.
        AppRestClient.getImageLoader().get(this.url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the spinner is hidden, so the thumbnail stays visible.
                ImageViewActivity.this.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer img, boolean isImmediate) {
                if (img != null && img.getBitmap() != null) {
                    ImageViewActivity.this.full_screen_image_view.setVisibility(View.VISIBLE);
                    ImageViewActivity.this.chat_image_view.setVisibility(View.INVISIBLE);
                    ImageViewActivity.this.full_screen_image_view.setImageBitmap(img.getBitmap());
                    ImageViewActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    // The countdown starts only once the full bitmap is on screen, so viewing time
                    // counts from display rather than from opening.
                    ImageViewActivity.this.startTimer();
                }
            }
        });
        this.root_image_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewActivity.this.finish();
            }
        });
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // Both URLs are read as raw extras and cast to String.
        this.url = (String) intent.getExtras().get("IMAGE_URL");
        this.defaultUrl = (String) intent.getExtras().get("THUMBNAIL_URL");
        // When no "rm" message is passed, roomMessage is null and all SD handling is skipped.
        this.roomMessage = (RoomMessage) intent.getSerializableExtra("rm");
    }

    private void initViewControls() {
        this.chat_image_view = (AppImageView) findViewById(R.id.chat_image_view);
        this.root_image_activity = (RelativeLayout) findViewById(R.id.root_image_activity);
        this.full_screen_image_view = (ImageView) findViewById(R.id.full_screen_image_view);
        this.progressBar = (ProgressBar) findViewById(R.id.image_progress_bar);
        this.tv_timer = (CustomTextView) findViewById(R.id.tv_timer);
        // Hidden until startTimer() shows it for qualifying messages.
        this.tv_timer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy: a tap, the countdown's finish() or the system.
        deleteSDImage(this);
        super.onDestroy();
    }

    private void deleteSDImage(final Context context) {
        // Only isSD exactly 1 qualifies; null or any other value skips deletion. Setting it to 2
        // first means a second call on the same message finds 2 and does nothing.
        if (this.roomMessage != null && this.roomMessage.getMedia().getIsSD() != null && this.roomMessage.getMedia().getIsSD().intValue() == 1) {
            this.roomMessage.getMedia().setIsSD(2);
            // The local row is updated before the server request and independently of its result.
            // An error only shows a toast and does not restore the flag.
            RoomMessageDao.updateSD(this.roomMessage);
            AppHttpRequest request = AppRequestBuilder.deleteSDMedia(this.roomMessage.getRoomId(), this.roomMessage.getMedia().getKey(), new AppResponseListener<String>(String.class, null) {
                @Override
                public void onError(ErrorObject error) {
                    AppUtil.showToast(context, error.getErrorMessage());
                }

                @Override
                public void onSuccess(String response, Long serverTime) {
                    Logger.INFO(ImageViewActivity.TAG, response);
                }
            });
            AppRestClient.getClient().sendRequest(request, TAG);
        }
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

    private void startTimer() {
        // Uses the same isSD == 1 test as deleteSDImage(), so only messages that will be deleted
        // get a countdown.
        if (this.roomMessage != null && this.roomMessage.getMedia().getIsSD() != null && this.roomMessage.getMedia().getIsSD().intValue() == 1) {
            this.tv_timer.setVisibility(View.VISIBLE);
            // Runs 11000 ms in 1000 ms steps. The text is refreshed from millisUntilFinished on
            // each tick, and onFinish() closes the screen, which leads to onDestroy() and the
            // delete request.
            new CountDownTimer(11000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    ImageViewActivity.this.tv_timer.setText(AppUtil.getSDImageDuration(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    ImageViewActivity.this.finish();
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after the base class's onResume() has run.
        AvidBaseActivity.skipPasscode = true;
    }
}
