/*
 * Builds the window title from the app name, the help label and the package version, then loads an
 * HTML page from assets into the WebView. Files are tried in this order: help_<lang>.html, then
 * help_<lang>_<country>.html, then help.html.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 
 * Shows the help page from the assets in a web view, preferring a
 * localized version when one exists.
 * 
 */
public class Help extends Activity
{	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		String version = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, version stays empty and the title leaves it out.
			version = " - " + pi.versionName;
		} catch (Exception e) {
		}
		
		setContentView(R.layout.help);

		String title = getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.menu_help) + version;
		
		setTitle(title);
		
		try 
		{
			InputStream is = null;
			String lang = Locale.getDefault().getLanguage();
			
			if (!TextUtils.isEmpty(lang)) {
				try {
					is = getAssets().open(String.format("help_%s.html", lang));
				} catch (Exception e) {
					// The country file is tried only when the language-only file fails to open:
					// language "pt" with country "BR" tries help_pt.html and then help_pt_BR.html.
					String country = Locale.getDefault().getCountry();
					try {
						is = getAssets().open(String.format("help_%s_%s.html", lang, country));
					}
					catch (Exception ee) {
						
					}
				}
			}
			
			if (is == null)
				is = getAssets().open("help.html");
			
			int size = is.available();
			
			
			// byte buffer into a string
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			String text = new String(buffer);
			
			WebView wv = (WebView) findViewById(R.id.help);
			
			// Unlike loadData, this takes the page as written, '#' and '%' included.
			wv.loadDataWithBaseURL(null,
					text,
					"text/html",
					"utf-8", null);

		} 
		catch (IOException e)
		{
			// A missing help.html or a read error is rethrown from onCreate as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
