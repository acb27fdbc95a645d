/*
 * Round-trips data through each DAO against the signed-in user's database, which
 * SignedInEngine.install opens and uninstall closes after each test. Each test writes with one DAO
 * and reads back through the same DAO, or for groups through a fresh ConversationDao. The
 * assertions show what the tables keep, how lookups match numbers and what is filtered out. The
 * helpers at the end build fixtures with fixed values: every recent points at PEER with a plus,
 * and every contact has ext id 11 and last name Lee.
 */
package com.zalrebex.zangi.core.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao;
import com.zalrebex.zangi.core.dataaccess.dao.GroupDao;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao;
import com.zalrebex.zangi.core.dataaccess.dao.MuteDao;
import com.zalrebex.zangi.core.dataaccess.dao.RecentDao;
import com.zalrebex.zangi.core.dataaccess.dao.ZangiBlockNumberDao;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the storage service keeps, stored through its DAOs and read back. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The other party in every test; SignedInEngine.ME is the signed-in user.
     */
    private static final String PEER = "37491000002";

    private Context context;

    @Before
    public void setUp() {
        context = SignedInEngine.install();
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
    }

    @Test
    public void messageIsStoredReadBackMarkedReadEditedAndDeleted() {
        MessageDao dao = new MessageDao(context);
        Conversation conversation = new Conversation();
        // Only the conversation's id is set, and the message read back carries it as convId 7.
        conversation.setConversationFildId(7);
        ZangiMessage m = new ZangiMessage();
        m.setMsgId("m1");
        m.setChat(PEER);
        m.setFrom(PEER);
        m.setTo(SignedInEngine.ME);
        m.setMsg("hello");
        m.setTime(1000L);
        m.setIncoming(true);
        m.setUnread(true);
        // Stored as text and read back as the ordinal ZangiMessage.MESSAGE_TYPE_TEXT.
        m.setMsgType("TXT");
        dao.insertMessage(conversation, m);
        // insertMessage sets the new row id on the same object.
        assertTrue(m.getId() > 0);

        ZangiMessage back = dao.getMessageByMsgId("m1");
        assertEquals("hello", back.getMsg());
        assertEquals(PEER, back.getChat());
        assertEquals(PEER, back.getFrom());
        assertEquals(SignedInEngine.ME, back.getTo());
        assertEquals(Long.valueOf(1000L), back.getTime());
        assertTrue(back.isIncoming());
        assertEquals(7, back.getConvId());
        assertEquals(ZangiMessage.MESSAGE_TYPE_TEXT, back.getMsgTypeOrdinal());
        assertEquals(m.getId(), dao.getMessageById(m.getId()).getId());
        // The message was stored unread, so the chat counts 1 until markChatAsRead, whose return
        // is the number of rows changed.
        assertEquals(1, dao.getUnreadCountForChat(PEER));

        assertEquals(1, dao.markChatAsRead(PEER));
        assertEquals(0, dao.getUnreadCountForChat(PEER));
        m.setMsg("hello again");
        dao.updateMessage(m);
        assertEquals("hello again", dao.getMessageByMsgId("m1").getMsg());

        dao.deleteMessageByMsgId("m1");
        assertNull(dao.getMessageByMsgId("m1"));
    }

    @Test
    public void groupConversationKeepsItsMembersAndSettings() {
        String gid = "gid1-" + SignedInEngine.ME;
        // The conversation comes back with a ZangiGroup attached, which the next lines fill in and
        // save.
        Conversation created = new ConversationDao(context).loadConversation(gid, null, true);
        ZangiGroup group = created.getZangiGroup();
        assertNotNull(group);
        group.setFiledName("Team");
        group.setAllMembers(new ArrayList<>(Arrays.asList(new ChatMember(SignedInEngine.ME, MemberRole.OWNER),
                new ChatMember(PEER + "|peer@example.com", MemberRole.ADMIN))));
        assertTrue(new GroupDao(context).updateGroup(group));
        MemberConfiguration settings = group.getConfiguration();
        settings.setAdminState(AdminState.NONE);
        settings.setAddMember(MemberConfigeState.ONLY_ADMINS);
        settings.setConversationId(gid);
        MemberConfigurationDao.INSTANCE.updateMemberConfiguration(settings);

        Conversation back = new ConversationDao(context).getConversationByJid(gid);
        assertTrue(back.isGroup());
        assertEquals("Team", back.getConversationGroupName());
        assertEquals(2, back.getMembersCount());
        assertEquals(MemberRole.OWNER, back.getMyState());
        assertEquals(MemberRole.ADMIN, back.getMemberType(PEER));
        // A number that was never a member reads as DELETED rather than null.
        assertEquals(MemberRole.DELETED, back.getMemberType("37491000009"));
        assertEquals("peer@example.com", back.getMembers().get(1).getMemberEmail());
        assertEquals(AdminState.NONE, back.getAdminState());
        assertEquals(MemberConfigeState.ONLY_ADMINS, back.getAddMemberState());
        assertEquals(MemberConfigeState.ONLY_ADMINS, back.getEditNameState());

        // The count and containsMember are checked on the loaded object only; nothing is read back
        // from storage after this.
        back.removeMember(PEER, false);
        assertEquals(1, back.getMembersCount());
        assertFalse(back.getZangiGroup().containsMember(PEER));
    }

    @Test
    public void recentCallIsFoundByNumberWithinTheLastMonthAndDeleted() {
        RecentDao dao = new RecentDao(context);
        long now = System.currentTimeMillis();
        assertTrue(dao.insertRecent(recent(RecentCallType.MISSED, now, "call-1")));
        // 40 days back is 40*24*3600*1000 = 3,456,000,000 ms, past what getRecents lists, so only
        // call-1 appears. The 40L keeps the product from overflowing int.
        assertTrue(dao.insertRecent(recent(RecentCallType.OUTGOING, now - 40L * 24 * 3600 * 1000, "call-0")));

        // Stored with text "+" + PEER, yet found by the number without the plus.
        RecentItem back = dao.getRecentByE164Number(PEER);
        assertNotNull(back);
        List<RecentItem> recents = dao.getRecents();
        assertEquals(1, recents.size());
        assertEquals(RecentCallType.MISSED, recents.get(0).getType());
        assertEquals(now, recents.get(0).getStartTime());
        assertEquals("call-1", recents.get(0).getPreview());
        assertEquals(1, dao.getMissedCalls().size());

        // deleteRecent takes the row id as a string.
        dao.deleteRecent(String.valueOf(recents.get(0).getId()));
        assertTrue(dao.getRecents().isEmpty());
    }

    @Test
    public void contactWithNumbersIsFoundUpdatedAndFavorited() {
        ContactDao dao = new ContactDao(context);
        // The first number has a display form and an E.164 form and is marked zangi; the second
        // has no full form.
        ZangiContact ann = contact("Ann", number("+374 91 000002", "+37491000002", true), number("010 555 555", null, false));
        dao.saveContacts(Collections.singletonList(ann), false);

        ZangiContact back = dao.findByE164Number("+37491000002");
        assertEquals("Ann", back.getFirstName());
        assertEquals("Lee", back.getLastName());
        assertTrue(back.isZangi());
        assertEquals(2, dao.loadNumbers(back, false).size());
        assertEquals(1, dao.searchContacts("An", 0, false).size());
        assertTrue(dao.searchContacts("An", 2, false).isEmpty());

        dao.updateFavorite(back, 1);
        assertEquals(1, dao.getFavoriteContacts(ContactFilter.ZANGI).size());
        ZangiContact renamed = contact("Anna", number("+374 91 000002", "+37491000002", true));
        // Same ext id 11, so updateContact changes Ann's record. The number without a full form is
        // gone afterwards.
        dao.updateContact(renamed, false);
        List<ZangiNumber> numbers = dao.loadNumbers(renamed, false);
        assertEquals(1, numbers.size());
        // The E.164 number is read back without its plus.
        assertEquals("37491000002", numbers.get(0).getE164Number());
        assertEquals("Anna", dao.findByExtId(11L).getFirstName());
        assertNull(dao.findNumber("010 555 555"));
    }

    @Test
    public void blockedNumberIsFoundInAnyDigitFormAndUnblocked() {
        ZangiBlockNumberDao dao = new ZangiBlockNumberDao(context);
        ZangiBlockNumber blocked = new ZangiBlockNumber();
        blocked.setBlockedNumber(PEER);
        blocked.setBlockedExField("peer@example.com");
        // The extra field is stored with the number and read back below.
        dao.insert2(blocked);

        assertEquals("peer@example.com", dao.getByNumber(PEER).getBlockedExField());
        // Lookups also match the number with a leading plus and in the escaped digit form below. A
        // different number or plain text matches nothing.
        assertNotNull(dao.getByNumber("+" + PEER));
        assertNotNull(dao.getByNumber("\u0663\u0667\u0664\u0669\u0661\u0660\u0660\u0660\u0660\u0660\u0662"));
        assertNull(dao.getByNumber("37491000009"));
        assertNull(dao.getByNumber("Sample Carrier"));

        dao.deleteByNumber(PEER);
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void muteItemIsKeptOncePerChatAndRemoved() {
        MuteDao dao = new MuteDao(context);
        MuteItem mute = new MuteItem();
        mute.setStrId(PEER);
        mute.setMuteType(MuteItem.MuteType.MUTED_8_HRS);
        mute.setTime(1000L);
        // 8 hours is 8*3600*1000 = 28,800,000 ms; the 8L keeps the product a long.
        mute.setDelta(8L * 3600 * 1000);
        assertTrue(dao.saveMute(mute));
        assertEquals(MuteItem.MuteType.MUTED_8_HRS, dao.getByStrId(PEER).getMuteType());
        assertEquals(8L * 3600 * 1000, dao.getByStrId(PEER).getDelta());

        mute.setMuteType(MuteItem.MuteType.MUTED_FOREVER);
        // Saving the same chat id again replaces the row rather than adding one, so listAll still
        // has one item.
        assertTrue(dao.saveMute(mute));
        assertEquals(1, dao.listAll().size());
        assertEquals(MuteItem.MuteType.MUTED_FOREVER, dao.getByStrId(PEER).getMuteType());

        assertTrue(dao.deleteMute(mute));
        assertNull(dao.getByStrId(PEER));
    }

    private static RecentItem recent(RecentCallType type, long start, String callId) {
        RecentItem r = new RecentItem();
        r.setType(type);
        r.setStartTime(start);
        // Each call lasts 5 s.
        r.setEndTime(start + 5000);
        // Stored with a plus, so lookups by PEER without it test number matching.
        r.setText("+" + PEER);
        r.setPreview(callId);
        return r;
    }

    private static ZangiContact contact(String firstName, ZangiNumber... numbers) {
        ZangiContact c = new ZangiContact();
        // Every contact built here shares ext id 11, so a second one updates the first instead of
        // adding another.
        c.setExtId(11L);
        c.setFirstName(firstName);
        c.setLastName("Lee");
        c.setName(firstName + " Lee");
        c.setZangi(true);
        c.setNumbers(new ArrayList<>(Arrays.asList(numbers)));
        return c;
    }

    private static ZangiNumber number(String shown, String full, boolean zangi) {
        ZangiNumber n = new ZangiNumber();
        n.setNumber(shown);
        n.setFullNumber(full);
        n.setZangi(zangi);
        return n;
    }
}
