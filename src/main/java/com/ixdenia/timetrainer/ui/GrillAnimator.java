/*
 * Drives a metronome's visual beat: each flash swings a pendulum image one way and back,
 * alternating sides, and briefly swaps a background image for a flash image. start and stop gate
 * flashing through the running flag. setBpm sets both swing durations so that one out-and-back
 * swing lasts about one beat.
 */
package com.ixdenia.timetrainer.ui;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ixdenia.timetrainer.app.Consts;

public class GrillAnimator {
    private final ImageView back;
    private final ImageView flashImage;
    private final ImageView pendulum;
    private RotateAnimation rightAnim;
    private RotateAnimation leftAnim;
    private boolean left = true;
    private Boolean running;

    public GrillAnimator(ImageView back, ImageView flashImage, ImageView pendulum) {
        this.back = back;
        this.flashImage = flashImage;
        this.pendulum = pendulum;

        this.flashImage.setVisibility(View.INVISIBLE);

        // The pivot is the horizontal centre of the image's bottom edge, so the image swings from
        // its base; REVERSE with one repeat plays 0 to 30 degrees and then back.
        rightAnim = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        rightAnim.setRepeatMode(Animation.REVERSE);
        rightAnim.setInterpolator(new LinearInterpolator());
        rightAnim.setRepeatCount(1);
        rightAnim.setDuration(500);

        leftAnim = new RotateAnimation(0, -30, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        leftAnim.setRepeatMode(Animation.REVERSE);
        leftAnim.setInterpolator(new LinearInterpolator());
        leftAnim.setRepeatCount(1);
        leftAnim.setDuration(500);
    }

    public void flash() {
        if (running) {
            switchAnimation();
            pendulum.invalidate();

            flashImage.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);

            flashImage.postDelayed(new Runnable() {
                public void run() {
                    back.setVisibility(View.VISIBLE);
                    flashImage.setVisibility(View.INVISIBLE);
                }
            }, Consts.FLASH_LENGTH);
        }
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        // Resetting the side makes the next run start with the left swing.
        left = true;
        pendulum.clearAnimation();
        pendulum.invalidate();
    }

    public void setBpm (int bpm) {
        Log.d("lslog", "ANIMATOR setting bpm to " + bpm);

        // Each leg takes half a beat, with integer division; e.g. 120 bpm gives 60000 / 120 / 2 =
        // 250 ms out and 250 ms back.
        int delay = 60000 / bpm / 2;
        rightAnim.setDuration(delay);
        leftAnim.setDuration(delay);
    }

    private void switchAnimation() {
        if (running) {
            if (left) {
                pendulum.startAnimation(leftAnim);
            } else {
                pendulum.startAnimation(rightAnim);
            }
            left = !left;
        }
    }
}
