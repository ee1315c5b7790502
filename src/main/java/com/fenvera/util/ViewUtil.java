/*
 * Shows alert dialogs built from plain strings or string resource ids, and indeterminate progress
 * dialogs. A dialog is shown at once by each method; only the progress ones return it.
 */
package com.fenvera.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ViewUtil {
	
	public static final void dlgAlert(Context context, String title, String content) {	
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		// Only this overload skips a null title; the others always set one.
		if (title != null)
			dlg.setTitle( title );
		dlg.setMessage(content);

		dlg.show();
		
	}	
	
	public static final void dlgAlert(Context context, String title, int idContent) {
	
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(context.getString(idContent));

		dlg.show();
		
	}
	
	public static final void dlgAlert(Context context, int idContent) {
		
	AlertDialog.Builder dlg = new AlertDialog.Builder(context);
	dlg.setMessage(context.getString(idContent));

	dlg.show();
	
}
	
	public static final void dlgAlert(Context context, int idTitle, int idContent) {
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(context.getString(idTitle));
		dlg.setMessage(context.getString(idContent));

		dlg.show();
		
	}
	
	/**
	 * 주의 ! 반드시 dismiss()가 호출되여야 한다.
	 * @param context
	 * @param title
	 * @param content
	 * @return the shown progress dialog
	 */
	public static final ProgressDialog dlgProgress( Context context, String title, String content, boolean bCancelable ) {    	
		// The third argument makes the progress indeterminate; the last decides whether back can
		// cancel it.
		return ProgressDialog.show(context, title, content, true, bCancelable);
	}
	
	public static final ProgressDialog dlgProgress( Context context, int idContent, boolean bCancelable ) {    	
		// The title is passed as an empty string, so only the message from the resource is shown.
		return ProgressDialog.show(context, "", context.getString(idContent), true, bCancelable);
	}
}
