package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.File;

/**
 * Loads sticker bitmaps for messages from the default sticker pack, downloading a missing file
 * before the bitmap is decoded from disk.
 */
public class StickerImageLoader extends BaseImageLoader {
    private final String packName;

    public StickerImageLoader(Context ctx) {
        super(ctx, true);

        // Every download request from this loader goes to this pack, with the device density
        // folder appended to it.
        packName = "missdefaultstickers";
    }

    @Override
    public void loadImage(Object obj, View imageView, int defRes) {
        // With no message, show the shared loading bitmap if one exists, otherwise the default
        // resource; a ReplyImageView is cleared instead of given the resource.
        if (obj == null) {
            if (loadingBitmap != null) {
                if (imageView instanceof ImageView)
                    ((ImageView)imageView).setImageBitmap(loadingBitmap);
                else ((ReplyImageView)imageView).setBitmapToView(loadingBitmap);
            } else {
                if (imageView instanceof ImageView)
                    ((ImageView)imageView).setImageResource(defRes);
                else ((ReplyImageView)imageView).setBitmapToView(null);
            }
            return;
        }

        boolean isImageView = imageView instanceof ImageView;

        // Size the view to the placeholder resource first so the row has a height before the
        // sticker file is known; the file height replaces it at the end.
        imageView.getLayoutParams().height = getResourceHeight(defRes);

        if (isImageView)
            ((ImageView)imageView).setImageResource(defRes);
        else ((ReplyImageView)imageView).setBitmapToView(null);

        ZangiMessage msg = (ZangiMessage) obj;
        String key = msg.getMsgInfo();

        // The file name is the message info plus ".png", and decodeBitmap builds the same name
        // from the cache key.
        File file = getStickerManager().getDefaultStickerFile(msg.getMsgInfo() + ".png", ctx);
        // While this file is downloading, only the placeholder is shown, and no second download or
        // decode is started.
        if(getStickerManager().isDownloading(msg.getMsgInfo()+".png")) {
            return;
        }

        // Starting the download returns at once; the sticker is drawn on a later display call once
        // the file exists.
        if (!file.exists()) {
            getStickerManager().downloadSticker(packName + MediaFileUtils.getDensityFolder(ctx), key.toString()+".png", msg.getMsgId());
            return;
        }

        Bitmap b = null;
        if (cache != null) {
            // The cache key is the bare message info, without ".png", so it matches what
            // BitmapLoadTask passes to decodeBitmap.
            b = cache.getBitmap(key);
        }

        if (b != null) {
            if (isImageView)
				((ImageView)imageView).setImageBitmap(b);
			else {
				((ReplyImageView)imageView).setBitmapToView(b);
			}
        }
        else {
            // Only an ImageView gets an async load; a ReplyImageView with no cached bitmap keeps
            // the cleared state set above.
            if (shouldStartLoad(key, imageView, defRes) && isImageView) {
                BitmapLoadTask task = new BitmapLoadTask((ImageView)imageView, defRes);

                ((ImageView)imageView).setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                task.executeOnExecutor(MainApplication.Companion.getExecutor(), key);
            }
        }
        // This reads only the PNG header bounds, so it costs one small file read and no pixel
        // decode.
        imageView.getLayoutParams().height = getFileHeight(file);
    }

    /**
     * Works like displayImage but leaves the view height alone and returns the file's decoded
     * bounds; it returns null when there is no message, a download is running, or the file is
     * missing.
     */
    public BitmapFactory.Options showImageOptions(Object obj, View imageView, int defRes){
        if (obj == null) {
            if (loadingBitmap != null) {
                if (imageView instanceof ImageView)
                    ((ImageView)imageView).setImageBitmap(loadingBitmap);
                else ((ReplyImageView)imageView).setBitmapToView(loadingBitmap);
            } else {
                if (imageView instanceof ImageView)
                    ((ImageView)imageView).setImageResource(defRes);
                else ((ReplyImageView)imageView).setBitmapToView(null);
            }
            return null;
        }

        boolean isImageView = imageView instanceof ImageView;

        if (isImageView)
            ((ImageView)imageView).setImageResource(defRes);
        else ((ReplyImageView)imageView).setBitmapToView(null);

        ZangiMessage msg = (ZangiMessage) obj;
        String key = msg.getMsgInfo();

        File file = getStickerManager().getDefaultStickerFile(msg.getMsgInfo() + ".png", ctx);
        if(getStickerManager().isDownloading(msg.getMsgInfo()+".png")) {
            return null;
        }

        if (!file.exists()) {
            getStickerManager().downloadSticker(packName + MediaFileUtils.getDensityFolder(ctx), key.toString()+".png", msg.getMsgId());
            return null;
        }

        Bitmap b = null;
        if (cache != null) {
            b = cache.getBitmap(key);
        }

        if (b != null) {
            if (isImageView)
                ((ImageView)imageView).setImageBitmap(b);
            else {
                ((ReplyImageView)imageView).setBitmapToView(b);
            }
        }
        else {
            if (shouldStartLoad(key, imageView, defRes) && isImageView) {
                BitmapLoadTask task = new BitmapLoadTask((ImageView)imageView, defRes);

                ((ImageView)imageView).setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                task.executeOnExecutor(MainApplication.Companion.getExecutor(), key);
            }
        }

        // Only outWidth, outHeight and outMimeType are filled in, because the bounds-only decode
        // allocates no bitmap.
        return getFileOptions(file);
    }

    @Override
    public void loadImageWithProgress(ProgressBar progressBar, Object obj, ImageView imageView, int defRes) {
        if (obj == null) {
            if (loadingBitmap != null)
                imageView.setImageBitmap(loadingBitmap);
            else imageView.setImageResource(defRes);
            return;
        }

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        imageView.getLayoutParams().height = getResourceHeight(defRes);

        imageView.setImageResource(defRes);


        ZangiMessage msg = (ZangiMessage) obj;
        String key = msg.getMsgInfo();

        File file = getStickerManager().getDefaultStickerFile(msg.getMsgInfo() + ".png", ctx);
        if(getStickerManager().isDownloading(msg.getMsgInfo()+".png")) {
            return;
        }

        // A message flagged as needing a download fetches the file again even if a copy already
        // exists on disk.
        if (msg.isNeedToDownload()) {
            getStickerManager().downloadSticker(packName + MediaFileUtils.getDensityFolder(ctx), key.toString()+".png", msg.getMsgId());
            return;
        }

        if (!file.exists()) {
            getStickerManager().downloadSticker(packName + MediaFileUtils.getDensityFolder(ctx), key.toString()+".png", msg.getMsgId());
            return;
        }

        Bitmap b = null;
        if (cache != null) {
            b = cache.getBitmap(key);
        }

        if (b != null) {
            imageView.setImageBitmap(b);
        }
        else {
            if (shouldStartLoad(key, imageView, defRes)) {
                BitmapLoadTask task = new BitmapLoadTask(imageView, defRes);

                imageView.setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                task.executeOnExecutor(MainApplication.Companion.getExecutor(), key);
            }
        }

        // The progress bar is hidden as soon as the load is dispatched, not when the async decode
        // finishes.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        imageView.getLayoutParams().height = getFileHeight(file);
    }

    public BitmapFactory.Options showWithProgressOptions(ProgressBar progressBar, Object obj, ImageView imageView, int defRes){
        if (obj == null) {
            if (loadingBitmap != null)
                imageView.setImageBitmap(loadingBitmap);
            else imageView.setImageResource(defRes);
            return null;
        }

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Unlike displayWithProgress, this leaves the layout height unchanged and hands the bounds
        // to the caller.
        imageView.setImageResource(defRes);

        ZangiMessage msg = (ZangiMessage) obj;
        String key = msg.getMsgInfo();

        File file = getStickerManager().getDefaultStickerFile(msg.getMsgInfo() + ".png", ctx);
        if(getStickerManager().isDownloading(msg.getMsgInfo()+".png")) {
            return null;
        }

        if (msg.isNeedToDownload()) {
            getStickerManager().downloadSticker(packName + MediaFileUtils.getDensityFolder(ctx), key.toString()+".png", msg.getMsgId());
            return null;
        }

        if (!file.exists()) {
            getStickerManager().downloadSticker(packName + MediaFileUtils.getDensityFolder(ctx), key.toString()+".png", msg.getMsgId());
            return null;
        }

        Bitmap b = null;
        if (cache != null) {
            b = cache.getBitmap(key);
        }

        if (b != null) {
            imageView.setImageBitmap(b);
        }
        else {
            if (shouldStartLoad(key, imageView, defRes)) {
                BitmapLoadTask task = new BitmapLoadTask(imageView, defRes);

                imageView.setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                task.executeOnExecutor(MainApplication.Companion.getExecutor(), key);
            }
        }

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        return getFileOptions(file);
    }

    @Override
    protected Bitmap decodeBitmap(Object obj) {
        // The key is the message info without extension, so ".png" is added back here to match the
        // name used when downloading.
        File f = getStickerManager().getDefaultStickerFile(obj.toString() + ".png", ctx);
        if (f == null)
            return null;
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    public int getResourceHeight(int id){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: outHeight is set and no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), id, options);
        // This is the raw height scaled by resource density, not a measured view height.
        return options.outHeight;
    }

    public BitmapFactory.Options getResourceOptions(int id){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), id, options);
        return options;
    }

    public int getFileHeight(File file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // For a missing or undecodable file, outHeight stays at its default of 0.
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }

    BitmapFactory.Options getFileOptions(File file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }
}
