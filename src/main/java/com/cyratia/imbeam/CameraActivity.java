/*
 * Runs a three-state flow for the account photo: welcome, preview, and live capture. The starting
 * state comes from the saved bundle, or else from the account's picture state, and each state sets
 * its own layout and fragment. In capture the camera is opened by startCapture and onResume and
 * released on pause, and the surface callback starts the preview once a surface exists. takePhoto
 * rotates and, where needed, flips the shot, saves it to a cache file and switches to preview.
 * acceptPhoto uploads when a preview id was set and returns the account and session to the caller;
 * an ACTION_FINISH broadcast returns the same way.
 */
package com.cyratia.imbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyratia.imbeam.fragments.PhotoPreviewFragment;
import com.cyratia.imbeam.fragments.PhotoWelcomeFragment;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.utils.CameraHelper;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Activity which captures and shows camera preview, and manages capturing
 * the image with several different fragments.
 */
public class CameraActivity extends BeamActivity {

	private static final String TAG = CameraActivity.class.getCanonicalName();

	/**
	 * Used as the positive action of the camera error dialogs; CameraReceiver listens for it and
	 * returns to main.
	 */
	private static final String ACTION_FINISH = "Action.Finish";
	private static final String WELCOME_FRAGMENT_TAG = "welcome_fragment";
	private static final String PREVIEW_FRAGMENT_TAG = "preview_fragment";
	private static final String ACTIVITY_STATE = "activityState";

	/**
	 * Saved under ACTIVITY_STATE so a recreated activity rebuilds the same screen.
	 */
	private static final int STATE_WELCOME = 0;
	private static final int STATE_PREVIEW = 1;
	private static final int STATE_CAPTURE = 2;

	private CameraReceiver cameraReceiver;

	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private CameraHelper cameraHelper;
	/**
	 * Starts at 0; setupImageCapture sets it to the front camera when both cameras exist.
	 */
	private int cameraId;
	/**
	 * One fixed file in the cache dir; each capture overwrites it and returnToMain deletes it.
	 */
	private String rawImagePath;
	private int state;
	/**
	 * Zero until setPreviewId is called; acceptPhoto uploads only when it is positive.
	 */
	private long previewId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rawImagePath = getBeamApplication().getSafeCacheDir() + "/beam_raw_image.jpg";

		// A saved state wins. Otherwise an account whose picture is APPROVED or PENDING starts in
		// preview, and any other picture state, including null, starts at welcome. getBeamAccount
		// is dereferenced here, so an account extra must have been supplied.
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt(ACTIVITY_STATE);
		} else if ("APPROVED".equals(getBeamAccount().getPictureState()) ||
				"PENDING".equals(getBeamAccount().getPictureState())) {
			state = STATE_PREVIEW;
		} else {
			state = STATE_WELCOME;
		}

		switch (state) {
			case STATE_WELCOME:
				setupWelcome();
				break;
			case STATE_PREVIEW:
				setupVerifyImage();
				break;
			case STATE_CAPTURE:
				setupImageCapture();
				break;
		}

		// Registered for the activity's whole lifetime and unregistered in onDestroy, unlike the
		// base receiver, which listens only while resumed.
		cameraReceiver = new CameraReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(cameraReceiver,
				new IntentFilter(ACTION_FINISH));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the state is added; after recreation in capture, setupImageCapture runs again in
		// onCreate and onResume reopens the camera.
		outState.putInt(ACTIVITY_STATE, state);
	}

	@Override
	public void onBackPressed() {
		// Back press just returns us to main
		returnToMain(null);
	}

	private void setupVerifyImage() {
		setContentView(R.layout.activity_camera_preview);
		PhotoPreviewFragment.newInstance();
		replaceFragment(PhotoPreviewFragment.newInstance(), PREVIEW_FRAGMENT_TAG);
	}

	private void setupWelcome() {
		setContentView(R.layout.activity_camera_preview);
		replaceFragment(PhotoWelcomeFragment.newInstance(), WELCOME_FRAGMENT_TAG);
	}

	/**
	 * Called to set up image capture activity view.
	 */
	private void setupImageCapture() {
		setContentView(R.layout.activity_camera);

		SurfaceView preview = (SurfaceView) findViewById(R.id.surfaceView);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		// The push-buffer type is needed for camera previews on older platform versions and is
		// ignored on newer ones.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		cameraHelper = new CameraHelper(this);
		View cameraSwitchView = findViewById(R.id.img_switch_camera);
		// With both cameras the id becomes CAMERA_FACING_FRONT (1); otherwise it keeps its current
		// value, which is 0 on a fresh activity.
		if (cameraHelper.hasFrontCamera() && cameraHelper.hasBackCamera()) {
			// Two cameras, start with the front one
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			//Only one camera, hide switch camera button
			cameraSwitchView.setVisibility(View.GONE);
		}
		GoogleAnalyticsSessionManager.activityShown(this);
	}

	public void switchCamera(View view) {

		// The old camera is stopped and released before the next one opens, since a device camera
		// can be held by only one client at a time.
		stopCameraPreview();
		releaseCamera();
		//If two cameras, the camera id will either be 0 (back) or 1 (front)
		cameraId++;
		// Wraps the id around the camera count: from the front camera, 1 + 1 = 2, and 2 % 2 = 0
		// selects the back one.
		cameraId %= cameraHelper.getNumberOfCameras();
		camera = cameraHelper.openCamera(cameraId);
		// The surface already exists at this point, so the preview is started directly rather than
		// through surfaceCallback.
		startCameraPreview();
	}

	public void takePhoto(View view) {
		try {
			// Only the JPEG callback is supplied; shutter and raw callbacks are null.
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					boolean rotate = true;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// The display orientation angle drives the rotation; at 0 the decoded bitmap
					// is saved unchanged, with no mirroring either.
					int orientation = cameraHelper.getCameraDisplayOrientation(CameraActivity.this, cameraId);
					if (orientation == 0) {
						rotate = false;
					}
					if (rotate) {
						Bitmap oldBitmap = bitmap;
						Matrix matrix = new Matrix();

						// Above API 13 a front-camera shot gets a vertical flip, preScale(1, -1),
						// ahead of the rotation. Both end up in one matrix, applied by a single
						// createBitmap.
						if (Build.VERSION.SDK_INT > 13 && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							//In 4.0 and up front camera is mirrored, so flip back
							Matrix mirrorY = new Matrix();
							mirrorY.preScale(1, -1);
							matrix.postConcat(mirrorY);
						}
						matrix.postRotate(orientation);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						// The source is recycled only after the transformed copy exists, to free
						// its pixel memory early.
						oldBitmap.recycle();
					}
					saveRawImage(bitmap);
				}
			});
		} catch (Exception ex) {
			// On any failure the error dialog's positive action is ACTION_FINISH, which leads back
			// to main through CameraReceiver.
			showAlertDialog(R.string.camera_error_title, R.string.camera_error_message, R.string.ok, -1,
					ACTION_FINISH, null);
		}
	}

	public void startCapture(View view) {
		try {
			// The state is set before the layout and the camera open, so onSaveInstanceState
			// records capture even if the open throws.
			state = STATE_CAPTURE;
			setupImageCapture();
			// The camera is opened after setContentView, so surfaceCreated finds it and starts the
			// preview when the new surface appears.
			camera = cameraHelper.openCamera(cameraId);
		} catch (Exception ex) {
			showAlertDialog(R.string.camera_error_title, R.string.camera_error_message, R.string.ok, -1,
					ACTION_FINISH, null);
		}
	}

	public void returnToMain(View v) {
		// The cached photo is deleted on every exit. The result is always RESULT_OK with the
		// current account and session, which the caller's onActivityResult picks up.
		new File(rawImagePath).delete();
		Intent returnIntent = new Intent();
		returnIntent.putExtra(EXTRA_BEAM_ACCOUNT, getBeamAccount());
		returnIntent.putExtra(EXTRA_SESSION_DATA, getSession());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void acceptPhoto(View v) {
		if (previewId > 0) {
			// The upload runs in a background task. Its returned account replaces the current one
			// before returnToMain, so the caller receives the updated account.
			new BeamAsyncTask<Void, BeamAccount>(this, "Uploading image...") {
				@Override
				protected BeamAccount handleDoInBackground(BeamTransport transport, Void... args) {
					return transport.acceptImage(getBeamAccount().getId(), previewId);
				}

				@Override
				protected void handlePostExecute(BeamAccount account) {
					setBeamAccount(account);
					returnToMain(null);
				}
			}.execute((Void) null);
		} else {
			returnToMain(null);
		}
	}

	private void saveRawImage(Bitmap bitmap) {
		File writableFolder = getBeamApplication().getSafeCacheDir();
		// Creates the cache directory if needed before the output stream is opened.
		writableFolder.mkdirs();

		try {
			File file = new File(rawImagePath);
			Log.d(TAG, "Saving file at " + rawImagePath);

			FileOutputStream out = new FileOutputStream(file);
			// The image is saved as JPEG at quality 80, and the stream is closed before the
			// preview screen reads the file through getRawImagePath.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			Log.d(TAG, "Bitmap compressed to " + file.toString());

			// Once the file is saved, the camera is released and the surface callback removed, so
			// a recreated surface cannot restart the preview. Only then does the state switch to
			// preview.
			stopCameraPreview();
			releaseCamera();
			previewHolder.removeCallback(surfaceCallback);
			state = STATE_PREVIEW;
			setupVerifyImage();

		} catch (IOException e) {
			// On a write failure the state stays at capture and the camera is kept.
			Log.d(TAG, "There was a problem saving the picture", e);
		}
	}

	/**
	 * Called from verify photo fragment, to retrieve appropriate path for retrieving image
	 * that needs to be uploaded.
	 */
	public String getRawImagePath() {
		return rawImagePath;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the capture state holds a camera; the preview starts from surfaceCreated when the
		// surface is created.
		if (state == STATE_CAPTURE) {
			try {
				camera = cameraHelper.openCamera(cameraId);
			} catch (Exception ex) {
				showAlertDialog(R.string.camera_error_title, R.string.camera_error_message, R.string.ok, -1,
						ACTION_FINISH, null);
			}
		}
	}

	@Override
	public void onPause() {
		// Releasing on pause lets other apps open the camera; the null check covers a camera that
		// failed to open.
		if (state == STATE_CAPTURE && camera != null) {
			stopCameraPreview();
			releaseCamera();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Paired with the registration in onCreate.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cameraReceiver);
		super.onDestroy();
	}

	private void releaseCamera() {
		camera.release();
		camera = null;
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (camera != null) {
				startCameraPreview();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	private synchronized void startCameraPreview() {
		// Orientation and parameters are applied before the holder is attached and the preview
		// started; failures are only logged, so the screen stays up.
		determineDisplayOrientation();
		setupCamera();
		try {
			camera.setPreviewDisplay(previewHolder);
			camera.startPreview();

		} catch (Exception exception) {
			Log.e(TAG, "Can't start camera preview due to Exception", exception);
		}
	}

	private synchronized void stopCameraPreview() {
		try {
			camera.stopPreview();
		} catch (Exception e) {
			Log.i(TAG, "Exception during stopping camera preview");
		}
	}

	/**
	 * Determine the current display orientation and rotate the camera preview
	 * accordingly
	 */
	public void determineDisplayOrientation() {
		CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();

		cameraHelper.getCameraInfo(cameraId, cameraInfo);
		// Clockwise rotation needed to align the window display to the natural position
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		// Maps the display rotation constant to degrees; an unmatched value leaves 0.
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		// Worked example with a sensor orientation of 270 and a display rotation of 90. A front
		// camera gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. A back camera gives (270 -
		// 90 + 360) % 360 = 180.
		int result;
		// Compensate for the front camera, which is mirrored
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Called to set up the camera.
	 */
	public void setupCamera() {
		Camera.Parameters parameters = camera.getParameters();

		Camera.Size size = determineBestPreviewSize(parameters);
		Log.d(TAG, "Best preview size selected: " + size.width + " x " + size.height);
		Camera.Size bestPictureSize = determineBestPictureSize(parameters);
		Log.d(TAG, "Best picture size selected: " + bestPictureSize.width + " x " + bestPictureSize.height);
		parameters.setPreviewSize(size.width, size.height);
		parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
		// The chosen sizes take effect only once the parameters are written back with
		// setParameters.
		camera.setParameters(parameters);
	}

	/**
	 * Both size pickers use the same helper with a 640 x 480 target: this one searches the
	 * supported preview sizes, determineBestPictureSize the supported picture sizes.
	 */
	private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

		return cameraHelper.getOptimalPreviewSize(sizes, 640, 480);
	}

	private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

		return cameraHelper.getOptimalPreviewSize(sizes, 640, 480);
	}

	protected class CameraReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// Ignored while finishing, so returnToMain and finish do not run a second time.
				if (!isFinishing()) {
					if (action.equals(ACTION_FINISH)) {
						returnToMain(null);
					}
				}
			}
		}
	}

	/**
	 * The id sent with acceptImage by acceptPhoto; a value of zero or less skips the upload.
	 */
	public void setPreviewId(long previewId) {
		this.previewId = previewId;
	}
}
