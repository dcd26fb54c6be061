/*
 * share asks Universal Image Loader for the photo. When the photo loads, it is written as a JPEG
 * into the application's cache directory under a fixed name. An ACTION_SEND chooser is then opened
 * with the subject, the message text and the file's URI, and the share is reported finished with
 * nothing to show. A failed load or write reports share_failed instead.
 */
package com.cyratia.imbeam.sharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Invites by email: the photo is saved to the cache and offered, with the message, to the apps
 * that send mail.
 */
public class EmailShare extends Shareable {

	public EmailShare(Activity activity, String message, String photoUrl) {
		super(activity, message, photoUrl);
	}

	@Override
	public void share() {
		ImageLoader.getInstance().loadImage(photoUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				// The file name is fixed, so each email share overwrites the photo saved by the
				// previous one.
				File photo = new File(((BeamApplication) activity.getApplication()).getSafeCacheDir(), "invitation.jpg");
				try {
					FileOutputStream out = new FileOutputStream(photo);
					// Quality 90 on the 0 to 100 JPEG scale.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (IOException e) {
					// Returning here means no email intent is started after a failed write.
					shareFinished(activity.getString(R.string.share_failed));
					return;
				}

				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("image/jpeg");
				email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_share_subject));
				email.putExtra(Intent.EXTRA_TEXT, message);
				// The receiving app reads the photo from this file URI.
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
				activity.startActivity(Intent.createChooser(email, activity.getString(R.string.email_share_chooser)));
				// The chooser gives no result back, so the share finishes with nothing to show.
				shareFinished(null);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				shareFinished(activity.getString(R.string.share_failed));
			}
		});
	}
}
