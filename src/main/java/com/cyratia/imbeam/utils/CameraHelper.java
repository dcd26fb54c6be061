package com.cyratia.imbeam.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Looks up and opens the device's cameras, and works out preview orientation and size.
 */
public class CameraHelper {

	/**
	 * The facing (Camera.CameraInfo.CAMERA_FACING_*) and sensor orientation of one camera.
	 */
	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}

	/**
	 * Orientation is worked out for the activity passed to getCameraDisplayOrientation.
	 */
	public CameraHelper(Activity activity) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private boolean hasCamera(int facing) {
		CameraInfo2 info = new CameraInfo2();
		// Stops at the first camera with the wanted facing; with no cameras the result is false.
		for (int i = 0; i < getNumberOfCameras(); i++) {
			getCameraInfo(i, info);
			if (info.facing == facing) {
				return true;
			}
		}
		return false;
	}

	public Camera openCamera(int cameraId) {
		return Camera.open(cameraId);
	}

	public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
	}

	/**
	 * Clockwise degrees that turn the camera's image upright on the current display; the front
	 * camera is mirrored, so its rotation runs the other way.
	 */
	public int getCameraDisplayOrientation(Activity activity, int cameraId) {
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(cameraId, info);
		// ROTATION_0 has no case and keeps 0.
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera with orientation 270 on a display at 90: (270 + 90) % 360 = 0, then
			// (360 - 0) % 360 = 0. The outer % turns 360 into 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Back camera with orientation 90 on a display at 270: (90 - 270 + 360) % 360 = 180.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * The size closest in height to h among those with the aspect ratio of w x h (within 0.1), or
	 * closest in height among all when none has that ratio.
	 */
	public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// For 1280 x 720 the target is about 1.778: 1920 x 1080 is 360 off in height, so 1280
			// x 720 (off by 0) wins. Strict < keeps the first of equal candidates.
			if (Math.abs((double) size.width / size.height - targetRatio) <= 0.1 && Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		// minDiff is still Double.MAX_VALUE here, so this pass takes the closest height of all
		// sizes. An empty list returns null.
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}
}
