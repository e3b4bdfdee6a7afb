/*
 * Shows a live camera preview in a SurfaceView. The constructor opens the camera by id, sets the
 * JPEG rotation and the on-screen orientation from the sensor's orientation and the display's
 * rotation, reads the preview size, and registers itself for surface callbacks. Once the surface
 * exists, the preview starts. When the surface goes away, stop releases the camera. onMeasure
 * keeps the view at the preview's aspect ratio.
 */
package com.lorlavio.sfa.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The preview of an android.hardware.Camera, which it opens. Pictures are turned to the display's
 * rotation, so the JPEG that takePicture gives is upright.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public enum LayoutMode {
		FitToParent, NoBlank
	}

	private Camera mCamera;
	private final LayoutMode mLayoutMode;
	private Camera.Size mPreviewSize;

	public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
		super(activity);
		mLayoutMode = mode;
		mCamera = Camera.open(cameraId);

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// degrees is how far the display is turned from its natural position. ROTATION_0, or any
		// value the switch does not list, leaves it at 0.
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		// For a back camera, subtract the display turn from the sensor orientation: orientation 90
		// at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. For a front camera, add them: 270 + 90
		// gives 0.
		int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
		Camera.Parameters params = mCamera.getParameters();
		params.setRotation(rotation);
		// The size is read before setParameters and is never changed here, so onMeasure uses the
		// camera's current preview size.
		mPreviewSize = params.getPreviewSize();
		mCamera.setParameters(params);
		// The front camera's preview is mirrored, so it gets the complement: a rotation of 270
		// gives (360 - 270) % 360 = 90.
		mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (360 - rotation) % 360 : rotation);

		getHolder().addCallback(this);
	}

	public Camera getCamera() {
		return mCamera;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mPreviewSize != null && mPreviewSize.width > 0 && mPreviewSize.height > 0 && width > 0 && height > 0) {
			float ratio = (float) Math.max(mPreviewSize.width, mPreviewSize.height) / Math.min(mPreviewSize.width, mPreviewSize.height);
			// The ratio is long side over short side, with height as the long side. Take a 640x480
			// preview (ratio 1.333) in a 720x1280 parent. FitToParent gives a height of 960.
			// NoBlank gives a width of 1280 / 1.333 = 960, wider than the parent.
			boolean fitWidth = (mLayoutMode == LayoutMode.FitToParent) == (height >= width * ratio);
			if (fitWidth)
				height = (int) (width * ratio);
			else
				width = (int) (height / ratio);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e("CameraPreview", "Podgląd kamery: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	/**
	 * Stops the preview and releases the camera.
	 */
	public void stop() {
		// stop nulls mCamera, so a second call, for example from surfaceDestroyed after an
		// explicit stop, does nothing.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
