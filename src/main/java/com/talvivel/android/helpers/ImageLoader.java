package com.talvivel.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads images into ImageViews off the main thread. The loading image shows until the image is
 * ready; decoded images stay in a memory cache. Subclasses make an image from its data.
 */
public abstract class ImageLoader {
	private final Context _context;
	private final int _imageSize;
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	private final Object _pauseWorkLock = new Object();
	private boolean _pauseWork = false;
	private Bitmap _loadingBitmap;
	private LruCache<String, Bitmap> _memoryCache;

	public ImageLoader(Context context, int imageSize) {
		_context = context;
		_imageSize = imageSize;
	}

	/**
	 * Runs on a background thread; null keeps the loading image.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return _imageSize;
	}

	public void setLoadingImage(int resId) {
		_loadingBitmap = BitmapFactory.decodeResource(_context.getResources(), resId);
	}

	/**
	 * Keeps decoded images in up to memCacheSizePercent of the VM's memory, for as long as this
	 * loader lives; fragmentManager is not used.
	 */
	public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		int kilobytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		_memoryCache = new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * Shows the cached image for data, or the loading image until the background decode is done.
	 * A recycled view only takes the image of the data it was last given.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		imageView.setTag(data);
		Bitmap cached = (data == null || _memoryCache == null) ? null : _memoryCache.get(data.toString());
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(_loadingBitmap);
		if (data == null) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				synchronized (_pauseWorkLock) {
					while (_pauseWork) {
						try {
							_pauseWorkLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				final Bitmap bitmap = processBitmap(data);
				if (bitmap == null) {
					return;
				}
				if (_memoryCache != null) {
					_memoryCache.put(data.toString(), bitmap);
				}
				_mainHandler.post(new Runnable() {
					public void run() {
						if (data.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * While paused (the list is flinging), no new image is decoded.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (_pauseWorkLock) {
			_pauseWork = pauseWork;
			if (!pauseWork) {
				_pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Decodes the image at the largest power-of-two reduction that keeps it at least
	 * reqWidth x reqHeight. The descriptor's position is left unchanged by each decode.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}
}
