/*
 * Routes a gallery pick to one of two editors. Each button starts ACTION_PICK on the external
 * images store with its own request code. onActivityResult then uses that code to choose
 * WarpActivity or MarkImageActivity, and passes the picked URI on as a one-element array. onResume
 * and onPause keep the static isActivityActive flag in step with the resumed state, and each
 * return to the screen asks Consent for its dialog again.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import best.photo.app.bracescamera.R;

import com.zentenia.util.Consent;

/**
 * Home screen: picks a photo for the warp or the stretch editor, and lets the user withdraw the
 * ad consent.
 */
public class HomeScreenActivity extends Activity {
    /**
     * True while the home screen is resumed; the consent dialog shows only then.
     */
    public static boolean isActivityActive = false;

    private static final int REQUEST_WARP = 1;
    private static final int REQUEST_STRETCH = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.btnWarp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickPhoto(REQUEST_WARP);
            }
        });

        findViewById(R.id.btnStretch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickPhoto(REQUEST_STRETCH);
            }
        });

        findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Consent.showWithdrawConsentDialog(HomeScreenActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive = true;
        Consent.showConsentDialog(this, null);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so it already reads false while the pause
        // runs.
        isActivityActive = false;
        super.onPause();
    }

    private void pickPhoto(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no URI, ends here, so no editor opens on nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Any request code other than REQUEST_WARP opens MarkImageActivity, REQUEST_STRETCH
        // included.
        Intent intent = new Intent(this, requestCode == REQUEST_WARP ? WarpActivity.class : MarkImageActivity.class);
        // This is an array rather than a single URI because ChooseProcessingActivity reads
        // INTENT_PARAM_URIS the same way, as its first element.
        intent.putExtra(WarpActivity.INTENT_PARAM_URIS, new Uri[]{data.getData()});
        startActivity(intent);
    }
}
