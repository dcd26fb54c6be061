/*
 * Shows the user's processed photo, choosing between two sources when the view is built. If the
 * raw image file named by CameraActivity exists, a background task uploads it and polls the
 * transport until the preview is processed or time runs out. It then loads the processed URL into
 * the image view and records the preview id on the activity. Otherwise the account's stored
 * processed image is loaded. Both paths share one progressDialog field: it opens when the image
 * loader starts and is dismissed when loading fails, completes or is cancelled, and again in
 * onDestroyView.
 */
package com.cyratia.imbeam.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyratia.imbeam.CameraActivity;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.ImagePreview;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;

public class PhotoPreviewFragment extends BeamFragment {

    /**
     * Milliseconds slept between status polls; against the 30000 ms cap this allows about 30
     * re-fetches when every sleep runs in full.
     */
    private static final int POLLING_DELAY = 1000;
    /**
     * Polling budget in milliseconds, counted from when processPreview returns; once it is used up
     * the loop stops and the task throws.
     */
    private static final int POLLING_TIMEOUT = 30000;

    /**
     * Set in onCreateView and reused by the background task's post-execute step, which runs after
     * the view exists.
     */
    private ImageView photoImageView;
    /**
     * Null until the first load starts; it then holds the most recent dialog, which every load
     * callback and onDestroyView dismiss.
     */
    private ProgressDialog progressDialog;

    public static PhotoPreviewFragment newInstance() {
        return new PhotoPreviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.photo_preview, null);

        photoImageView = (ImageView) rootView.findViewById(R.id.photo);

        // The cast requires the host to be CameraActivity. An existing raw file means a fresh
        // capture still to be processed; without it the previously processed image on the account
        // is shown.
        File rawImage = new File(((CameraActivity) getActivity()).getRawImagePath());
        if (rawImage.exists()) {
            showNewProcessedImage(rawImage);
        } else {
            showExistingProcessedImage();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running when the view goes would leave its dialog open.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Loads the account's processed image URL into photoImageView. Of the two load paths, only
     * this one shows an alert when the download fails.
     */
    private void showExistingProcessedImage() {
        ImageLoader.getInstance().displayImage(
                getBeamAccount().getProcessedImage().getUrl(),
                photoImageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (isActive()) {
                            // The true and false arguments make the dialog indeterminate and not
                            // cancelable, so it stays up until a later callback or onDestroyView
                            // dismisses it.
                            progressDialog = ProgressDialog.show(getActivity(), null,
                                    "Loading image...", true, false);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The alert is tied to the same null check as the dismissal, so it only
                        // appears when a dialog was opened and isActive() holds.
                        if (progressDialog != null && isActive()) {
                            progressDialog.dismiss();
                            getBeamActivity().showAlertDialog("Download Error",
                                    "We couldn't download your photo.  Please try again later.",
                                    "OK", null, null, null);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (progressDialog != null && isActive()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if (progressDialog != null && isActive()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Runs the upload and polling off the main thread, then displays the result on the main thread
     * in handlePostExecute.
     */
    private void showNewProcessedImage(final File rawImage) {
        new BeamAsyncTask<Void, ImagePreview>(getSherlockActivity(), "Processing photo...") {
            @Override
            protected ImagePreview handleDoInBackground(BeamTransport beamTransport, Void... params) {
                // The first response may not be processed yet; only its id is needed to poll for
                // it.
                ImagePreview imagePreview = beamTransport.processPreview(rawImage);
                long now = System.currentTimeMillis();
                // If the first response is already processed, the loop is skipped and there is no
                // delay. Otherwise each pass sleeps and then replaces imagePreview with a fresh
                // copy.
                while (!imagePreview.isProcessed() && System.currentTimeMillis() - now < POLLING_TIMEOUT) {
                    try {
                        Thread.sleep(POLLING_DELAY);
                    } catch (InterruptedException e) {
                       // no op.
                    }
                    imagePreview = beamTransport.getImagePreview(imagePreview.getId());
                }

                // Reaching this point unprocessed means the 30 s budget ran out, so no preview
                // without a processed URL is ever returned.
                if (!imagePreview.isProcessed()) {
                    throw new RuntimeException("Timeout processing image preview");
                }

                return imagePreview;
            }

            @Override
            protected void handlePostExecute(ImagePreview imagePreview) {
                // Both the image load and the setPreviewId call on the activity happen only while
                // isActive() holds. On a failed load this path just closes the dialog and shows no
                // alert.
                if (isActive()) {
                    ImageLoader.getInstance().displayImage(
                            imagePreview.getProcessedURL(),
                            photoImageView, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    if (isActive()) {
                                        progressDialog = ProgressDialog.show(getActivity(), null,
                                                "Loading image...", true, false);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    if (progressDialog != null && isActive()) {
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                    if (progressDialog != null && isActive()) {
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    if (progressDialog != null && isActive()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            });

                    ((CameraActivity) getActivity()).setPreviewId(imagePreview.getId());
                }
            }
        }.execute((Void)null);
    }
}
