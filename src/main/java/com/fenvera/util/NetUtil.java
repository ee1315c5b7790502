package com.fenvera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class NetUtil {

	/**
	 * The value is in seconds, so connecting and each read may take up to 3000 ms.
	 */
	private final static int nTimeOut = 3;
	/**
	 * Check the device to make sure it has the Internet capabilities.
	 * 
	 * @param context
	 * @return Boolean true = Internet connection false = no Internet connection
	 */
	public static final boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService( Context.CONNECTIVITY_SERVICE );

			NetworkInfo netInfo = connect.getActiveNetworkInfo();
			// Any non-null active network counts as connected; no further state is checked.
			if (netInfo != null) {
				//If Connected
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * http프로토콜을 이용한 image다운로드
	 * @param context
	 * @param downloadURI
	 * @return 성공하면 bitmap, 실패하면 null
	 */
	public static final Bitmap downloadBitmap( Context context, URI downloadURI ) {
		Bitmap bmp = null;
		try {
			
			// When offline, no connection is opened and null is returned.
			if (!isNetworkConnected(context)) {
				return null;
			}
			
			URL url = downloadURI.toURL();
			URLConnection con = url.openConnection();
			con.setConnectTimeout(nTimeOut*1000);
			con.setReadTimeout(nTimeOut*1000);
			InputStream input = con.getInputStream();
			try {
				bmp = BitmapFactory.decodeStream(input);
			}
			finally {
				input.close();
			}
		}
		catch (Exception e) {
		}
		return bmp;
	}
	
	/**
	 * 사용하는 buffer size : 100k
	 * @param context
	 * @param downloadURI
	 * @param out outstream to save the downloaded data
	 * @return total size of downloaded file
	 */
	public static final int downloadFile( Context context, URI downloadURI, OutputStream out ) {
		int rv = 0;
		
		try {
			
			if (!isNetworkConnected(context)) {
				return 0;
			}
			
			URL url = downloadURI.toURL();
			URLConnection con = url.openConnection();
			con.setConnectTimeout(nTimeOut*1000);
			con.setReadTimeout(nTimeOut*1000);
			InputStream input = con.getInputStream();
			
			byte[] buf = new byte[100*1024];
			int btotal = 0;
			int numBytesRead = 0;
			// The loop stops when read returns -1 or 0. The buffer is 100 KB, and out stays open
			// for the caller.
			try {
				do {
		            numBytesRead = input.read(buf);
		            if (numBytesRead > 0) {
		            	out.write(buf, 0, numBytesRead);
		                btotal += numBytesRead;
		            }
		        } while (numBytesRead > 0);
			}
			finally {
				input.close();
			}
	        buf = null;
	        
	        rv = btotal;
		}
		catch (Exception e) {
			// On any exception the result is 0, even if some bytes were already written to out.
			rv = 0;
		}
		
		return rv;
	}
}
