package com.zentenia.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of the editors: sets the content view from the layout the editor names for the current
 * orientation, so the editor's initViews() finds its views right after super.onCreate.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only landscape gets the landscape layout; portrait and undefined orientations both get
        // the portrait one. The layout is chosen once for each creation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(getLandscapeLayout());
        } else {
            setContentView(getPortraitLayout());
        }
    }

    protected abstract int getLandscapeLayout();

    protected abstract int getPortraitLayout();

    protected abstract int getRootLayout();

    protected abstract boolean isFullVersion();
}
