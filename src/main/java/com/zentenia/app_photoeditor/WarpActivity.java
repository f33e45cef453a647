/*
 * Runs a free-form warp editor for one image. initData takes a path from the "files" extra, else
 * resolves the "uris" extra through MediaStore, else falls back to the path stored in the shared
 * "Warp" preferences. On first focus the preview is decoded at view size, turned upright by its
 * EXIF orientation and handed to WarpView. Tool buttons switch WarpView's mode, and restore and
 * grid delegate to it. SaveTask locks the screen, reloads the image at full size on a background
 * thread, has WarpView redraw its warp onto it, writes the result as PNG and opens
 * ChooseProcessingActivity with that path.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import best.photo.app.bracescamera.R;

import com.zentenia.core.Utils;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.ui.BaseActivity;
import com.zentenia.views.WarpView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WarpActivity extends BaseActivity {
    /**
     * Holds the view-sized preview until a save, when SaveTask replaces it with the full-size
     * bitmap and recycles that after writing, leaving the field on a recycled bitmap.
     */
    public Bitmap mBitmap;
    private WarpView warpView;

    private ImageView back;
    private ImageView next;
    private ImageView restore;
    private ImageView grid;

    private ImageView toolPull;
    private ImageView toolPush;
    private ImageView toolMove;
    private ImageView toolEraser;

    /**
     * lock/unlock elements
     */
    private ProgressBar bar;
    private ImageView imgLockScreen;
    /**
     * Only the first entry is read, both for the preview and for the save.
     */
    private ArrayList<String> originalFileNames = new ArrayList<String>();

    private boolean firstStart = true;
    public static final String INTENT_PARAM_URIS = "uris";
    /**
     * A single path under this key takes precedence over the uris extra.
     */
    public static final String INTENT_PARAM_FILES = "files";
    private boolean returnToCameraActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        warpView.invalidate();

        // Redraws the warp view once more about a second after each resume, after a sleep on a
        // background thread.
        new WaitTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        initData(intent);
        super.onNewIntent(intent);
        // Reloads at once, since the view already has its size; no focus change is awaited as on
        // first start.
        createAndConfigurePreview(originalFileNames.get(0));
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.activity_document_touch_back);
        next = (ImageView) findViewById(R.id.activity_document_touch_next);
        restore = (ImageView) findViewById(R.id.restore);
        grid = (ImageView) findViewById(R.id.grid);

        toolPull = (ImageView) findViewById(R.id.toolPull);
        toolPush = (ImageView) findViewById(R.id.toolPush);
        toolMove = (ImageView) findViewById(R.id.toolMove);
        toolEraser = (ImageView) findViewById(R.id.toolEraser);

        imgLockScreen = (ImageView) findViewById(R.id.imgLockScreen);
        bar = (ProgressBar) findViewById(R.id.activity_document_touch_bar);

        warpView = (WarpView) findViewById(R.id.warpView);

        restore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                warpView.restore();
            }
        });

        grid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                warpView.toggleGrid();
            }
        });

        toolPull.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tool button sets its own icon on and the other three off.
                warpView.setMode(WarpView.MODE_PULL);
                toolPull.setImageResource(R.drawable.tool_pull_on);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });

        toolPush.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                warpView.setMode(WarpView.MODE_PUSH);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_on);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });

        toolMove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                warpView.setMode(WarpView.MODE_MOVE);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_on);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });

        toolEraser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                warpView.setMode(WarpView.MODE_ERASER);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_on);
            }
        });

        IsAdsHidden();

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes straight away, unlike the system back key, which starts the home screen
                // class first.
                finish();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new task per click; each one locks the screen until it finishes.
                new SaveTask().execute();
            }
        });
    }

    private void initData(Intent intent) {

        // Cleared first so a new intent replaces the file list.
        originalFileNames.clear();
        /**
         * get selected image string array from intent
         */
        Parcelable[] uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
        String singleFile = intent.getStringExtra(INTENT_PARAM_FILES);
        returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);
        // The "files" string wins when present; the uris branch, the preference write and the
        // stored-path fallback run only without it.
        if (singleFile != null) {
            originalFileNames.add(singleFile);
        } else {
            // A non-null array must hold at least one entry, since the first path is stored right
            // after the loop.
            if (uris != null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                for (Parcelable uriParcel : uris) {
                    Uri uri = (Uri) uriParcel;

                    // Get the cursor
                    Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                    // A null or empty cursor falls back to the uri's own path.
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        originalFileNames.add(cursor.getString(columnIndex));
                    } else {
                        originalFileNames.add(uri.getPath());
                    }
                }
                // Same preference file and key as MarkImageActivity, so either screen can reopen
                // the last image picked in the other.
                SharedPreferences prefs = getSharedPreferences("Warp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("originalFileNames", originalFileNames.get(0));
                editor.commit();
            } else {
                // With neither extra, the last stored path is reused.
                SharedPreferences prefs = getSharedPreferences("Warp", Context.MODE_PRIVATE);
                originalFileNames.add(prefs.getString("originalFileNames", ""));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // First focus arrives after layout, so the warp view's size is normally known here.
        if (firstStart) {
            createAndConfigurePreview(originalFileNames.get(0));
            firstStart = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Both branches start the home screen class from SplashActivity, then the activity
        // finishes.
        if (returnToCameraActivity) {
            startActivity(new Intent(WarpActivity.this, SplashActivity.getHomeScreenClass(getApplicationContext())));
        } else {
            startActivity(new Intent(WarpActivity.this, SplashActivity.getHomeScreenClass(getApplicationContext())));
        }
        finish();
    }

    public boolean IsAdsHidden() {

        // When the build resource turns ads off, they count as hidden.
        if (getResources().getBoolean(best.photo.app.bracescamera.R.bool.show_ads) == false) {
            return true;
        }

        // Otherwise a full build, a stored remove_ads setting or a trial period hides them.
        boolean is_ads_hidden = isFullVersion() || SettingsHelper.getBoolean(this, "remove_ads", false) || MarketingHelper.isTrialPeriod(this);
        return is_ads_hidden;

    }

    @Override
    protected boolean isFullVersion() {
        String package_name = getPackageName();
        // A package name containing "full" marks the full build; the "|| false" changes nothing.
        return package_name.contains("full") || false;
    }

    public int getProcImageViewHeight() {
        // Display size, the fallback when the view reports no size yet.
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getProcImageViewWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    private void createAndConfigurePreview(String file) {
        try {
            // Recycles the previous preview first; the check avoids a second recycle, such as
            // after a save has left mBitmap recycled.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            int displayWidth = warpView.getWidth();
            int displayHeight = warpView.getHeight();

            if (displayWidth <= 0) {
                displayWidth = getProcImageViewWidth();
            }

            if (displayHeight <= 0) {
                displayHeight = getProcImageViewHeight();
            }

            // Stays 0, meaning no rotation, when the EXIF data can't be read.
            int exifOrient = 0;
            try {
                final ExifInterface exif = new ExifInterface(file);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                exifOrient = Utils.exifToDegrees(orientation);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // rotated images are loaded with swapped bounds before being turned upright
            if (exifOrient == 90 || exifOrient == 270) {
                // For a 1080 by 1920 view and a photo stored at 90 degrees, the bounds passed are
                // 1920 by 1080, matching the stored pixels, which the rotation below turns to the
                // view's shape.
                mBitmap = Utils.getThumbnailFromPath(file, displayHeight, displayWidth);
            } else {
                mBitmap = Utils.getThumbnailFromPath(file, displayWidth, displayHeight);
            }
            // Applied in both cases, with the angle from the EXIF read above.
            mBitmap = Utils.rotateBitmap(mBitmap, exifOrient);

            warpView.setWarpBitmap(mBitmap);
        } catch (Exception e) {
            // Any failure is only printed.
            e.printStackTrace();
        }
    }

    private void lockScreen() {
        // Shows the progress bar and lock image over the editor while a save runs.
        bar.setVisibility(View.VISIBLE);
        imgLockScreen.setVisibility(View.VISIBLE);
    }

    private void unlockScreen() {
        // Runs after a save finishes and on cancellation.
        bar.setVisibility(View.INVISIBLE);
        imgLockScreen.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Errors while releasing are ignored so teardown completes.
            warpView.disposeBitmaps();
        } catch (Throwable t) {
        }
    }

    /**
     * Saves at the file's full resolution rather than preview size; the UI stays locked from
     * onPreExecute until onPostExecute or onCancelled.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {
        String outputPath;
        /**
         * Set only from compress's result, so any exception or failed decode leaves it false.
         */
        boolean saved = false;

        public SaveTask() {
            outputPath = Utils.getFullFileName(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder),
                    "png");
        }

        @Override
        protected void onPreExecute() {
            lockScreen();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Read on the background thread from the list initData filled.
                String filePath = originalFileNames.get(0);
                // Decoded at full size only to learn its dimensions. An image that can't be
                // decoded, such as an empty path, saves nothing.
                Bitmap image = BitmapFactory.decodeFile(filePath);
                if (image == null) {
                    return null;
                }
                int exifOrient = 0;
                try {
                    final ExifInterface exif = new ExifInterface(filePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    exifOrient = Utils.exifToDegrees(orientation);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                // The bounds are the stored image's own size, whatever its orientation, so the
                // thumbnail keeps full resolution; it is rotated upright below.
                mBitmap = Utils.getThumbnailFromPath(filePath, image.getWidth(), image.getHeight());
                // Uses the same EXIF angle as the preview, so the saved image has the upright
                // orientation the user warped.
                mBitmap = Utils.rotateBitmap(mBitmap, exifOrient);
                if (image.isRecycled() == false) {
                    // The size probe is no longer needed once its dimensions are read.
                    image.recycle();
                }

                // Kept as its own reference so the same bitmap can be recycled after writing.
                Bitmap bmp = mBitmap;

                // re-applies the warp to the full-size image
                warpView.recalcAndDraw(bmp);

                // Opening can throw FileNotFoundException, which skips the write and leaves saved
                // false.
                OutputStream fout = new FileOutputStream(outputPath);
                boolean written;
                try {
                    // Written as PNG, as the file name says, at quality 100, which PNG ignores.
                    written = warpView.getWarpBitmap().compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                } finally {
                    // Closed in finally even if compress or flush throws.
                    fout.close();
                }
                saved = written;
                // Frees the full-size bitmap once written; mBitmap still refers to it.
                if (bmp != null && bmp.isRecycled() == false) {
                    bmp.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Unlocked before the result check, so a failed save hands control back to the editor.
            unlockScreen();
            // A failed save stays in the editor.
            if (!saved) {
                return;
            }
            Intent nextIntent = new Intent(self(), ChooseProcessingActivity.class);
            Uri[] uris = new Uri[1];
            List<Uri> urisList = new ArrayList<Uri>();
            urisList.add(Uri.parse(outputPath));
            nextIntent.putExtra(INTENT_PARAM_URIS, urisList.toArray(uris));
            // No finish() follows, so this editor stays on the back stack behind the next screen.
            nextIntent.putExtra("start_warp_activity", true);
            startActivity(nextIntent);
        }

        @Override
        protected void onCancelled() {
            unlockScreen();
            super.onCancelled();
        }
    }

    /**
     * Sleeps one second on a background thread, then invalidates the warp view on the UI thread.
     */
    public class WaitTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (warpView != null) {
                warpView.invalidate();
            }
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
        // All three layout hooks return activity_warp, so orientation doesn't change the layout.
        return R.layout.activity_warp;
    }

    @Override
    protected int getPortraitLayout() {
        return R.layout.activity_warp;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.activity_warp;
    }

}
