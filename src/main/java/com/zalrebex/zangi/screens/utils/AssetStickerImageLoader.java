package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.util.MediaFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/**
 * Loads built-in stickers packaged as app assets, with a density-specific folder chosen by
 * MediaFileUtils.
 */
public class AssetStickerImageLoader extends BaseImageLoader {
	
	/**
	 * Built lazily on first use and kept for the lifetime of the loader.
	 */
	private TreeMap<String, String> stickerIdMap = null;

	public AssetStickerImageLoader(Context ctx) {
		super(ctx, true, false);

		setFadeEnabled(true);
	}

	/**
	 * Maps a sticker word to its id string; the TreeMap orders entries by key, with uppercase
	 * before lowercase.
	 */
	public TreeMap<String, String> getStickerIds() {
		if (stickerIdMap == null) {
			stickerIdMap = new TreeMap<String, String>();
			stickerIdMap.put("yes","1000_1002");
			stickerIdMap.put("zangi","1000_1004");
			
			stickerIdMap.put("no","1000_1003");
			
			stickerIdMap.put("sheep","1000_1036");
			stickerIdMap.put("worm_apple","1000_1011");
			
			stickerIdMap.put("scul","1000_1013");
			stickerIdMap.put("cat","1000_1042");
			stickerIdMap.put("cactoos","1000_1005");
			stickerIdMap.put("iceman","1000_1037");
			
			stickerIdMap.put("ok","1000_1000");
			stickerIdMap.put("hahaha","1000_1030");
			
			stickerIdMap.put("wtf","1000_1024");
			stickerIdMap.put("wow","1000_1001");
			stickerIdMap.put("great","1000_1023");
			
			stickerIdMap.put("of","1000_1010");
			stickerIdMap.put("crash","1000_1031");
			
			stickerIdMap.put("hello","1000_1014");
			stickerIdMap.put("bye","1000_1015");
			
			stickerIdMap.put("thanku","1000_1007");
			stickerIdMap.put("callme","1000_1012");
			// Both spellings map to the same id, so either one resolves to this sticker.
			stickerIdMap.put("callMe","1000_1012");
			stickerIdMap.put("beer","1000_1039");
			
			stickerIdMap.put("lips","1000_1018");
			stickerIdMap.put("hearts","1000_1008");
			stickerIdMap.put("box","1000_1026");
			stickerIdMap.put("flower_stik","1000_1044");
			
			stickerIdMap.put("clock","1000_1029");
			stickerIdMap.put("cup","1000_1028");
		}
		return stickerIdMap;
	}

	@Override
	protected Bitmap decodeBitmap(Object obj) {
		// The asset path is the density folder, a slash, the key and ".png".
		String path = MediaFileUtils.getStickerFolderName(ctx) + "/" + obj.toString() + ".png";
		InputStream input = null;
		try {
			input = MainApplication.Companion.getMainContext().getAssets().open(path);
		} catch (IOException e) {
			// On a missing asset the stream stays null and decodeStream returns null, so the cache
			// gets no bitmap.
			e.printStackTrace();
		}
		// The asset stream is not closed after decoding.
		return BitmapFactory.decodeStream(input);
	}

	public int getImageHeight(Object obj){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String path = MediaFileUtils.getStickerFolderName(ctx) + "/" + obj.toString() + ".png";
		InputStream input = null;
		try {
			input = MainApplication.Companion.getMainContext().getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the asset could not be opened, outHeight stays 0.
		BitmapFactory.decodeStream(input, null, options);
		return options.outHeight;
	}

	public BitmapFactory.Options getImageOptions(Object obj){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String path = MediaFileUtils.getStickerFolderName(ctx) + "/" + obj.toString() + ".png";
		InputStream input = null;
		try {
			input = MainApplication.Companion.getMainContext().getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapFactory.decodeStream(input, null, options);
		return options;
	}
}
