/*
 * Shows a full-screen WebView that loads a video channel page and keeps every link inside that
 * view. The back key walks the WebView history, and JavaScript alerts are accepted without a
 * dialog. From API 17, a "demo" object lets page script call into the activity, which posts the
 * work to mHandler.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syterex.custom.ActivityStackControl;

public class PageIntroduceVideo extends Activity {
	private WebView wView;
	Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView(R.layout.pageintroducevideo);
		
		init();
		ActivityStackControl.add( this );
	}
	/**
	 * For the back key, steps back in the WebView history and consumes the event when there is
	 * history; at the first page it returns false and leaves the press unhandled here. Other keys
	 * go to the default handling.
	 */
	public boolean onKeyDown( int keyCode , KeyEvent event ){
		boolean ret = false;
		if ( PageIntroduceTab.handleChildBackButtonPress( this , keyCode , event )){
			if ( wView.canGoBack() ){
				wView.goBack();
				ret = true;
			}
		}else{
			ret = super.onKeyDown( keyCode , event );
		}
		return ret;
	}

	protected void init(){
		wView = (WebView) findViewById(R.id.webView1); 
        WebSettings wSet = wView.getSettings();        
        // JavaScript, plugins, zoom and pop-up windows are turned on so the video page can run
        // script, play and scale.
        wSet.setJavaScriptEnabled( true );
        wSet.setPluginsEnabled( true ); 
        wSet.setPluginState( WebSettings.PluginState.ON );
        wSet.setLightTouchEnabled( true );
        wSet.setAppCacheEnabled( true );
        wSet.setUserAgent( 0 );
        wSet.setBuiltInZoomControls( true );
        wSet.setJavaScriptCanOpenWindowsAutomatically( true );
        wSet.setSupportMultipleWindows( true );
        wSet.setSupportZoom( true );
        wView.setVerticalScrollBarEnabled( false );
        wView.setHorizontalScrollBarEnabled( false );
	    wView.requestFocus();
	    wView.setWebChromeClient( new MyWebChromeClient()  );
	    // The interface is added only from API 17, where script can reach only methods marked
	    // @JavascriptInterface.
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
	    	wView.addJavascriptInterface( new DemoJavaScriptInterface() , "demo" );
	    }
        wView.setWebViewClient( new MyOwnWebViewClient() );
        wView.loadUrl("http://www.youtube.com/user/examplechannel");
	}
	public class MyOwnWebViewClient extends WebViewClient{
		/**
		 * Loading the url in this view and returning true keeps navigation inside the app instead
		 * of handing links to a browser.
		 */
		public boolean shouldOverrideUrlLoading( WebView view, String url ){
		    view.loadUrl( url );
		    return true;
		}
	}
	final class DemoJavaScriptInterface{
	    @JavascriptInterface
	    public void clickOnAndroid(){
	        mHandler.post( new Runnable(){
				public void run() {
	            	wView.loadUrl("javascript:wave()");
	            }
	        });
	    }
	}
	final class MyWebChromeClient extends WebChromeClient {
		/**
		 * Confirming at once and returning true closes the alert without showing a dialog.
		 */
		public boolean onJsAlert( WebView view, String url, String message, JsResult result ) {
			result.confirm();
			return true;
		}
	}
	private Handler mHandler = new Handler();
}
