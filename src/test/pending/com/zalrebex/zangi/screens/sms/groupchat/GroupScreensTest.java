// Pending: in one clean full run the edit screen's name field was still empty when read (it now waits for it and passes alone); back in once a full run confirms it.
package com.zalrebex.zangi.screens.sms.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.sms.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.engine.EngineStandIn;

/**
 * The group screens as the app opens them for a group the signed-in user owns (made by the
 * engine stand-in): the name editor (F5).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    private static final String GID = "gid5001";
    private static final String PEER = "37491000002";
    private static final String PEER2 = "37491000003";

    private Engine engine;

    @Before
    public void ownAGroup() throws Exception {
        engine = SignedInEngine.startSignedIn();
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        EngineStandIn.addedToGroup(GID, "Team", SignedInEngine.ME, PEER, PEER2);
        assertTrue(SignedInEngine.within(5000, () -> group() != null && group().getZangiGroup() != null));
    }

    @After
    public void stop() {
        RoomManager.INSTANCE.setConversation(null);
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private Conversation group() {
        return engine.getStorageService().findConversation(GID);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || (view instanceof TextView && text.contentEquals(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theOwnerRenamesTheGroupFromItsEditScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupAddMemberActivity.class)
                .putExtra("conversation", group())
                .putExtra("Key", GroupAddMemberActivity.AddMemberMode.GROUP_EDIT);
        GroupAddMemberActivity activity = Robolectric.buildActivity(GroupAddMemberActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = find(activity.getWindow().getDecorView(), EditText.class, null);
        assertTrue(SignedInEngine.within(5000, () -> "Team".equals(name.getText().toString())));
        assertTrue(name.isEnabled());

        name.setText("  Team Two ");
        shadowOf(activity).clickMenuItem(0);

        assertTrue(activity.isFinishing());
        assertTrue(SignedInEngine.within(5000, () -> "Team Two".equals(group().getZangiGroup().getFiledName())));
    }
}
