package com.cyratia.imbeam;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyratia.imbeam.fragments.TourFragment;

public class TourActivity extends SherlockFragmentActivity {

	 // We use this to identify the log entries for this part of the code
  private final static String TAG = TourActivity.class.getCanonicalName(); 
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	
  	setContentView(R.layout.tour);
  	
  	 // Only on first creation; after recreation the fragment manager restores the existing
  	 // fragment with its "Tour" tag.
  	 if (savedInstanceState == null) {
         // Add the TourFragment under the "Tour" tag
         getSupportFragmentManager().beginTransaction().replace(R.id.simple_fragment, new TourFragment(), "Tour").commit();
     }
  }
  
  /**
   * Called from the layout through an onClick attribute, so the View parameter must stay.
   */
  public void close(View view) {
  	finish();
  }
  
  public void flipLeft(View view) {
  	// Relies on the "Tour" tag set in onCreate; a different tag would make this lookup return
  	// null.
  	TourFragment tf = (TourFragment) getSupportFragmentManager().findFragmentByTag("Tour");
    tf.flipLeft();
  }
  
  public void flipRight(View view) {
  	TourFragment tf = (TourFragment) getSupportFragmentManager().findFragmentByTag("Tour");
    tf.flipRight();
  }

}
