/*
 * Builds its whole screen from one ImageView made in code, with no layout file. When the intent
 * carries no URI array, or an empty one, the view is still set and simply stays blank.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * Shows the result an editor saved, passed as the first of INTENT_PARAM_URIS.
 */
public class ChooseProcessingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        Parcelable[] uris = getIntent().getParcelableArrayExtra(WarpActivity.INTENT_PARAM_URIS);
        if (uris != null && uris.length > 0) {
            // Only the first URI is shown. The cast assumes the array holds Uri objects, which is
            // how HomeScreenActivity and the editors' saves put them.
            imageView.setImageURI((Uri) uris[0]);
        }
        setContentView(imageView);
    }
}
