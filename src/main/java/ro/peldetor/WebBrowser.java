/*
 * Shows a full-screen WebView page whose address comes from the launching intent's "url" extra,
 * posting device details to it as the request body. JavaScript is enabled and a callback object is
 * exposed to the page under the name "JCB" so the page can close this activity. Pressing back does
 * not step through web history; it asks for confirmation before closing.
 */
package ro.peldetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

public class WebBrowser extends Activity {

	private WebView paymentWebView;
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_browser);
		
		paymentWebView = (WebView) findViewById(R.id.paymentWebView);
    	paymentWebView.getSettings().setJavaScriptEnabled(true);
    	// Page scripts reach MyJavaCallback as window.JCB, for example JCB.finishActivity().
    	paymentWebView.addJavascriptInterface(new MyJavaCallback(), "JCB");
    	
    	// Installing a client makes link navigation stay inside this WebView instead of being
    	// handed to another app.
    	paymentWebView.setWebViewClient(new WebViewClient() {
    		@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // let the WebView load the URL itself
           }            
    	});
    	
    	String strParams= new StringBuilder()
    	.append("ma=").append(Build.MANUFACTURER)
    	.append("&mo=").append(Build.MODEL)
    	.append("&vs=").append(Build.VERSION.SDK_INT)
    	.append("&vr=").append(Build.VERSION.RELEASE)
    	.append("&ds=").append((Build.VERSION.SDK_INT > 8) ? Build.SERIAL : "0" ).toString();
    	
    	Intent intent = getIntent();
		// With no intent or no "url" extra, nothing is loaded and the WebView stays blank.
		if (intent != null) {
			String url = intent.getStringExtra("url");
			if (url != null)
				paymentWebView.postUrl(url, EncodingUtils.getBytes(strParams, "base64"));
			
		}
		
	}
	
	public final class MyJavaCallback {
		
		/**
		 * Called from the page's JavaScript to close the payment window
		 */
		@JavascriptInterface
		public void finishActivity() {
			finish();
		}
		
	}
	
	
	/**
	 * Only the "yes" button closes the activity; "no" just dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.exitPaymentWindowConfirm);

    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

    	    @Override
    	    public void onClick(DialogInterface dialogInterface, int i) {
    	    	finish();
    	    }
    	});
    	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        //do nothing
    	    }
    	});
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
		
	}
}
