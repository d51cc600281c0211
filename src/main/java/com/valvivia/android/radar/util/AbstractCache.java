/*
 * Keeps one file per key in the app's cache directory, with a subclass defining how values are
 * written and read. Every operation first maps the key to a file through getFileForKey, so keys
 * with equal toString text share one entry. The class opens and closes the file streams around the
 * subclass calls, and the digest is the only mutable state shared between callers.
 */
package com.valvivia.android.radar.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AbstractCache<KeyT, ValT> {
	
	private final File mCacheDir;
	private MessageDigest mHash; 
	
	public AbstractCache(Context context) {
		mCacheDir = context.getCacheDir();
		try {
			mHash = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	// The cache file is named after the hex MD5 of the key's string form.
	protected File getFileForKey(KeyT key) {
		byte[] digestBytes;
		// MessageDigest keeps state between update and digest, so the lock stops concurrent
		// callers from mixing their bytes; digest() also resets it for the next key.
		synchronized (mHash) {
			mHash.update(key.toString().getBytes());
			digestBytes = mHash.digest();
		}
		// Signum 1 reads the digest as unsigned, and toString drops leading zeros, so a digest
		// starting with byte 0x0A gives an odd-length "a..." that the next step pads back to
		// "0a...".
		String filename = new BigInteger(1, digestBytes).toString(16);
		if (filename.length() % 2 != 0) {
			filename = '0' + filename;
		}
		File file = new File(mCacheDir, filename);
		return file;
	}
	
	public void putValueToDisk(KeyT key, ValT value) {
		File file = getFileForKey(key);
		try {
			OutputStream output = new FileOutputStream(file);
			writeValueToDisk(key, value, output);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void putInputStreamToDisk(KeyT key, InputStream input) {
		File dest = getFileForKey(key);
		OutputStream output = null;
		try {
			output = new FileOutputStream(dest);
			byte[] buffer = new byte[40960];
			int len = input.read(buffer, 0, buffer.length);
			// read returns -1 at end of stream, which ends the copy.
			while (len > 0) {
				output.write(buffer, 0, len);
				len = input.read(buffer, 0, buffer.length);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// A copy cut short is no entry.
			dest.delete();
		} catch (Exception e) {
			e.printStackTrace();
			dest.delete();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Read value from disk
	 * @param key key which associates to the value.
	 * @return the value read from disk, null if no file associated to the given key.
	 * @throws IOException
	 */
	public ValT getValueFromDisk(KeyT key) throws IOException {
		File file = getFileForKey(key);
		ValT value = null;
		if (file.exists()) {
			InputStream input = new FileInputStream(file);
			value = readValueFromDisk(key, input);
			input.close();
		}
		return value;
	}
	
	public boolean isExist(KeyT key) {
		File file = getFileForKey(key);
		return file.exists();
	}

	public boolean clearOne(KeyT key) {
		File file = getFileForKey(key);
		if (!file.exists()) {
			// A missing entry counts as already cleared.
			return true;
		} else {
			return file.delete();
		}
	}

	public boolean clearAll() {
		boolean succeed = true;
		if (mCacheDir != null) {
			File[] files = mCacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					// One failed delete makes the result false, but the loop still tries every
					// remaining file.
					succeed = file.delete() ? succeed : false;
				}
			}
		}
		return succeed;
	}

	/**
	 * The caller opens the file stream and closes it after this returns.
	 */
	protected abstract void writeValueToDisk(KeyT key, ValT value, OutputStream output);
	protected abstract ValT readValueFromDisk(KeyT key, InputStream input);
}
