/*
 * Lists the device's music files and sends the one the user taps as a file attachment to the
 * current conversation, then leaves the screen. onCreateView wires the row click handler and
 * starts loading. Loading runs on a new thread that shows a progress dialog, queries MediaStore,
 * builds one AudioItem per row, and posts the finished list back to the main thread, where the
 * adapter is installed. A tap passes the item through buildFileInfo, Jackson JSON serialisation
 * and the media service's sendFileMessage. The optional GalleryCallback set through setListener
 * gets the action bar title and hides its bottom selection view.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.adapter.AudioFileListAdapter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.items.AudioItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryCallback;
import com.zalrebex.zangi.utils.ProgressDialogUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class AudioGalleryFragment extends BaseScreenFragment  {

    private static final String logTag = AudioGalleryFragment.class.getCanonicalName();
    private ListView audioListView;
    private AudioFileListAdapter audioAdapter;
    private GalleryCallback listener;

    /**
     * Cancelling the loading dialog closes the screen, so the user can leave while the query is
     * still running.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };
    /**
     * Bound to the main looper so the loader thread can post dialog and list updates to the UI
     * thread.
     */
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.audio_file_list_fragment, null);
        audioListView = (ListView) rootView.findViewById(R.id.audio_file_list);
        audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows exist only after the loader has installed audioAdapter, so the adapter is
                // set by the time a click arrives.
                AudioItem audioItem = (AudioItem) audioAdapter.getItem(i);
                // The size was read from MediaStore's SIZE column, which is in bytes.
                Long size = Long.valueOf(audioItem.getSize());
                // files of 200 MB and more are rejected
                if (size>= 209715200L) {
                    showToastMessage("File is too big");
                    return;
                }
                // sendAudio reports no failure to its caller, so the screen closes even when it
                // logs an error and sends nothing.
                sendAudio(audioItem);
                goBack();
            }
        });
        openInviteContacts();
        // The callback is null unless setListener was called before the view was created; in that
        // case the title and bottom view are left alone.
        if (onSelectionCleared() != null) {
            onSelectionCleared().setActionBarTitle(R.string.audio_title);
            onSelectionCleared().setBottomSelectionViewVisibility(false);
        }
        return rootView;
    }

    /**
     * The order is: show the dialog on the main thread, query and build the list on this thread,
     * then post the adapter and the dismiss back to the main thread.
     */
    private void openInviteContacts() {
        new Thread(new Runnable() {
            public void run() {
                mainHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.show(getActivity(), "", "Loading...", true, cancelListener);
                    }
                });
                String[] proj = new String[]{MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,};

                // Only rows whose IS_MUSIC value is non-zero are returned. No sort order is given,
                // so the provider's default order applies. managedQuery leaves the cursor to the
                // activity to manage, so it is not closed here.
                Cursor audioCursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                        null);
                final List<AudioItem> list = new ArrayList<>();
                while (audioCursor.moveToNext()) {
                    AudioItem audioItem = new AudioItem();
                    // Each index follows the order of proj (0 id through 6 size), so reordering
                    // proj means updating these indexes too.
                    audioItem.setId(audioCursor.getString(0));
                    audioItem.setArtist(audioCursor.getString(1));
                    audioItem.setTitle(audioCursor.getString(2));
                    audioItem.setPath(audioCursor.getString(3));
                    audioItem.setDisplayName(audioCursor.getString(4));
                    audioItem.setDuration(audioCursor.getString(5));
                    audioItem.setSize(audioCursor.getString(6));

                    list.add(audioItem);
                }
                mainHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created and assigned inside the posted runnable, so
                        // audioAdapter stays null until loading finishes.
                        audioListView.setAdapter(audioAdapter = new AudioFileListAdapter(getActivity(), list));
                        ProgressDialogUtils.dismiss();
                    }
                });
            }
        }).start();

    }
    /**
     * If serialisation fails or there is no current conversation, it logs and returns without
     * sending. Otherwise the message carries the file path, the full name, the conversation id,
     * the user's email from Identity, the group flag and the file info as JSON.
     */
    private void sendAudio(AudioItem item) {
        ZangiFileInfo fileInfo = buildFileInfo(item);
        Conversation chatData = getMediaService().getCurrentConversation();
        ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            json = mapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            AppLogger.logError(logTag, "cant serialize fileInfo !!!!");
            e.printStackTrace();
            return;
        }
        if (chatData == null) {
            AppLogger.logError(logTag, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }
        ZangiMessage message = ChatMessageService.createAttachmentMessage(fileInfo.getFilePath(), fileInfo.getFullFileName(), chatData.getConversationJid(), Identity.instance.getEmail(), chatData.isGroup(), json);
        getMediaService().sendFileMessage(message, null);
    }

    /**
     * Splits the name at its last dot: "song.mp3" becomes name "song" and type "mp3", and
     * "a.tar.gz" becomes "a.tar" and "gz". Because endIndex must be above 0, a name with no dot or
     * a leading dot only (".x") keeps the whole name and gets an empty type. Path and size are
     * copied in both branches.
     */
    private ZangiFileInfo buildFileInfo(AudioItem item) {
        ZangiFileInfo info = new ZangiFileInfo();
        String itemFileName = item.getFileName();
        int endIndex = itemFileName.lastIndexOf(".");
        if (endIndex > 0) {
            String itemFileNameStr = itemFileName.substring(0, endIndex);
            String itemFileExt = itemFileName.substring(endIndex + 1);
            info.setFileName(itemFileNameStr);
            info.setFilePath(item.getPath());
            info.setFileSize(Long.valueOf(item.getSize()));
            info.setFileType(itemFileExt);
        } else {
            info.setFileName(itemFileName);
            info.setFilePath(item.getPath());
            info.setFileSize(Long.valueOf(item.getSize()));
            info.setFileType("");
        }
        return info;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the callback from setListener, or null.
     */
    public GalleryCallback onSelectionCleared() {
        return listener;
    }

    public void setListener(GalleryCallback listener) {

        this.listener = listener;
    }

}
