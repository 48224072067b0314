/*
 * JavaScript calls from the pay-citation web page arrive on a background thread, so each UI action
 * is posted to the activity's UI thread before it touches views.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.veldavik.mobile.pplibrary.activity.PayCitationActivity;
import com.veldavik.mobile.pplibrary.widget.PayCitationWebView;

public class WebAppInterface {
	
	private final PayCitationActivity parent;
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so that thread
	 * must have one.
	 */
	private final Handler handler = new Handler();
	
	public WebAppInterface(PayCitationActivity parent) {
		this.parent = parent; 
	} 
	
	@JavascriptInterface
	public void setHeading(final String heading) {
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.setHeading(heading);
			}
		});
	}
	
	@JavascriptInterface
	public void attachFiles() {
		// only show the picker when the web view can't handle file uploads itself
		if (!PayCitationWebView.isFileUploadAvailable()) {
			// wait briefly before showing the picker
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parent.showDocumentPickerDialog();
						}
					});
				}
			}, 500);
		}
	}
	
	@JavascriptInterface
     public void doneWithTicketing() {
		// Called directly from the JavaScript thread, closing the activity.
		parent.finish();
     }
}
