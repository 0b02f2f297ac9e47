package com.mivorio.dev686881.app880142;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can cancel it.
 */
public final class Downloader {
	
	public interface ProgressListener {
		/** Bytes between two progress calls. */
		int getChunkSize();
		/** The body's length, or a value <= 0 when the server does not tell it. */
		void setTotalBytes(long totalBytes);
		/** Bytes received so far; returning true cancels the download. */
		boolean onProgress(long progressBytes);
	}
	
	private Downloader() {
	}
	
	/**
	 * GETs fromUri into toFile. Progress is reported each time another getChunkSize() bytes have
	 * arrived, and once more at the end. A response that is not 2xx, or whose content type is one
	 * of unacceptableMimeTypes, throws an IOException. A download cancelled or failed while
	 * writing leaves no file behind.
	 * @return true if the whole body was written, false if the listener cancelled
	 */
	public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		boolean writing = false;
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long reportedBytes = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes - reportedBytes >= listener.getChunkSize()) {
						reportedBytes = progressBytes;
						if (listener.onProgress(progressBytes)) {
							return false;
						}
					}
				}
				if (progressBytes != reportedBytes && listener.onProgress(progressBytes)) {
					return false;
				}
			}
			complete = true;
			return true;
		}
		finally {
			connection.disconnect();
			if (writing && !complete) {
				toFile.delete();
			}
		}
	}
}
