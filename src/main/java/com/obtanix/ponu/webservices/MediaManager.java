package com.obtanix.ponu.webservices;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Keeps the image cache in <external storage>/ponu/content.
 */
public class MediaManager {

	private static File contentDir() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ponu/content");
	}

	// True when the file name is already in the cache folder
	public boolean isFileCached(String name, Context context) {
		return new File(contentDir(), name).exists();
	}

	// Downloads url into the cache folder under the given name
	public void cacheFile(String url, String name) throws IOException {
		File dir = contentDir();
		dir.mkdirs();
		InputStream in = new URL(url).openStream();
		try {
			write(in, new File(dir, name));
		} finally {
			in.close();
		}
	}

	// Copies a file, such as a bookmarked article's image into content/perm
	public void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			write(in, to);
		} finally {
			in.close();
		}
	}

	private static void write(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
