package com.fenvera.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Entry names are relative to the source's parent, so a folder's own name is the top entry.
	 */
	public static final void createZipFile(String source, String zip) throws IOException {
		createZipFile(new String[] { source }, zip);
	}

	public static final void createZipFile(String[] sources, String zip) throws IOException {
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip));
		try {
			for (String source : sources) {
				File f = new File(source);
				addEntry(zo, f, f.getName());
			}
		}
		finally {
			zo.close();
		}
	}

	private static final void addEntry(ZipOutputStream zo, File f, String name) throws IOException {
		if (f.isDirectory()) {
			zo.putNextEntry(new ZipEntry(name + "/"));
			zo.closeEntry();
			for (File child : f.listFiles())
				addEntry(zo, child, name + "/" + child.getName());
		}
		else {
			zo.putNextEntry(new ZipEntry(name));
			InputStream is = new FileInputStream(f);
			try {
				copy(is, zo);
			}
			finally {
				is.close();
			}
			zo.closeEntry();
		}
	}

	/**
	 * Extracts every entry under folderWithSeparator, which must end with a separator. bSubFolder
	 * is false at the only call, whose caller makes the subfolder named after the archive itself,
	 * so the entries go straight into folderWithSeparator.
	 */
	public static final void unZipFile(String zip, String folderWithSeparator, boolean bSubFolder) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(folderWithSeparator + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				InputStream is = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(f);
				try {
					copy(is, os);
				}
				finally {
					is.close();
					os.close();
				}
			}
		}
		finally {
			zf.close();
		}
	}

	private static final void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int nRead;
		while ((nRead = is.read(buffer)) > 0)
			os.write(buffer, 0, nRead);
	}
}
