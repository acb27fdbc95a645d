/*
 * Fills in preview data for a link in a chat message on a background thread: page title, meta
 * description and an optional thumbnail. The thumbnail URL comes from og:image meta tags, or else
 * from the page's first img source, which is kept only if it contains "logo". Root-relative paths
 * are resolved against a base URL adjusted by getCorrectBaseUrl. The image is fitted into a
 * size-by-size square and saved as a JPEG named after the link's image name. The link is then
 * saved if already stored, and the callback receives the link and bitmap on the main thread.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sms.links.enums.MessageLinkStatus;
import com.zalrebex.zangi.core.model.sms.links.interfaces.FetchURICallback;
import com.zalrebex.zangi.core.model.sms.links.interfaces.ILinkInfoFetcher;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkInfoFetcherImpl implements ILinkInfoFetcher {
    private static LinkInfoFetcherImpl mInstance = new LinkInfoFetcherImpl();

    /**
     * Desktop browser user agent sent with the first page request only; the fallback request for
     * img tags uses Jsoup's default.
     */
    private String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";

    private LinkInfoFetcherImpl() {
    }

    public static LinkInfoFetcherImpl getInstance() {
        return mInstance;
    }

    /**
     * Returns at once and does all work on a new thread. Only a link in NEED_TO_GET_INFO is
     * fetched; any other status goes straight to the save check and a callback with a null bitmap.
     * size becomes the thumbnail's width and height, so it must be positive when an image is
     * found.
     */
    @Override
    public void FetchWebsiteDataFunction(final MessageLink link, final int size, final FetchURICallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String description = null;
                String title = null;
                Bitmap bitmap = null;
                switch (link.getURIStatus()) {
                    case NEED_TO_GET_INFO:
                        // When offline, the status is set to NEED_TO_GET_INFO so a later call
                        // retries, and title and description are set to null below.
                        if (Engine.getInstance().getServicesP().isConnected()) {
                            try {
                                Document doc = Jsoup.connect(link.getUri()).userAgent(UserAgent).get();
                                title = doc.title();
                                // Jsoup's attr on a selection gives the first match's value, or an
                                // empty string rather than null when no description tag exists.
                                description = doc.select("meta[name=description]").attr("content");
                                String imageStr = null;

                                Elements imgs = doc.select("meta[property=og:image]");
                                if (imgs != null && imgs.size() > 0) {
                                    Element element = imgs.first();
                                    imageStr = element.attr("content");
                                } else {
                                    imgs = doc.select("meta[name=og:image]");
                                    if (imgs != null && imgs.size() > 0) {
                                        Element element = imgs.first();
                                        imageStr = element.attr("content");
                                    } else {
                                        // Fetches the page a second time; the first img source is
                                        // kept only if it contains "logo", otherwise no thumbnail
                                        // is made.
                                        Document con = Jsoup.connect(link.getUri()).get();
                                        imageStr = con.select("img").attr("src");
                                        if (TextUtils.isEmpty(imageStr) || !imageStr.contains("logo")) {
                                            imageStr = null;
                                        }
                                    }

                                }
                                if (imageStr != null) {
                                    if (imageStr.startsWith("/")) {
                                        String url = link.getUri().toLowerCase();
                                        String baseUri = doc.baseUri();
                                        baseUri = getCorrectBaseUrl(url, baseUri);
                                        imageStr = new URL(new URL(baseUri), imageStr).toString();
                                    }
                                    // Replaces every occurrence of "maxresdefault.jpg" in the URL
                                    // with "default.jpg".
                                    imageStr = imageStr.replace("maxresdefault.jpg", "default.jpg");
                                    String imageUrl = imageStr;
                                    URL url = new URL(imageUrl);
                                    Bitmap bmp = null;
                                    // Only http and https URLs are opened. A failed download is
                                    // logged and an undecodable one makes decodeStream return
                                    // null; either way no thumbnail is saved, but the status still
                                    // becomes WEB_INFO_IS_READY.
                                    if (isWebUrl(url)) {
                                        try {
                                            bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                        } catch (Exception exc) {
                                            String msg = "image IOException  = " + exc.toString();
                                            AppLogger.logDebug(TAG, msg);
                                        }
                                    }
                                    // Scales so the longer side equals size, then centres it on
                                    // the square. For size 100 and a 400 by 200 image, scale is
                                    // 0.25, giving 100 by 50 drawn at left 0, top 25. The 1-pixel
                                    // minimum keeps a zero dimension from reaching
                                    // createScaledBitmap.
                                    if (bmp != null) {
                                        Boolean isSquare = (bmp.getWidth() == bmp.getHeight() ? true : false);
                                        float maxSize = size;
                                        float scale = maxSize / Math.max(bmp.getWidth(), bmp.getHeight());

                                        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                                        Canvas tempCanvas = new Canvas(bitmap);
                                        tempCanvas.drawColor(Color.WHITE);

                                        // Non-square images leave empty bands, which are filled
                                        // with the source's top-left pixel colour; square images
                                        // cover the white fill.
                                        if (!isSquare) {
                                            int backpixel = bmp.getPixel(0, 0);
                                            tempCanvas.drawColor(backpixel);
                                        }

                                        int width = Math.max(1, (int) (bmp.getWidth() * scale));
                                        int height = Math.max(1, (int) (bmp.getHeight() * scale));

                                        bmp = Bitmap.createScaledBitmap(bmp, width, height,
                                                false);
                                        // Offsets use integer division before widening to float,
                                        // so a gap of 49 gives 24.
                                        float left = (bitmap.getWidth() - bmp.getWidth()) / 2;
                                        float top = (bitmap.getHeight() - bmp.getHeight()) / 2;
                                        tempCanvas.drawBitmap(bmp, left, top, null);
                                        File myDir = new File(ChatDataService.linkThumbDir);
                                        if (!myDir.exists()) {
                                            myDir.mkdirs();
                                        }

                                        File file = new File(myDir, link.getImageName() + ".jpg");

                                        FileOutputStream fOut = new FileOutputStream(file);
                                        // Writes the padded square, not the scaled source, at JPEG
                                        // quality 85; FileOutputStream overwrites an existing file
                                        // of the same name.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                                        fOut.flush();
                                        fOut.close();
                                    }
                                    // A page without a usable image still counts as ready, so only
                                    // a failed request or no connection leaves the link to be
                                    // fetched again.
                                    link.setURIStatus(MessageLinkStatus.WEB_INFO_IS_READY);
                                } else {
                                    link.setURIStatus(MessageLinkStatus.WEB_INFO_IS_READY);
                                }

                            } catch (IOException e) {
                                // On an IOException the status stays NEED_TO_GET_INFO, but any
                                // title and description read before the failure are still set on
                                // the link below.
                                String msg = "IOException  = " + e.toString();
                                AppLogger.logDebug(TAG, msg);
                            }
                        } else {
                            link.setURIStatus(MessageLinkStatus.NEED_TO_GET_INFO);
                        }
                        // Runs on both the online and offline paths and overwrites any earlier
                        // title and description; offline, both become null.
                        link.setTitle(title);
                        link.setDescription(description);
                        break;
                    default:
                        break;
                }
                // A link with no stored entry for its URI is never passed to saveLink.
                if (Engine.getInstance().getServicesR().getMessageLink(link.getUri()) != null) {
                    Engine.getInstance().getServicesR().saveLink(link);
                }
                // The callback is posted to a Handler on the main looper and gets a null bitmap
                // whenever no thumbnail was made.
                final Bitmap finalBitmap = bitmap;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(link, finalBitmap);
                    }
                };
                mainHandler.post(myRunnable);
            }

        });
        thread.start();
    }

    private static boolean isWebUrl(URL url) {
        String protocol = url.getProtocol();
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    private String getCorrectBaseUrl(String currentBaseUrl, String baseUrlTemp) {
        if (baseUrlTemp.startsWith("https://www.")) {
            if (!currentBaseUrl.startsWith("https://www.")) {
                if (currentBaseUrl.startsWith("https://")) {
                    currentBaseUrl = currentBaseUrl.replace("https://", "https://www.");
                } else if (currentBaseUrl.startsWith("www.")) {
                    currentBaseUrl = "https://" + currentBaseUrl;
                } else if (currentBaseUrl.startsWith("http://www.")) {
                    currentBaseUrl = currentBaseUrl.replace("http://", "https://");
                } else if (currentBaseUrl.startsWith("http://")) {
                    currentBaseUrl = currentBaseUrl.replace("http://", "https://www.");
                }
            }
        } else if (baseUrlTemp.startsWith("https://")) {
            if (currentBaseUrl.startsWith("https://www.")) {
                currentBaseUrl = currentBaseUrl.replace("https://www.", "https://");
            } else if (currentBaseUrl.startsWith("http://www.")) {
                currentBaseUrl = currentBaseUrl.replace("http://www.", "https://");
            } else if (currentBaseUrl.startsWith("http://")) {
                currentBaseUrl = currentBaseUrl.replace("http://", "https://");
            } else if (currentBaseUrl.startsWith("www.")) {
                currentBaseUrl = currentBaseUrl.replace("www.", "https://");
            }
        } else if (baseUrlTemp.startsWith("http://www.")) {
            if (!currentBaseUrl.startsWith("http://www.")) {
                if (currentBaseUrl.startsWith("https://www.")) {
                    currentBaseUrl = currentBaseUrl.replace("https://www.", "http://www.");
                } else if (currentBaseUrl.startsWith("https://")) {
                    currentBaseUrl = currentBaseUrl.replace("https://", "http://www.");
                } else if (currentBaseUrl.startsWith("http://")) {
                    currentBaseUrl = currentBaseUrl.replace("http://", "http://www.");
                } else if (currentBaseUrl.startsWith("www.")) {
                    currentBaseUrl = "http://" + currentBaseUrl;
                }
            }
        } else if (baseUrlTemp.startsWith("http://")) {
            if (currentBaseUrl.startsWith("https://www.")) {
                currentBaseUrl = currentBaseUrl.replace("https://www.", "http://");
            } else if (currentBaseUrl.startsWith("https://")) {
                currentBaseUrl = currentBaseUrl.replace("https://", "http://");
            } else if (currentBaseUrl.startsWith("http://www.")) {
                currentBaseUrl = currentBaseUrl.replace("http://www.", "http://");
            } else if (currentBaseUrl.startsWith("www.")) {
                currentBaseUrl = currentBaseUrl.replace("www.", "http://");
            }
        }
        return currentBaseUrl;
    }
}
