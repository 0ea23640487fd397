/*
 * Tests view animations on a top control bar and moves that bar as the device turns. A button
 * click rotates the bar by -90 degrees while sliding it 200 px right; when that ends, the bar is
 * reset and slid 200 px down. An orientation listener, enabled only if the sensor can report
 * orientation, rounds each reading to a multiple of 90 and calls updateOrientation. That method
 * compares the reading with the display rotation and animates the bar between its horizontal and
 * vertical poses. It records the current mode in the static Constants.mp4Orientation so the same
 * pose is not animated twice in a row, and the listener is disabled in onDestroy.
 */
package com.ixvivio.smartcontroller.Activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;

import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.MP4Writer4;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.utils.LogUtil;

public class TestActivity2 extends Activity{
    View topControlLayout;
    Button button;
    /**
     * Device tilt in degrees, 0 to 270 in steps of 90, or -1 before any reading; updateOrientation
     * fills it from the display rotation if it is still -1.
     */
    private int deviceOrientation = -1;
    private AlbumOrientationEventListener mAlbumOrientationEventListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_animator);

        topControlLayout=findViewById(R.id.top_control_layout);
        button=findViewById(R.id.btn);

        mAlbumOrientationEventListener = new AlbumOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        // Enabling the listener only when the sensor can report orientation means
        // updateOrientation is never driven on devices without one.
        if (mAlbumOrientationEventListener.canDetectOrientation()) {
            mAlbumOrientationEventListener.enable();
        } else {
            LogUtil.d("Can't Detect Orientation");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(topControlLayout, "rotation", 0, -90);
                final ObjectAnimator animatorTranslationX = ObjectAnimator.ofFloat(topControlLayout, "translationX", 0,  200);

                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(animatorRotation).with(animatorTranslationX);
                // The duration on the set applies to both child animators, so rotation and slide
                // each run 1000 ms in step.
                animatorSet.setDuration(1000);

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing all three transforms first makes the follow-up slide start from
                        // the unrotated layout position, so the bar ends 200 px below where it
                        // started.
                        topControlLayout.setTranslationX(0);
                        topControlLayout.setTranslationY(0);
                        topControlLayout.setRotation(0);
                        Animator  animatorTranslationY = ObjectAnimator.ofFloat(topControlLayout, "translationY", 0,  200);
                        animatorTranslationY.setDuration(1000);
                        animatorTranslationY.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animatorSet.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumOrientationEventListener.disable();
    }

    private void updateOrientation() {
        // getRotation returns 0 to 3, so multiplying by 90 gives display degrees of 0, 90, 180 or
        // 270.
        int newOrientation = getWindowManager().getDefaultDisplay().getRotation();
        if (deviceOrientation == -1) {
            deviceOrientation = 90 * newOrientation;
        }
        // Exactly 90 degrees apart selects the vertical pose. For example, display rotation 1 (90)
        // with a reading of 180 gives 90, while a reading of 90 gives 0 and selects horizontal.
        // Display 0 with a reading of 270 gives 270, which also selects horizontal.
        if (Math.abs(90 * newOrientation - deviceOrientation) == 90) {
            // The shared mode acts as a guard, so repeated sensor callbacks in the same pose start
            // no new animation.
            if(Constants.mp4Orientation!=MP4Writer4.ORIENTATION_VERTICAL){
                Constants.mp4Orientation=MP4Writer4.ORIENTATION_VERTICAL;

                final AnimatorSet animatorSet=new AnimatorSet();
                final ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(topControlLayout, "rotation", 0, -90);
                // Shifts the bar's horizontal centre onto the value of its vertical centre. For
                // example, left 0, width 400, top 0 and height 100 give -(200 - 50) = -150.
                final ObjectAnimator animatorTranslationX = ObjectAnimator.ofFloat(topControlLayout, "translationX", 0, (float)(-(topControlLayout.getLeft()+0.5*topControlLayout.getWidth()-topControlLayout.getTop()-0.5*topControlLayout.getHeight())));
                // Moves the bar's vertical centre to half the screen height; with a screen height
                // of 1080, top 0 and height 100 this gives 540 - 50 = 490.
                final ObjectAnimator animatorTranslationY = ObjectAnimator.ofFloat(topControlLayout, "translationY", 0, (float)(Constants.screenHeight/2f-topControlLayout.getTop()-0.5*topControlLayout.getHeight()));

                animatorSet.play(animatorRotation).with(animatorTranslationX).with(animatorTranslationY);
                animatorSet.setDuration(2000);
                animatorSet.start();
            }
        } else {
            if(Constants.mp4Orientation!=MP4Writer4.ORIENTATION_HORIZONTAL){
                Constants.mp4Orientation=MP4Writer4.ORIENTATION_HORIZONTAL;
                final AnimatorSet animatorSet=new AnimatorSet();
                // Plays the vertical move in reverse. getLeft and getTop are layout positions that
                // translation does not change, so these start values equal the end values of the
                // vertical animation.
                final ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(topControlLayout, "rotation",  -90,0);
                final ObjectAnimator animatorTranslationX = ObjectAnimator.ofFloat(topControlLayout, "translationX", (float)(-(topControlLayout.getLeft()+0.5*topControlLayout.getWidth()-topControlLayout.getTop()-0.5*topControlLayout.getHeight())), 0);
                final ObjectAnimator animatorTranslationY = ObjectAnimator.ofFloat(topControlLayout, "translationY", (float)(Constants.screenHeight/2f-topControlLayout.getTop()-0.5*topControlLayout.getHeight()), 0);

                animatorSet.play(animatorRotation).with(animatorTranslationX).with(animatorTranslationY);
                animatorSet.setDuration(2000);
                animatorSet.start();
            }
        }
    }

    private class AlbumOrientationEventListener extends OrientationEventListener {
        public AlbumOrientationEventListener(Context context) {
            super(context);
        }

        public AlbumOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            // Rounds to the nearest multiple of 90 and wraps 360 to 0: 44 gives 0, 46 gives 90,
            // and 350 gives 395 / 90 * 90 = 360, which becomes 0.
            deviceOrientation = ((orientation + 45) / 90 * 90) % 360;
            updateOrientation();
        }
    }
}
