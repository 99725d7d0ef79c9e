/*
 * Shows a full-screen splash layout and dismisses itself Consts.SPLASH_LENGTH milliseconds after
 * each attach to a window.
 */
package com.ixdenia.timetrainer.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.ixdenia.timetrainer.R;
import com.ixdenia.timetrainer.app.Consts;

public class SplashDialog extends Dialog {
    public SplashDialog(Context context) {
        super (context, R.style.DialogFullscreen);

        setContentView(R.layout.splash);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ImageView splashImage = (ImageView) findViewById(R.id.splash_content);
        // Posting on the view runs the dismiss on the UI thread.
        splashImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashDialog.this.dismiss();
            }
        }, Consts.SPLASH_LENGTH);
    }
}
