/*
 * Shows an HTML page read from a raw resource in a full-screen dialog. The text is read and loaded
 * into the WebView on the first attach to a window only, guarded by a flag, so later showings keep
 * the page that is already loaded.
 */
package com.ixdenia.timetrainer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.webkit.WebView;

import com.ixdenia.timetrainer.R;

import java.io.InputStream;
import java.util.Scanner;

public class AboutDialog extends Dialog {
    private final Context context;
    private String aboutText;
    private WebView aboutContent;
    private boolean initialized;

    public AboutDialog(Context context) {
        super (context, R.style.DialogFullscreen);
        this.context = context;

        setContentView(R.layout.about_dialog);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!initialized) {
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(R.raw.about);
            Scanner scanner = new Scanner(inputStream);
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            aboutText = scanner.useDelimiter("\\A").next();
            scanner.close();

            aboutContent = (WebView) findViewById(R.id.about_content);
            aboutContent.loadDataWithBaseURL(null, aboutText, "text/html", "UTF-8", null);
            aboutContent.setBackgroundColor(Color.TRANSPARENT); 

            initialized = true;
        }
    }
}
