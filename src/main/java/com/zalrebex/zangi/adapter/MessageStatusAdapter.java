/*
 * Shows per-user message status as one flat list that mixes section headers
 * (GroupMsgStatusFragment.MessageStatusItem) with user rows (MessageStatusInfo), in the order the
 * caller supplies. An item's class sets its view type, the view type picks the layout and holder,
 * and onBindViewHolder casts back using the same type. A user row shows the contact's name and
 * avatar when ContactManager knows the user. Otherwise it shows a display name from the profile
 * service and an avatar loaded by user id. setItems also starts a background thread that caches
 * each user's contact or profile in the engine services, then posts refreshes to the main thread.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.screens.viewholders.MessageStatusSectionViewHolder;
import com.zalrebex.zangi.screens.viewholders.MessageStatusViewHolder;
import com.zalrebex.zangi.screens.sms.GroupMsgStatusFragment;
import com.zalrebex.zangi.screens.utils.AvatarCache;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String tag = MessageStatusAdapter.class.getCanonicalName();
    private final Context context;
    private AvatarCache avatarLoader;
    private List<Object> items = new ArrayList<>();

    public MessageStatusAdapter(Context context) {
        this.context = context;
        avatarLoader = new AvatarCache(context, R.drawable.chat_default_avatar);
    }

    public void setItems(List<Object> items) {
        // A null argument becomes an empty list. Otherwise the caller's list is kept, and the
        // background lookup iterates that same list object.
        this.items = items == null ? new ArrayList<Object>() : items;
        // The lookup starts before this first refresh. The first binds use whatever is cached at
        // that moment, and the thread's posted refreshes redraw the rows later.
        fetchContactsAsync(this.items);
        notifyDataSetChanged();
    }

    private Object getItem(int pos) {
        // An out-of-range position yields null instead of throwing, and getItemViewType maps that
        // to -1.
        if (pos >= 0 && pos < items.size())
            return items.get(pos);
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) != null) {
            if (getItem(position) instanceof MessageStatusInfo) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                View smsSeparator = LayoutInflater.from(context)
                        .inflate(R.layout.msg_status_info_section_list_tiem, parent, false);
                viewHolder = new MessageStatusSectionViewHolder(smsSeparator);
                break;

            case 1:
                View msgRow = LayoutInflater.from(context)
                        .inflate(R.layout.msg_status_info_list_item, parent, false);
                viewHolder = new MessageStatusViewHolder(msgRow);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1: {
                MessageStatusInfo msgStatusInfo = (MessageStatusInfo) getItem(position);
                if (msgStatusInfo == null) return;
                MessageStatusViewHolder msgHolder = (MessageStatusViewHolder) holder;
                String dateTxt = TimeFormatter.formatDateTime(msgStatusInfo.getStatusTime(), context);

                // A known contact supplies both the name and the avatar. If there is none, the
                // name comes from the user's profile via ProfileManager.getDisplayName, with the
                // user id passed along.
                ZangiContact contact = ContactManager.INSTANCE.getContact(msgStatusInfo.getUserId());
                String number;
                if (contact != null) {
                    number = contact.getName();
                    avatarLoader.loadContactAvatar(contact, msgHolder.getAvatarView(), R.drawable.chat_default_avatar);
                } else {
                    Profile userProfile = Engine.getInstance().getProfileService().getProfile(msgStatusInfo.getUserId());
                    number = ProfileManager.getDisplayName(userProfile, msgStatusInfo.getUserId());
                    avatarLoader.loadAvatar(msgStatusInfo.getUserId(), msgHolder.getAvatarView(), R.drawable.chat_default_avatar);
                }

                msgHolder.setName(MediaUtils.passThrough(number));
                msgHolder.setDate(dateTxt);

            }
            break;


            case 0: {
                // Every item that is not a MessageStatusInfo must be a MessageStatusItem, or this
                // cast throws ClassCastException.
                GroupMsgStatusFragment.MessageStatusItem msgStatusItem = (GroupMsgStatusFragment.MessageStatusItem) getItem(position);
                if (msgStatusItem == null) return;
                MessageStatusSectionViewHolder statuHolder = (MessageStatusSectionViewHolder) holder;
                statuHolder.title.setText(getStatusStringRes(msgStatusItem.getStatusType()));
            }
            break;
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    // Caches the contact or profile of every listed user in the background and refreshes the list.
    private void fetchContactsAsync(final List<Object> items) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Headers are skipped. Each user gets its own try block, so one failed lookup is
                // logged and the loop moves on to the next user.
                for (Object object : items) {
                    if (!(object instanceof MessageStatusInfo))
                        continue;
                    MessageStatusInfo msi = (MessageStatusInfo) object;
                    try {
                        String userId = msi.getUserId();
                        ZangiContact contact = ContactManager.INSTANCE.getContact(userId);
                        if (contact == null) {
                            // If ContactManager has no contact for the user, the engine's contact
                            // service is asked next.
                            contact = Engine.getInstance().getContactService().getContact(userId);
                        }
                        // The profile is fetched by the normalized number but cached under the raw
                        // userId. That raw userId is the same key onBindViewHolder passes to
                        // getProfile.
                        String myNumber = PhoneUtils.normalizePhoneNumber(userId, PhoneUtils.getZipCode(), true);
                        if (contact != null) {
                            Engine.getInstance().getContactService().putContact(userId, contact);
                        } else {
                            Profile profile = Engine.getInstance().getProfileService().getProfile(myNumber);
                            Engine.getInstance().getProfileService().cacheProfile(userId, profile);
                        }
                        // RecyclerView must be notified on the main thread, so the refresh is
                        // posted there. One refresh is posted per user row, so a list with 5 users
                        // redraws 5 times.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        AppLogger.logError(tag, e.getMessage());
                    }
                }
            }
        }).start();

    }


    private int getStatusStringRes(int statusType) {
        // Status type 3 maps to the delivered header text and type 4 to the seen header text. Any
        // other type returns 0.
        int res = 0;
        switch (statusType) {
            case 3: {
                res = R.string.msg_status_delivered_to;
            }
            break;
            case 4: {
                res = R.string.msg_status_seen_by;
            }
            break;
        }
        return res;
    }
}
