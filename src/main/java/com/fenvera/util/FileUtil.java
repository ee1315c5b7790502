/*
 * Static file helpers: reading a text file, stripping characters from names, formatting times and
 * byte sizes, and finding a MIME type from a file's extension. getMIMEType feeds
 * intentWithFileActionView, getIntentWithFileActionView and getDrawableIcon, which all build an
 * ACTION_VIEW intent from the file's Uri and that type and give up (false or null) when no type is
 * found. touchFile resets a file's modified time; DrawUtil.cacheLoad calls it after each cache
 * read, so DrawUtil.clearCache, which deletes by lastModified, removes the entries read least
 * recently.
 */
package com.fenvera.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;

public class FileUtil {
	
	/**
	 * Mutable, shared fallback table keyed by lower-case extension; getMIMEType reads it only
	 * after the platform MimeTypeMap gives no type.
	 */
	public static HashMap<String, String> mimeMap = new HashMap<String, String>();
	
	static {
		mimeMap.put("txt", "text/plain");
		mimeMap.put("zip", "application/zip");
	}
	
	/**
	 * Binary units: 1 K is 1024 bytes, although getFileSizeString groups the digits it prints in
	 * thousands.
	 */
	private static final long sizeG = 1024*1024*1024;
	private static final long sizeM = 1024*1024;
	private static final long sizeK = 1024;
	
	public static final String mimetypeText = "text/plain";
	public static final String mimetypeZip = "application/zip";

	public static final boolean isExternalMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * If the file cannot be opened, the exception is thrown before the try, so there is no reader
	 * to close.
	 */
	public static final String readFile(String filepath) throws IOException {
		String ret = null;

		File file = new File(filepath);
		StringBuilder contents = new StringBuilder();
		String aux = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file)), 512);
		try {
			// readLine drops "\n" or "\r\n", and one "\n" is added after each line, so line
			// endings come back as "\n" and a non-empty file always ends with one; an empty file
			// gives "".
			while ((aux = br.readLine()) != null) {
				contents.append(aux).append("\n");
			}
		}
		finally {
			br.close();
		}
		ret = contents.toString();

		return ret;
	}

	public static final String checkFilename(String title) {
		String filename = null;

		// A null or empty title becomes "NoneName"; a title made only of stripped characters, such
		// as "??", comes out empty.
		if (TextUtils.isEmpty(title)) {
			filename = "NoneName";
		}
		else {
			filename = title.replace("?", "");
			filename = filename.replace("*", "");
			filename = filename.replace("~", "");
			filename = filename.replace(":", "");
			filename = filename.replace(";", "");
			filename = filename.replace("|", "");
			filename = filename.replace("\\", "");
			filename = filename.replace("/", "");
			filename = filename.replace("'", "");
			filename = filename.replace("\"", "");
			filename = filename.replace(File.separator, "");
		}

		return filename;
	}
	
	public static final String toTimeString( long localtime ) {
		
		java.util.Date date = new java.util.Date(localtime);
		java.util.Date today = new java.util.Date();
		
		// Same calendar day in the default time zone, e.g. earlier today, shows only the time; any
		// other day shows a medium date.
		if (today.getYear() == date.getYear() 
				&& today.getMonth() == date.getMonth() 
				&& today.getDate() == date.getDate()) {
			return DateFormat.getTimeInstance().format(date);
		}
		else {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
		}
	}
	
	public static final String toLocalTimeString( long servertime ) {
		
		// Feed times are read as UTC instants, so they need no shift; toServerTime neither.
		return toTimeString( servertime );
	}
	
	public static final long toServerTime( long localtime ) {
		
		return localtime;
	}
	
	
	public static final String getFileSizeString( long size ) {
		String rv;
		
		// The unit is one step below the range, with a comma every thousand: 1610612736 bytes
		// gives 1536 MB, printed "1,536 MB"; 2097152 bytes gives "2,048 KB"; 1500 bytes gives
		// "1,500 B".
		if (size >= sizeG) {
			// Giga bytes unit
			long l = size / sizeM;
			rv = String.format("%d,%03d MB", (int)(l/1000), (int)(l%1000));
		}
		else if (size >= sizeM) {
			// Mega bytes unit
			long l = size / sizeK;
			rv = String.format("%d,%03d KB", (int)(l/1000), (int)(l%1000));
		}
		else if (size >= sizeK) {
			// Kilo bytes unit
			rv = String.format("%d,%03d B", (int)(size/1000), (int)(size%1000));
		}
		else {
			// bytes unit
			rv = String.format("%d B", (int)size);
		}
		
		return rv.replace('.', ',');
	}
	
	//--------------------------------------------------------
	// For suppliment of Android's defaulting
	//--------------------------------------------------------
	
	public static final String getFileExtention( File f ) {
		String ext = null;

		int nFind = f.getName().lastIndexOf('.');
		// No dot at all (-1) or only a leading dot (0, as in ".profile") means no extension, so
		// null; "Photo.JPG" gives "jpg".
		if ( nFind <= 0 )	return null;
		
		ext = f.getName().substring(nFind + 1); 
		
		return ext.toLowerCase();
	}

	/**
	 * @param f file whose extension decides the mime type
	 * @return mime type, or null if unknown
	 */
	public static final String getMIMEType(File f) {
		String strType = null;
		
		String ext = getFileExtention(f);
		if (ext == null)
			return null;
		
		// The order sets priority: "txt" is settled here, then the platform map, then mimeMap; so
		// the "zip" entry only matters when the platform has no type for it.
		if (ext.equals("txt")) // specialization for android mime lib
			return FileUtil.mimetypeText;

		strType =  MimeTypeMap
			.getSingleton().getMimeTypeFromExtension(ext);
		if (!TextUtils.isEmpty(strType))
			return strType;
		if (mimeMap.containsKey(ext))
			return mimeMap.get(ext);
		
		return null;
	}
	
	public static final boolean intentWithFileActionView( Context context, File file ){
		boolean success = false;
		
		try {
			String mimetype = getMIMEType( file );
		
			if (TextUtils.isEmpty( mimetype )) {
				return false;
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(Uri.fromFile(file), mimetype);
				
				// If no activity can open the intent, startActivity throws, and the catch turns
				// that into false.
				context.startActivity(intent);
				return true;
			}
		}
		catch (Exception e) {
			success = false;
		}
		
		return success;
	}
	
	public static final Intent getIntentWithFileActionView( Context context, File file ){
		Intent intent = null;
		
		try {
			String mimetype = getMIMEType( file );
		
			if (TextUtils.isEmpty( mimetype )) {
				return null;
			}
			else {
				intent = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(Uri.fromFile(file), mimetype);
				return intent;
			}
		}
		catch (Exception e) {
			intent = null;
		}
		
		return intent;
	}
	
	public static final Drawable getDrawableIcon( Context context, File file) {
		Drawable drawable;
		
		String mimetype = getMIMEType( file );
		drawable = getDrawableForMimetype(context, file, mimetype);
		
		return drawable;
	}
	
	/**
	 * Only activities matching with MATCH_DEFAULT_ONLY count; if there are several, the icon of
	 * the last one in the list is used, and none gives null.
	 */
	public static final Drawable getDrawableForMimetype( Context context, File file, String mimetype) {
		Drawable drawable;
		
		if (TextUtils.isEmpty( mimetype )) {
			return null;
		}
		else {
			PackageManager pm = context.getPackageManager();
			
	        Uri data = Uri.fromFile(file);

	        Intent intent = new Intent(Intent.ACTION_VIEW);

	        intent.setDataAndType(data, mimetype);
	        // find the default-matching activities
	        List<ResolveInfo> lri = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

	        if (lri != null && lri.size() > 0) {
	            // get the last one candidates
	        	int index = lri.size() - 1;
	            ResolveInfo ri =  lri.get(index);
	            drawable = ri.loadIcon(pm);
	            return drawable;
	        }
	        else {
	        	return null;
	        }
		}
	}
	
	//--------------------------------
	// file control
	//--------------------------------
	/**
	 * 해당화일의 "last modified"를 현재시간으로 삽입한다.
	 * 이것은 GC등을 실행할때 운영을 적게 된것부터 push out을 적용할수 있게 한다.
	 * @param file
	 */
	public static final void touchFile( File file ) {
		file.setLastModified( System.currentTimeMillis() );
	}
}
