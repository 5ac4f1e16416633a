package com.renratia.mobile.symphony.data.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

/**
 * Singleton class that caches a hash table of images.
 * 
 */
public class ImageCache
{
	/**
	 * Weak references let the garbage collector reclaim bitmaps. The PNG copy in the cache
	 * directory is the fallback after that.
	 */
	private HashMap<String, WeakReference<Bitmap>> m_cache;
	private Context m_context;
	private String m_serverAddress;
	private static ImageCache m_instance = null;

	/**
	 * Creates a single instance of image cache for the application.
	 * 
	 * @param context
	 *            The current context from which this method is called.
	 */
	public synchronized static void create(Context context)
	{
		// create must run before getInstance. Later calls keep the first instance and its Context.
		if (m_instance == null) {
			m_instance = new ImageCache(context);
		}
	}

	/**
	 * Gets the only instance of the image cache.
	 * 
	 * @return Only instance of the image cache.
	 */
	public synchronized static ImageCache getInstance()
	{
		if (m_instance == null) {
			// This logs but still returns null, so callers get null before create.
			Log.wtf("Symphony", "ImageCache::getInstance() - getInstance called before ImageCache::create()");
		}
		return m_instance;
	}

	/**
	 * Constructor.
	 * Initializes the member variables and the memory cache.
	 * 
	 * @param context
	 */
	private ImageCache(Context context)
	{
		// Until setServerAddress is called, keys are hashed from the URL alone.
		m_serverAddress = "";
		m_context = null;
		if (context == null) {
			throw new IllegalArgumentException("context");
		}

		// Create m_cache that stores weak references to Bitmaps
		m_cache = new HashMap<String, WeakReference<Bitmap>>();

		// Store reference to calling context
		m_context = context;
	}

	/**
	 * Sets the server address to address.
	 * 
	 * @param address
	 */
	public synchronized void setServerAddress(String address)
	{
		if (address == null) {
			throw new IllegalArgumentException("address");
		}

		// Set the server address
		m_serverAddress = address;
	}

	/**
	 * Determines whether image indicated by url is already cached.
	 * 
	 * @param url
	 * @return whether image with url is cached
	 */
	public synchronized boolean hasImage(String url)
	{
		// Convert url to a filename hash
		String hash = getHash(url);

		// Check if url exists in memory cache
		Bitmap image = bitmapFromCache(hash);
		// Unlike getImage, this also checks disk and pulls a stored file back into memory. Call it
		// first when getImage may miss.
		boolean foundInCache = true;
		if (image == null) {
			// Try to load file from disk
			loadFromDisk(hash);

			// Is it still not in the cache?
			image = bitmapFromCache(hash);
			if (image == null) {
				foundInCache = false;
			}
		}

		if (foundInCache) {
			Log.v("Symphony", "ImageCache::hasImage() - Cache hit - " + url);
		} else {
			Log.v("Symphony", "ImageCache::hasImage() - Cache miss - " + url);
		}

		return foundInCache;
	}

	/**
	 * Deletes cached image files that are older than one day.
	 */
	public synchronized void clear()
	{
		Log.d("Symphony", "ImageCache::clear() - Starting cache prune, deleting files order than 1 day.");
		int numDeleted = 0;
		try {
			// Delete all files 24 hours or older
			File cache = m_context.getCacheDir();
			File[] files = cache.listFiles();
			for (File f : files) {
				// 86400000 ms = 24 * 60 * 60 * 1000. Every file in the app cache directory is
				// considered, not only images. A null listFiles() result is caught by the handler
				// below.
				if (f.isFile() && f.lastModified() < new Date().getTime() - 86400000L) {
					if (f.delete()) {
						++numDeleted;
					}
				}
			}
		} catch (Exception e) {
			Log.e("Symphony", "ImageCache::clear() - Failed to clean the cache: " + e.getMessage());
		}

		Log.d("Symphony", String.format("ImageCache::clear() - Cache pruning completed, %d file(s) deleted.", numDeleted));
	}

	/**
	 * Retrieves image specified by url from the cache.
	 * 
	 * @param url
	 * @return Bitmap containing specified image
	 */
	public synchronized Bitmap getImage(String url)
	{
		// Convert url to a filename hash
		String hash = getHash(url);

		// Retrieve Bitmap from cache
		Bitmap image = bitmapFromCache(hash);
		if (image != null) {
			Log.v("Symphony", "ImageCache::getImage() - Cache hit - " + url);
		} else {
			Log.v("Symphony", "ImageCache::getImage() - Cache miss - " + url);
		}

		return image;
	}

	/**
	 * Stores image in cache with key of url. Image replaces any existing image
	 * with same URL.
	 * 
	 * @param url
	 */
	public synchronized void setImage(String url, Bitmap image)
	{
		// Convert url to a filename hash
		String hash = getHash(url);

		// Add image to memory cache
		if (bitmapFromCache(hash) != null) {
			m_cache.remove(hash);
		}
		m_cache.put(hash, new WeakReference<Bitmap>(image));

		// Delete existing disk file
		File outFile = new File(m_context.getCacheDir(), hash);
		if (outFile.exists()) {
			// createNewFile returns false when the file exists, so the old file must be removed
			// first or nothing is written.
			outFile.delete();
		}

		// Create disk file and write image to disk
		try {
			if (outFile.createNewFile()) {
				try (FileOutputStream fos = new FileOutputStream(outFile)) {
					// PNG is lossless, so the quality argument of 0 is ignored.
					image.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.flush();
				}
			}
		} catch (IOException e) {
			Log.w("Symphony", "ImageCache::setImage() - Cannot store image in cache.  Is the cache full?");
		}
	}

	/**
	 * Loads the image from disk corresponding to given hash.
	 */
	private void loadFromDisk(String hash)
	{
		File inFile = new File(m_context.getCacheDir(), hash);
		// If decodeFile cannot read the file it returns null. The null reference is then dropped
		// by bitmapFromCache, which reports a miss.
		if (inFile.exists()) {
			// Load the image from disk
			Bitmap image = BitmapFactory.decodeFile(inFile.getAbsolutePath());

			// Add image to memory cache
			m_cache.put(hash, new WeakReference<Bitmap>(image));
		}
	}

	/**
	 * Returns a unique hash code for the given URL based on the server name
	 * 
	 * @param url
	 * @return a unique hash code for URL
	 */
	private String getHash(String url)
	{
		// The server address prefix keeps the same URL on different servers under separate keys.
		String key = m_serverAddress + url;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(key.getBytes());

			byte[] digest = m.digest();
			// BigInteger is signed and drops leading zero bytes, so names can start with "-" and
			// be shorter than 32 hex digits. They are still stable for a given key.
			BigInteger bi = new BigInteger(digest);
			return bi.toString(16);
		}

		// Fall back to the unhashed key if MD5 is unavailable
		catch (NoSuchAlgorithmException e) {
		}

		return key;
	}

	/**
	 * Retrieve the bitmap corresponding to hash key from memory cache. If bitmap corresponding to hash is not
	 * cached,
	 * return null.
	 * 
	 * @param hash
	 */
	private Bitmap bitmapFromCache(String hash)
	{
		// Check if url exists in memory cache
		if (m_cache.containsKey(hash)) {
			WeakReference<Bitmap> ref = m_cache.get(hash);
			if (ref != null) {
				Bitmap bm = ref.get();

				// Check if bitmap still exists.  If not, it
				// will be reclaimed by garbage collector. We
				// should remove key/value from cache
				if (bm == null) {
					// Removing a cleared entry keeps containsKey accurate and stops dead entries
					// from accumulating.
					m_cache.remove(hash);
				}
				return bm;
			}
		}
		return null;
	}
}
