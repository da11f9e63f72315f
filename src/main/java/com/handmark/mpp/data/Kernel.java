/*
 * Loads bitmaps for LoadImageCallback clients through a byte cache, an optional SD-card copy and
 * background network fetches. loadImage and loadCachedImage answer from EnclosureImageCache right
 * away when they can. Otherwise they call stub() and queue an ImageRunnable at the front of
 * RunnableManager. The runnable downloads through ResizeImage, decodes the bytes, caches them and
 * reports back through ready() or error(). The cache is shared with ImageRunnable, and the key
 * rule (url plus an optional "_width_height" suffix) must match on both sides.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.ResizeImage;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Kernel {
	private static final String TAG = "Kernel";
	final public Context context;

	public Kernel(Context c)
	{
		this.context = c;
	}

	public void onDestroy() {
	}

	/**
	 * Answers from the cache when the bytes are present; otherwise it shows a stub and queues a
	 * network fetch without saving to disk.
	 */
	public void loadImage(LoadImageCallback cb) {
		String url = cb.getUrl();
		if (url == null) {
			cb.error(500);
			return;
		}
		// An empty url is treated the same as a null one, with code 500.
		if (url.length() <= 0) {
			cb.error(500);
			return;
		}

		String key = null;
		Rect rc;
		rc = cb.getScaledRect();
		// A 100x80 rect gives the key "url_100_80", so each scaled size is cached apart from the
		// full image.
		if (rc != null) {
			key = url + "_" + rc.width() + "_" + rc.height();
		} else {
			key = cb.getUrl();
		}

		byte[] bytes = null;
		bytes = EnclosureImageCache.getInstance().getImage(key);
		if (bytes == null) {
			cb.stub(); // put a stub in while we wait
			// When offline, it reports 503 and queues nothing, so the stub stays until the caller
			// retries.
			if (Utils.isNetworkConnected())
				RunnableManager.getInstance().pushRequestAtFront(new ImageRunnable(cb), "imagereq");
			else
				cb.error(503);
		} else {
			Bitmap bitmap = Utils.decodePurgeableByteArray(bytes);
			if (bitmap != null) {
				cb.ready(bitmap);
			}
		}
	}

	/**
	 * Looks in memory first, then in an SD-card file named by getKey, and falls back to a network
	 * fetch that also writes that file.
	 */
	public void loadCachedImage(LoadImageCallback cb) {
		String url = cb.getUrl();
		if (url == null) {
			cb.error(500);
			return;
		}
		if (url.length() <= 0) {
			cb.error(500);
			return;
		}

		byte[] bytes = null;
		bytes = EnclosureImageCache.getInstance().getImage(url);
		if (bytes != null) {
			Bitmap bitmap = Utils.decodePurgeableByteArray(bytes);
			if (bitmap != null) {
				cb.ready(bitmap);
			} else {
				cb.stub(); // put a stub in while we wait
			}
		} else {
			String path = null;
			//check to see if it is the sdcard
			if (Configuration.getSDCardStatus()) {
				File sdFile;
				// The same path is handed to ImageRunnable below, so a later fetch saves to the
				// file this lookup checks.
				path = Configuration.getSDCardRoot() + Configuration.sdlocation() + getKey(url);
				sdFile = new File(path);
				if (sdFile.exists()) {
					int byte_count = (int) sdFile.length();
					byte[] imageData = new byte[byte_count];
					try {
						DataInputStream reader = new DataInputStream(new FileInputStream(sdFile));
						if (reader != null) {
							reader.read(imageData);
							reader.close();
						}
					} catch (FileNotFoundException e) {
						Diagnostics.e(TAG, e);
					} catch (IOException e) {
						Diagnostics.e(TAG, e);
					}
					Bitmap bitmap = Utils.decodePurgeableByteArray(imageData);
					if (bitmap != null) {
						// A hit from the card is put into the memory cache under the plain url, so
						// the next call skips the disk.
						EnclosureImageCache.getInstance().addImage(url, imageData);
						cb.ready(bitmap);
					} else {
						cb.stub();
					}
					return;
				}
			}

			cb.stub(); // put a stub in while we wait

			// The path stays null when no SD card is reported, and in that case ImageRunnable
			// skips the save.
			RunnableManager.getInstance().pushRequestAtFront(new ImageRunnable(cb, path), "imagereq");
		}
	}

	private String getKey(String in) {
		int inlength = in.length();
		int max = 16;
		if (max > inlength) max = inlength;
		int pos = in.lastIndexOf("/") + 1;
		pos = Math.max(pos, inlength - max);
		StringBuilder result = new StringBuilder();
		result.append(in.hashCode()).append("_").append(inlength).append("_");
		result.append(in.substring(pos).replace("?", "Q"));
		return result.toString().replace(".png", "").replace(".jpg", "").replace(".jpeg", "");
	}

	/**
	 * Runs on a RunnableManager worker thread; path is set only when the fetched bytes should also
	 * be written to the SD card.
	 */
	static class ImageRunnable implements Runnable {
		public ImageRunnable(LoadImageCallback cb, String path) {
			callback = cb;
			this.path = path;
		}
		public ImageRunnable(LoadImageCallback cb) {
			callback = cb;
		}

		@Override
		public void run() {
			try {
				// A request canceled while it waited in the queue does no work and makes no
				// callback.
				if (callback.isCanceled())
					return;

				try {
					String key = null;
					Rect rc;
					rc = callback.getScaledRect();
					String url = callback.getUrl();
					if (url == null) {
						Diagnostics.w(TAG, "ImageRunnable.run() url == null");
						callback.error(500);
						return;
					}

					if (rc != null) {
						key = url + "_" + rc.width() + "_" + rc.height();
					} else {
						key = url;
					}

					byte[] bytes = null;
					bytes = EnclosureImageCache.getInstance().getImage(key);

					if (bytes == null) {
						// we gotta get it from the source
						long start = System.currentTimeMillis();

						ResizeImage ps = null;

						if (rc == null) {
							ps = new ResizeImage(callback.getUrl());
							ps.disableGzipEncoding();
						} else {
							// make the size of our request equal to
							// the width/height of the scaled rect

							int size = Math.max(rc.width(), rc.height());
							if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
								Diagnostics.i(TAG, "ImageRunnable.run() requested(" + size + "x" + size + ")");
							// A rect of 100x80 requests a 100x100 image, the larger side on both
							// axes.
							ps = new ResizeImage(callback.getUrl(), size, size);
						}

						// Sets the connect limit to 10 s and the read limit to 20 s, so a stalled
						// server ends in error() rather than holding a worker thread.
						ps.setConnectTimeout(10000);
						ps.setReadTimeout(20000);
						int totalbytes = ps.doRequest(null, false, null);

						if (ps.data == null) {
							Diagnostics.w(TAG, "Invalid image returned. (null byte array)");
							callback.error(ps.getResponseCode());
							ps.getResponseCode();
							return;
						}

						if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
							long end = System.currentTimeMillis() - start;
							if (end > 1000) {
								Diagnostics.e(TAG, "ImageRunnable.run(), took " + end);
							} else if (end > 500) {
								Diagnostics.w(TAG, "ImageRunnable.run(), took " + end);
							} else {
								Diagnostics.d(TAG, "ImageRunnable.run(), took " + end);
							}

							Diagnostics.d(TAG, "ImageRunnable.run(), bytes returned=" + totalbytes);
						}

						bytes = ps.data;
					}

					// Checks again after the download, since the caller may have canceled during
					// the request.
					if (callback.isCanceled())
						return;

					Bitmap bitmap = Utils.decodePurgeableByteArray(bytes);
					if (bitmap != null) {
						// Caches under the same key loadImage computes, so a repeat call is served
						// without a fetch.
						EnclosureImageCache.getInstance().addImage(key, bytes);
						callback.ready(bitmap);
						//if we are supposed to be saving
						if (path != null) {
							path = path.replace("png", "").replace("jpg", "").replace("jpeg", "");
							//check to see if it is the sdcard
							if (Configuration.getSDCardStatus()) {
								DataOutputStream writer = null;
								File sdFile;
								try {
									sdFile = new File(path);
									writer = new DataOutputStream((new FileOutputStream(sdFile)));
									try {
										writer.write(bytes);
										writer.flush();
									} finally {
										writer.close();
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// Bytes that are no image are reported like a failed fetch.
						callback.error(500);
					}
					return;
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
					callback.error(500);
					return;
				}
			} finally {
				// Drops the callback reference once the run ends, whatever the outcome.
				callback = null;
			}

		}

		LoadImageCallback callback;
		String path;
	}
}
