package com.zalrebex.zangi.screens.shared.media;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.tabs.TabLayout;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.pcglobalco.bingotelapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.engine.EngineStandIn;

/** E15: a chat's shared media lists its photos on the first page and its links on the second. */
@RunWith(RobolectricTestRunner.class)
public class SharedMediaTest {
    private static final String PEER = "37491000002";

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private static ZangiMessage message(String id, int type, String text) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(PEER);
        message.setTo(PEER);
        message.setIncoming(true);
        message.setMsgTypeByInt(type);
        message.setMsg(text);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    @Test
    public void photosOnTheFirstPageLinksOnTheSecond() throws Exception {
        Engine engine = SignedInEngine.startSignedIn();
        Fresco.initialize(engine.getContext()); // as MainApp.onCreate does
        engine.getStorageService().saveIncomingMessage(message("msgId1", 1, null));
        engine.getStorageService().saveIncomingMessage(message("msgId2", 0, "see https://example.org/a"));

        Intent intent = new Intent(engine.getContext(), SharedMediaActivity.class)
                .putExtra(AppConstants.userPhoneNumberForMediaKey, new String[]{PEER});
        SharedMediaActivity activity = Robolectric.buildActivity(SharedMediaActivity.class, intent).setup().visible().get();
        RecyclerView grid = activity.findViewById(R.id.items_tumbnails_recycle);
        assertTrue(SignedInEngine.within(5000, () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1));

        TabLayout tabs = (TabLayout) ((android.view.ViewGroup) activity.findViewById(R.id.shared_media_content).getParent()).getChildAt(0);
        tabs.getTabAt(1).select();
        assertTrue(SignedInEngine.within(5000, () -> {
            RecyclerView links = activity.findViewById(R.id.recycler_view);
            return links != null && links.getAdapter() != null && links.getAdapter().getItemCount() == 1;
        }));
    }
}
