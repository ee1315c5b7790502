/*
 * Picks an icon for a file: a folder icon for directories, then a choice by MIME type, then a
 * choice by extension for formats listed in GDataDocs.valideFormats, and a generic icon as the
 * last fallback.
 */
package com.fenvera.app.doc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenvera.gdata.GDataDocs;
import com.fenvera.util.FileUtil;

import java.io.File;

public class FileIconLoad {

	public static final Drawable IconLoad(Context context, File file) {
		Drawable draw;
		
		if (file.isDirectory())
			draw = context.getResources().getDrawable(R.drawable.icon_folder);
		else {
			String mimetype = FileUtil.getMIMEType(file);
			if (!TextUtils.isEmpty(mimetype)) {
				if (mimetype.equals("text/plain")) {
					draw = context.getResources().getDrawable(R.drawable.icon_document);
					return draw;
				}
				else if (mimetype.equals("application/zip")) {
					draw = context.getResources().getDrawable(R.drawable.icon_zip);
					return draw;
				}
				else {
					// Other MIME types try FileUtil's lookup; a null result falls through to the
					// extension check below.
					draw = FileUtil.getDrawableForMimetype(context, file, mimetype);
					if (draw != null)
						return draw;
				}
			}
			String ext = FileUtil.getFileExtention(file);
			// A file named "report.xlsx" with no MIME match gets the spreadsheet icon if "xlsx" is
			// a key of valideFormats. An extension that is not in that map gets icon_generic, even
			// when it is one of the names checked below.
			if (!TextUtils.isEmpty(ext) && GDataDocs.valideFormats.containsKey(ext)) {
				if (ext.equals("ods") || ext.equals("xls") || ext.equals("xlsx") 
						|| ext.equals("csv") || ext.equals("tsv") || ext.equals("tab")) 
					draw = context.getResources().getDrawable(R.drawable.icon_spreadsheet);
				else 
				 if (ext.equals("ppt") || ext.equals("pps")) 
						draw = context.getResources().getDrawable(R.drawable.icon_presentation);
				else
				 if (ext.equals("pdf")) 
						draw = context.getResources().getDrawable(R.drawable.icon_pdf);
				else
					draw = context.getResources().getDrawable(R.drawable.icon_document);

			}
			else
				draw = context.getResources().getDrawable(R.drawable.icon_generic);
		}

		return  draw;
		
	}
}
