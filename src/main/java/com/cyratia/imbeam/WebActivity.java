package com.cyratia.imbeam;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

/**
 * Pulls up a WebView in-app to show Privacy Policy or other
 * online content
 * 
 *
 */
public class WebActivity extends SherlockFragmentActivity {

	public static final String ACTION_PRIVACY_POLICY = "com.cyratia.imbeam.WebActivity.ACTION_PRIVACY_POLICY";
	public static final String ACTION_TERMS_OF_SERVICE = "com.cyratia.imbeam.WebActivity.ACTION_TERMS_OF_SERVICE";
	public static final String ACTION_MARKETING_CODE = "com.cyratia.imbeam.WebActivity.ACTION_MARKETING_CODE";
	
	public static final String PRIVACY_POLICY_TITLE = "Privacy Policy";
	public static final String TERMS_OF_SERVICE_TITLE = "Terms of Service";
	public static final String MARKETING_CODE_TITLE = "Marketing Code";
	
	public static final String PRIVACY_POLICY_URL = "https://www.spiritsapp.example/privacy-app.php";
	public static final String TERMS_OF_SERVICE_URL = "https://www.spiritsapp.example/terms-app.php";
	public static final String MARKETING_CODE_URL = "https://www.spiritsapp.example//marketing-code-app.php";
	
  private WebView webView;
  private ProgressDialog pd;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    
    // Show a progress dialog until the page has loaded
    pd = ProgressDialog.show(this, null,
	      getResources().getString(R.string.loading), true, false);
    
    // The dialog cannot be cancelled, so it stays until onPageFinished or onDestroy dismisses it.
    webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		pd.dismiss();
        		
        		// Draw the scroll bar inside the content as an overlay
        		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        }
    });
		
		// Pick title and address depending on what we're showing
		String intentAction = getIntent().getAction();
		// Any action other than privacy or marketing, including an unknown one, shows the terms of
		// service. A null action fails at the first equals call.
		String title = "";
		String url = "";
		if (intentAction.equals(ACTION_PRIVACY_POLICY)) {
			title = PRIVACY_POLICY_TITLE;
			url = PRIVACY_POLICY_URL;
		} else if (intentAction.equals(ACTION_MARKETING_CODE)) {
			title = MARKETING_CODE_TITLE;
			url = MARKETING_CODE_URL;
		} else {
			title = TERMS_OF_SERVICE_TITLE;
			url = TERMS_OF_SERVICE_URL;
		}
		
		// The same analytics section name is sent for all three pages.
		GoogleAnalyticsSessionManager.sectionShown(this, "Settings Terms And Conditions View");
		
		// Go get the content
		Log.i("ImBeam.WebActivity", "Loading "+url);
		webView.loadUrl(url);
		
		// The title is set after loading starts; it does not depend on the page.
		setTitle(title);
	}
	
	@Override
	protected void onDestroy() {
		pd.dismiss();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			// up button pushed
			case android.R.id.home: {
				finish();
				handled = true;
				break;
			}
		}
		
		return handled;
	}
}
