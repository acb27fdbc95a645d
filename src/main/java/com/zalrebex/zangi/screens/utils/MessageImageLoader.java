package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StickerManager2;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.File;

/**
 * Loads pack stickers, where StickerManager2 maps the message info to a pack name and a file
 * display name that is also used as the cache key.
 */
public class MessageImageLoader extends BaseImageLoader {

    public MessageImageLoader(Context ctx) {
        super(ctx, true, false);

        setFadeEnabled(true);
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
        String stikerUrl = msg.getMsgInfo();

        StickerManager2.StickerFileInfo fileinfo = getStickerManager().parseStickerFileName(stikerUrl);
        // The display name from getDisplayName(true) is used consistently as the file name,
        // download name and cache key; mixing it with another form would miss the cache.
        File file = getStickerManager().getStickerFile(fileinfo.getDisplayName(true), ctx);
        // an empty file counts as missing
        boolean needDownload = !file.exists() || file.length() == 0;
        if(getStickerManager().isDownloading(fileinfo.getDisplayName(true))) {
            return;
        }
        // Skips the request when the same pack and file is already waiting in the download queue,
        // so a redraw does not enqueue it twice.
        if(getStickerManager().isInDownloadQueue(fileinfo.getName() + MediaFileUtils.getDensityFolder(ctx), fileinfo.getDisplayName(true))) {
            return;
        }

        // Returns after the request; the sticker shows up on a later redisplay once the file is
        // present and not empty.
        if (needDownload) {
            getStickerManager().downloadSticker(fileinfo.getName() + MediaFileUtils.getDensityFolder(ctx), fileinfo.getDisplayName(true), msg.getMsgId());
            return;
        }

        Bitmap b = null;
        if (cache != null)
            b = cache.getBitmap(fileinfo.getDisplayName(true));

        if (b != null) {
            imageView.setImageBitmap(b);
        }
        else {
            if (shouldStartLoad(fileinfo.getDisplayName(true), imageView, defRes)) {
                BitmapLoadTask task = new BitmapLoadTask(imageView, defRes);

                imageView.setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                // decodeBitmap takes this display name and resolves it through getStickerFile.
                task.executeOnExecutor(MainApplication.Companion.getExecutor(), fileinfo.getDisplayName(true));
            }
        }

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // The file has a nonzero length at this point, but the header may still be unreadable,
        // which gives a height of 0.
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

        imageView.setImageResource(defRes);

        ZangiMessage msg = (ZangiMessage) obj;
        // Kept as Object and turned into a string for the StickerManager2 lookup.
        Object key = msg.getMsgInfo();

        StickerManager2.StickerFileInfo fileinfo = getStickerManager().parseStickerFileName(key.toString());
        File file = getStickerManager().getStickerFile(fileinfo.getDisplayName(true), ctx);
        // an empty file counts as missing
        boolean needDownload = !file.exists() || file.length() == 0;

        if(getStickerManager().isDownloading(fileinfo.getDisplayName(true))) {
            return null;
        }
        if(getStickerManager().isInDownloadQueue(fileinfo.getName() + MediaFileUtils.getDensityFolder(ctx), fileinfo.getDisplayName(true))) {
            return null;
        }

        if (needDownload) {
            getStickerManager().downloadSticker(fileinfo.getName() + MediaFileUtils.getDensityFolder(ctx), fileinfo.getDisplayName(true), msg.getMsgId());
            return null;
        }

        Bitmap b = null;
        if (cache != null) {
            b = cache.getBitmap(fileinfo.getDisplayName(true));
        }

        if (b != null) {
            imageView.setImageBitmap(b);
        }
        else {
            if (shouldStartLoad(fileinfo.getDisplayName(true), imageView, defRes)) {
                BitmapLoadTask task = new BitmapLoadTask(imageView, defRes);

                imageView.setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                task.executeOnExecutor(MainApplication.Companion.getExecutor(), fileinfo.getDisplayName(true));
            }
        }

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        return getFileOptions(file);
    }

    @Override
    public void loadImage(Object obj, View imageView, int defRes) {
        if (obj == null) {
            if (loadingBitmap != null) {
                if (imageView instanceof ImageView)
                    ((ImageView) imageView).setImageBitmap(loadingBitmap);
                else ((ReplyImageView) imageView).setBitmapToView(loadingBitmap);
            } else {
                if (imageView instanceof ImageView)
                    ((ImageView) imageView).setImageResource(defRes);
                else ((ReplyImageView) imageView).setBitmapToView(null);
            }
            return;
        }

        imageView.getLayoutParams().height = getResourceHeight(defRes);
        boolean isImageView = imageView instanceof ImageView;
        if (isImageView)
            ((ImageView) imageView).setImageResource(defRes);
        else ((ReplyImageView)imageView).setBitmapToView(null);

        ZangiMessage msg = (ZangiMessage) obj;
        Object key = msg.getMsgInfo();

        StickerManager2.StickerFileInfo fileinfo = getStickerManager().parseStickerFileName(key.toString());
        File file = getStickerManager().getStickerFile(fileinfo.getDisplayName(true), ctx);

        if(getStickerManager().isDownloading(fileinfo.getDisplayName(true))) {
            return;
        }
        // This path checks only existence, so an existing empty file goes on to the decode step
        // instead of being downloaded again.
        if (!file.exists()) {
            getStickerManager().downloadSticker(fileinfo.getName() + MediaFileUtils.getDensityFolder(ctx), fileinfo.getDisplayName(true), msg.getMsgId());
            return;
        }

        Bitmap b = null;
        if (cache != null) {
            b = cache.getBitmap(fileinfo.getDisplayName(true));
        }

        if (b != null) {
            if (isImageView)
                ((ImageView) imageView).setImageBitmap(b);
            else {
               ((ReplyImageView) imageView).setBitmapToView(b);
            }
        } else {
            if (shouldStartLoad(fileinfo.getDisplayName(true), imageView, defRes)) {
                // A ReplyImageView never gets an async task; it is cleared and filled only from
                // the cache.
                if(isImageView) {
                    BitmapLoadTask task = new BitmapLoadTask((ImageView) imageView, defRes);

                    ((ImageView) imageView).setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                    task.executeOnExecutor(MainApplication.Companion.getExecutor(), fileinfo.getDisplayName(true));
                }
                else{
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
        }
        // Replaces the placeholder height from getResourceHeight with the sticker's own pixel
        // height.
        imageView.getLayoutParams().height = getFileHeight(file);
    }

    /**
     * Works like displayImage without touching layout height, and returns bounds or null on an
     * early exit.
     */
    public BitmapFactory.Options showImageOptions(Object obj, View imageView, int defRes){
        if (obj == null) {
            if (loadingBitmap != null) {
                if (imageView instanceof ImageView)
                    ((ImageView) imageView).setImageBitmap(loadingBitmap);
                else ((ReplyImageView) imageView).setBitmapToView(loadingBitmap);
            } else {
                if (imageView instanceof ImageView)
                    ((ImageView) imageView).setImageResource(defRes);
                else ((ReplyImageView) imageView).setBitmapToView(null);
            }
            return null;
        }

        boolean isImageView = imageView instanceof ImageView;
        if (isImageView)
            ((ImageView) imageView).setImageResource(defRes);
        else ((ReplyImageView)imageView).setBitmapToView(null);

        ZangiMessage msg = (ZangiMessage) obj;
        Object key = msg.getMsgInfo();

        StickerManager2.StickerFileInfo fileinfo = getStickerManager().parseStickerFileName(key.toString());
        File file = getStickerManager().getStickerFile(fileinfo.getDisplayName(true), ctx);

        if(getStickerManager().isDownloading(fileinfo.getDisplayName(true))) {
            return null;
        }
        if (!file.exists()) {
            getStickerManager().downloadSticker(fileinfo.getName() + MediaFileUtils.getDensityFolder(ctx), fileinfo.getDisplayName(true), msg.getMsgId());
            return null;
        }

        Bitmap b = null;
        if (cache != null) {
            b = cache.getBitmap(fileinfo.getDisplayName(true));
        }

        if (b != null) {
            if (isImageView)
                ((ImageView) imageView).setImageBitmap(b);
            else ((ReplyImageView) imageView).setBitmapToView(b);
        } else {
            if (shouldStartLoad(fileinfo.getDisplayName(true), imageView, defRes)) {
                if(isImageView) {
                    BitmapLoadTask task = new BitmapLoadTask((ImageView) imageView, defRes);

                    ((ImageView) imageView).setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));

                    task.executeOnExecutor(MainApplication.Companion.getExecutor(), fileinfo.getDisplayName(true));
                }
                else{
                ((ReplyImageView)imageView).setBitmapToView(null);
                }
            }
        }
        return getFileOptions(file);
    }

    @Override
    protected Bitmap decodeBitmap(Object obj) {
        // Here the key is already the full display name, so no extension is added, unlike
        // StickerImageLoader.
        File f = getStickerManager().getStickerFile(obj.toString(), ctx);
        if (f == null)
            return null;
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    public int getResourceHeight(int id){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), id, options);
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
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }

    public BitmapFactory.Options getFileOptions(File file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }
}
