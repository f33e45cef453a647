/*
 * Runs a two-step squeeze/stretch editor for one image. Its image path comes from the intent's
 * uris, resolved through MediaStore, or, with no uris, from the path last stored in the "Warp"
 * preferences. The preview is decoded once the window first gains focus. In the marking step the
 * user places points on MarkImageView and picks a direction. The first Next copies those points
 * into the static points list and swaps in StretchView, where the seek bar drives the stretch
 * factor. A second Next runs SaveTask, which writes the stretched bitmap as PNG and opens
 * ChooseProcessingActivity with its path, while Back from the stretch step reloads the preview for
 * marking.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import best.photo.app.bracescamera.R;

import com.zentenia.core.Utils;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.ui.BaseActivity;
import com.zentenia.views.MarkImageView;
import com.zentenia.views.StretchView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MarkImageActivity extends BaseActivity {
    /**
     * Preview decoded at view size; the same bitmap goes to the mark view and, on the first Next,
     * to the stretch view, and it is recycled before each reload.
     */
    public Bitmap mBitmap;
    private MarkImageView markImageView;
    private StretchView stretchView;
    private SeekBar scaleFactor;

    private ImageView back;
    private ImageView next;

    private ImageView toolSqueeze;
    private ImageView toolStretch;

    /**
     * lock/unlock elements
     */
    private ProgressBar bar;
    private ImageView imgLockScreen;
    /**
     * Filled by initData; only its first entry is ever read, so the first uri decides the image.
     */
    private ArrayList<String> originalFileNames = new ArrayList<String>();

    /**
     * Keeps the preview from being decoded again on later focus changes.
     */
    private boolean firstStart = true;
    public static final String INTENT_PARAM_URIS = "uris";
    private boolean returnToCameraActivity = false;
    /**
     * Button row, hidden during the stretch step and shown again on return to marking.
     */
    private View buttons;

    /**
     * squeeze mode = 1
     * stretch mode = 0
     */
    public static int mode = MarkImageView.DIRECTION_MODE_HORIZONTAL;
    /**
     * Marked points as percentages, copied from the mark view on the first Next and read by the
     * seek bar listener; being static, they outlive this instance.
     */
    public static List<Float> points;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The image is not loaded here but in onWindowFocusChanged, once the mark view can report
        // a size.
        initViews();
        initData(getIntent());
        IsAdsHidden();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * correct view
         */
        markImageView.invalidate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // initData replaces the file list before either branch below rebuilds the preview.
        initData(intent);
        super.onNewIntent(intent);
        // The new image is shown at the marking step, keeping the squeeze or stretch selection.
        if (stretchView.getVisibility() == View.VISIBLE) {
            // The stretch branch of onBackPressed hides the stretch step, reloads the first file
            // and restores the view's own mode, so nothing more is needed here.
            onBackPressed();
        } else {
            createAndConfigurePreview(originalFileNames.get(0));
            markImageView.setMode(mode);
        }
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.activity_document_touch_back);
        next = (ImageView) findViewById(R.id.activity_document_touch_next);

        toolSqueeze = (ImageView) findViewById(R.id.toolSqueeze);
        toolStretch = (ImageView) findViewById(R.id.toolStretch);

        imgLockScreen = (ImageView) findViewById(R.id.imgLockScreen);
        bar = (ProgressBar) findViewById(R.id.activity_document_touch_bar);

        markImageView = (MarkImageView) findViewById(R.id.markImageView);
        stretchView = (StretchView) findViewById(R.id.stretchView);
        scaleFactor = (SeekBar) findViewById(R.id.scaleFactor);

        buttons = findViewById(R.id.buttons);

        IsAdsHidden();

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a decoded image there is nothing to stretch or save.
                if (mBitmap == null) {
                    return;
                }
                // Read before disposeBitmaps, so the stretch step and seek bar use the marks as
                // they stand at this click.
                points = markImageView.getPercentPoints();
                markImageView.disposeBitmaps();
                // Visibility tells the steps apart: an invisible stretch view means this click
                // leaves marking, a visible one means the user is confirming the stretch.
                if (stretchView.getVisibility() == View.INVISIBLE) {
                    markImageView.setVisibility(View.INVISIBLE);
                    stretchView.setVisibility(View.VISIBLE);
                    stretchView.setBitmap(mBitmap);
                    scaleFactor.setVisibility(View.VISIBLE);
                    // Progress 50 maps to a factor of 1.0 in the listener below; when the value
                    // changes, setProgress also calls onProgressChanged, drawing the stretch at
                    // 1.0.
                    scaleFactor.setProgress(50);
                    buttons.setVisibility(View.INVISIBLE);
                } else {
                    // Saves the stretch view's current result; on success the task finishes this
                    // activity.
                    new SaveTask().execute();
                }
            }
        });

        scaleFactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Squeeze is chosen when the static mode holds the horizontal constant, which the
                // squeeze button sets.
                boolean useSqueeze = (mode == MarkImageView.DIRECTION_MODE_HORIZONTAL);
                // A linear map for a 0 to 100 bar: 0 gives 0.5, 50 gives 1.0, 75 gives 1.25, 100
                // gives 1.5.
                float factor = progress / 100.0f + 0.5f;
                stretchView.setStretchFactor(points, useSqueeze, factor);
            }
        });


        // Resets the shared static mode for each new instance, since an earlier one may have left
        // it vertical; it matches the squeeze icons set at the end of this method.
        mode = MarkImageView.DIRECTION_MODE_HORIZONTAL;
        toolSqueeze.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mode = MarkImageView.DIRECTION_MODE_HORIZONTAL;
                toolSqueeze.setBackgroundResource(R.drawable.thin_on);
                toolStretch.setBackgroundResource(R.drawable.tall_off);
                markImageView.setMode(mode);
            }
        });

        toolStretch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mode = MarkImageView.DIRECTION_MODE_VERTICAL;
                toolSqueeze.setBackgroundResource(R.drawable.thin_off);
                toolStretch.setBackgroundResource(R.drawable.tall_on);
                markImageView.setMode(mode);
            }
        });

        toolSqueeze.setBackgroundResource(R.drawable.thin_on);
        toolStretch.setBackgroundResource(R.drawable.tall_off);
    }

    private void initData(Intent intent) {

        // Cleared first so a new intent replaces the list instead of adding to it.
        originalFileNames.clear();
        /**
         * get selected image string array from intent
         */
        Parcelable[] uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
        returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);
        // A non-null array must hold at least one entry, since the first resolved path is stored
        // right after the loop.
        if (uris != null) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            for (Parcelable uriParcel : uris) {
                Uri uri = (Uri) uriParcel;

                // Get the cursor
                Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                // An empty cursor falls back to the uri's own path.
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the provider's result has no DATA column.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    originalFileNames.add(cursor.getString(columnIndex));
                } else {
                    originalFileNames.add(uri.getPath());
                }
            }
            // Stores the first path under the same file and key WarpActivity reads, so a later
            // start without uris in either screen reopens it.
            SharedPreferences prefs = getSharedPreferences("Warp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("originalFileNames", originalFileNames.get(0));
            editor.commit();
        } else {
            SharedPreferences prefs = getSharedPreferences("Warp", Context.MODE_PRIVATE);
            // With no uris, the last stored path is reused.
            originalFileNames.add(prefs.getString("originalFileNames", ""));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus comes after layout, so the mark view's width and height are normally
        // known when the preview is sized.
        if (firstStart) {
            createAndConfigurePreview(originalFileNames.get(0));
            firstStart = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (stretchView.getVisibility() == View.VISIBLE) {
            markImageView.setVisibility(View.VISIBLE);
            // Local copy of the view's mode, taken before the preview reload and reapplied after
            // it; it shadows the static field.
            int mode = markImageView.getMode();
            stretchView.setVisibility(View.INVISIBLE);
            scaleFactor.setVisibility(View.INVISIBLE);
            createAndConfigurePreview(originalFileNames.get(0));
            buttons.setVisibility(View.VISIBLE);
            markImageView.setMode(mode);
        } else {
            // Either branch starts the home screen class from SplashActivity, then this activity
            // finishes.
            if (returnToCameraActivity) {
                startActivity(new Intent(MarkImageActivity.this,
                        SplashActivity.getHomeScreenClass(getApplicationContext())));
            } else {
                startActivity(new Intent(MarkImageActivity.this,
                        SplashActivity.getHomeScreenClass(getApplicationContext())));
            }
            finish();
        }
    }


    public boolean IsAdsHidden() {

        // When the build resource turns ads off, ads count as hidden whatever the purchase or
        // trial state.
        if (getResources().getBoolean(best.photo.app.bracescamera.R.bool.show_ads) == false) {
            return true;
        }

        // Otherwise they are hidden for a full build, a stored remove_ads setting, or an active
        // trial period.
        boolean is_ads_hidden = isFullVersion() || SettingsHelper.getBoolean(this, "remove_ads", false) || MarketingHelper.isTrialPeriod(this);
        return is_ads_hidden;

    }

    @Override
    protected boolean isFullVersion() {
        String package_name = getPackageName();
        // A package name containing "full" marks the full build; the "|| false" leaves the result
        // unchanged.
        return package_name.contains("full") || false;
    }

    public int getProcImageViewHeight() {
        // Display size, used only when the view has no size yet.
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getProcImageViewWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    private void createAndConfigurePreview(String file) {
        try {
            // The previous preview is recycled before the next decode; the isRecycled test avoids
            // recycling twice.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            int displayWidth = markImageView.getWidth();
            int displayHeight = markImageView.getHeight();

            // Zero before layout, so the display size then bounds the decode.
            if (displayWidth <= 0) {
                displayWidth = getProcImageViewWidth();
            }

            if (displayHeight <= 0) {
                displayHeight = getProcImageViewHeight();
            }

            mBitmap = Utils.getThumbnailFromPath(file, displayWidth, displayHeight);

            markImageView.setWarpBitmap(mBitmap);
        } catch (Exception e) {
            // Any failure, including a missing file, is only printed and not shown to the user.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors while releasing are swallowed so teardown continues.
        try {
            markImageView.disposeBitmaps();
        } catch (Throwable t) {
        }
    }

    /**
     * Writes the stretch view's result on a background thread and opens the next screen with it.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {
        String outputPath;
        /**
         * Stays false unless compress reports success, so exceptions and failed encodes both block
         * the hand-off.
         */
        boolean saved = false;

        public SaveTask() {
            // The path is chosen on the UI thread at construction time. The data is PNG, as the
            // extension says.
            outputPath = Utils.getFullFileName(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder),
                    "png");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Opening can throw FileNotFoundException, which skips the write and leaves saved
                // false.
                OutputStream fout = new FileOutputStream(outputPath);
                Bitmap bmp = stretchView.getStretchBitmap();
                boolean written;
                try {
                    written = bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                } finally {
                    // Closed in finally so a failed compress or flush still releases the stream; a
                    // close failure also reaches the IOException handler.
                    fout.close();
                }
                saved = written;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed save stays on the stretch step.
            if (!saved) {
                return;
            }
            Intent nextIntent = new Intent(self(), ChooseProcessingActivity.class);
            // Sized to the one-element list, so toArray fills it in place.
            Uri[] uris = new Uri[1];
            List<Uri> urisList = new ArrayList<Uri>();
            urisList.add(Uri.parse(outputPath));
            // The path travels under the same "uris" key this activity reads.
            nextIntent.putExtra(INTENT_PARAM_URIS, urisList.toArray(uris));
            nextIntent.putExtra("start_markimage_activity", true);
            startActivity(nextIntent);
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Returns the activity as a Context, since a plain this inside SaveTask is the task.
     */
    private Context self() {
        return this;
    }

    @Override
    protected int getLandscapeLayout() {
        // All three layout hooks return the same layout, so orientation doesn't change the screen.
        return R.layout.activity_markimage;
    }

    @Override
    protected int getPortraitLayout() {
        return R.layout.activity_markimage;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.activity_markimage;
    }

}
