/*
 * Exercises the shared media screen and the full-screen gallery for a one-to-one chat with PEER
 * under Robolectric. Each test saves incoming messages for PEER through the engine's storage
 * service, built by the message helper. It then reaches SharedMediaActivity either from the chat
 * title and the peer's info screen or by a direct intent. It reaches ApplicationGalleryBrowser
 * either by tapping a grid thumbnail or by an intent naming the chat and the message id. The
 * tappable and bottomBar helpers find clickable views that the tests cannot look up by id.
 * tearDown uninstalls the engine after each test; the first test also clears the active
 * conversation it opened.
 */
package com.zalrebex.zangi.screens.shared.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.tabs.TabLayout;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.mediabrowser.BottomBar;
import com.zalrebex.zangi.mediabrowser.fullscreen.MediaPagerAdapter;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.ChatMediaTest;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.pcglobalco.bingotelapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/** A chat's shared media lists its photos and links; a photo opens full screen. */
@RunWith(RobolectricTestRunner.class)
public class SharedMediaTest {
    /**
     * Used as chat, sender and recipient of every saved message, so all of them fall into the one
     * conversation the screens are opened for.
     */
    private static final String PEER = "37491000002";

    /**
     * Removes the signed-in engine and resets EngineStandIn, so each test signs in afresh.
     */
    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /**
     * Builds an incoming message in PEER's chat stamped with the current time. The type is passed
     * on as the raw int, and the text may be null.
     */
    private static ZangiMessage message(String id, int type, String text) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(PEER);
        message.setFrom(PEER);
        message.setTo(PEER);
        message.setIncoming(true);
        message.setMsgTypeByInt(type);
        message.setMsg(text);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    /** The chat's title opens the peer's info screen (a phone contact who uses the app), whose shared media lists the chat's photos and links. */
    @Test
    @Config(application = MainApp.class)
    public void theSharedMediaFromTheChatsTitleListsItsPhotosOnTheFirstPageLinksOnTheSecond() throws Exception {
        // PEER is registered on the server before the chat is opened from the home screen.
        StandInServer.current().addUser(PEER, "other");
        ChatFragment chat = ChatMediaTest.openFromHome(PEER);
        Engine engine = Engine.getInstance();
        // The peer is added as a phone contact with a "+" in front of the number, and a contact
        // check is run.
        ContactsStandIn.add("Pavel Petrosyan", "+" + PEER);
        engine.getContactService().triggerContactCheck();
        // Waits up to 10 seconds for the engine to list at least one app contact, so the info
        // screen opened below treats PEER as a user of the app.
        assertTrue(SignedInEngine.within(10000, () -> !engine.getContactService().getZangiContacts().isEmpty()));
        // A type-1 message without text and a type-0 message whose text holds a URL give the grid
        // and the links tab one entry each.
        engine.getStorageService().saveIncomingMessage(message("msgId1", 1, null));
        engine.getStorageService().saveIncomingMessage(message("msgId2", 0, "see https://example.org/a"));

        // Tapping the title starts the info activity. Its class is read from the started intent
        // and built from that intent rather than named here.
        chat.toolBar.getTitleLayout().performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The shared media row is found by its visible text. The text view itself need not be
        // clickable, so the loop below climbs parents until one has a click listener.
        info.getWindow().getDecorView().findViewsWithText(found, info.getString(R.string.shared_media_text), View.FIND_VIEWS_WITH_TEXT);
        View sharedMedia = found.get(0);
        while (!sharedMedia.hasOnClickListeners()) {
            sharedMedia = (View) sharedMedia.getParent();
        }
        sharedMedia.performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The shared media screen is built from the intent the info screen started.
        SharedMediaActivity activity = Robolectric.buildActivity(SharedMediaActivity.class, intent).setup().visible().get();
        RecyclerView grid = activity.findViewById(R.id.items_tumbnails_recycle);
        // (the user's database outlives a test: the class's other tests' photos of this chat may be there too)
        assertTrue(SignedInEngine.within(5000, () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 1));

        // The tab strip has no id used here: it is taken as the first child of the parent of
        // shared_media_content. Tab 1 is the second page.
        TabLayout tabs = (TabLayout) ((android.view.ViewGroup) activity.findViewById(R.id.shared_media_content).getParent()).getChildAt(0);
        tabs.getTabAt(1).select();
        // The links recycler is looked up inside the poll, since it may exist only once the second
        // page has been created.
        assertTrue(SignedInEngine.within(5000, () -> {
            RecyclerView links = activity.findViewById(R.id.recycler_view);
            return links != null && links.getAdapter() != null && links.getAdapter().getItemCount() >= 1;
        }));
        // The chat was opened as the active conversation; clearing it stops it from reaching later
        // tests.
        ConversationHolder.ActiveConversation.clear();
    }

    /**
     * Depth-first search. It returns the view itself if it has a click listener, else the first
     * clickable descendant in child order, or null when the subtree has none.
     */
    private static android.view.View tappable(android.view.View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = tappable(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aPhotoOpensFullScreenSwipesToTheNextAndIsForwarded() throws Exception {
        // This test signs in directly and opens SharedMediaActivity by intent, without a chat
        // screen. Fresco must be initialized before its drawee views are inflated.
        Engine engine = SignedInEngine.startSignedIn();
        Fresco.initialize(engine.getContext());
        for (String id : new String[]{"msgIdP1", "msgIdP2"}) {
            // Each of the two messages gets a real 40x30 PNG in the cache directory, so its file
            // path points at a decodable image.
            File photo = new File(engine.getContext().getCacheDir(), id + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ZangiMessage photoMessage = message(id, 1, null);
            photoMessage.setFilePath(photo.getPath());
            photoMessage.setStatus(3);
            engine.getStorageService().saveIncomingMessage(photoMessage);
        }
        // The extra carries an array of phone numbers; here it holds only PEER.
        Intent intent = new Intent(engine.getContext(), SharedMediaActivity.class)
                .putExtra(AppConstants.userPhoneNumberForMediaKey, new String[]{PEER});
        SharedMediaActivity activity = Robolectric.buildActivity(SharedMediaActivity.class, intent).setup().visible().get();
        RecyclerView grid = activity.findViewById(R.id.items_tumbnails_recycle);
        // Waits until at least two items are listed and position 0 has a bound view holder, since
        // the tap below needs its itemView.
        assertTrue(SignedInEngine.within(5000, () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 2
                && grid.findViewHolderForAdapterPosition(0) != null));

        // The id under position 0 is taken before the tap, so the gallery's current page can be
        // compared with it.
        String tapped = ((com.zalrebex.zangi.screens.shared.media.adapters.GridAdapter) grid.getAdapter()).getItem(0).getMsgId();
        // The row's clickable part is found with tappable rather than clicking the row view
        // itself.
        tappable(grid.findViewHolderForAdapterPosition(0).itemView).performClick(); // its thumbnail
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationGalleryBrowser.class.getName(), open.getComponent().getClassName());
        // The gallery is built from the intent the grid started, then the looper is idled so the
        // pager gets its adapter and page.
        ApplicationGalleryBrowser browser = Robolectric.buildActivity(ApplicationGalleryBrowser.class, open).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = browser.findViewById(R.id.pager);
        // Both photos must be in the pager, and the page it opens on must be the tapped message.
        assertTrue(pager.getAdapter().getCount() >= 2);
        assertEquals(tapped, ((MediaPagerAdapter) pager.getAdapter()).getMessage(pager.getCurrentItem()).getMsgId());

        // Picks a neighbouring page: the next one if there is one, else the previous. With 2 pages
        // and current 1, 1 + 1 = 2 is not below 2, so it goes to 0.
        int next = pager.getCurrentItem() + 1 < pager.getAdapter().getCount() ? pager.getCurrentItem() + 1 : pager.getCurrentItem() - 1;
        pager.setCurrentItem(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next, pager.getCurrentItem());

        // The bar's right item forwards. The forward screen is started through the application, so
        // the intent is read from the application's shadow rather than the browser's.
        bottomBar(browser).getRightItem().performClick();
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForwardMessageActivity.class.getName(), forward.getComponent().getClassName());
        // the page swiped to is the one forwarded
        String shown = ((MediaPagerAdapter) pager.getAdapter()).getMessage(pager.getCurrentItem()).getMsgId();
        assertEquals(shown, ((ZangiMessage) forward.getSerializableExtra(AppConstants.forwardMessageObjectKey)).getMsgId());
    }

    /**
     * Returns the first direct child of gallery_main_layout that is a BottomBar, or null. Deeper
     * descendants are not searched.
     */
    private static BottomBar bottomBar(ApplicationGalleryBrowser browser) {
        android.view.ViewGroup main = browser.findViewById(R.id.gallery_main_layout);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof BottomBar) return (BottomBar) main.getChildAt(i);
        }
        return null;
    }

    /** The viewer's bottom bar saves a GIF of the chat to the user's GIFs (the viewer saves GIFs only: received photos are saved to the gallery on download). */
    @Test
    public void aGifShownFullScreenIsSavedToTheUsersGifs() throws Exception {
        // Signs in directly and opens the browser by intent; Fresco is initialized for the same
        // reason as in the photo test.
        Engine engine = SignedInEngine.startSignedIn();
        Fresco.initialize(engine.getContext());
        // The file is written where Giphy.gifPath puts the GIF named dance-cat. Its content is
        // only the six ASCII bytes of the GIF89a signature.
        File downloaded = new File(com.zalrebex.zangi.core.model.sms.Giphy.Companion.gifPath("dance-cat"));
        downloaded.getParentFile().mkdirs();
        java.nio.file.Files.write(downloaded.toPath(), "GIF89a".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        ZangiMessage gif = message("msgIdG1", 1, null);
        gif.setExt("gif");
        gif.setExtra("dance-cat"); // its remote name, as a received GIF keeps it
        gif.setFilePath(downloaded.getPath());
        gif.setStatus(3);
        // The message has the gif extension and the remote name, so the viewer treats it as a GIF.
        engine.getStorageService().saveIncomingMessage(gif);

        // The browser is opened directly, with the chat's jid and the message's id as extras.
        Intent open = new Intent(engine.getContext(), ApplicationGalleryBrowser.class).putExtra("message_jid", PEER).putExtra("message_id", "msgIdG1");
        ApplicationGalleryBrowser browser = Robolectric.buildActivity(ApplicationGalleryBrowser.class, open).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomBar bar = bottomBar(browser);
        // Before the tap the bar's title reads Save. After it, storage holds a Giphy entry under
        // the remote name and the title reads Saved.
        assertEquals(browser.getString(R.string.save), bar.getTitleTextView().getText().toString());
        bar.getTitleTextView().performClick();
        assertTrue(engine.getStorageService().getGiphy("dance-cat") != null);
        assertEquals(browser.getString(R.string.saved), bar.getTitleTextView().getText().toString());
    }
}
