/*
 * Shows the rail map image from the app assets in a zoomable WebView, choosing a smaller image on
 * low-resolution screens.
 */
package com.solvavik.sydney_rail;

import android.os.Bundle;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Maps extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();

		boolean smallImage = false;
		// Compares pixel area: 320 x 480 = 153,600 is at most 240,000 and gets the small image,
		// while 480 x 800 = 384,000 gets the full one.
		if (width * height <= 320 * 750) {
			smallImage = true;
		}
		
		String html = "<html><body>";
		String uriPrefix = "file:///android_asset/";

		String imageFilename = "city_rail_map.png";
		
		if (smallImage) {
			imageFilename = "city_rail_map_small.png";
		} 

		html += "<img src=\"" + uriPrefix + imageFilename + "\" >";

		html += "</body></html>";
		
		WebView cityRailMap = (WebView) findViewById(R.id.city_rail_map);

		// The asset base URL lets the page load the image from the app assets; a wide viewport
		// with FAR zoom starts zoomed out, and the built-in controls let the user zoom in.
		cityRailMap.loadDataWithBaseURL(uriPrefix, html, "text/html", "UTF-8", "");  
		WebSettings webSettings = cityRailMap.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}
}
