package com.fenvera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class DrawUtil {
	
	/**
	 * Shared by every call of the three-argument loadBitmap below: the image is decoded at this
	 * reduction per side before it is scaled, so 4000x3000 becomes about 500x375. Changing it
	 * affects all of those callers.
	 */
	public static int firstSampleSize = 8;	
	
	public static final Bitmap loadBitmap( InputStream input, int sampleSize ) {		
		Bitmap bitmap;
		// Zero or a negative value decodes at full size; cacheLoad relies on this by passing 0.
		if (sampleSize > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeStream( input, null, options);
		}
		else {
			bitmap = BitmapFactory.decodeStream( input );
		}
        return bitmap;
	}
	
	public static final Bitmap rotateBitmap( Bitmap src, int rotate ) {
		Matrix  matrix   = new Matrix();
		matrix.setRotate(rotate);
		// For 90 or 270 degrees width and height swap in the result, and filtering is on for
		// smoother edges.
		Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return dst;
	}
	
	/**
	 * PNG is lossless, so Android ignores the quality value here. Any exception is reported as
	 * false.
	 */
	public static final boolean saveBitmap( OutputStream out, Bitmap bmp, int quality ) {
		boolean saved = false;
		
		try {
			saved = bmp.compress( Bitmap.CompressFormat.PNG, quality, out );
		}
		catch (Exception e) {
		}
		
		return saved;
	}

	/**
	 * 이미지를 읽어서 크기(세로 또는 가로)에 맞게 축소해서 읽어드린다.
	 * @param context
	 * @param sizeWant 이미지의 원하는 크기
	 * @param input inputstream of a image file
	 * @return the scaled bitmap
	 */
	public static final Bitmap loadBitmap(Context context, int sizeWant, InputStream input) throws Exception {
		
		input.mark( input.available() );
		Bitmap photoBitmap = DrawUtil.loadBitmap( input, DrawUtil.firstSampleSize );
		
		int h = photoBitmap.getHeight();
		int w = photoBitmap.getWidth();
		// Only the longer side (either side of a square) is compared with sizeWant, and the aspect
		// ratio is kept. With a decoded 500x375 and sizeWant 200, the scale is 0.4 and the result
		// is 200x150.
		if (w >= h && w > sizeWant) {
			double scale = ((double)sizeWant / w);
			w = sizeWant;
			h = (int) (h * scale);
		}
		else if (h > w && h > sizeWant) {
			double scale = ((double)sizeWant / h);
			h = sizeWant;
			w = (int) (w * scale);
		}
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, w, h, true);
		if (scaledBitmap != photoBitmap)
			photoBitmap.recycle();
		
		return scaledBitmap;
	}	
	
	/**
	 * 이미지 cache file name
	 * @param context
	 * @param uri
	 * @param nSizeLimit
	 * @return cache filename, or null if the uri has no row
	 */
	public static final String getCacheFilenameLocal( Context context, Uri uri, int nSizeLimit){
		String filePath = null;
		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = contentResolver.query(uri, null, null, null, null);
		// A uri that has no row gives null.
		if (!c.moveToFirst()) {
			c.close();
			return filePath;
		}
		
		// create cache filename
		long id = c.getLong( c.getColumnIndex( Media._ID ));
		long date = c.getInt( c.getColumnIndex( Media.DATE_ADDED ));
		c.close();
		// This must stay identical to the format used in loadBitmapCache, or callers will look for
		// names that are never written. With id 42, date 255 and limit 320 the name is
		// "l_42_FF_320.cache".
		filePath = String.format("l_%d_%X_%d.cache", id, date, nSizeLimit);
		
		return filePath;
	}
	
	/**
	 * 해당이미지를 읽어서 bitmap 을 반환한다.
	 * 이때에는 이미지는 캐쉬파일을 이용하고 그 다음으로 로컬파일을 이용한다.
	 * @param context
	 * @param nSizeLimit
	 * @param uri
	 * @param dircache
	 * @return bitmap, or null on failure
	 * @throws Exception
	 */
	public static final Bitmap loadBitmapCache(Context context, int nSizeLimit, Uri uri, File dircache) throws Exception{
		
		Bitmap bmp = null;
		try {		
			ContentResolver contentResolver = context.getContentResolver();
			Cursor c = contentResolver.query(uri, null, null, null, null);
			if (!c.moveToFirst()) {
				c.close();
				return bmp;
			}
	
			// create cache filename
			long id = c.getLong( c.getColumnIndex( Media._ID ));
			long date = c.getInt( c.getColumnIndex( Media.DATE_ADDED ));
			int rotate = c.getInt( c.getColumnIndex( Media.ORIENTATION));
			c.close();
			// The size limit is part of the name, so each requested size of the same image is
			// cached as its own file.
			String filename = String.format("l_%d_%X_%d.cache", id, date, nSizeLimit);
			
			// A cache hit is returned as stored. Files are saved after rotation, so no rotation is
			// applied here.
			bmp = cacheLoad(dircache, filename);
			if (bmp != null)
				return bmp;
			
			InputStream input = contentResolver.openInputStream(uri);
			try {
				bmp = loadBitmap(context, nSizeLimit, input);
			}
			finally {
				input.close();
			}
			if (bmp != null) {
				// rotate the bitmap if need
				if (rotate != 0) {
					Bitmap rotateBitmap = DrawUtil.rotateBitmap(bmp, rotate);
					bmp.recycle();
					bmp = rotateBitmap;
				}
				cacheSave(dircache, filename, bmp);
				
				return bmp;
			}
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * 인터넷상의 이미지 cache filename
	 */
	public static final String getCacheFilenameRemote( String imageid ){
		// The "r_" prefix keeps remote entries apart from local "l_" entries in a shared
		// directory; "abc" becomes "r_abc.cache".
		String filePath = String.format("r_%s.cache", imageid);
		return filePath;
	}
	
	/**
	 * 이미지파일을 인터넷에서 읽어들이는데 이때에 cache파일이 존재하면 그것을 리용한다.
	 */
	public static final Bitmap loadBitmapHttpCache(Context context, URI downloadURI, String imageid, File dircache){
		
		Bitmap bmp = null;
		try {		
			
			// create cache filename
			String filename = getCacheFilenameRemote(imageid);
			bmp = cacheLoad(dircache, filename);
			if (bmp != null)
				return bmp;
				
			bmp = NetUtil.downloadBitmap(context, downloadURI);
			if (bmp != null) {
				cacheSave(dircache, filename, bmp);
			}
		}
		catch (Exception e) {
			bmp = null;
		}
		
		return bmp;
	}
	
	/**
	 * create할수 있는 cache폴더를 지정해야 한다.
	 * @param timegap msec
	 */
	public static final int clearCache(File dircache, long timegap) {
		
		int count = 0;
		// Only files whose last modification is older than now minus timegap are removed. A
		// timegap of 86400000 removes files untouched for a day.
		final long timelimit = System.currentTimeMillis() - timegap;
		
		if (dircache.exists() && dircache.isDirectory()) {
			File[] files = dircache.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.isFile() && (pathname.lastModified() < timelimit)) {
							return true;
						}
						return false;
					}
				});
			
			for (File f: files) {
				if (f.isFile() && f.lastModified() < timelimit) {
					f.delete();
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * cache bitmap을 읽는다.
	 * 읽은 다음 cache file의 date를 현재시간으로 refresh 한다.
	 */
	public static final Bitmap cacheLoad(File dircache, String filename) {
		
		try {
			if (dircache != null && dircache.exists()) {
				File cache = new File( dircache, filename );
				if (cache.exists()) {
					FileInputStream input = new FileInputStream(cache);
					Bitmap bmp = DrawUtil.loadBitmap(input, 0);
					input.close();
					// Reading refreshes the timestamp, so clearCache removes the least recently
					// read files first.
					FileUtil.touchFile(cache);
					return bmp;
				}
			}
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	public static final void cacheSave(File dircache, String filename, Bitmap bmp) {
		
		if (dircache != null) {
			try {
				// mkdir creates only the last directory level, so its parent must already exist.
				dircache.mkdir();
				if (dircache.exists()) {
					File cache = new File( dircache, filename );
					FileOutputStream out = new FileOutputStream(cache);
					DrawUtil.saveBitmap(out
						, bmp, 100);
					out.close();
				}
			}
			catch (Exception e) {
			}
		}
	}
}
