/*
 * Turns files picked or recorded by the user into chat messages for a conversation, and offers
 * small helpers for display names, day starts, numbers and text measurement. sendPickedFile copies
 * a content Uri into the temp folder on the app executor while a progress dialog shows. It then
 * chooses a send method by MIME type: image to sendFileMessage, video to sendPlainFile, audio to
 * sendAudioFile, anything else to sendDocumentFile. The audio and document paths describe the file
 * in a ZangiFileInfo serialized with Jackson and attach that JSON. Every send method ends in the
 * engine messaging service's sendFile.
 */
package com.zalrebex.zangi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class MessageFileHelper {

    /**
     * Builds an image message with an empty caption from the absolute path, addressed to the
     * conversation jid. The sender is the email from Identity, and the group flag comes from the
     * conversation.
     */
    public static void sendFileMessage(Conversation conversation, String path, ZangiMessage replayMessage) {
        File file = new File(path);
        ZangiMessage message = ChatMessageService.createImageMessage(conversation.getConversationJid(), Identity.INSTANCE.getEmail(), file.getAbsolutePath(), "", conversation.isGroup());
        Engine.getInstance().getMessagingService().sendFile(message, null);
    }

    /**
     * Describes the file by the name and extension given by the caller and by its size at call
     * time. If the JSON serialization fails, the error is logged and nothing is sent; any other
     * exception is printed and swallowed.
     */
    public static void sendAudioFile(Conversation conversation, String path, String filename, String fileExt, ZangiMessage replayMessage) {
        try {
            File file = new File(path);
            ObjectMapper mapper = new ObjectMapper();
            ZangiFileInfo fileInfo = new ZangiFileInfo();
            fileInfo.setFileName(filename);
            // File.length() returns 0 for a missing file, so a missing file is sent with size 0
            // rather than rejected.
            fileInfo.setFileSize(file.length());
            fileInfo.setFileType(fileExt);
            fileInfo.setFilePath(file.getAbsolutePath());
            String result;
            try {
                result = mapper.writeValueAsString(fileInfo);
            } catch (JsonProcessingException e) {
                AppLogger.logError("FILE_AUDIO ", "cant serialize fileInfo !!!!");
                e.printStackTrace();
                return;
            }
            // The attachment carries the path, the full file name from fileInfo and the JSON
            // string. replayMessage is passed on, so the file goes out as a reply to it when it is
            // non-null.
            ZangiMessage message = ChatMessageService.createAttachmentMessage(fileInfo.getFilePath(), fileInfo.getFullFileName(), conversation.getConversationJid(), Identity.INSTANCE.getEmail(), conversation.isGroup(), result);
            Engine.getInstance().getMessagingService().sendFile(message, replayMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the path as a plain file message with an empty caption. Exceptions are printed and
     * swallowed.
     */
    public static void sendPlainFile(Conversation conversation, String path, ZangiMessage replayMessage) {
        try {
            File file = new File(path);
            ZangiMessage message = ChatMessageService.createFileMessage(conversation.getConversationJid(), Identity.INSTANCE.getEmail(), file.getAbsolutePath(), "", conversation.isGroup());
            Engine.getInstance().getMessagingService().sendFile(message, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to sendAudioFile except for the log tag: the same ZangiFileInfo JSON and the same
     * attachment message.
     */
    public static void sendDocumentFile(Conversation conversation, String path, String filename, String fileExt, ZangiMessage replayMessage) {
        try {
            File file = new File(path);
            ObjectMapper mapper = new ObjectMapper();
            ZangiFileInfo fileInfo = new ZangiFileInfo();
            fileInfo.setFileName(filename);
            fileInfo.setFileSize(file.length());
            fileInfo.setFileType(fileExt);
            fileInfo.setFilePath(file.getAbsolutePath());
            String result;
            try {
                result = mapper.writeValueAsString(fileInfo);
            } catch (JsonProcessingException e) {
                AppLogger.logError("FILE_DOCUMENT ", "cant serialize fileInfo !!!!");
                e.printStackTrace();
                return;
            }
            ZangiMessage message = ChatMessageService.createAttachmentMessage(fileInfo.getFilePath(), fileInfo.getFullFileName(), conversation.getConversationJid(), Identity.INSTANCE.getEmail(), conversation.isGroup(), result);
            Engine.getInstance().getMessagingService().sendFile(message, replayMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Copies the content behind the uri into the temp folder; returns the new path or null on failure.
    private static String copyUriToFile(Uri uri, String filename) {
        InputStream inputStream = null;
        try {
            // If opening the stream fails, null is returned at once, so the temp folder is not
            // touched.
            try {
                inputStream = MainApplication.Companion.getContext().getContentResolver().openInputStream(uri);
            } catch (Exception e) {
                AppLogger.logError(TAG_FILE_DRIVE, e.getMessage());
                return null;
            }
            // The target name comes from the caller, so an existing temp file with that name is
            // overwritten. The folder is made first, as the camera and the recorder make theirs: the
            // app's start makes it only when storage could be written then.
            MediaFileUtils.initStorageDirectories();
            File file = new File(ChatDataService.tempDir, filename);
            // ContentResolver.openInputStream can return null, and that also yields null here.
            if (inputStream == null)
                return null;
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                // Copies in 8 KB chunks until read() returns -1. A read or write IOException is
                // logged and the path below is still returned.
                byte[] b = new byte[8192];
                int read;
                while ((read = inputStream.read(b)) != -1) {
                    output.write(b, 0, read);
                }
                inputStream.close();
                output.close();
            } catch (IOException e) {
                AppLogger.logError(TAG_FILE_DRIVE, e.getMessage());
            }
            return file.getPath();
        } catch (Exception e) {
            AppLogger.logError(TAG_FILE_DRIVE, e.getMessage());
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                AppLogger.logError(TAG_FILE_DRIVE, e.getMessage());
            }
        }
    }

    private static final String TAG_FILE_DRIVE = "FILE_DRIVE ";

    /**
     * Returns null when the file is missing or when decoding throws. A null isVideo fails on
     * unboxing inside the try, so it also yields null. Images are decoded to the chat image width;
     * for video, one frame is taken and scaled to that width.
     */
    public static Bitmap createThumbnail(String path, Boolean isVideo) {
        File file = new File(path);
        if (!file.exists()){
            return null;
        }
        try{
            return !isVideo ? MediaFileUtils.decodeSampledBitmap(path, MediaFileUtils.getChatImageWidth()) :
                    MediaFileUtils.scaleBitmapToMax(ThumbnailUtils.createVideoThumbnail(path, 2),
                            MediaFileUtils.getChatImageWidth(),
                            MainApplication.Companion.getContext());
        }catch(Exception e){
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static void sendPickedFile(final Context context, final Conversation conversation, final Uri uri, final String fileName, final String ext, final ZangiMessage replayMessage) {
        // The AsyncTask's varargs are ignored: the Uri and names are captured from the enclosing
        // method. The task runs on the application's executor, not the default serial one.
        new AsyncTask<Uri, Void, Pair<Uri, String>>() {
            @Override
            protected Pair<Uri, String> doInBackground(Uri... lists) {
                return copyInBackground(lists);
            }

            @Override
            protected void onPostExecute(Pair<Uri, String> pair) {
                handleCopied(pair);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog uses the caller's context and cannot be cancelled.
                // handleCopied dismisses it before it checks the result.
                ProgressDialogUtils.show(context, null, context.getString(R.string.loading_file), false);
            }

            protected Pair<Uri, String> copyInBackground(Uri... lists) {
                // The temp file name is fileName + "." + ext, so "report" and "pdf" give
                // "report.pdf" in ChatDataService.tempDir.
                String path = copyUriToFile(uri, fileName + "." + ext);
                return new Pair<>(uri, path);
            }

            protected void handleCopied(Pair<Uri, String> pair) {
                super.onPostExecute(pair);
                ProgressDialogUtils.dismiss();
                // A failed copy gives a null path, and then nothing is sent and no error is shown.
                if (pair == null || pair.second == null || TextUtils.isEmpty(pair.second))
                    return;
                // The MIME type is read from the original Uri, not from the copy. A Uri with no
                // known type is dropped without sending.
                String type = MainApplication.Companion.getContext().getContentResolver().getType(uri);
                if (type == null)
                    return;
                // Image MIME types go to sendFileMessage, which builds an image message, and video
                // goes to sendPlainFile.
                if (type.startsWith("image")) {
                    sendFileMessage(conversation, pair.second, replayMessage);
                } else if (type.startsWith("video")) {
                    sendPlainFile(conversation, pair.second, replayMessage);
                } else if (type.startsWith("audio")) {
                    sendAudioFile(conversation, pair.second, fileName, ext, replayMessage);
                } else {
                    sendDocumentFile(conversation, pair.second, fileName, ext, replayMessage);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    public static String getConversationDisplayName(Context context, Conversation conversation) {
        // System conversations skip every lookup below and show their display number.
        if (conversation.isSystemMessage()) {
            return conversation.getDisplayNumber();
        }
        ZangiContact contact = null;
        if (!conversation.isGroup()) {
            if (conversation.getContactNumber() != null) {
                if (conversation.getContactNumber().getContacts().size() > 0) {
                    // The loop leaves contact set to the last contact in the collection.
                    for (ZangiContact zangiContact : conversation.getContactNumber().getContacts()) {
                        contact = zangiContact;
                    }
                }
            }
        }
        if (contact == null) {
            // This lookup by jid also runs for groups, although the group branch below does not
            // use contact.
            contact = Engine.getInstance().getContactService().findContactByNumber(conversation.getConversationJid());
        }
        String conversationNameText = "";
        if (conversation.isGroup()) {
            conversationNameText = conversation.getDisplayName();
            // A group falls back to the group's filed name when the display name is empty. If both
            // are null, the method returns null.
            if (conversationNameText == null || conversationNameText.equals("")) {
                if (conversation.getZangiGroup().getFiledName() != null) {
                    conversationNameText = conversation.getZangiGroup().getFiledName();
                }
            }
        } else {
            // In the user's own conversation with a current profile, a non-empty display name that
            // differs from the international form of the user's name gives "name (you)". Otherwise
            // the plain "you" text is used.
            if (conversation.isPersonal()) {
                Profile me = Engine.getInstance().getProfileService().getCurrentProfile();
                if (me != null) {
                    String meName = ProfileManager.getDisplayName(me, me.getKey());
                    if (conversation.getDisplayName() != null && !conversation.getDisplayName().equals("") &&
                            !conversation.getDisplayName().equals(PhoneUtils.toInternationalNumber(meName))) {
                        String youText = " " + context.getString(R.string.bracket_you);
                        conversationNameText = meName.concat(youText);
                    } else {
                        conversationNameText = context.getString(R.string.you);
                    }
                } else {
                    // With no current profile, the contact's name decides: if it matches the
                    // display name in international form, "you" is shown, otherwise "name (you)".
                    if (contact != null) {
                        String name = contact.getName();
                        if (!TextUtils.isEmpty(conversation.getDisplayName()) && !TextUtils.isEmpty(PhoneUtils.toInternationalNumber(name)) &&
                                conversation.getDisplayName().equals(PhoneUtils.toInternationalNumber(name))) {
                            conversationNameText = context.getString(R.string.you);
                        } else {
                            String youText = " " + context.getString(R.string.bracket_you);
                            conversationNameText = name.concat(youText);
                        }
                    } else {
                        conversationNameText = context.getString(R.string.you);
                    }
                }
            } else {
                // For other one-to-one chats the order is the contact name, then the profile's
                // display name, then "+" followed by the profile key; key "123" gives "+123".
                if (contact != null) {
                    conversationNameText = contact.getName();
                } else {
                    Profile profile = Engine.getInstance().getProfileService().getProfile(conversation.getConversationJid());
                    if (profile != null) {
                        if (TextUtils.isEmpty(profile.getDisplayName())) {
                            conversationNameText = "+" + profile.getKey();
                        } else {
                            conversationNameText = profile.getDisplayName();
                        }
                    } else {
                        if (TextUtils.isEmpty(conversation.getDisplayEmail())) {
                            // profile is null in this branch, so ProfileManager.getDisplayName is
                            // called with null and the display number or email.
                            conversationNameText = ProfileManager.getDisplayName(profile, conversation.getDisplayNumber());
                        } else {
                            conversationNameText = ProfileManager.getDisplayName(profile, conversation.getDisplayEmail());
                        }
                    }
                }
            }
        }
        return conversationNameText;
    }

    /**
     * Resets the hour, minute, second and millisecond, giving the start of the day.
     * The local time zone is used.
     */
    public static Long getDayStartMillis(long timeStamp) {
        Date date = new Date(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The result is boxed as a Long. Two timestamps fall on the same local day exactly when
        // their results are equal.
        return calendar.getTimeInMillis();
    }

    /**
     * The same string is stored as both number and full number, with no formatting or validation.
     */
    public static ZangiNumber createNumber(String userNumber, String email) {
        ZangiNumber number = new ZangiNumber();
        number.setNumber(userNumber);
        number.setFullNumber(userNumber);
        number.setEmail(email);
        return number;
    }

    /**
     * Gives the width of the tight glyph bounds that getTextBounds reports, not the advance width.
     * text must be non-null because its length is read.
     */
    public static int measureTextWidth(String text, TextPaint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Gives the height of the glyph ink bounds, so "a" measures shorter than "Ag" with the same
     * paint.
     */
    public static int measureTextHeight(String text, TextPaint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }
}
