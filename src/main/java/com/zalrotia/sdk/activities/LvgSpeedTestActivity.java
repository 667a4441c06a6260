/*
 * Runs a network speed test through a WowzaConnectTest stream and shows its progress. From the
 * measured speed it stores a stream quality mode in CommonSingleton. onCreate calls initViews,
 * initListeners and then init, which builds the test with a result listener. The start button
 * begins the stream, and both the SpeedTestProgressView callback and that result listener switch
 * the orange and green panels. The two flags isStreamError and isSpeedTestInterrupted are shared
 * by those callbacks: onResume clears the interruption, onPause sets it while stopping the test,
 * and a stream error stops onFinish from choosing a quality.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.helpers.speedtest.WowzaConnectTest;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpeedTestProgressView;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk2.R;
import com.zalrotia.streaming.surfacehandler.SurfaceView;

import restmodule.models.LvgSettings;

public class LvgSpeedTestActivity extends LvgBaseActivity {

    private final static String TAG = LvgSpeedTestActivity.class.getSimpleName();

    /**
     * Created in init with the progress view and surface, so it depends on initViews having run
     * first; onPause calls into it through stopTest.
     */
    private WowzaConnectTest streamSpeedTest;

    /**
     * Cleared by the listener's onStart and set by onError, so a finish that follows an error
     * keeps the insufficient result rather than grading the speed.
     */
    private boolean isStreamError = false;
    /**
     * Set only by stopTest (from onPause) and cleared in onResume; onError and onComplete read it
     * to choose between the green result panel and hiding the result.
     */
    private boolean isSpeedTestInterrupted = false;

    private View mainView;
    private TextView tvResultTxt;
    private TextView tvStatusText;
    private TextView tvBackTxt;
    private TextView tvStartBtnTxt;
    private TextView tvOrangeTxt;
    private TextView tvGreenTxt;
    private TextView tvStatusResultTxt;

    private SpeedTestProgressView vSpeedTestProgress;
    private View vStartBtn;
    private View vBackBtn;
    private View iBackBtn;
    private View vBottomGreenView;
    private View vBottomOrangeView;
    private SurfaceView svStream;

    /**
     * Opens the test for a result; a caller only gets RESULT_OK with the force-close extra through
     * onCallStateChanged, and otherwise gets Android's default RESULT_CANCELED on finish.
     */
    public static void start(AppCompatActivity parent, final int requestCode) {
        final Intent intent = new Intent(parent, LvgSpeedTestActivity.class);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these calls come ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        initViews();
        initListeners();
        init();
    }

    @Override
    protected void initViews() {

        mainView = findViewById(R.id.main_view);

        tvResultTxt = findViewById(R.id.result_txt);
        tvStatusText = findViewById(R.id.status_txt);
        tvBackTxt = findViewById(R.id.back_txt);
        tvStartBtnTxt = findViewById(R.id.start_btn_txt);
        tvOrangeTxt = findViewById(R.id.test_network_con);
        tvGreenTxt = findViewById(R.id.test_complete);
        tvStatusResultTxt = findViewById(R.id.status_result_txt);

        vStartBtn = findViewById(R.id.start_btn);
        vBackBtn = findViewById(R.id.btnBack);
        iBackBtn = findViewById(R.id.back_img);

        vBottomGreenView = findViewById(R.id.bottom_green_panel);
        vBottomOrangeView = findViewById(R.id.bottom_orange_panel);

        svStream = findViewById(R.id.surface_view_test);

        vSpeedTestProgress = findViewById(R.id.speed_test_view);
    }

    @Override
    protected void init() {
        // The progress view reports its own start and completion through this callback, separately
        // from the stream listener built below.
        vSpeedTestProgress.setOnTestStatusCallback(new SpeedTestCallback());

        Typeface tfDemi = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_demi));
        Typeface tfML = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium));
        Typeface tfM = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_avenir_next_ltpro_medium_cn));
        tvOrangeTxt.setTypeface(tfM);
        tvGreenTxt.setTypeface(tfM);
        tvStartBtnTxt.setTypeface(tfDemi);
        tvBackTxt.setTypeface(tfDemi);
        tvStatusText.setTypeface(tfML);
        tvResultTxt.setTypeface(tfML);

        streamSpeedTest = new WowzaConnectTest(this, vSpeedTestProgress, svStream, new WowzaConnectTest.OnResultListener() {

            @Override
            public void onStart() {
                isStreamError = false;
            }

            @Override
            public void onError(final String message) {
                // Marking the error before anything else makes a later onFinish skip
                // determineQuality.
                isStreamError = true;
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                // After an interruption the result texts are hidden instead of showing the green
                // panel, since the test did not run to its end.
                if (!isSpeedTestInterrupted) {
                    vBottomGreenView.setVisibility(View.VISIBLE);
                } else {
                    visibleResult(false);
                }
                // Stores LD mode and the insufficient-bandwidth texts, then stops the progress
                // animation so onComplete can follow.
                setBadInternetConnection();
                vSpeedTestProgress.stop();
            }

            @Override
            public void onFinish(final double speedInMbps, final long timeInMs) {
                // For example, an error followed by onFinish at 3.0 Mbps leaves LD mode stored and
                // the insufficient texts shown.
                if (!isStreamError) {
                    determineQuality(speedInMbps);
                }
                Log.v("LVG_STREAM_QTY_SPEEDTST", Double.toString(speedInMbps) + " Mbps");
            }
        });
    }

    @Override
    protected void onResume() {
        // Resets the screen to its start state each time it comes back, because onPause stopped
        // any test that was running; clearing the interrupted flag lets the next run end on the
        // green panel.
        tvStatusText.setText(R.string.speedtest_testing_network_connectivity);
        vBottomOrangeView.setVisibility(View.VISIBLE);
        tvResultTxt.setVisibility(View.GONE);
        tvStatusResultTxt.setVisibility(View.GONE);
        tvStatusText.setVisibility(View.GONE);
        vBottomGreenView.setVisibility(View.GONE);
        vStartBtn.setVisibility(View.VISIBLE);
        vStartBtn.setEnabled(true);
        isSpeedTestInterrupted = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping here marks the run as interrupted, so callbacks that arrive later show the
        // orange panel rather than a result.
        stopTest();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void initListeners() {
        vStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vBottomOrangeView.setVisibility(View.INVISIBLE);
                vStartBtn.setVisibility(View.GONE);
                visibleResult(false);
                vStartBtn.setEnabled(false);
                streamSpeedTest.startStream();
            }
        });
        vBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class SpeedTestCallback implements SpeedTestProgressView.OnTestStatusCallback {

        @Override
        public void onStart() {
            // Progress callbacks may arrive off the main thread, so the view changes are posted
            // with runOnUiThread; they match the start button's own changes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vBottomOrangeView.setVisibility(View.INVISIBLE);
                    vStartBtn.setVisibility(View.GONE);
                    visibleResult(false);
                    vStartBtn.setEnabled(false);
                }
            });
        }

        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An interrupted run brings back the orange panel and hides the result;
                    // otherwise the green panel and the result texts are shown.
                    if (isSpeedTestInterrupted) {
                        vBottomOrangeView.setVisibility(View.VISIBLE);
                        vBottomGreenView.setVisibility(View.INVISIBLE);
                        visibleResult(false);
                    } else {
                        vBottomOrangeView.setVisibility(View.INVISIBLE);
                        vBottomGreenView.setVisibility(View.VISIBLE);
                        visibleResult(true);
                    }
                }
            });
        }
    }

    private void determineQuality(double currentSpeed) {
        // The insufficient result and LD mode are applied before any check, so leaving early on
        // null settings still keeps LD stored.
        setBadInternetConnection();
        Log.v("LVG_SPEEDTST_RES_SPEED", "ERROR - EXCEPTION");
        Log.v("LVG_SPEEDTST_RES_SPEED", getString(R.string.speedtest_insufficient_bandwidth));

        final LvgSettings mServerSettings = CommonSingleton.getInstance().getServerSetting();
        if (mServerSettings == null) {
            Log.e(TAG, "force close cause server settings are null");
            finish();
            return;
        }

        // Each server bandwidth is divided by one million to compare with the measured Mbps, e.g.
        // 1500000 becomes 1.5.
        float ld_Mbps = mServerSettings.getVideoBandwidthLd() / 1000f / 1000f;
        float md_Mbps = mServerSettings.getVideoBandwidthMd() / 1000f / 1000f;
        float hd_Mbps = mServerSettings.getVideoBandwidthHd() / 1000f / 1000f;

        // Comparisons are strict, so a speed exactly equal to a threshold falls to the final else.
        // With ld 0.5, md 1.5 and hd 3.0: 1.0 gives LD, 2.0 gives SD, 3.5 gives HD, and exactly
        // 1.5 gives insufficient.
        if (currentSpeed < ld_Mbps) {
            setBadInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED", getString(R.string.speedtest_insufficient_bandwidth));
        } else if (currentSpeed > ld_Mbps && currentSpeed < md_Mbps) {
            setLowInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED", getString(R.string.speedtest_ld));
        } else if (currentSpeed > md_Mbps && currentSpeed < hd_Mbps) {
            setMiddleInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED", getString(R.string.speedtest_sd));
        } else if (currentSpeed > hd_Mbps) {
            setHighInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED", getString(R.string.speedtest_hd));
        } else {
            setBadInternetConnection();
            Log.v("LVG_SPEEDTST_RES_SPEED", getString(R.string.speedtest_insufficient_bandwidth));
        }
    }

    private void setUnexpectedError() {
        tvResultTxt.setText(getString(R.string.speedtest_insufficient_bandwidth));
        tvStatusResultTxt.setText(getString(R.string.speedtest_check_network_settings));

        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setBadInternetConnection() {
        // runOnUiThread runs the text change at once on the main thread or posts it otherwise,
        // while the quality mode below is stored right away on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_insufficient_bandwidth));
                tvStatusResultTxt.setText(getString(R.string.speedtest_check_network_settings));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setLowInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_ld));
                tvStatusResultTxt.setText(getString(R.string.speedtest_streaming_available));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.LD_MODE);
    }

    private void setMiddleInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_sd));
                tvStatusResultTxt.setText(getString(R.string.speedtest_streaming_available));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);
    }

    private void setHighInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResultTxt.setText(getString(R.string.speedtest_hd));
                tvStatusResultTxt.setText(getString(R.string.speedtest_streaming_available));
            }
        });
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.HD_MODE);
    }

    /**
     * Shows the result pair and hides the running status text, or the other way round; the two are
     * never visible together.
     */
    private void visibleResult(boolean isVisible) {
        tvResultTxt.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        tvStatusResultTxt.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        tvStatusText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private void stopTest() {
        isSpeedTestInterrupted = true;
        tvStatusText.setText(R.string.speedtest_stopping);
        // The stop flag is set before the stream is stopped, and the progress view is stopped last
        // so its onComplete sees the interrupted state.
        streamSpeedTest.setNeedStop();
        streamSpeedTest.stopStream(null);
        vSpeedTestProgress.stop();
    }

    @Override
    protected void onCallStateChanged(EventCallState event) {
        super.onCallStateChanged(event);
        // Only a return to the idle call state closes the screen, returning RESULT_OK with
        // FORCE_CLOSE_KEY set to true.
        if (event.state == TelephonyManager.CALL_STATE_IDLE) {
            final Intent intent = new Intent();
            intent.putExtra(StreamActivityPRO.FORCE_CLOSE_KEY, true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View decorView = getWindow().getDecorView();
        // Immersive fullscreen flags are reapplied whenever focus returns, because dialogs or
        // system bars can clear them; the main view is made visible at that point.
        if (hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (mainView != null) {
                mainView.setVisibility(View.VISIBLE);
            }
        }
    }
}
