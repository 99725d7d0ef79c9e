/*
 * Makes a button repeat while it is held: a quick tap fires one ordinary click, while holding past
 * an initial delay fires long clicks again and again at a fixed interval. A single touch listener
 * drives this by scheduling and cancelling one shared runnable on the view's message queue. The
 * longClicked flag carries across touch events to tell the release whether a tap click is still
 * due.
 */
package com.ixdenia.timetrainer.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AutoRepeatButton extends AppCompatButton {
    private long initialRepeatDelay = 400;
    private long repeatIntervalInMilliseconds = 200;
    /**
     * Set when the first repeat fires and cleared on release or cancel; it keeps the release from
     * also sending a plain click.
     */
    private boolean longClicked = false;

    private Runnable repeatClickWhileButtonHeldRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run re-posts itself, so with the defaults the first long click comes 400 ms
            // after touch-down and then one every 200 ms until the callback is removed.
            longClicked = true;
            AutoRepeatButton.this.performLongClick();
            AutoRepeatButton.this.postDelayed(repeatClickWhileButtonHeldRunnable, repeatIntervalInMilliseconds);
        }
    };

    public AutoRepeatButton(Context context) {
        super(context);
        commonConstructorCode();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonConstructorCode();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonConstructorCode();
    }

    private void commonConstructorCode() {
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    // Removing before posting keeps at most one repeat pending, even if another
                    // down event arrives without an up.
                    AutoRepeatButton.this.removeCallbacks (repeatClickWhileButtonHeldRunnable);
                    AutoRepeatButton.this.postDelayed (repeatClickWhileButtonHeldRunnable, initialRepeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);

                    if (!longClicked) {
                        AutoRepeatButton.this.performClick();
                    }

                    AutoRepeatButton.this.removeCallbacks (repeatClickWhileButtonHeldRunnable);
                    longClicked = false;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture ends the repeats without a click.
                    v.setPressed(false);
                    AutoRepeatButton.this.removeCallbacks (repeatClickWhileButtonHeldRunnable);
                    longClicked = false;
                } else {
                    if (clickOutOfBounds (event)) {
                        if (longClicked) {
                            AutoRepeatButton.this.removeCallbacks (repeatClickWhileButtonHeldRunnable);
                        }
                    }
                }
                // Every event is consumed, so the base button's own click handling never sees the
                // touch and clicks come only from the calls here.
                return true;
            }

            private boolean clickOutOfBounds(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int[] xy = new int[2];
                    int buttonWidth = AutoRepeatButton.this.getWidth();
                    int buttonHeight = AutoRepeatButton.this.getHeight();

                    AutoRepeatButton.this.getLocationOnScreen(xy);

                    // Compares raw screen coordinates with the view's on-screen box, with edges
                    // counted as inside; e.g. a button at x 100 with width 50 is left once rawX
                    // reaches 151.
                    if ((event.getRawX() < xy[0]) || (event.getRawX() > (xy[0] + buttonWidth)) || (event.getRawY() < xy[1]) || (event.getRawY() > (xy[1] + buttonHeight))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
    
}
