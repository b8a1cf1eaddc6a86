/*
 * Wraps either an Android asset name or a filesystem File behind one API, with the choice fixed by
 * the constructor through the asset flag. Each operation branches on that flag: opening streams,
 * length and existence checks, directory listing, and handing data to MediaPlayer, SoundPool or
 * BitmapFactory. writeData, remove, move and mkdir act only on files and return false for assets.
 * Bitmaps are decoded from the whole stream contents, and a leading three-byte PPY header is
 * skipped when present.
 */
package com.jalvedex.game.utils;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.game.GameCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CacheFileDescriptor
{
	@NonNull
	public static CacheFileDescriptor fromPriaContentUrl(@NonNull String url) {
		if(url.startsWith(GameConstants.CONTENT_WEB_BUNDLE_PREFIX))
			return new CacheFileDescriptor(url.substring(GameConstants.CONTENT_WEB_BUNDLE_PREFIX.length()));
		else 
			return new CacheFileDescriptor(EngineManager.getGameCache().getRelativeFile(url.substring(GameConstants.CONTENT_WEB_CACHE_PREFIX.length())));
		
	}
	/**
	 * Selects which of assetName or file is meaningful; the other field stays null.
	 */
	private boolean asset;
	private String assetName;
	private File file;
	public CacheFileDescriptor(String asset_name) {
		assetName = asset_name;
		asset = true;
	}
	public CacheFileDescriptor(File _file) {
		file = _file;
		asset = false;
	}
	public CacheFileDescriptor(File dir, String name) {
		file = new File(dir, name);
		asset = false;
	}
	@CheckForNull
	private  InputStream openAssetInput()
	{
		InputStream inputStream = null;
		if(asset && assetName != null) {
			try {
				inputStream = EngineManager.getAssets().open(assetName);
			} catch (IOException e) {
				LogUtils.w(e, "Failed to openAssetInput %s", assetName);
			}

		} else {
			LogUtils.w("not an asset fd");
		}
		return inputStream;
	}
	@CheckForNull
	private  InputStream openFileInput()
	{
		InputStream input = null;
		if(!asset && file != null) {
			try {
				IOUtils.mkdirs(file);
				input = new FileInputStream(file);
			} catch(FileNotFoundException exp) {
				LogUtils.w(exp, "failed to open input");
			}
		} else {
			LogUtils.w("not a valid file fd");
		}
		return input;
	}
	@CheckForNull
	public  InputStream openInput(){
		return asset? openAssetInput() : openFileInput();
	}
	public boolean exist(GameCache gamecache)
	{
		return asset? gamecache.isInAssets(assetName): file.exists();
	}
	/**
	 * Returns 1 or 0 rather than a boolean, and always 0 for assets.
	 */
	public int isDirectory() {
		return asset == false && file.isDirectory()?1:0;
	}
	public int assetLength()
	{
		if(asset && assetName != null) {
			AssetFileDescriptor fd = null;
			try {
				fd = EngineManager.getAssets().openFd(assetName);
				// The asset length is narrowed to int; -1 means this is not an asset or the asset
				// could not be opened.
				return (int)fd.getLength();
			} catch (Exception exp) {
				LogUtils.e(exp, "Failed to get assetLength %s", assetName);
			} finally {
				if(fd != null) try {fd.close();} catch (IOException e) {LogUtils.w(e, "Failed to close fd");}

			}
		}
		return -1;
	}
	public int length(){
		// -1 signals a missing file or an asset whose length cannot be read.
		return asset? assetLength(): file.exists()? (int)file.length():-1;
	}

	public boolean writeData(byte[] data)
	{
		boolean ret = false;
		if(!asset) {
			// The file is created first if absent; a failed creation returns false before any
			// bytes are written.
			if(!file.exists()) {
				try{
					if(!file.createNewFile())
						return false;
				}catch(IOException ex) {
					LogUtils.e("create new file %s failed", file.getAbsolutePath());
					return false;
				}			
			} 
			ret = IOUtils.writeBytesToFile(file, data);
		}
		return ret;
	}
	
	public boolean remove() {
		return asset? false:file.delete();
	}
	public static boolean move(CacheFileDescriptor from, CacheFileDescriptor to) {
		// Renames only between two file descriptors, and never over a target that already exists.
		if(!from.asset && !to.asset && !to.file.exists())
		{
			return from.file.renameTo(to.file);
		} else {
			return false;
		}
	}
	public static boolean copy(CacheFileDescriptor from, CacheFileDescriptor to) {
		if(!to.asset) {
			// The source may be an asset or a file; its whole content is read into memory and then
			// written to the target.
			byte[] data = IOUtils.dataFromStream(from.openInput());
			return to.writeData(data);
		} else {
			return false;
		}
	}
	public  boolean mkdir(int mk_parent)
	{
		if(asset == false && !file.exists()) {
			// A mk_parent above zero also creates missing parent directories; an existing path
			// returns false.
			return mk_parent > 0? file.mkdirs():file.mkdir();
		}
		return false;
	}
	/**
	 * Children come back as new descriptors of the same kind. Asset child names are joined with a
	 * slash unless this asset name is empty, as at the asset root, and an unlistable asset yields
	 * an empty vector.
	 */
	public Vector subFiles()
	{
		String[] names;
		Vector ret = new Vector();
		if(asset == false) {
			names = file.list();
			if(names != null) {
				for (int i = 0; i < names.length; i++) {
					ret.add(new CacheFileDescriptor(file, names[i]));
				}
			}
		} else {
			try {
				names = EngineManager.getAssets().list(assetName);
				if(names != null) {
					for (int i = 0; i < names.length; i++){
						ret.add(new CacheFileDescriptor(assetName.length() > 0 ? assetName + "/" + names[i] : names[i]));
					}
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}
	/**
	 * @param player
	 * @return true on succ
	 */
	public boolean setMediaDataSource(MediaPlayer player)
	{
		if(!asset) {
			boolean succ = true;
			InputStream input = openInput();
			if(input != null) {
				try {
					// The file stream is cast to FileInputStream to reach its descriptor, and the
					// stream is closed in finally once setDataSource has returned.
					player.setDataSource(((FileInputStream)input).getFD());
				} catch (IllegalArgumentException e) {
					LogUtils.e("failed to set media player data source");
					succ = false;
				} catch (IllegalStateException e) {
					LogUtils.e("failed to set media player data source");
					succ = false;
				} catch(Exception exp) {
					LogUtils.e("failed to set media player data source");
					succ = false;
				} finally {
					IOUtils.close(input);
				}
			} else {
				succ = false;
			}
			return succ;
		} else {
			boolean succ = true;
			AssetFileDescriptor fd = null;
			try{
				fd = EngineManager.getAssets().openFd(assetName);
				// An asset passes its descriptor together with a start offset and length, because
				// an asset's bytes sit inside the packaged application file.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} catch (Exception exp) {
				LogUtils.e(exp, "Failed to get asset filedescriptor %s", assetName);
				succ = false;

			} finally {
				if(fd != null) try {fd.close();} catch (IOException e) {LogUtils.w(e, "Failed to close fd");}
			}
			return succ;
		}		
	}
	public int loadSound(SoundPool pool, int priority)
	{
		if(!asset) {
			int soundId = 0;
			try{
				// Files load by absolute path; any failure leaves the sound id at 0, as in the
				// asset branch.
				soundId = pool.load(file.getAbsolutePath(), priority);
			} catch(Exception exp) {
				LogUtils.e("Failed to load file :%s", file.getAbsoluteFile());
			}
			return soundId;
		}
		else {
			AssetFileDescriptor fd = null;
			int ret = 0;
			try{
				fd = EngineManager.getAssets().openFd(assetName);
				ret = pool.load(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), priority);
			} catch (Exception exp) {
				LogUtils.e(exp, "Failed to get asset filedescriptor %s", assetName);
			} finally {
				if(fd != null) try {fd.close();} catch (IOException e) {LogUtils.w(e, "Failed to close fd");}

			}
			return ret;
		}
	}
	public boolean isAsset()
	{
		return asset;
	}
	/**
	 * Returns null when the file stream or the asset cannot be opened.
	 */
	public FileDescriptor getFileDescriptor()
	{
		if(!asset) {
			InputStream input = openInput();
			if(input != null) {
				try{
					FileInputStream file_input = (FileInputStream)input;
					return file_input.getFD();							
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		} else {
			AssetFileDescriptor fd = null;
			try{
				fd = EngineManager.getAssets().openFd(assetName);
				return fd.getFileDescriptor();
			} catch (Exception exp) {
				LogUtils.e(exp, "Failed to get asset filedescriptor %s", assetName);
			} finally {
				if(fd != null) try {fd.close();} catch (IOException e) {LogUtils.w(e, "Failed to close fd");}

			}
		}
		return null;
	}
	/**
	 * Shared by every instance and created lazily on the first getBitmap call with a 16 × 1024 =
	 * 16384-byte temporary decode buffer.
	 */
	private static BitmapFactory.Options global_options;
	public Bitmap getBitmap() {
		InputStream is = null;
		try {
			if(global_options == null) {
				global_options = new BitmapFactory.Options();
				global_options.inTempStorage = new byte[16 * 1024];
			}
			is = openInput();
			return getBitmapFromInputStream(is, global_options);
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.close(is);
		}
	}
	private static Bitmap getBitmapFromInputStream(InputStream is, BitmapFactory.Options options)
	{
		Bitmap ret = null;
		try {
			// available() is taken as the full length, and a single read fills the buffer.
			int length = is.available();
			byte[] myByte = new byte[length];
			is.read(myByte, 0, length);
			int offset = 0;
			// Data starting with P, P, Y has those three bytes skipped, so a 100-byte stream
			// reaches the decoder as 97 bytes from offset 3.
			if(myByte[0] == 'P' && myByte[1] == 'P' && myByte[2] == 'Y') { //papaya format
				offset = 3;
			}
			ret = BitmapFactory.decodeByteArray(myByte, offset, length - offset, options);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Bitmap bitmapFromFD(Bitmap.Config configIn)
	{
		Bitmap ret = null;
		InputStream is = null;
		try {
			BitmapFactory.Options local_options = new BitmapFactory.Options();
			local_options.inPreferredConfig = configIn;
			is = openInput();
			ret = getBitmapFromInputStream(is, local_options);

			// If the decoder did not produce the requested config and that config is not
			// ARGB_8888, the bitmap is copied into it and the original is recycled.
			if(ret.getConfig() != configIn && configIn != Bitmap.Config.ARGB_8888) {
				Bitmap out_bm = ret.copy(configIn, false);
				ret.recycle();
				ret = out_bm;
			} 
		} catch (Exception e) {
			// Any exception, including a null bitmap from a failed decode, yields null.
			return null;
		} finally {
			IOUtils.close(is);
		}
		return ret;
	}
}
