/*
 * Waits for something to accept connections on port 443 of this machine, then starts
 * NotLoggedInActivity under Robolectric. It prints the class name of each visible fragment, then
 * every shown non-empty text in the window's view tree.
 */
package com.cyratia.imbeam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Run by `mvn -Pstart test`: starts the launcher activity and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Tries up to 100 times, 100 ms apart (about ten seconds in all). If nothing answers, the
		// loop ends quietly and the activity starts anyway.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 443).close();
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		FragmentActivity activity = Robolectric.buildActivity(NotLoggedInActivity.class).setup().get();
		// Runs the main looper's queued work, so fragment transactions posted during setup are
		// applied before the fragments are listed.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The fragment manager's list can hold null slots, which are skipped.
			if (f != null && f.isVisible()) {
				System.out.println("Screen: " + f.getClass().getName());
			}
		}
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first in child order, so texts print in layout order. Buttons print
	 * too, since they are TextViews.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
