/*
 * Robolectric tests of the photo screen and the location screen. The first takes a photo with the
 * in-app camera, adds pictures from the device through a MediaStore provider registered in the
 * test, and describes one. It then checks that stopping the screen and the save button both leave
 * two photos in the database. The second shows that opening the photo screen drops a stored photo
 * whose file does not exist. The third drives LocationServiceActivity with both location providers
 * enabled and checks the returned fix, the app's last location and the row in the positions
 * database.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosAndLocationTest {

    /** The device's media store with one picture in it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by the test before each pick; static because Robolectric creates the provider
         * instance itself.
         */
        static String picture;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Every query, whatever its uri, projection or selection, returns this single row with
            // id 1 and the current path.
            c.addRow(new Object[]{1L, picture});
            return c;
        }

        /**
         * The remaining operations change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photosFromTheCameraAndTheDiskAreDescribedAndSavedWithTheVisit() throws Exception {
        StubServer server = TestSupport.syncAsJan();
        App.setSelectedProject(1);
        // Permissions are granted up front so the camera and disk flows run without prompts.
        Shadows.shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App.setCameraTilt(true);
        // A back-facing camera and an accelerometer are registered so the camera screen can open
        // one and read the other.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = Shadows.shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);

        org.robolectric.android.controller.ActivityController<Photos2Activity> screen = Robolectric.buildActivity(Photos2Activity.class,
                photosOfSklepPodLipa()).setup();
        Photos2Activity photos = screen.get();

        // the in-app camera writes the picture to the file it is given
        photos.findViewById(R.id.photosBTDoPhoto).performClick();
        PhotoCameraActivity camera = TestSupport.startNext(photos, PhotoCameraActivity.class);
        // An accelerometer reading with gravity almost entirely on the y axis is sent before the
        // capture tap.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.5f, 0.5f}).build());
        camera.findViewById(R.id.button_capture).performClick();
        // The private mCamera field is read by reflection to reach the device's autofocus
        // callback.
        Field cameraField = PhotoCameraActivity.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        Camera device = (Camera) cameraField.get(camera);
        // a failed focus takes no picture, and the button takes a new tap
        Shadows.shadowOf(device).invokeAutoFocusCallback(false, device);
        assertFalse(camera.isFinishing());
        assertTrue(camera.findViewById(R.id.button_capture).isClickable());
        camera.findViewById(R.id.button_capture).performClick();
        // A successful focus takes the picture: the screen ends with RESULT_OK, and the file named
        // by EXTRA_OUTPUT exists.
        Shadows.shadowOf(device).invokeAutoFocusCallback(true, device);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
        Uri output = camera.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(output.getPath()).exists());

        // a picture of the device's folder
        File picture = new File(App.getInstance().getFilesDir(), "regal.jpg");
        // The bytes start with the JPEG start-of-image marker 0xFF 0xD8.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        MediaStoreProvider.picture = picture.getPath();
        // Registered under the media authority so MediaStore queries from the grid reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        photos.findViewById(R.id.photosBTFromDisk).performClick();
        final LoadImagesViaGridActivity grid = TestSupport.startNext(photos, LoadImagesViaGridActivity.class);
        final GridView images = (GridView) grid.findViewById(R.id.gridView);
        // The test waits until the grid shows the provider's one picture.
        TestSupport.waitFor(() -> images.getAdapter().getCount() == 1);
        Shadows.shadowOf(images).performItemClick(0);
        grid.findViewById(R.id.gridViewBTOK).performClick();
        // Returning the grid result adds the chosen picture to the photo list.
        TestSupport.returnResult(photos, grid);

        // its description
        GridView list = (GridView) photos.findViewById(R.id.photosGrid);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no recycled view builds a row whose description field is tapped to open the
        // description dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.photoDescriptionET).performClick();
        PhotoInfoDialogActivity info = TestSupport.startNext(photos, PhotoInfoDialogActivity.class);
        EditText description = (EditText) TestSupport.latestDialog().findViewById(R.id.photoDescriptionET);
        description.setText("Regał z kawą");
        // The keyboard's done action confirms the description.
        description.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.returnResult(photos, info);

        // leaving the screen saves the list, and so does leaving it again after another photo
        screen.pause().stop();
        screen.restart().resume();
        // After the restart, a second picture is added the same way.
        File shelf = new File(App.getInstance().getFilesDir(), "polka.jpg");
        Files.write(shelf.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 3, 4});
        MediaStoreProvider.picture = shelf.getPath();
        photos.findViewById(R.id.photosBTFromDisk).performClick();
        final LoadImagesViaGridActivity again = TestSupport.startNext(photos, LoadImagesViaGridActivity.class);
        final GridView shelves = (GridView) again.findViewById(R.id.gridView);
        TestSupport.waitFor(() -> shelves.getAdapter().getCount() == 1);
        Shadows.shadowOf(shelves).performItemClick(0);
        again.findViewById(R.id.gridViewBTOK).performClick();
        TestSupport.returnResult(photos, again);
        screen.pause().stop();
        // Stopping the screen has already written both photos before any save tap.
        Cursor left = App.getInstance().getDb().getPhotos(1, 501, "", 0);
        assertEquals(2, left.getCount());
        left.close();
        screen.restart().resume();

        photos.findViewById(R.id.photosBTSave).performClick();
        Cursor saved = App.getInstance().getDb().getPhotos(1, 501, "", 0);
        // The save button leaves the same two rows; the first carries the description and points
        // to a non-empty file.
        assertEquals(2, saved.getCount());
        saved.moveToFirst();
        assertEquals("Regał z kawą", saved.getString(saved.getColumnIndex("description")));
        assertTrue(new File(saved.getString(saved.getColumnIndex("path"))).length() > 0);
        saved.close();
        server.stop();
    }

    /**
     * The photo screen for project 1, localization 501 and an empty collection, matching what the
     * database checks query.
     */
    private static Intent photosOfSklepPodLipa() {
        return new Intent(App.getInstance(), Photos2Activity.class).putExtra(Photos2Activity.EXTRA_ID_PROJECT, 1)
                .putExtra(Photos2Activity.EXTRA_ID_LOCALIZATION, 501).putExtra(Photos2Activity.EXTRA_COLLECTION, "");
    }

    @Test
    public void aMissingPhotoFileIsDroppedBeforeThePermissionsAreGranted() throws Exception {
        StubServer server = TestSupport.syncAsJan();
        // Stores a photo row for a file that was never written; this test grants no permissions.
        App.getInstance().getDb().insertPhotos(1, 501, 0, "", new java.util.ArrayList<>(java.util.Collections.singletonList(
                new com.lorlavio.sfa.datadefs.Photo(new File(App.getInstance().getFilesDir(), "brak.jpg").getPath(), ""))));
        // Merely opening the screen must remove the row, leaving zero photos.
        Robolectric.buildActivity(Photos2Activity.class, photosOfSklepPodLipa()).setup();
        Cursor saved = App.getInstance().getDb().getPhotos(1, 501, "", 0);
        assertEquals(0, saved.getCount());
        saved.close();
        server.stop();
    }

    @Test
    public void theLocationServiceReturnsTheFixAndTheAppStoresPositions() {
        LocationManager manager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        App.turnLocationCheckingOn();
        // turnLocationCheckingOn registers the app's own listeners; their count is the baseline
        // for the screen's listeners.
        int appListeners = Shadows.shadowOf(manager).getRequestLocationUpdateListeners().size();

        // back while waiting stops the updates
        Robolectric.buildActivity(LocationServiceActivity.class, new Intent(App.getInstance(), LocationServiceActivity.class)
                .putExtra(LocationServiceActivity.EXTRA_WAIT_FOR_POSITION, true)).setup();
        // While waiting for a position, the screen adds listeners of its own.
        assertTrue(Shadows.shadowOf(manager).getRequestLocationUpdateListeners().size() > appListeners);
        // Cancelling the waiting dialog and then running the main looper's queued work must bring
        // the listener count back to the baseline.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(appListeners, Shadows.shadowOf(manager).getRequestLocationUpdateListeners().size());

        Activity service = Robolectric.buildActivity(LocationServiceActivity.class, new Intent(App.getInstance(), LocationServiceActivity.class)
                .putExtra(LocationServiceActivity.EXTRA_WAIT_FOR_POSITION, true)).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.23);
        fix.setLongitude(21.01);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix is simulated and delivered on the main looper.
        Shadows.shadowOf(manager).simulateLocation(fix);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // The fix finishes the screen, returns the location in its result and becomes the app's
        // last location.
        assertTrue(service.isFinishing());
        Location returned = Shadows.shadowOf(service).getResultIntent().getParcelableExtra(LocationServiceActivity.EXTRA_LOCATION);
        assertEquals(52.23, returned.getLatitude(), 1e-9);
        assertEquals(52.23, App.getLastLocation().getLatitude(), 1e-9);

        SQLiteDatabase gps = SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath("sfa_gps.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Exactly one stored position is expected, with the latitude as "52.23" and from_gps 1 for
        // a GPS fix.
        Cursor positions = gps.rawQuery("SELECT pos_lat, from_gps FROM positions", null);
        assertEquals(1, positions.getCount());
        positions.moveToFirst();
        assertEquals("52.23", positions.getString(0));
        assertEquals(1, positions.getInt(1));
        positions.close();
        gps.close();
    }
}
