package com.zalrebex.zangi.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import standin.engine.EngineStandIn;

/**
 * The group jobs that have no screen in the tree, through the messaging service and RoomManager as
 * the group screens call them, signed in, with the engine stand-in as the server and the members:
 * create, remove a member, leave, delete for everyone, others' events.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private static final String PEER = "37491000002";
    private static final String PEER2 = "37491000003";

    /**
     * Made from the current time and the user's own number, so each test instance gets its own
     * group id. The club ids in later tests follow the same pattern, using the creator's number.
     */
    private final String gid = "gid" + System.currentTimeMillis() + "-" + SignedInEngine.ME;
    private Engine engine;
    /**
     * Robolectric's record of posted notifications, counted in the test on other members' events.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void ownAGroup() throws Exception {
        engine = SignedInEngine.startSignedIn();
        // The group is added only after the signalling service reports registration.
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        EngineStandIn.addedToGroup(gid, "Team", SignedInEngine.ME, PEER, PEER2);
        // The test waits for all three conditions before acting on the group: the conversation
        // exists, the user is OWNER, and the name has arrived.
        assertTrue(SignedInEngine.within(5000, () -> group(gid) != null && group(gid).getMyState() == MemberRole.OWNER && "Team".equals(group(gid).getConversationGroupName())));
    }

    @After
    public void stop() {
        RoomManager.INSTANCE.setConversation(null);
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private Conversation group(String jid) {
        return engine.getStorageService().findConversation(jid);
    }

    private boolean chatHas(String jid, MessageType type) {
        // Looks only at what getMessages returns for limit 50 and offset 0, which is enough for
        // the few event messages these tests produce.
        return engine.getStorageService().getMessages(jid, 50, 0).stream().anyMatch(m -> m.getMsgType() == type);
    }

    /**
     * Builds a contact entry in plus-prefixed form from a bare number.
     */
    private static ZangiNumber number(String e164) {
        ZangiNumber number = new ZangiNumber();
        number.setNumber("+" + e164);
        return number;
    }

    @Test
    public void aNewGroupIsConfirmedAndItsChatOpensWithTheCreatedEvent() throws Exception {
        ZangiGroup picked = new ZangiGroup();
        picked.createGroupChat(Arrays.asList(number(PEER), number("37491000004")), "Friends", "");
        // createGroupChat stores a conversation under a generated uid, which is fetched back here.
        // The name and members are copied onto its group before createGroup is called.
        Conversation created = engine.getStorageService().getConversationByJid(picked.getFiledUid());
        created.getZangiGroup().setFiledName("Friends");
        created.getZangiGroup().setAllMembers(picked.getAllMembers());

        engine.getMessagingService().createGroup(created);

        String jid = picked.getFiledUid();
        assertTrue(SignedInEngine.within(5000, () -> chatHas(jid, MessageType.GROUP_CREATE)));
        // Once the GROUP_CREATE event is in the chat, GROUP_CREATED must be gone from the state
        // set. The count of 3 is the two picked numbers plus the user.
        assertFalse(group(jid).getZangiGroup().getStateSet().contains(ZangiGroup.GroupState.GROUP_CREATED));
        assertEquals(MemberRole.OWNER, group(jid).getMyState());
        assertEquals(3, group(jid).getMembersCount());
    }

    @Test
    public void theOwnerRemovesAMemberAndTheChatSaysSo() throws Exception {
        ChatMember peer = group(gid).getMembers().stream().filter(m -> m.getMemberJid().contains(PEER)).findFirst().get();

        engine.getMessagingService().kickMember(group(gid), peer);

        // Checked at once, without waiting, so kickMember must drop the member locally before
        // returning; only the KICK_ROOM event message is awaited.
        assertFalse(group(gid).getZangiGroup().containsMember(PEER));
        assertTrue(SignedInEngine.within(5000, () -> chatHas(gid, MessageType.KICK_ROOM)));
        assertTrue(EngineStandIn.sentMessages().stream().anyMatch(m -> m.contains("KICK_ROOM") && m.contains(PEER)));
    }

    @Test
    public void leavingKeepsTheHistoryOrClearsIt() throws Exception {
        String club = "gid" + System.currentTimeMillis() + "-" + PEER;
        EngineStandIn.addedToGroup(club, "Club", PEER, SignedInEngine.ME);
        assertTrue(SignedInEngine.within(5000, () -> group(club) != null && "Club".equals(group(club).getConversationGroupName())));

        // Leaving with false keeps the history: the group stays marked kicked and gains a
        // LEAVE_ROOM event. Leaving with true removes the conversation. Both calls send
        // LEAVE_ROOM, hence the count of 2.
        engine.getMessagingService().leaveGroup(group(gid), false);
        engine.getMessagingService().leaveGroup(group(club), true);

        assertTrue(group(gid).isKicked());
        assertTrue(chatHas(gid, MessageType.LEAVE_ROOM));
        assertNull(group(club));
        assertTrue(SignedInEngine.within(5000, () -> EngineStandIn.sentMessages().stream().filter(m -> m.contains("LEAVE_ROOM")).count() == 2));
    }

    @Test
    public void theOwnerDeletesTheGroupForEveryone() throws Exception {
        // Both the deleted flag and the GROUP_DELETED event are awaited, since either may arrive
        // after deleteGroup returns.
        RoomManager.INSTANCE.deleteGroup(gid, "");

        assertTrue(SignedInEngine.within(5000, () -> group(gid).getZangiGroup().isDeleted()));
        assertTrue(SignedInEngine.within(5000, () -> chatHas(gid, MessageType.GROUP_DELETED)));
    }

    @Test
    public void eventsFromOtherMembersShowInTheChatAndAsNotifications() throws Exception {
        String club = "gid" + System.currentTimeMillis() + "-" + PEER;
        EngineStandIn.addedToGroup(club, "Club", PEER, SignedInEngine.ME, PEER2);
        // Being added by another member must yield a GROUP_CREATE event and exactly one
        // notification.
        assertTrue(SignedInEngine.within(10000, () -> chatHas(club, MessageType.GROUP_CREATE) && notifications.size() == 1));

        // memberNotice returns the id of the event it sends. That id locates the stored KICK_ROOM
        // message, whose text must name the removed member.
        String kick = EngineStandIn.memberNotice(club, PEER, "KICK_ROOM", PEER2);
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getMessageById(kick) != null
                && engine.getStorageService().getMessageById(kick).getMsg().contains(PEER2)));
        assertFalse(group(club).getZangiGroup().containsMember(PEER2));

        // A CHANGE_ROOM notice carrying a new name must rename the conversation.
        EngineStandIn.memberNotice(club, PEER, "CHANGE_ROOM", "Club Two");
        assertTrue(SignedInEngine.within(5000, () -> "Club Two".equals(group(club).getConversationGroupName())));
    }
}
