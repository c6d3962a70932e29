/*
 * Shows a full-screen, non-cancelable dialog that plays a bundled video on repeat, then dismisses
 * it once loading is done and the clip has finished or a time limit has passed. show resets the
 * two static flags and builds the dialog on the UI thread. hide marks loading as finished and
 * either dismisses at once or starts a countdown. All state is static, so only one splash is
 * tracked at a time, and the activity is held weakly.
 */
package ai.galmevel.droneinsurance.views;

import ai.galmevel.droneinsurance.R;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

public class SplashScreenVideo {

    private static Dialog mSplashDialog;
    /**
     * Fallback used by _hide when it receives a null activity; it is weak so the splash does not
     * keep the activity alive.
     */
    private static WeakReference<Activity> mActivity;
    private static boolean finishLoading;
    private static boolean videoComplete;
    private static int optimalVideoDuration = 3000;

    public static void show(final Activity activity, final boolean theme) {
        finishLoading = false;
        videoComplete = false;

        if (activity == null)
            return;

        mActivity = new WeakReference<Activity>(activity);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {

                    mSplashDialog = new Dialog(activity, R.style.SplashScreenVideoTheme);

                    mSplashDialog.setContentView(R.layout.activity_splash);
                    mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mSplashDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    VideoView videoView = mSplashDialog.findViewById(R.id.videoView);

                    videoView.getDuration();
                    String path = "android.resource://" + activity.getPackageName() + "/" + R.raw.opener;
                    videoView.setVideoURI(Uri.parse(path));
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            //Loop Video
                            videoComplete = true;
                            // Restarts playback so the clip loops until hide sets finishLoading;
                            // after that, the current play is allowed to end.
                            if (!finishLoading)
                                videoView.start();
                        }
                    });
                    videoView.start();

                    mSplashDialog.setCancelable(false);
                    if (!mSplashDialog.isShowing())
                        mSplashDialog.show();
                }
            }
        });
    }

    public static void show(Activity activity) {
        show(activity, false);
    }

    public static void hide(final Activity activity) {
        finishLoading = true;
        if (!videoComplete) {
            // Waits at most optimalVideoDuration ms, checking once a second whether the clip has
            // ended. If it ends 1.5 s after hide, the next tick dismisses the dialog; otherwise
            // onFinish does so at 3 s.
            new CountDownTimer(optimalVideoDuration, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (videoComplete)
                        _hide(activity);
                }

                public void onFinish() {
                    _hide(activity);
                }
            }.start();
        } else
            _hide(activity);


    }

    private static void _hide(Activity activity) {
        if (activity == null) {
            if (mActivity == null)
                return;
            activity = mActivity.get();
        }
        if (activity == null)
            return;


        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The null check makes repeated calls, such as a tick followed by onFinish, do
                // nothing after the first dismissal.
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    mSplashDialog.dismiss();
                    mSplashDialog = null;
                }
            }
        });
    }
}
