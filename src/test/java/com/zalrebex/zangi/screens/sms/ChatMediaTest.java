package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.items.conversationAdapterItems.FileItem;
import com.zalrebex.zangi.items.conversationAdapterItems.ImageItem;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.FileTransferMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * Media in the open chat: what the peer sent (its app uploads the file first, as FileTransferTest
 * shows) arrives in the chat and downloads. Sender and receiver take turns on this one phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {

    private static final String PEER = "37491000002";

    /** The device's document store behind its picker: the one document a test puts in it. */
    public static class Documents extends ContentProvider {
        static File file;
        static String type = "application/pdf";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return type;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        standIns();
    }

    /** The server, the engine, and the phone's shared storage (mounted, 200 MB free, writable). */
    static void standIns() {
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().getSocketFactory());
        EngineStandIn.reset();
        StandInServer.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new phone: each test has new preferences (the phone's own keys), while the app's cache of the
        // peers' keys lives in memory and would still hold the last test's (their messages would not open).
        com.zalrebex.zangi.MainApplication.Companion.setMainContext(RuntimeEnvironment.getApplication());
        com.zalrebex.zangi.core.endtoend.services.CryptManager.INSTANCE.deleteMyKeys();
    }

    @After
    public void tearDown() {
        Documents.type = "application/pdf";
        close();
    }

    static void close() {
        ConversationHolder.ActiveConversation.clear();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    static Engine signIn(String number) throws InterruptedException {
        if (Engine.getInstance() != null) {
            SignedInEngine.uninstall();
            EngineStandIn.reset();
        }
        SignedInEngine.install(number);
        ZangiHttpService http = ZangiHttpService.getInstance();
        SignedInEngine.onServer(number);
        Engine engine = SignedInEngine.register();
        assertTrue(SignedInEngine.within(5000, () -> http.getCryptKey(number).isOk()));
        return engine;
    }

    /** What the server relays to the receiver: the sender's message as JSON (with "from") and the bytes sent with it. */
    static final java.util.Map<String, byte[]> relayedBytes = new java.util.HashMap<>();

    static String relay(String msgId, String from) throws Exception {
        relayedBytes.put(msgId, EngineStandIn.sentAttachment(msgId));
        return new JSONObject(sent(msgId)).put("from", from).toString();
    }

    static void deliver(String relayed) throws Exception {
        EngineStandIn.receiveJson(relayed, relayedBytes.get(new JSONObject(relayed).getString("msgId")));
    }

    static String sent(String msgId) {
        for (String json : EngineStandIn.sentMessages()) {
            if (json.contains(msgId)) return json;
        }
        return null;
    }

    /** The peer's app sends a photo to ME (as the gallery sends one) and the server relays it: its JSON. */
    static String photoFromThePeer(Engine peer, String name) throws Exception {
        File file = new File(peer.getContext().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return fromThePeer(peer, ChatMessageService.createImageMessage(SignedInEngine.ME, SignedInEngine.ME, file.getPath(), name, false));
    }

    /** The peer's app sends this media message to ME and the server relays it: its JSON. */
    static String fromThePeer(Engine peer, ZangiMessage message) throws Exception {
        message.setMsgId("msgId" + System.nanoTime());
        peer.getMessagingService().sendFileMessage(message, null);
        assertTrue(SignedInEngine.within(30000, () -> sent(message.getMsgId()) != null));
        return relay(message.getMsgId(), PEER);
    }

    static ChatFragment openChatWith(String jid) {
        ConversationHolder.ActiveConversation.clear();
        FragmentActivity host = Robolectric.buildActivity(ChatFragmentTest.Host.class).setup().visible().get();
        Conversation conversation = new Conversation();
        conversation.createSingleChat(jid);
        ConversationHolder.ActiveConversation.openConversation(conversation, host, 0x7f0a7777, null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ConversationHolder.ActiveConversation.getCurrentChatScreen();
    }

    static ImageItem row(View view, String msgId) {
        return row(view, msgId, ImageItem.class);
    }

    static <T extends com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView> T row(View view, String msgId, Class<T> type) {
        if (type.isInstance(view) && msgId.equals(type.cast(view).getMessageId())) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = row(((ViewGroup) view).getChildAt(i), msgId, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The chat's last message, once the app has sent it (its file uploaded). */
    static ZangiMessage lastSent(String jid) {
        ZangiMessage last = Engine.getInstance().getStorageService().getLastMessage(jid);
        return last != null && !last.isIncoming() && sent(last.getMsgId()) != null ? last : null;
    }

    /** The device's media store: the music it lists. */
    public static class Music extends ContentProvider {
        static MatrixCursor songs;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri) ? songs : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** In a chat opened from Home, the attachment menu's music button opens the music list, whose tapped song is sent. */
    @Test
    @Config(application = MainApp.class)
    public void aSongPickedFromTheMusicListIsSent() throws Exception {
        signIn(PEER);
        SignedInEngine.uninstall();
        ChatFragment chat = openFromHome(PEER);
        Activity host = chat.requireActivity();
        File song = new File(host.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[4096]);
        Music.songs = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
        Music.songs.addRow(new Object[]{"5", "Band", "Song", song.getPath(), "song.mp3", "61000", String.valueOf(song.length())});
        Robolectric.buildContentProvider(Music.class).create(MediaStore.AUTHORITY);

        chat.bottomSheet.getOpenMenuContainerBtn().performClick();
        chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.audio_btn).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity music = Robolectric.buildActivity(com.zalrebex.zangi.screens.BaseFragmentActivity.class, intent).setup().visible().get();
        android.widget.ListView songs = music.findViewById(com.pcglobalco.bingotelapp.R.id.audio_file_list);
        assertTrue(SignedInEngine.within(5000, () -> songs.getAdapter() != null && songs.getAdapter().getCount() == 1));
        songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);

        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null));
        assertEquals(ZangiMessage.MessageType.FILE, lastSent(PEER).getMsgType());
        assertEquals("song.mp3", lastSent(PEER).getZangiFileInfo().getFullFileName());
    }

    /** In a chat opened from Home, the attachment menu's contacts button lists the phone's contacts; the picked one's card is sent. */
    @Test
    @Config(application = MainApp.class)
    public void aPhoneContactPickedWithTheContactsButtonIsSentAsACard() throws Exception {
        signIn(PEER);
        SignedInEngine.uninstall();
        ChatFragment chat = openFromHome(PEER);
        standin.contacts.ContactsStandIn.add("Anna Petrosyan", "+" + PEER);
        standin.contacts.ContactsStandIn.add("Boris Sargsyan", "+37491000008");
        standin.contacts.ContactsStandIn.add("Karen Hakobyan", "+37491000009");
        assertTrue(SignedInEngine.within(20000, () -> Engine.getInstance().getContactService().getAllContacts().size() == 3));

        chat.bottomSheet.getOpenMenuContainerBtn().performClick();
        chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.contact_btn).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        com.zalrebex.zangi.screens.BaseFragmentActivity picker = Robolectric.buildActivity(com.zalrebex.zangi.screens.BaseFragmentActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup screen = (ViewGroup) picker.getSupportFragmentManager().findFragmentByTag(com.zalrebex.zangi.screens.contacts.MultiSelectFragment.class.getName()).getView();
        android.widget.ListView list = (android.widget.ListView) screen.getChildAt(1);
        assertEquals(3, list.getAdapter().getCount());
        int boris = 0;
        while (!"Boris Sargsyan".equals(list.getAdapter().getItem(boris))) boris++;
        list.performItemClick(null, boris, boris);
        screen.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(com.pcglobalco.bingotelapp.R.id.send_contact_floating_btn).performClick();
        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null && lastSent(PEER).getMsgType() == ZangiMessage.MessageType.CONTACT));
        assertTrue(lastSent(PEER).getMsgInfo(), lastSent(PEER).getMsgInfo().contains("37491000008"));
    }

    /**
     * The app's start for the signed-in user, with the phone's storage as standIns() sets it, and the chat with peer
     * (who sent "hello") opened from Home's chat list, as the user opens it.
     */
    public static ChatFragment openFromHome(String peer) throws Exception {
        Engine engine = com.zalrebex.zangi.screens.HomeActivityTest.startRegistered();
        // this phone's keys are on the server, as its first registration leaves them (the fixture's start registers
        // twice, first under the last user's stored name, and ME's upload was at times missing), so the receiving
        // phone opens its messages
        com.zalrebex.zangi.core.endtoend.services.CryptManager.INSTANCE.addKeysToServer();
        assertTrue(SignedInEngine.within(5000, () -> ZangiHttpService.getInstance().getCryptKey(SignedInEngine.ME).isOk()));
        String msgId = EngineStandIn.receiveMessage(peer, "hello");
        assertTrue(SignedInEngine.within(20000, () -> engine.getStorageService().getMessageById(msgId) != null));
        com.zalrebex.zangi.screens.HomeActivity home = com.zalrebex.zangi.screens.HomeActivityTest.startHome();
        androidx.viewpager.widget.ViewPager pager = home.findViewById(com.pcglobalco.bingotelapp.R.id.pager);
        SmsFragment chats = (SmsFragment) ((com.zalrebex.zangi.adapter.MainPagerAdapter) pager.getAdapter()).getFragmentAt(0);
        assertTrue(SignedInEngine.within(5000, () -> com.zalrebex.zangi.screens.HomeActivityTest.rowOf(chats.getView(), peer) != null));
        // a tap within a second of the last launch is ignored
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        com.zalrebex.zangi.screens.HomeActivityTest.rowOf(chats.getView(), peer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ConversationHolder.ActiveConversation.getCurrentChatScreen();
    }

    /**
     * In a chat opened from Home, the plus opens the attachment menu (and closes it), whose files button's picked
     * document is sent; the peer's app downloads it and its icon opens it (VIEW).
     */
    @Test
    @Config(application = MainApp.class)
    public void aPickedDocumentIsSentAndTheReceivedOneOpensInAViewer() throws Exception {
        signIn(PEER);
        SignedInEngine.uninstall();
        ChatFragment chat = openFromHome(PEER);
        Activity host = chat.requireActivity();
        Documents.file = new File(host.getCacheDir(), "report.pdf");
        byte[] bytes = "%PDF-1.4 quarterly report".getBytes(StandardCharsets.UTF_8);
        Files.write(Documents.file.toPath(), bytes);
        Robolectric.buildContentProvider(Documents.class).create("documents.test");

        View plus = chat.bottomSheet.getOpenMenuContainerBtn();
        plus.performClick();
        assertEquals(View.VISIBLE, chat.bottomSheet.getMenuBtnContainer().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(45f, plus.getRotation(), 0f);
        plus.performClick();
        assertEquals(View.GONE, chat.bottomSheet.getMenuBtnContainer().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0f, plus.getRotation(), 0f);
        plus.performClick();
        chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.transfer_functional).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.test/document/7")));
        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null));
        ZangiMessage document = lastSent(PEER);
        assertEquals(ZangiMessage.MessageType.FILE, document.getMsgType());
        String relayed = relay(document.getMsgId(), SignedInEngine.ME);

        Engine peer = signIn(PEER);
        ChatFragment peerChat = openChatWith(SignedInEngine.ME);
        deliver(relayed);
        assertTrue(SignedInEngine.within(30000, () -> {
            ZangiMessage got = peer.getStorageService().getMessageById(document.getMsgId());
            return got != null && got.getMsgStatus() == 3 && row(peerChat.recyclerView, document.getMsgId(), FileItem.class) != null;
        }));
        ZangiMessage got = peer.getStorageService().getMessageById(document.getMsgId());
        assertEquals("report.pdf", new File(got.getFilePath()).getName());

        // the device knows the type by its extension
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // the provider's storage root is the one the app's folders were fixed under, as on a device
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(com.zalrebex.zangi.core.services.impl.ChatDataService.baseDir).getParentFile().toPath());
        row(peerChat.recyclerView, document.getMsgId(), FileItem.class).getImageStatus().performClick();
        Intent chooser = shadowOf(peerChat.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // the file leaves the app through the app's file provider, which the viewer reads it from
        assertEquals("content", view.getData().getScheme());
        try (java.io.InputStream in = peerChat.requireContext().getContentResolver().openInputStream(view.getData())) {
            org.junit.Assert.assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /** A photo picked with the files button goes out as a photo, not as a video. */
    @Test
    @Config(application = MainApp.class)
    public void aPhotoPickedWithTheFilesButtonIsSentAsAPhoto() throws Exception {
        signIn(PEER);
        SignedInEngine.uninstall();
        ChatFragment chat = openFromHome(PEER);
        Activity host = chat.requireActivity();
        Documents.file = new File(host.getCacheDir(), "beach.png");
        Documents.type = "image/png";
        try (OutputStream out = new FileOutputStream(Documents.file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Documents.class).create("documents.test");

        chat.bottomSheet.getOpenMenuContainerBtn().performClick();
        chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.transfer_functional).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.test/document/8")));
        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null));
        assertEquals(ZangiMessage.MessageType.IMAGE, lastSent(PEER).getMsgType());
    }

    /**
     * The attachment menu's gallery button opens the chat's photo panel; two photos tapped there go on to the edit
     * screen (the panel's edit button), whose send sends both to the chat, the first with the caption typed on its page,
     * and closes it with no picks handed back.
     */
    @Test
    @Config(application = MainApp.class)
    public void twoPhotosPickedInThePhotoPanelAreSent() throws Exception {
        ChatFragment chat = openFromHome(PEER);
        Activity host = chat.requireActivity();
        MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
        for (int i = 1; i <= 2; i++) {
            File photo = new File(host.getCacheDir(), "IMG_" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            images.addRow(new Object[]{1, 10 + i, 1000L * i, photo.getPath(), 0});
        }
        com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragmentTest.MediaStoreStandIn.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        Robolectric.buildContentProvider(com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragmentTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        com.zalrebex.zangi.screens.sms.gallery.MediaGalleryLoader.getInstance().clear();

        chat.bottomSheet.getOpenMenuContainerBtn().performClick();
        chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.gallery_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView grid = chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.recycler_view);
        assertTrue(SignedInEngine.within(5000, () -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.edit_floating_btn).performClick();

        Intent edit = shadowOf(host).getNextStartedActivityForResult().intent;
        com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity editor = Robolectric.buildActivity(
                com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity.class, edit).setup().visible().get();
        View page = editor.getMyViewPager().findViewWithTag(com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity.VIEW_PAGE + 0);
        ((android.widget.EditText) page.findViewById(com.pcglobalco.bingotelapp.R.id.description_edit_text)).setText("at the lake");
        java.util.ArrayList<View> send = new java.util.ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(send, editor.getText(com.pcglobalco.bingotelapp.R.string.record_send), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        send.get(0).performClick();
        assertTrue(SignedInEngine.within(30000, () -> Engine.getInstance().getStorageService().getMessages(PEER, 20, 0).stream()
                .filter(m -> m.getMsgType() == ZangiMessage.MessageType.IMAGE && sent(m.getMsgId()) != null).count() == 2));
        assertTrue(Engine.getInstance().getStorageService().getMessages(PEER, 20, 0).stream().anyMatch(m -> "at the lake".equals(m.getMsg())));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }

    /**
     * The mic records, its next tap stops and shows the recording on the bar's wave, the next sends it as a voice
     * message; the peer's app plays the received one on its wave.
     */
    @Test
    @Config(application = MainApp.class)
    public void aVoiceMessageRecordedWithTheMicIsSentAndTheReceivedOnePlays() throws Exception {
        signIn(PEER);
        SignedInEngine.uninstall();
        ChatFragment chat = openFromHome(PEER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        com.zalrebex.zangi.services.VoiceMessageService voice = Engine.getInstance().getRecordService();
        View mic = chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.send_voice);

        mic.performClick();
        assertEquals(com.zalrebex.zangi.services.navigation.VoiceMessageManager.VoiceState.RECORDING, voice.getRecordState());
        assertEquals(View.VISIBLE, chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.bottom_record_layout).getVisibility());
        // the amplitude sampler ticks every 20 ms on a thread of its own
        assertTrue(SignedInEngine.within(5000, () -> voice.getAmplitudes().length > 0));
        // the recorder of the emulated device writes nothing: the recorded bytes are put there for it
        String path = voice.getRecordPath();
        Files.write(new File(path).toPath(), new byte[2048]);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        mic.performClick();
        assertEquals(com.zalrebex.zangi.services.navigation.VoiceMessageManager.VoiceState.READY, voice.getRecordState());
        assertEquals(View.VISIBLE, chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.visualizer_container).getVisibility());
        mic.performClick();

        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null && lastSent(PEER).getMsgType() == ZangiMessage.MessageType.VOICE));
        ZangiMessage sentVoice = lastSent(PEER);
        assertEquals("2", sentVoice.getMsg());
        String relayed = relay(sentVoice.getMsgId(), SignedInEngine.ME);

        Engine peer = signIn(PEER);
        ChatFragment peerChat = openChatWith(SignedInEngine.ME);
        deliver(relayed);
        assertTrue(SignedInEngine.within(30000, () -> status(peer, sentVoice.getMsgId()) == 3
                && row(peerChat.recyclerView, sentVoice.getMsgId(), com.zalrebex.zangi.items.conversationAdapterItems.VoiceItem.class) != null));
        String received = com.zalrebex.zangi.core.services.impl.ChatDataService.filesDir + sentVoice.getMsgId() + ".m4a";
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(new File(received).getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        row(peerChat.recyclerView, sentVoice.getMsgId(), com.zalrebex.zangi.items.conversationAdapterItems.VoiceItem.class).getPlayMediaButton().performClick();
        assertEquals(com.zalrebex.zangi.services.navigation.VoiceMessageManager.VoiceState.IN_PLAY, peer.getRecordService().getPlayState());
        assertEquals(sentVoice.getMsgId(), peer.getRecordService().getPlayingFile());
    }

    /**
     * In a chat opened from Home, the peer's voice message shows as it arrives, as a text does, also when sent
     * before every row listed (the server relays it late).
     */
    @Test
    @Config(application = MainApp.class)
    public void theOpenChatShowsAReceivedVoiceMessage() throws Exception {
        signIn(SignedInEngine.ME);
        Engine peer = signIn(PEER);
        File recorded = new File(peer.getContext().getCacheDir(), "voice.m4a");
        Files.write(recorded.toPath(), new byte[2048]);
        ZangiMessage voice = ChatMessageService.createTypedMessage(recorded.getPath(), "2", SignedInEngine.ME, false, null);
        voice.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VOICE);
        String relayed = fromThePeer(peer, voice);
        SignedInEngine.uninstall();
        ChatFragment chat = openFromHome(PEER);
        deliver(new JSONObject(relayed).put("time", chat.adapter.getMessages().get(0).getTime() - 60_000).toString());
        assertTrue(SignedInEngine.within(20000, () -> status(Engine.getInstance(), voice.getMsgId()) == 3 && shown(chat, voice.getMsgId()) != null));
    }

    /**
     * With auto-download on, a received photo downloads (into the auto-save folder, where the app keeps received
     * photos); with it off (low data usage), it waits for a tap; a tap while the network is slow (the server held busy)
     * shows progress and a cancel button that stops the download.
     */
    @Test
    public void aReceivedPhotoDownloadsAutomaticallyOrByTapAndCanBeCancelled() throws Exception {
        signIn(SignedInEngine.ME); // ME has an account and keys on the server
        Engine peer = signIn(PEER);
        String first = photoFromThePeer(peer, "first.jpg");
        String second = photoFromThePeer(peer, "second.jpg");
        String third = photoFromThePeer(peer, "third.jpg");
        String firstId = new JSONObject(first).getString("msgId");
        String secondId = new JSONObject(second).getString("msgId");
        String thirdId = new JSONObject(third).getString("msgId");

        Engine me = signIn(SignedInEngine.ME);
        ChatFragment chat = openChatWith(PEER);
        deliver(first);
        assertTrue(SignedInEngine.within(30000, () -> status(me, firstId) == 3 && saved(firstId).length() > 0));

        // Auto-download off: the low data usage setting, for Wi-Fi and for cellular
        Intent settings = new Intent(me.getContext(), com.zalrebex.zangi.screens.BaseFragmentActivity.class).putExtra(
                com.zalrebex.zangi.screens.BaseFragmentActivity.FRAGMENT_NAME, com.zalrebex.zangi.screens.settings.more.settings.LowDataUsageFragment.class);
        Activity lowData = Robolectric.buildActivity(com.zalrebex.zangi.screens.BaseFragmentActivity.class, settings).setup().get();
        lowData.findViewById(com.pcglobalco.bingotelapp.R.id.switch_wi_fi).performClick();
        lowData.findViewById(com.pcglobalco.bingotelapp.R.id.switch_cellular).performClick();
        deliver(second);
        deliver(third);
        assertTrue(SignedInEngine.within(30000, () -> waitsForATap(chat, secondId) && waitsForATap(chat, thirdId)));
        assertEquals(0, saved(secondId).length());

        // a tap downloads it
        rowOf(chat, secondId).getMediaImage().performClick();
        assertTrue(SignedInEngine.within(30000, () -> status(me, secondId) == 3 && saved(secondId).length() > 0));

        // while the network is slow (the server held busy), the tapped photo shows its progress and a cancel button
        synchronized (StandInServer.current()) {
            rowOf(chat, thirdId).getMediaImage().performClick();
            assertTrue(SignedInEngine.within(30000, () -> shown(chat, thirdId).getFileTransferId() > 0
                    && rowOf(chat, thirdId).getCancelMediaButton().getVisibility() == View.VISIBLE));
            assertEquals(View.VISIBLE, rowOf(chat, thirdId).getMediaProgressBar().getVisibility());
            rowOf(chat, thirdId).getCancelMediaButton().performClick();
        }
        assertTrue(SignedInEngine.within(30000, () -> !saved(thirdId).exists()));
        assertEquals(-5, status(me, thirdId));
    }


    /** From the chat's emoji panel a smiley is sent in the text, and a sticker of the built-in pack as a sticker message. */
    @Test
    public void anEmojiAndABuiltInStickerFromTheEmojiPanelAreSent() throws Exception {
        signIn(PEER);
        signIn(SignedInEngine.ME);
        ChatFragment chat = openChatWith(PEER);
        chat.bottomSheet.getEmotionsButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SmileGridScreen smileys = (SmileGridScreen) chat.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmileGridScreen).findFirst().orElse(null);
        smileys.onItemClick(0);
        String smiley = chat.bottomSheet.getMessageInput().getText().toString();
        chat.bottomSheet.getSendButton().performClick();
        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null && smiley.equals(lastSent(PEER).getMsg())));

        // the built-in pack's page, the panel's last
        androidx.viewpager.widget.ViewPager pages = chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.view_pager_emoji);
        assertTrue(SignedInEngine.within(10000, () -> pages.getAdapter().getCount() > 1));
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView stickers = chat.requireView().findViewById(com.pcglobalco.bingotelapp.R.id.stickers_list_view);
        assertEquals(1, stickers.getAdapter().getCount());
        ViewGroup row = stickers.getAdapter().getView(0, null, stickers).findViewById(com.pcglobalco.bingotelapp.R.id.sticker_frame_layout);
        assertEquals(2, row.getChildCount());
        row.getChildAt(0).performClick();
        assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null && lastSent(PEER).getMsgType() == ZangiMessage.MessageType.STICKER));
        assertEquals("1000_1000", lastSent(PEER).getMsgInfo());
    }

    /**
     * The files menu's location sends where the device is (the picker's plain map view shows it); the peer's app
     * opens the received location on the map screen. The map service's host is out of reach: its picture stays a placeholder.
     */
    @Test
    public void aSharedLocationIsSentAndTheReceivedOneOpensOnTheMap() throws Exception {
        java.net.ProxySelector network = java.net.ProxySelector.getDefault();
        java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
            @Override
            public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                return java.util.Collections.singletonList("maps.googleapis.com".equals(uri.getHost())
                        ? new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", 1)) : java.net.Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
            }
        });
        try {
            signIn(PEER);
            signIn(SignedInEngine.ME);
            ChatFragment chat = openChatWith(PEER);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            chat.bottomSheet.onFileTransferMenuButtonClick(FileTransferMenu.FileTransferMenuAction.LOCATION);
            Intent pick = shadowOf(chat.requireActivity()).getNextStartedActivityForResult().intent;
            org.robolectric.android.controller.ActivityController<MapLocationPicker> picking = Robolectric.buildActivity(MapLocationPicker.class, pick);
            android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            here.setLatitude(40.5);
            here.setLongitude(44.25);
            shadowOf((android.location.LocationManager) picking.get().getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
            Activity picker = picking.setup().get();
            assertEquals("40.500000, 44.250000", ((android.widget.TextView) picker.findViewById(com.pcglobalco.bingotelapp.R.id.location_coordinates)).getText().toString());
            picker.findViewById(com.pcglobalco.bingotelapp.R.id.location_send).performClick();
            assertTrue(SignedInEngine.within(30000, () -> lastSent(PEER) != null && lastSent(PEER).getMsgType() == ZangiMessage.MessageType.LOCATION));
            ZangiMessage location = lastSent(PEER);
            assertEquals("40.5*44.25", location.getMsgInfo());
            String relayed = relay(location.getMsgId(), SignedInEngine.ME);

            signIn(PEER);
            ChatFragment peerChat = openChatWith(SignedInEngine.ME);
            deliver(relayed);
            assertTrue(SignedInEngine.within(30000, () -> row(peerChat.recyclerView, location.getMsgId()) != null));
            row(peerChat.recyclerView, location.getMsgId()).getMediaImage().performClick();
            Intent map = shadowOf(peerChat.requireActivity()).getNextStartedActivity();
            assertEquals(ScreenMap.class.getName(), map.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(ScreenMap.class, map).setup().get();
            assertEquals("40.500000, 44.250000", ((android.widget.TextView) shown.findViewById(com.pcglobalco.bingotelapp.R.id.location_coordinates)).getText().toString());
        } finally {
            java.net.ProxySelector.setDefault(network);
        }
    }

    static int status(Engine engine, String msgId) {
        ZangiMessage stored = engine.getStorageService().getMessageById(msgId);
        return stored == null ? 0 : stored.getMsgStatus();
    }

    static File saved(String photoId) {
        return new File(com.zalrebex.zangi.core.util.MediaFileUtils.getAutoSaveDirectory() + photoId + ".jpg");
    }

    static boolean waitsForATap(ChatFragment chat, String msgId) {
        return shown(chat, msgId) != null && shown(chat, msgId).getMsgStatus() <= -5 && rowOf(chat, msgId) != null;
    }

    /** The message's row once the list is scrolled to it, as the user does to see it (a new photo below the screen gets no row). */
    static ImageItem rowOf(ChatFragment chat, String msgId) {
        int position = chat.adapter.getMessages().indexOf(shown(chat, msgId));
        if (position < 0) return null;
        chat.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return row(chat.recyclerView, msgId);
    }

    static ZangiMessage shown(ChatFragment chat, String msgId) {
        for (ZangiMessage m : chat.adapter.getMessages()) {
            if (msgId.equals(m.getMsgId())) return m;
        }
        return null;
    }
}
