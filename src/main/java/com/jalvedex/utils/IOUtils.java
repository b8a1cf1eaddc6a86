/*
 * Static helpers for reading and writing streams and files, hashing, and a reversible string
 * encoding. The line, map and byte readers build on dataFromStream or linesFromStream, and both
 * file writers end in writeStreamToFile; all of them close the stream they are given, even on
 * failure, so the caller hands that stream over. I/O failures are logged and turned into null or
 * false rather than thrown. encrypt and decrypt share CIPHER_KEY and B64_FLAGS, so text decodes
 * only with the same key and flags it was encoded with.
 */
package com.jalvedex.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class IOUtils {
	// shared with the game server: UTF-8 bytes XOR this key, then URL-safe Base64 without padding
	private static final byte[] CIPHER_KEY = LangUtils.getBytes("jalvedex-social-150");
	/**
	 * URL_SAFE uses '-' and '_' in place of '+' and '/', NO_PADDING drops the trailing '=', and
	 * NO_WRAP keeps the output on one line; decrypt must decode with exactly these flags.
	 */
	private static final int B64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	private IOUtils() {}

	/** Reads key=value lines (blank lines and lines starting with '#' skipped) into into, or a new map. */
	public static Map<String, String> mapFromStream(InputStream is, Map<String, String> into) {
		// A map passed in as into is filled in place, so later lines overwrite earlier lines and
		// any entries already there with the same key.
		Map<String, String> m = into == null ? new HashMap<String, String>() : into;
		for (String line : linesFromStream(is, null)) {
			// The line is already trimmed, so charAt(0) is its first non-blank char. For "name =
			// a=b" the first '=' splits it into key "name" and value "a=b". A line such as "=x" is
			// skipped, because i must be above 0.
			int i = line.indexOf('=');
			if (i > 0 && line.charAt(0) != '#') m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return m;
	}

	/** Adds the stream's non-blank, trimmed lines to into (a new list when null) and closes the stream. */
	public static Collection<String> linesFromStream(InputStream is, Collection<String> into) {
		Collection<String> lines = into == null ? new ArrayList<String>() : into;
		// A null stream returns the given collection unchanged, or an empty new list.
		if (is == null) return lines;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, LangUtils.UTF8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) lines.add(line);
			}
		} catch (IOException e) {
			LogUtils.w(e, "failed to read lines");
		} finally {
			close(reader);
			close(is);
		}
		return lines;
	}

	public static byte[] dataFromStream(InputStream is) {
		if (is == null) return null;
		try {
			// available() is only an estimate and is used here as an initial capacity of at least
			// 1024 bytes. The buffer grows as copy writes past it.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(is.available(), 1024));
			copy(is, out);
			return out.toByteArray();
		} catch (IOException e) {
			LogUtils.w(e, "failed to read stream");
			return null;
		} finally {
			close(is);
		}
	}

	public static byte[] dataFromFile(File file) {
		if (file == null || !file.isFile()) return null;
		try {
			// The FileInputStream constructor throws FileNotFoundException, an IOException, when
			// the file cannot be opened. Once it is built, dataFromStream owns and closes it.
			return dataFromStream(new FileInputStream(file));
		} catch (IOException e) {
			LogUtils.w(e, "failed to read %s", file);
			return null;
		}
	}

	public static String stringFromStream(InputStream is) {
		return LangUtils.utf8String(dataFromStream(is), null);
	}

	public static boolean writeBytesToFile(File file, byte[] data) {
		// Null data returns false without creating or truncating the file.
		return data != null && writeStreamToFile(file, new ByteArrayInputStream(data));
	}

	/** Copies the stream into file and closes the stream. */
	public static boolean writeStreamToFile(File file, InputStream is) {
		if (file == null || is == null) return false;
		OutputStream out = null;
		try {
			// The result of mkdirs is ignored here. A parent folder that could not be made shows
			// up as the FileOutputStream's IOException instead.
			mkdirs(file);
			out = new FileOutputStream(file);
			copy(is, out);
			return true;
		} catch (IOException e) {
			LogUtils.w(e, "failed to write %s", file);
			return false;
		} finally {
			close(out);
			close(is);
		}
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read returns -1. It closes neither stream; the callers do
		// that.
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
	}

	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) return false;
		// File.delete fails on a non-empty directory, so its contents go first. deleteFile and
		// clearDir call each other to walk down the whole tree.
		if (file.isDirectory()) clearDir(file);
		return file.delete();
	}

	/** Makes the parent folders of file. */
	public static boolean mkdirs(File file) {
		File parent = file == null ? null : file.getParentFile();
		// True when there is no parent (a bare relative name), when the parent already exists, or
		// when mkdirs made it.
		return parent == null || parent.isDirectory() || parent.mkdirs();
	}

	public static boolean exist(File file) {
		return file != null && file.exists();
	}

	/** Deletes everything inside dir, keeping dir itself. */
	public static boolean clearDir(File dir) {
		// listFiles gives null when dir is not a directory or cannot be read, so this returns
		// false.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return false;
		boolean ok = true;
		// &= keeps going after a failure, so every entry is tried, and the result is false if any
		// one failed.
		for (File f : files) ok &= deleteFile(f);
		return ok;
	}

	public static String md5(String s) {
		return s == null ? null : md5(LangUtils.getBytes(s));
	}

	public static String md5(byte[] data) {
		if (data == null) return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder b = new StringBuilder(32);
			// Each byte becomes two lowercase hex digits, high nibble first. The 0xf mask removes
			// sign extension, so byte -1 gives "ff". The result always has 32 chars.
			for (byte d : digest) b.append(Character.forDigit((d >> 4) & 0xf, 16)).append(Character.forDigit(d & 0xf, 16));
			return b.toString();
		} catch (Exception e) {
			LogUtils.e(e, "md5 failed");
			return null;
		}
	}

	public static String encrypt(String s) {
		if (s == null) return null;
		return Base64.encodeToString(xor(LangUtils.getBytes(s)), B64_FLAGS);
	}

	/** The reverse of encrypt; null for text that encrypt cannot have made. */
	public static String decrypt(String s) {
		if (s == null) return null;
		try {
			// Base64.decode throws IllegalArgumentException on bad input; the catch below turns
			// that into null.
			byte[] data = xor(Base64.decode(s.trim(), B64_FLAGS));
			// With REPORT, the decoder throws on bytes that are not valid UTF-8 instead of putting
			// in U+FFFD. A wrong key or damaged text therefore gives null rather than garbled
			// text.
			return LangUtils.UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		} catch (Exception e) {
			LogUtils.w("failed to decrypt %s", s);
			return null;
		}
	}

	private static byte[] xor(byte[] data) {
		// XORs in place and reuses the key cyclically: byte i uses key byte i mod key length.
		// Applying it twice with the same key gives back the input, which is why encrypt and
		// decrypt both call it.
		for (int i = 0; i < data.length; i++) data[i] ^= CIPHER_KEY[i % CIPHER_KEY.length];
		return data;
	}

	public static String decodeData(byte[] data, String charset) {
		if (data == null) return null;
		try {
			// An unknown charset name throws UnsupportedEncodingException, which is caught and
			// returns null.
			return new String(data, charset);
		} catch (Exception e) {
			LogUtils.w(e, "failed to decode data as %s", charset);
			return null;
		}
	}

	/**
	 * Swallows IOException, so it can be called in finally blocks without hiding the exception
	 * that got there first.
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
