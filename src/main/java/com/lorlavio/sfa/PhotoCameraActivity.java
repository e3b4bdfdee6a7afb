/*
 * Camera screen that takes one picture, writes the picture bytes to the path of the "output" Uri
 * extra and finishes with RESULT_OK, or RESULT_CANCELED if writing fails. The capture button is
 * enabled only while the accelerometer's z-axis reading stays within CAMERA_TILT_MIN, so the phone
 * has to be held close to upright. onResume creates the preview and registers the sensor listener,
 * and onPause unregisters it, stops the preview and removes it from the layout, so each resume
 * starts with a fresh preview.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.sfa.camera.CameraPreview;

import java.io.FileOutputStream;
import java.util.List;

public class PhotoCameraActivity extends Activity {

    // TODO: Brak sprawdzania obecnosci kamery !!!

    private CameraPreview mCameraPreview;
    private Camera mCamera;
    private ImageButton captureButton;

    SensorManager sensorManager;
    public List<Sensor> sensorsList;
    /**
     * Compared with the accelerometer's z value in m/s². 2.0 out of about 9.81 for gravity allows
     * the screen roughly 12 degrees away from vertical.
     */
    float CAMERA_TILT_MIN = 2.0f; // for proper pictures, max tilt orientation
    TextView tiltInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_camera);

        // Note that we cannot save the CameraPreview in the savedInstanceState.

        captureButton = (ImageButton) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blocks repeat taps while focusing; after a successful picture the
                        // activity finishes, so only a failed focus re-enables the button.
                        captureButton.setClickable(false);
                        try {
                            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    // picture is taken only when focus succeeded; otherwise the
                                    // button takes a new tap
                                    if (success) {
                                        // The third argument is the JPEG callback, so mPicture
                                        // receives compressed image bytes.
                                        camera.takePicture(null, null, mPicture);
                                    } else {
                                        captureButton.setClickable(true);
                                    }
                                    Log.e("camera", "focus");
                                    try {
                                        // The shutter sound plays after the focus callback whether
                                        // or not focus succeeded, and any error from it is
                                        // ignored.
                                        MediaActionSound sound = new MediaActionSound();
                                        sound.play(MediaActionSound.SHUTTER_CLICK);
                                    }
                                    catch (Exception e) {
                                        // nothing
                                    }
                                }
                            });
                        }
                        catch (Exception ex) {
                            // If autoFocus throws, the picture is taken without focusing.
                            mCamera.takePicture(null, null, mPicture);
                        }
                    }
                }
        );

        // Starts disabled; only a sensor reading enables it, so without an accelerometer the
        // button stays disabled.
        captureButton.setEnabled(false);

        // sensor accelerometr
        tiltInfo = (TextView) findViewById(R.id.tilt_info);

    }

    SensorEventListener sel = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For example, z = 3.0 exceeds 2.0, which disables the button, shows the tilt error
            // and dims the button to half opacity.
            if(Math.abs(event.values[2]) > CAMERA_TILT_MIN) {
                // callback now would not work, takePicture is disabled
                captureButton.setEnabled(false);
                tiltInfo.setText(R.string.camera_tilt_error);
                captureButton.setAlpha(0.5f); // visual
            } else {
                captureButton.setEnabled(true);
                tiltInfo.setText(R.string.camera_tilt_perc);
                captureButton.setAlpha(1.0f);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    // resume camera
    @Override
    protected void onResume() {
        super.onResume();

        mCameraPreview = new CameraPreview(this, 0, CameraPreview.LayoutMode.FitToParent);
        mCamera = mCameraPreview.getCamera();
        RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.camera_preview);
        previewLayout.addView(mCameraPreview);

        // sensor accelerometr
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorsList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if(sensorsList.size() > 0) {
            sensorManager.registerListener(sel, sensorsList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    // camera picture callback
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            /* write picture to the file given in the 'output' extra,
             * otherwise cancel
             */

            Uri output = (Uri) getIntent().getExtras().getParcelable("output");

            // try-with-resources closes the stream. Any exception while opening or writing,
            // including an unusable path, ends with RESULT_CANCELED.
            try (FileOutputStream fos = new FileOutputStream(output.getPath())) {
                fos.write(data);
            } catch(Exception ex) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    // pause camera
    @Override
    protected void onPause() {
        super.onPause();

        // unregister listener
        if(sensorsList.size() > 0) {
            sensorManager.unregisterListener(sel);
        }

        if (mCameraPreview != null) {
            mCameraPreview.stop();
        }

        // Removing the preview here is what lets onResume add a new one without stacking previews.
        RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.camera_preview);
        previewLayout.removeAllViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

}
