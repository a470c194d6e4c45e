/*
 * Loads images into ImageViews from three sources in turn: a static memory map shared by all
 * loaders, a file named by the url's hashCode in FileManager's save folder, and finally an HTTP
 * download into that file. Misses run on a pool of three daemon threads, and each bitmap is posted
 * back to the main thread. It is set only if the view still maps to the same url. The view map has
 * weak keys, so it holds no strong reference to a view.
 */
package com.zero.frame.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** 图片加载：内存缓存（所有实例共用）→ 文件缓存 → 网络 */
public class ImageLoader {
	/**
	 * Nothing is evicted automatically; only clearCache empties it, so the map grows with each
	 * distinct url.
	 */
	private static final Map<String, Bitmap> memoryCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					// Daemon threads do not keep the process alive.
					t.setDaemon(true);
					return t;
				}
			});

	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader() {
	}

	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		if (url == null || url.length() == 0) {
			return;
		}
		// Recorded even on a memory hit, so a pending load of an older url for this view is
		// dropped when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executor.execute(new Loader(url, imageView, isLoadOnlyFromCache));
		}
	}

	public void clearCache() {
		memoryCache.clear();
	}

	private class Loader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final boolean onlyFromCache;

		Loader(String url, ImageView imageView, boolean onlyFromCache) {
			this.url = url;
			this.imageView = imageView;
			this.onlyFromCache = onlyFromCache;
		}

		@Override
		public void run() {
			// For example, a url whose hashCode is -123 is stored in a file named -123.
			File file = new File(FileManager.getSaveFilePath(), String.valueOf(url.hashCode()));
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// With onlyFromCache set, a missing file ends the load with nothing shown.
			if (bitmap == null && !onlyFromCache && download(file)) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
			}
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Compares with the view's latest url, so a reused row does not show a stale
					// image.
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}

		private boolean download(File file) {
			try {
				file.getParentFile().mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				conn.disconnect();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// A partly written file is removed, so a later load does not decode a broken
				// image.
				file.delete();
				return false;
			}
		}
	}
}
