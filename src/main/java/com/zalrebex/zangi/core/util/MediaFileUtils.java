package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatDataService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files and images of the app's storage: directories, sizes, file kinds, bitmap decoding, scaling,
 * cropping and saving, and opening a file in another app.
 */
public final class MediaFileUtils {

    private static final String TAG = MediaFileUtils.class.getSimpleName();

    /** Largest bitmap side decoded for display. */
    public static final int maxTextureSize = 2048;
    /** Side of the small thumbnails of the image editor, in pixels. */
    public static final int thumbnailSizeSmall = 200;

    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "amr", "flac", "3gp");
    private static final List<String> VIDEO = Arrays.asList("mp4", "mov", "avi", "mkv", "webm");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> DOCUMENT = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf");

    private MediaFileUtils() {
    }

    // ---- storage

    /** Creates the app's storage directories; false when external storage can't be written. */
    public static boolean initStorageDirectories() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        String[] dirs = {ChatDataService.tempDir, ChatDataService.filesDir, ChatDataService.hiddenFilesDir,
                ChatDataService.stickersDir, ChatDataService.animationsDir, ChatDataService.audioRecordDir,
                ChatDataService.linkThumbDir, ChatDataService.profilePictureDir, ChatDataService.groupChatDir,
                ChatDataService.imagesDir, ChatDataService.backgroundsDir, getAutoSaveDirectory()};
        boolean ok = true;
        for (String dir : dirs) {
            File f = new File(dir);
            ok &= f.isDirectory() || f.mkdirs();
        }
        return ok;
    }

    /** Where received images and videos are saved, with a trailing slash. */
    public static String getAutoSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + AppConstants.appFolderName + "/";
    }

    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /** True when less than 10 MB is left. */
    public static boolean isStorageFull() {
        return getAvailableStorageBytes() < 10L * 1024 * 1024;
    }

    /** Creates an empty file of that name in the hidden or the plain files directory. */
    public static File createEmptyFile(String name, boolean hidden) throws IOException {
        File file = new File((hidden ? ChatDataService.hiddenFilesDir : ChatDataService.filesDir) + name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        file.createNewFile();
        return file;
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** The files directly inside a directory, sorted by name; empty when there are none. */
    public static List<File> listFiles2(String path) {
        List<File> result = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            Arrays.sort(files);
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    public static String readFileText(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
            return null;
        }
        return sb.toString();
    }

    /** Unpacks a zip archive into a directory; entries reaching outside it are refused. */
    public static boolean unzipArchive(String zipPath, String outputDir) {
        File out = new File(outputDir);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            String root = out.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(out, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(target)) {
                    int n;
                    while ((n = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
            return false;
        }
    }

    /** The stored GIF of a message or GIF id, or null when it is not on the device. */
    public static File getGifFile(String id) {
        if (id == null) {
            return null;
        }
        File file = new File(Giphy.Companion.gifPath(id));
        return file.exists() ? file : null;
    }

    public static File getFileByRemotePath(String remotePath) {
        return getGifFile(remotePath);
    }

    // ---- sizes and kinds

    /** A size for people: "512 B", "1.5 KB", "2.0 MB"; si uses 1000 instead of 1024. */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(unit));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /** A duration in ms as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** How a file with this extension is shown; UNKNOWN for no extension. */
    public static FileExtensionType getFileExtensionType(String extension) {
        if (extension == null || extension.isEmpty()) {
            return FileExtensionType.UNKNOWN;
        }
        String ext = extension.toLowerCase(Locale.ROOT);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        if (AUDIO.contains(ext)) return FileExtensionType.AUDIO;
        if (VIDEO.contains(ext)) return FileExtensionType.VIDEO;
        if (IMAGE.contains(ext)) return FileExtensionType.IMAGE;
        if (DOCUMENT.contains(ext)) return FileExtensionType.DOCUMENT;
        return FileExtensionType.UNSUPPORTED_DOCUMENT;
    }

    public static FileExtensionType getExtensionType(String extension) {
        return getFileExtensionType(extension);
    }

    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /** Eastern Arabic and Persian digits turned into 0-9; other characters stay. */
    public static String convertArabicDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') {
                sb.append((char) ('0' + (c - '\u0660')));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                sb.append((char) ('0' + (c - '\u06F0')));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- screen

    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** Width of an image bubble: two thirds of the narrower screen side. */
    public static int getChatImageWidth() {
        int[] size = getScreenSize(MainApplication.Companion.getAppContext());
        return Math.min(size[0], size[1]) * 2 / 3;
    }

    /** The resource density folder of the screen, with a leading slash, e.g. "/xhdpi". */
    public static String getDensityFolder(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "/mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "/hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "/xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "/xxhdpi";
        return "/xxxhdpi";
    }

    /** The assets folder of the built-in stickers for the screen density, e.g. "stickers/xhdpi". */
    public static String getStickerFolderName(Context context) {
        return "stickers" + getDensityFolder(context);
    }

    // ---- bitmaps

    /** 0 portrait, 1 landscape, 2 square, -1 without a bitmap. */
    public static int getBitmapOrientation(Bitmap bitmap) {
        if (bitmap == null) {
            return -1;
        }
        if (bitmap.getHeight() > bitmap.getWidth()) return 0;
        if (bitmap.getWidth() > bitmap.getHeight()) return 1;
        return 2;
    }

    /** The largest power of two that keeps the decoded size at least the requested one. */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static BitmapFactory.Options getImageOptions(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Can't open " + uri);
            }
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    /** Decodes a file no smaller than the given size, downsampled by a power of two. */
    public static Bitmap decodeFileSampled(String path, int reqHeight, int reqWidth) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes a file downsampled for the given width (0: for the largest texture), turned upright by its EXIF orientation. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth) {
        int width = reqWidth > 0 ? reqWidth : maxTextureSize;
        Bitmap bitmap = decodeFileSampled(path, 1, width);
        return rotateBitmap(bitmap, getExifOrientation(path));
    }

    /** Decodes a file and scales it so that its larger side is at most maxSize. */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) throws IOException {
        return scaleBitmapToMax(decodeSampledBitmap(path, maxSize), maxSize, null);
    }

    /** The bitmap scaled down so that its larger side is at most maxSize; smaller ones stay. */
    public static Bitmap scaleBitmapToMax(Bitmap bitmap, int maxSize, Context context) {
        if (bitmap == null || maxSize <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int larger = Math.max(w, h);
        if (larger <= maxSize) {
            return bitmap;
        }
        float scale = maxSize / (float) larger;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    /** The bitmap scaled into maxWidth x maxHeight and centred on a frame of that size filled with color. */
    public static Bitmap fitToFrame(Bitmap bitmap, int maxWidth, int maxHeight, int color) {
        if (bitmap == null) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(color);
        float scale = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale), h = Math.round(bitmap.getHeight() * scale);
        int left = (maxWidth - w) / 2, top = (maxHeight - h) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return frame;
    }

    /** The EXIF rotation of an image file in degrees; 0 when it has none or can't be read. */
    public static int getExifOrientation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The centre square of the bitmap cut to a circle, inside a border of that many pixels. */
    public static Bitmap cropCircle(Bitmap bitmap, int border) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - border, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /** The centre square of the bitmap with rounded corners (a tenth of its side). */
    public static Bitmap cropSquareRounded(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 10f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /** Writes the bitmap as JPEG, making the directories on the way. */
    public static void saveBitmapFile(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("No bitmap for " + path);
        }
        if (!writeBitmapToFile(path, bitmap, false)) {
            throw new IOException("Can't write " + path);
        }
    }

    /** Writes the bitmap as PNG or JPEG; false when it can't. */
    public static boolean writeBitmapToFile(String path, Bitmap bitmap, boolean png) {
        if (path == null || bitmap == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 85, os);
        } catch (IOException e) {
            AppLogger.logError(TAG, e.getMessage());
            return false;
        }
    }

    public static boolean saveBitmapToStorage(String path, Bitmap bitmap, boolean png) {
        return writeBitmapToFile(path, bitmap, png);
    }

    /** Copies an image into dir as name.png; false when the source can't be decoded. */
    public static boolean copyImageAsPng(String sourcePath, String dir, String name) {
        Bitmap bitmap = sourcePath == null ? null : BitmapFactory.decodeFile(sourcePath);
        return bitmap != null && writeBitmapToFile(dir + "/" + name + ".png", bitmap, true);
    }

    /** Writes the message's image, sized for a chat bubble, as JPEG to baseDir + name. */
    public static boolean compressMessageImage(Context context, ZangiMessage message, String name) throws IOException {
        Bitmap bitmap = decodeSampledBitmap(message.getFilePath(), maxTextureSize);
        if (bitmap == null) {
            return false;
        }
        saveBitmapFile(ChatDataService.baseDir + name, scaleBitmapToMax(bitmap, maxTextureSize, context));
        return true;
    }

    /**
     * A small JPEG preview of the message's image or its stored thumbnail, Base64 encoded; null without one.
     * A document or audio file has no preview: its file info (the message's msgInfo) goes instead.
     */
    public static String getBase64Thumbnail(ZangiMessage message) {
        if (message.getMsgType() == ZangiMessage.MessageType.FILE || message.getMsgType() == ZangiMessage.MessageType.VOICE) {
            return message.getMsgInfo();
        }
        String path = new File(message.getThumbPath()).exists() ? message.getThumbPath() : message.getFilePath();
        Bitmap bitmap = scaleBitmapToMax(decodeSampledBitmap(path, 100), 100, null);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    // ---- opening files

    /** Lets the user pick an app that opens the file; does nothing when none can. */
    public static void openFileWithChooser(String path, String extension, Activity activity) {
        if (path == null || activity == null) {
            return;
        }
        String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.pcglobalco.bingotelapp.provider", new File(path)), mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /** Opens a received file by the type its file info names. */
    public static void openFileInfo(String path, ZangiFileInfo info, Activity activity) {
        openFileWithChooser(path, info == null ? null : info.getFileType(), activity);
    }
}
