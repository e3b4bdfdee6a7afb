/*
 * Lets a user review, add, describe and remove the photos attached to one project location,
 * optionally narrowed by a collection and a report id, and writes the final list back to the
 * database. onCreate loads the list from the database or from saved state, and initView sets up
 * the two-column grid and the buttons once camera and storage permissions are granted. New photos
 * come either from the camera, written to a temporary file named from mCameraPhotoTimestamp, or
 * from a disk picker, which copies them into the app folder. Either kind may be overwritten with a
 * date and address watermark before it is appended to the list that the grid adapter shares.
 * Saving replaces the scope's database rows with the list and deletes files the user dropped.
 * Cancelling deletes files added in this session, and onStop saves pending changes automatically.
 */
package com.lorlavio.sfa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Photo;
import com.lorlavio.sfa.datadefs.Project;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Photos2Activity extends Activity {
    /**
     * Intent extras read in onCreate; a missing project or location id defaults to 0, which makes
     * the activity log an error and finish.
     */
    public static final String EXTRA_READ_ONLY = "extra_read_only";
    public static final String EXTRA_ID_PROJECT = "extra_id_project";
    public static final String EXTRA_ID_LOCALIZATION = "extra_id_localization";
    public static final String EXTRA_COLLECTION = "extra_collection";
    public static final String EXTRA_DISABLE_BTNS = "extra_disable_btns";
    public static final String EXTRA_ID_REPORT = "extra_id_report";

    /**
     * Request codes that onActivityResult uses to tell apart the results of the picker, the system
     * camera, the in-app camera and the description dialog; the two camera codes are handled the
     * same way.
     */
    public static final int REQUEST_CODE_IMAGES_GRID = 0;
    public static final int REQUEST_CODE_CAMERA = 1;
    public static final int REQUEST_PRODUCT_INFO_DIALOG = 2;
    public static final int REQUEST_CODE_CAMERA_GRID = 3;
    /**
     * Keys under which onSaveInstanceState stores the list, the pending camera timestamp and the
     * change flag; onCreate restores state only when all three are present.
     */
    public static final String BUNDLE_PHOTO_DEFS = "photo_defs";
    public static final String BUNDLE_CAMERA_PHOTO_INDEX = "camera_photo_index";
    public static final String BUNDLE_CHANGES = "changes";
    private Resources mRes;
    private DBAdapter mDb;

    private GridView mPhotosGrid;

    private LayoutInflater mInflater;

    /**
     * The list the grid shows; the adapter holds this same object, so an entry added or removed
     * here appears after notifyDataSetChanged.
     */
    private ArrayList<Photo> mPhotoDefsArrayList;
    /**
     * Millisecond value that names the current camera temporary file; it is kept across recreation
     * because a camera result finds its file only through this value.
     */
    private long mCameraPhotoTimestamp = 0;
    /**
     * Minimum photo count from the project options; saveAndFinish only warns when it is not
     * reached.
     */
    private int mMinPhotos;
    /**
     * mChangesSaved becomes true after a successful save and is reset by onStop; mChangesCancelled
     * is set when the user leaves without saving, so onStop does not save.
     */
    private boolean mChangesSaved = false;
    private boolean mChangesCancelled = false;
    /**
     * Set whenever photos are added or removed; onBackPressed and onStop act on it.
     */
    private boolean mChanges;

    /**
     * Paths seen in this session: initView seeds it with the starting list and every added photo
     * appends its path, while save removes each path still on the list, so after a save it holds
     * only files the user dropped.
     */
    private ArrayList<String> mPhotoDefsArrayListPaths;
    /**
     * Paths present when the grid was first set up; clearTempPhotos skips these.
     */
    private ArrayList<String> mPhotoDefsArrayOriginalListPaths;
    private int idProject;
    private int idLocalization;
    private int idReport;
    private ImageGridAdapter imageAdapter;
    private boolean readOnly;
    private String collection;
    private Project project;
    private boolean disableBtns;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.registerExceptionHandler(this);
        // odczytaj parametry okna
        idProject = getIntent().getIntExtra(EXTRA_ID_PROJECT, 0);
        idLocalization = getIntent().getIntExtra(EXTRA_ID_LOCALIZATION, 0);
        idReport = getIntent().getIntExtra(EXTRA_ID_REPORT, 0);
        readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
        collection = getIntent().getStringExtra(EXTRA_COLLECTION);
        disableBtns = getIntent().getBooleanExtra(EXTRA_DISABLE_BTNS, false);
        // Both ids are required; the activity ends here before any layout is set.
        if (idProject == 0 || idLocalization == 0) {
            App.getInstance().getDb().logErr("Okno wizyty bez parametru - id lokalizacji!!");
            finish();
            return;
        }
        setContentView(R.layout.activity_photos);
        mPhotosGrid = (GridView) findViewById(R.id.photosGrid);

        mRes = getResources();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // hedaer
        TextView screenTitleTV = (TextView) findViewById(R.id.headerBarTVScreenName);
        screenTitleTV.setText(R.string.photos);

        // The project supplies the minimum photo count and the watermark and disk-photo options
        // used later.
        project = App.getProject(idProject);
        mMinPhotos=project.options.minPhotos;
        mDb = App.getInstance().getDb();

        mPhotoDefsArrayList = new ArrayList<>();

        mPhotoDefsArrayListPaths = new ArrayList<>();

        mPhotoDefsArrayOriginalListPaths = new ArrayList<>();

        // jeśli jest zapisany stan
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_PHOTO_DEFS)
                && savedInstanceState.containsKey(BUNDLE_CAMERA_PHOTO_INDEX)
                && savedInstanceState.containsKey(BUNDLE_CHANGES)) {
            // Restoring keeps photos added before the activity was destroyed, as well as the
            // timestamp of a camera shot still in progress, instead of rereading the database.
            mPhotoDefsArrayList = (ArrayList<Photo>) savedInstanceState.getSerializable(BUNDLE_PHOTO_DEFS);
            mCameraPhotoTimestamp = savedInstanceState.getLong(BUNDLE_CAMERA_PHOTO_INDEX, 0);
            mChanges = savedInstanceState.getBoolean(BUNDLE_CHANGES, true);
        } else {
            // A fresh start reads the saved photos for this scope from the database.
            populateArrayList();
        }

        // initView runs only after all three permissions are granted, so imageAdapter and the
        // button handlers stay unset until then; any denial closes the activity.
        Permissions.check(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                initView();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                finish();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the camera or the picker, so entries
        // whose files have vanished are dropped.
        checkIfPhotoFilesExists();
    }

    @Override
    protected void onStop() {
        // The automatic save is skipped when the user cancelled or when saveAndFinish already
        // saved.
        if (mChanges && !mChangesSaved && !mChangesCancelled) {
            save();
            // An automatic save leaves later changes to be saved again at the next stop.
            mChangesSaved = false;
        }
        super.onStop();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // zachowaj zdjęcia
        outState.putSerializable(BUNDLE_PHOTO_DEFS, mPhotoDefsArrayList);
        // zachowaj index zdjęcia z kamery
        outState.putLong(BUNDLE_CAMERA_PHOTO_INDEX, mCameraPhotoTimestamp);
        // zmiany
        outState.putBoolean(BUNDLE_CHANGES, mChanges);
    }

    /**
     * Sprawdza czy na liście zdjęć jest takie, któremu nie odpowiada istniejący
     * plik. Jeżeli tak, to usuwa je z listy, pokazując o tym stosowny komunikat.
     */
    private synchronized void checkIfPhotoFilesExists() {
        // Entries with a null or empty path are kept; only entries whose file is missing are
        // removed.
        boolean photoFileRemoved = false;
        // Entries are collected first and removed afterwards, because removing from
        // mPhotoDefsArrayList while the for-each walks it would throw
        // ConcurrentModificationException.
        List<Photo> removablePhotoDefs = new ArrayList<Photo>();
        // przejrzyj listę zdjęć
        for (Photo photoDef : mPhotoDefsArrayList) {
            // jeżeli jego ścieżka nie jest pusta
            if (photoDef.path != null && photoDef.path.length() > 0) {
                // jeżeli nie istnieje plik o danej ścieżce
                if (!new File(photoDef.path).exists()) {
                    // odfiltruj to zdjęcie
                    photoFileRemoved = true;
                    removablePhotoDefs.add(photoDef);
                }
            }
        }
        // przejrzyj zdjęcia do usunięcia
        for (Photo removableDef : removablePhotoDefs) {
            // Passing true marks changes and deletes the database row by path, so the database
            // forgets the missing file at once.
            removePhotoFile(removableDef, true);
        }
        // A single dialog is shown however many entries were removed.
        if (photoFileRemoved) {
            // poinformuj o znalezionym zdjęciu do usunięcia
            new AlertDialog.Builder(this).setMessage(R.string.photos_were_removed)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Usuwa zdjęcie z listy; przy suppressChanges oznacza zmiany i usuwa
     * jego wpis z bazy danych.
     *
     * @param photoDef        definicja tego zdjęcia
     * @param suppressChanges czy oznaczyć zmiany i usunąć wpis z bazy
     */
    private void removePhotoFile(Photo photoDef, boolean suppressChanges) {
        // Removes the first entry equal to photoDef; the path list is left as is, so a dropped
        // path stays there and its file is deleted by saveAndFinish.
        mPhotoDefsArrayList.remove(photoDef);
        if (suppressChanges)
            mChanges = true;

        if (suppressChanges && photoDef.path != null) {
            mDb.deleteSinglePhoto(photoDef.path);
        }
        // The adapter exists only once the permissions are granted.
        if (imageAdapter != null)
            imageAdapter.notifyDataSetChanged();
    }

    /**
     * Used by the grid's delete icon: it marks changes but keeps the database row, which is
     * replaced only when the whole list is saved.
     */
    private void removePhotoFile(Photo photoDef) {
        mChanges = true;
        removePhotoFile(photoDef, false);
    }

    @Override
    public void onBackPressed() {

        // Read-only screens and unchanged lists close at once; otherwise the user must confirm
        // discarding the changes.
        if (mChanges && !readOnly) {
            new AlertDialog.Builder(this).setMessage(R.string.unsaved_changes).setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Setting mChangesCancelled before finish stops onStop from
                            // auto-saving the discarded list, and clearTempPhotos deletes the
                            // files this session created.
                            mChangesCancelled = true;
                            clearTempPhotos();
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            mChangesCancelled = true;
            clearTempPhotos();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_IMAGES_GRID && resultCode
                == Activity.RESULT_OK && data != null) {

            // The picker returns absolute paths under the "PATHS" extra; an empty or missing list
            // changes nothing.
            ArrayList<String> images = data.getStringArrayListExtra("PATHS");
            if (images == null || images.size() <= 0)
                return;

            // One seeded generator per batch; each timestamp string is a random long followed by
            // the loop index, so nextLong -42 with index 3 gives "-423".
            Random rnd = new Random(System.currentTimeMillis());
            int i = 0;
            for (String arrayListPath : images) {
                // test, czy przypadkiem takiego pliku nie ma na liście
                boolean containsPhoto = false;
                // Skips a picked path that is already stored on the list.
                for (Photo temp : mPhotoDefsArrayList) {
                    if (temp.path != null && temp.path.equals(arrayListPath)) {
                        containsPhoto = true;
                        break;
                    }
                }

                // jeśli nie, to dodaj do listy
                if (!containsPhoto && arrayListPath != null) {
                    // Each picked image is copied into the app folder under a new timestamped
                    // name. The list keeps the copy, not the picked file.
                    // Two copies within one millisecond still get distinct names.
                    mCameraPhotoTimestamp = Math.max(System.currentTimeMillis(), mCameraPhotoTimestamp + 1);
                    // ptrzykrej ścieżkę zdjęcia z kamery
                    File photoFile = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
                    // createNewFile makes an empty target first; copyFile returns without copying
                    // when the source is missing, which leaves that copy empty.
                    File file = new File(arrayListPath);
                    try {
                        // utwórz pusty plik
                        photoFile.createNewFile();
                        copyFile(file, photoFile);
                        // The watermark overwrites the copy, never the picked file.
                        if (project.options.photo_watermark_data > 0) {
                            addWatermarkTo(photoFile);
                            // największe pewności ponowny odczyt nazwy pliku
                            photoFile = new File(App.getAppFolder(),
                                    getCameraPhotoFilename(mCameraPhotoTimestamp));
                        }
                        // The copy starts without a description; recording its path in
                        // mPhotoDefsArrayListPaths lets a cancel delete it.
                        Photo photoDef = new Photo(photoFile.getAbsolutePath(), null);
                        photoDef.timestamp = (rnd.nextLong() + "" + i);
                        mPhotoDefsArrayList.add(photoDef);
                        mPhotoDefsArrayListPaths.add(photoDef.path);
                    } catch (IOException e) {
                        // A failed copy skips only that image, and the loop goes on.
                        e.printStackTrace();
                    }
                }
                // The index also advances for skipped and failed images.
                i++;
            }

            // Refreshes, marks changes and scrolls once per batch, even when every picked path was
            // skipped.
            imageAdapter.notifyDataSetChanged();

            mChanges = true;

            scrollGridBottom();
        } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // ściezka zdjęcia z kamery


            File photoFile = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
            // The file name is rebuilt from mCameraPhotoTimestamp, which doPhoto set, so a value
            // restored from saved state leads back to the same file.
            if (project.options.photo_watermark_data > 0) {

                addWatermarkTo(photoFile);
                // największe pewności ponowny odczyt nazwy pliku
                photoFile = new File(App.getAppFolder(),
                        getCameraPhotoFilename(mCameraPhotoTimestamp));
            }
            long len = 0;
            try {
                // File.length returns 0 for a missing file, so an absent or empty capture falls
                // into the error dialog and nothing is added.
                len = photoFile.length();
            } catch (Exception e) {
            }
            Log.e("Camera", "" + getCameraPhotoFilename(mCameraPhotoTimestamp));
            // pomięj zdjęcia bez obrazu
            if (len <= 0) {
                displayDialog(mRes.getString(R.string.cannot_photo));
            } else {
                // utwórz definicje zdjęcia
                Photo photoDef = new Photo(photoFile.getAbsolutePath(), null, true);
                photoDef.timestamp = (new Random(System.currentTimeMillis())).nextLong() + "";
                // przypisz aktualną lokalizację
                Location location = App.getLastLocation();
                // Coordinates are attached only when a last location is known; otherwise latitude
                // and longitude keep Photo's defaults.
                if (location != null) {
                    photoDef.latitude = location.getLatitude();
                    photoDef.longitude = location.getLongitude();
                }

                try {
                    // A copy renamed from .tmp to .jpg goes to a Companion folder on external
                    // storage and is passed to the media scanner so galleries list it; a failure
                    // here is only logged and the photo is still added.
                    String root = Environment.getExternalStorageDirectory().toString() + "/Companion";
                    File outputDir = new File(String.valueOf(root));
                    if (!outputDir.exists()) outputDir.mkdir();
                    if (outputDir.exists()) {
                        File goalPhotoFile = new File(root, getCameraPhotoFilename(mCameraPhotoTimestamp).replace(".tmp", ".jpg"));
                        copyFile(photoFile, goalPhotoFile);
                        galleryAddPic(goalPhotoFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // dodaj do listy zdjęć
                mPhotoDefsArrayList.add(photoDef);
                // The list keeps the temporary path in the app folder, not the external copy.
                mPhotoDefsArrayListPaths.add(photoDef.path);
                imageAdapter.notifyDataSetChanged();

                mChanges = true;
                scrollGridBottom();

            }
        } else if (requestCode == REQUEST_CODE_CAMERA_GRID && resultCode == Activity.RESULT_OK) {

            // ściezka zdjęcia z kamery
            Log.e("da", "dasdasda");

            // Same handling as the REQUEST_CODE_CAMERA branch, for results from
            // PhotoCameraActivity.
            File photoFile = new File(App.getAppFolder(), getCameraPhotoFilename(mCameraPhotoTimestamp));
            if (project.options.photo_watermark_data > 0) {
                addWatermarkTo(photoFile);
                // największe pewności ponowny odczyt nazwy pliku
                photoFile = new File(App.getAppFolder(),
                        getCameraPhotoFilename(mCameraPhotoTimestamp));
            }
            long len = 0;
            try {
                len = photoFile.length();
            } catch (Exception e) {
            }

            // pomięj zdjęcia bez obrazu
            if (len <= 0) {
                displayDialog(mRes.getString(R.string.cannot_photo));
            } else {
                // utwórz definicje zdjęcia
                Photo photoDef = new Photo(photoFile.getAbsolutePath(), null, true);
                photoDef.timestamp = (new Random(System.currentTimeMillis())).nextLong() + "";
                // przypisz aktualną lokalizację
                Location location = App.getLastLocation();
                if (location != null) {
                    photoDef.latitude = location.getLatitude();
                    photoDef.longitude = location.getLongitude();
                }

                try {
                    String root = Environment.getExternalStorageDirectory().toString() + "/Companion";
                    File outputDir = new File(String.valueOf(root));
                    if (!outputDir.exists()) outputDir.mkdir();
                    if (outputDir.exists()) {
                        File goalPhotoFile = new File(root, getCameraPhotoFilename(mCameraPhotoTimestamp).replace(".tmp", ".jpg"));
                        copyFile(photoFile, goalPhotoFile);
                        galleryAddPic(goalPhotoFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // dodaj do listy zdjęć
                mPhotoDefsArrayList.add(photoDef);
                mPhotoDefsArrayListPaths.add(photoDef.path);
                imageAdapter.notifyDataSetChanged();

                mChanges = true;
                scrollGridBottom();

            }
        } else if (requestCode == REQUEST_PRODUCT_INFO_DIALOG && resultCode == Activity.RESULT_OK) {
            // The dialog returns the position it was opened with (0 if absent) and the edited
            // text, which is written straight into that list entry; this branch leaves mChanges as
            // it was.
            int position = data.getIntExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_POS, 0);
            String zaz = data.getStringExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_DESC);
            mPhotoDefsArrayList.get(position).description = zaz;
            imageAdapter.notifyDataSetChanged();
        }
    }

    private void galleryAddPic(String photoPath) {
        // Asks the media scanner to index the file so gallery apps can show it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        Photos2Activity.this.sendBroadcast(mediaScanIntent);

    }

    /**
     * Overwrites the file in place with a rotated, rescaled, watermarked JPEG at quality 90. The
     * file is left unchanged if it cannot be decoded or the watermark cannot be drawn.
     */
    private void addWatermarkTo(File photoFile) {
        // 2560 becomes the longer side of the decoded, rescaled bitmap.
        Bitmap bt = getBitmap(photoFile.getPath(), 2560);
        if (bt != null) {
            Bitmap firstWatermark = drawTextToBitmap(bt);
            if (firstWatermark != null)
                this.saveBitmapToFile(firstWatermark, photoFile.getPath());
        }
    }

    /**
     * Decodes a subsampled bitmap, turns it upright from its EXIF orientation and scales it so its
     * longer side equals maxSize; returns null when decoding fails.
     */
    private Bitmap getBitmap(String url, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, without allocating pixels.
        BitmapFactory.decodeFile(url, bounds);

        int width = bounds.outWidth, height = bounds.outHeight;

        // When the size cannot be read, the fixed 4160 by 2340 size is used for the sample
        // calculation, giving max(1, 3) = 3; the real decode below still decides whether an image
        // exists.
        if (width <= 0 || height <= 0) {
            width = 4160;
            height = 2340;
        }
        // Integer division: a 4000 by 3000 image gives max(2, 3) = 3, which BitmapFactory rounds
        // down to the power of two 2, decoding 2000 by 1500; results of 0 or 1 mean no
        // subsampling.
        int inSampleSize = Math.max(height / 1280, width / 1280);

        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(url, bounds);
        if (bitmap == null) return null;

        // One matrix carries both the rotation and the scale so only one extra bitmap is created.
        Matrix m = new Matrix();

        // obróć obraz zgodnie z orientacją zapisaną w EXIF
        try {
            // Only the three pure rotations are handled; other orientation values, and an EXIF
            // read error, leave the image unrotated.
            ExifInterface exif = new ExifInterface(url);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if ((rotation == ExifInterface.ORIENTATION_ROTATE_90)) {
                m.postRotate(90);
            } else if ((rotation == ExifInterface.ORIENTATION_ROTATE_180)) {
                m.postRotate(180);
            } else if ((rotation == ExifInterface.ORIENTATION_ROTATE_270)) {
                m.postRotate(270);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        // The factor comes from the unrotated size, which gives the same result because the scale
        // is uniform: 2000 by 1500 with maxSize 2560 gives min(1.28, 1.71) = 1.28, or 2560 by
        // 1920, so smaller images are enlarged.
        float scaleFactor = Math.min((float) maxSize / bitmap.getWidth(), (float) maxSize / bitmap.getHeight());
        m.postScale(scaleFactor, scaleFactor);

        // Rotation and scaling are applied in one filtered pass over the whole bitmap.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        return bitmap;


    }

    /**
     * Returns a mutable copy carrying up to three white, shadowed, right-aligned lines near the
     * bottom: the current date and time, the location name and its address; any exception yields
     * null, and addWatermarkTo then leaves the file alone.
     */
    public Bitmap drawTextToBitmap(Bitmap bitmapBase) {
        try {
            // Text size is 26 density-independent units converted to pixels, so it is 52 px at
            // density 2.
            float scale = getResources().getDisplayMetrics().density;

            Bitmap.Config bitmapConfig =
                    bitmapBase.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmapBase = bitmapBase.copy(bitmapConfig, true);

            // Drawing goes onto the mutable copy; the bitmap that was passed in is left
            // unmodified.
            Canvas canvas = new Canvas(bitmapBase);

            // new antialisatex
            Paint createPaintFont = new Paint(Paint.ANTI_ALIAS_FLAG);
            createPaintFont.setColor(Color.WHITE);
            // text size in pixels
            createPaintFont.setTextSize((int) (26 * scale));
            // text shadow
            createPaintFont.setShadowLayer(10f, 5f, 5f, Color.DKGRAY);
            // The stamp is the time of drawing, not the time the photo was taken.
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Rect bounds = new Rect();


            // draw the date right-aligned near the bottom of the Canvas
            int y = (int) (bitmapBase.getHeight() - ((26 * scale) * 2));
            createPaintFont.getTextBounds(sdf.format(date), 0,
                    sdf.format(date).length(), bounds);
            // Each line's right edge sits 20 px from the right side, using the text width measured
            // into bounds.
            canvas.drawText(sdf.format(date),
                    bitmapBase.getWidth() - 20 - bounds.width(),
                    y - (26 * scale), createPaintFont);

            // The location is read from the database for every watermark; without a record only
            // the date is drawn.
            Localization locationG = mDb.getLocalization(idProject, idLocalization);

            if (locationG != null) {
                String name = locationG.name;
                createPaintFont.getTextBounds(name, 0,
                        name.length(), bounds);

                canvas.drawText(locationG.name,
                        bitmapBase.getWidth() - 20 - bounds.width(),
                        y, createPaintFont);
                // Street, city and province are joined with ", ", skipping null or empty parts: a
                // street "Main 1" with no city and the province "North" gives "Main 1, North"; a
                // previous part only one character long is replaced rather than joined.
                String adress = "";

                if (locationG.street != null && locationG.street.length() > 0) {
                    adress = locationG.street;
                }
                if (locationG.city != null && locationG.city.length() > 0) {
                    if (adress.length() > 1) {
                        adress += ", " + locationG.city;
                    } else {
                        adress = locationG.city;
                    }
                }

                if (locationG.province != null && locationG.province.length() > 0) {
                    if (adress.length() > 1) {
                        adress += ", " + locationG.province;
                    } else {
                        adress = locationG.province;
                    }
                }
                // Collapses doubled commas, which appear when a part already ends with a comma.
                adress = adress.replaceAll(",,", ",");
                Log.e("dfs", "" + adress);
                createPaintFont.getTextBounds(adress, 0,
                        adress.length(), bounds);

                canvas.drawText(adress, bitmapBase.getWidth() - 20 - bounds.width(),
                        y + (26 * scale), createPaintFont);
            }

            return bitmapBase;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites filePath with a JPEG at quality 90; any error is swallowed, so the caller cannot
     * tell whether the write completed.
     */
    private void saveBitmapToFile(Bitmap bitmap, String filePath) {
        File f = new File(filePath);
        OutputStream fOut;
        try {
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * Kopiuje plik ze ścieżki original na ścieżkę target
     *
     * @param original plik do skopiowania
     * @param target   plik, do jakiego należy go skopiować
     * @throws IOException błąd odczytu/zapisu pliku
     */
    private void copyFile(File original, File target) throws IOException {
        // jeżeli istnieje plik dla ścieżki oryginału
        if (original.exists()) {
            // skopiuj
            FileChannel in = new FileInputStream(original).getChannel();
            // FileOutputStream truncates the target first, then transferFrom copies in.size()
            // bytes from the start of the source; a missing source makes the whole method return
            // without error.
            FileChannel out = new FileOutputStream(target).getChannel();
            if (out != null && in != null) {
                out.transferFrom(in, 0, in.size());
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Ustawia widok na dół listy zdjęć.
     */
    private void scrollGridBottom() {
        // Posted so it runs after the grid has handled notifyDataSetChanged; on an empty list the
        // target position is -1.
        mPhotosGrid.post(new Runnable() {
            @Override
            public void run() {
                int size = mPhotoDefsArrayList.size();
                mPhotosGrid.smoothScrollToPosition(size - 1);
            }
        });
    }

    /**
     * Wypełnia ArrayList wartościami zapisanymi w bazie danych lub pustymi,
     * jeśli w bazie nie znaleziono odpowiadających danej lokalizacji wartości.
     */
    private void populateArrayList() {
        // wyczyść listę
        mPhotoDefsArrayList.clear();
        // pobierz zdjęcia z bazy
        Cursor photos = mDb.getPhotos(idProject, idLocalization, collection, idReport);
        // Column indexes are resolved by name once, before any rows are read.
        int pathIndex = photos.getColumnIndex("path");
        int descIndex = photos.getColumnIndex("description");
        int fromCameraIndex = photos.getColumnIndex("from_camera");
        int indexOriginal = photos.getColumnIndex("original");
        Random rnd = new Random(System.currentTimeMillis());
        // moveToFirst is false when there are no rows, which leaves the list empty.
        if (photos.moveToFirst())
            do {
                // załduj podstawowe pola
                String path = photos.getString(pathIndex);
                String description = photos.getString(descIndex);
                boolean fromCamera = photos.getInt(fromCameraIndex) != 0;

                Photo photoDef = new Photo(path, description, fromCamera);
                // original marks locked photos: exactly 1 blocks editing of the description, and
                // any positive value hides the delete icon in the grid.
                photoDef.original = photos.getInt(indexOriginal);
                // Each load gives every photo a new random timestamp string.
                photoDef.timestamp = (rnd.nextLong() + "");
                mPhotoDefsArrayList.add(photoDef);
            } while (photos.moveToNext());

        photos.close();
    }


    /**
     * W razie błędu w danych, wyświetla komunikat o błędzie.
     *
     * @param message treść błędu do zalogowania
     */
    private void dataError(String message) {

        // zaloguj wiadomość
        if (message != null && message.length() > 0) {
            // save passes an empty message, so its failures show the dialog without a log entry.
            mDb.logErr("Okno wizyty: " + message);
        }
        // poinformuj użytkownika i zamknij okno wizyty
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(mRes.getString(R.string.data_error_contact_admin))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The dialog cannot be cancelled; pressing OK closes the activity.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).create().show();
    }

    private void displayDialog(String mesage) {
        // A notice that cannot be cancelled; OK only dismisses it and the activity stays open.
        new AlertDialog.Builder(this).setCancelable(false).setMessage(mesage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Dostarcza nazwę tymczasowego pliku zdjęcia z kamery.
     *
     * @param index indeks zdjęcia
     * @return pełna nazwa pliku w ramach tego indeksu
     */
    private String getCameraPhotoFilename(long index) {
        // For project 3, location 17 and index 1700 this gives the prefix followed by
        // "3_17_1700.tmp"; the same index yields the same name, which is how camera results find
        // their file.
        return App.APP_CREATED_FILES_PREFIX + idProject + "_" + idLocalization + "_" + index + ".tmp";
    }

    /**
     * Wykonuje zdjęcie aparatem, zapisując je do pliku tymczasowego.
     */
    private void doPhoto() {
        // ustaw timestamp aktualnego zdjęcia
        mCameraPhotoTimestamp = System.currentTimeMillis();
        // odczytaj ścieżkę
        final String photoPath = getCameraPhotoFilename(mCameraPhotoTimestamp);
        // stwórz plik
        File photoFile = new File(App.getAppFolder(), photoPath);
        // jeśli plik o takiej nazwie - wykasuj
        if (photoFile.isFile()) {
            // A leftover file with this name is removed so a failed capture reads as length 0
            // instead of the old image.
            photoFile.delete();
        }
        // wykasuj z cache
        App.getInstance().removeImageFromCache(photoFile.getAbsolutePath());
        // With the cache entry for the path evicted, the grid cannot show a stale bitmap; the
        // in-app PhotoCameraActivity is used when camera tilt is on or the globally selected
        // project enables shelf recognition, otherwise the system capture intent, and both write
        // to the EXTRA_OUTPUT file.
        if (App.getCameraTilt() || App.getSelectedProject().options.shelfRecognition) {
            Intent intent = new Intent(this, PhotoCameraActivity.class);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, REQUEST_CODE_CAMERA_GRID);
        } else {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }

    }

    /**
     * Otwiera wybór zdjęć z dysku.
     */
    private void fromDisk() {
        // The chosen paths come back in onActivityResult under REQUEST_CODE_IMAGES_GRID.
        Intent myIntent = new Intent(this, LoadImagesViaGridActivity.class);
        startActivityForResult(myIntent, REQUEST_CODE_IMAGES_GRID);
    }

    /**
     * Zapisuje listę zdjęć do bazy danych.
     */
    private void save() {
        // usuń wszystkie odpowiadające kolekcji i lokalizacji zdjęcia
        mDb.deletePhotosByCollection(idProject, idLocalization, collection, idReport);
        // The scope's rows were deleted just before this, and the list is then inserted as a
        // whole, so on success the database matches the list.
        try {
            // zapisz zdęcia
            Iterator<Photo> iterator = mPhotoDefsArrayList.iterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                // Entries without a path are removed from the list and reported rather than saved.
                if (photo.path == null) {
                    iterator.remove();
                    App.sendDebugData(this, "Brak ścieżki podczas zapisywania zdjęć.");
                }
                // After the loop mPhotoDefsArrayListPaths holds only paths that are no longer on
                // the list, which saveAndFinish then deletes.
                mPhotoDefsArrayListPaths.remove(photo.path);
            }
            mDb.insertPhotos(idProject, idLocalization, idReport, collection, mPhotoDefsArrayList);
        } catch (Exception e) {
            // On failure mChangesSaved is not set, and the non-cancellable error dialog closes the
            // activity.
            dataError("");
            return;
        }
        // zaznacz, że zmiany zostały już zapisane
        mChangesSaved = true;

    }

    /**
     * Sprawdza zdjęcia i zapisuje je, kończąc Activity, pokazuje odpowiedzni
     * komunikat.
     */
    private void saveAndFinish() {

        // The minimum is checked only for the empty collection and only warns: with mMinPhotos 3
        // and two photos a toast appears, yet saving still goes ahead.
        if(collection.equals("")) {
            if (mPhotoDefsArrayList.size() < mMinPhotos) {

                Toast.makeText(this, mRes.getQuantityString(R.plurals.not_enough_photos,
                        mMinPhotos, mMinPhotos), Toast.LENGTH_SHORT).show();
            }
        }
        save();
        // A failed save has shown its error; nothing is deleted and no success is reported.
        if (!mChangesSaved)
            return;

        // Deletes the files of photos the user removed, including ones the screen started with.
        for (String path : mPhotoDefsArrayListPaths) {
            File file = new File(path);
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ustaw kod wyniku, by można było zrobić coś po tej czynności
        setResult(Activity.RESULT_OK);
        // zamknij okno
        finish();

    }

    /**
     * Kasuje pliki, które nie były oryginalnymi plikami przed uruchomieniem
     * tego okna i bieżącym procesem zapisywania zdjęć. Pozwala to na wykasowanie
     * nadmiarowych zdjęć, jeżeli one zostały niechcącą skopiowane/zrobione, a
     * użytkownik się zreflektował.
     */
    private void clearTempPhotos() {
        // konstruuj iterator po zdjęciach
        for (String photo : mPhotoDefsArrayListPaths) {
            // jeżeli zdjęcie nie było oryginalnym
            if (!mPhotoDefsArrayOriginalListPaths.contains(photo)) {
                // delete temporary photos if any
                File file = new File(photo);
                // With a starting photo a and a picked copy b, the paths are [a, b] and the
                // originals [a], so only b is deleted.
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void initView() {
        // Seeds both path lists from the list as loaded or restored, so photos recovered from
        // saved state count as originals and survive a cancel.
        for (Photo photoDef : mPhotoDefsArrayList) {
            mPhotoDefsArrayListPaths.add(photoDef.path);
            mPhotoDefsArrayOriginalListPaths.add(photoDef.path);
        }
        // The adapter wraps mPhotoDefsArrayList itself, so later list changes need only
        // notifyDataSetChanged.
        imageAdapter = new ImageGridAdapter(mPhotoDefsArrayList);
        mPhotosGrid.setNumColumns(2);
        mPhotosGrid.setClipToPadding(false);
        mPhotosGrid.setAdapter(imageAdapter);
        // ustaw obsługę przycisków
        Button fromDiskBTN = (Button) findViewById(R.id.photosBTFromDisk);
        fromDiskBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((project != null) && (project.options.noDiskPhotos)) {
                    new AlertDialog.Builder(Photos2Activity.this).setMessage(R.string.dialog_no_disk_photos).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    fromDisk();
                }
            }
        });
        if ((project != null) && (project.options.noDiskPhotos))
            fromDiskBTN.setTextColor(Color.GRAY);
        Button doPhotoBTN = (Button) findViewById(R.id.photosBTDoPhoto);
        doPhotoBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPhoto();
            }
        });
        Button cancelBTN = (Button) findViewById(R.id.photosBTCancel);
        cancelBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button savePhotosBTN = (Button) findViewById(R.id.photosBTSave);
        savePhotosBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        // readOnly disables only saving; disableBtns also disables both ways of adding photos,
        // while cancel stays usable.
        if (readOnly)
            savePhotosBTN.setEnabled(false);
        if (disableBtns) {
            savePhotosBTN.setEnabled(false);
            doPhotoBTN.setEnabled(false);
            fromDiskBTN.setEnabled(false);
        }

    }

    /**
     * Shows the shared photo list as tiles sized from the shorter screen side, each with a
     * description field that opens PhotoInfoDialogActivity and a delete icon.
     */
    private class ImageGridAdapter extends BaseAdapter {
        private List<Photo> photoList;
        int desiredImageWidth;
        int desiredImageHeight;

        ImageGridAdapter(List<Photo> photoList) {
            this.photoList = photoList;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Uses the shorter display side minus 20 px: on a 1080 by 2340 screen that is 1060,
            // giving tiles 530 wide and 3 * 530 / 4 = 397 high.
            int dispWidth = metrics.widthPixels;
            int dispHeight = metrics.heightPixels;
            if (dispWidth > dispHeight) {
                dispWidth = dispHeight;
            }
            dispWidth -= 20; // margin
            desiredImageWidth = dispWidth / 2;
            desiredImageHeight = (3 * desiredImageWidth) / 4;
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public Object getItem(int position) {
            return photoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; ids shift when an earlier photo is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Photo photo = (Photo) getItem(position);

            // jeżeli widok jeszcze nie jest utworzony
            if (convertView == null) {
                // utwórz
                convertView = (LinearLayout) mInflater.inflate(R.layout.activity_photo, null);
            }
            // Created on each call so it captures this call's position and photo; the dialog sends
            // the position back to onActivityResult.
            View.OnClickListener onClickInfoListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Photos2Activity.this, PhotoInfoDialogActivity.class);
                    intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_POS, position);
                    intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_PATH, photo.path);
                    intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_DESC, photo.description);
                    // jeżeli zdjęcie oryginalne, zablokuj edycję opisu
                    if (photo.original == 1) {
                        intent.putExtra(PhotoInfoDialogActivity.EXTRA_PHOTO_DESC_BLOCKED, true);
                    }

                    startActivityForResult(intent, REQUEST_PRODUCT_INFO_DIALOG);
                }
            };
            // zaciągnij główny widok
            ImageView photoBackgroundIMG = (ImageView) convertView.findViewById(R.id.photoIMG);
            // zmień wielkość
            photoBackgroundIMG.getLayoutParams().width = desiredImageWidth;
            photoBackgroundIMG.getLayoutParams().height = desiredImageHeight;

            // wykonaj
            photoBackgroundIMG.setImageBitmap(null);
            ImageLoader.getInstance().displayImage("file://" + photo.path, photoBackgroundIMG);
            photoBackgroundIMG.setOnClickListener(onClickInfoListener);
            // odczytaj warstwę z opisem
            EditText photoDescET = (EditText) convertView.findViewById(R.id.photoDescriptionET);
            // The description field is tagged with the current position.
            photoDescET.setTag(position);
            photoDescET.setText(photo.description);
            photoDescET.setOnClickListener(onClickInfoListener);
            // jeżeli zdjęcie oryginalne, to uznaj za zablokowane z opisem
            if (photo.original == 1) {
                photoDescET.setEnabled(false);
            } else {
                photoDescET.setEnabled(true);
            }
            ImageView photoDeleteIMG = (ImageView) convertView.findViewById(R.id.photoIMGDelete);
            // przypisz do niej tag
            photoDeleteIMG.setTag(position);
            photoDeleteIMG.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read from the tag rewritten on every getView, so a recycled
                    // view deletes the photo it currently shows.
                    int pos = (Integer) v.getTag();
                    Photo photoDef = photoList.get(pos);
                    removePhotoFile(photoDef);

                }
            });
            // jeżeli zdjęcie oryginalne, to ukryj przycisk
            if (photo.original > 0) {
                // Any positive original value hides deletion, while editing the description above
                // is blocked only when the value is exactly 1.
                photoDeleteIMG.setVisibility(View.INVISIBLE);
            } else {
                photoDeleteIMG.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

}
