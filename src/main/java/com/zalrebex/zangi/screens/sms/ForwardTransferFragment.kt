/*
 * Lets the user pick recipients from one combined list of recent chats, favorites and contacts,
 * and then either forwards a set of messages to them or, in transfer mode, confirms and performs a
 * credit transfer to one chosen number. onCreateView builds the list with loadDataSource and wires
 * one of two setups: FORWARD mode gets a multi-select vertical adapter and a horizontal strip of
 * the current selection, and any other mode gets a single-click transfer adapter. Forwarding reads
 * the messages from the host activity's intent or from the list stored through setPendingMessages,
 * then hands them to ConversationHolder once per recipient. Transfer runs onItemClick, then
 * ConfirmTransferFragment through fragmentListener, then handleSendClick, transferBalance and
 * startConversation. mode must be set before the view is created, and the forwardFinished flag,
 * set when a blocked number is met, stops forwardMessages from finishing the activity.
 */
package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zalrebex.zangi.core.audio.CallHelper
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ForwardHorizontalAdapter
import com.zalrebex.zangi.adapter.ForwardListAdapter
import com.zalrebex.zangi.adapter.TransferVerticalAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.enums.ContactFilter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.ContactService
import com.zalrebex.zangi.core.services.PreferencesService
import com.zalrebex.zangi.core.services.impl.SettingsService
import com.zalrebex.zangi.core.services.impl.ZangiHttpService
import com.zalrebex.zangi.core.model.http.ServiceResultEnum
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.settings.transfer.ConfirmTransferFragment
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.ContactItem
import com.zalrebex.zangi.utils.ContactItem.ForwardItemType
import com.zalrebex.zangi.utils.MessageFileHelper
import com.zalrebex.zangi.utils.MessageUtils
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale

/**
 * Serves as the callback target for all three adapters: row clicks in transfer mode, chip taps in
 * the selection strip, and check changes and the create-contact event in forward mode.
 */
class ForwardTransferFragment : BaseScreenFragment(), TransferVerticalAdapter.ItemClickListener, ForwardHorizontalAdapter.ItemSelectListener, ForwardListAdapter.SelectionCallback {

    private val TAG = ForwardTransferFragment::class.java.canonicalName
    /**
     * Flat row list rebuilt in place by loadDataSource, in this order: the create-contact row, the
     * optional "you" section, then favorites, recent chats and contacts. Each section gets a title
     * row only when it is non-empty. The same list object is passed to the adapter constructors
     * and to setItems.
     */
    private val dataSource = ArrayList<ContactItem>()
    /**
     * Only FORWARD is tested anywhere, so a null mode behaves like TRANSFER when views and
     * adapters are chosen.
     */
    var mode: ForwardMode? = null
    /**
     * Receives each new ConfirmTransferFragment. Every call on it is safe-called, so while it is
     * null no confirmation screen appears and nothing else happens.
     */
    var fragmentListener: FragmentReplacer? = null
    /**
     * Most recent confirmation screen. transferBalance shows and hides its progressLayout around
     * the network call.
     */
    var transferFragment: ConfirmTransferFragment? = null
    /**
     * Passed to ConfirmTransferFragment, sent as the second argument of transferCredit, and stored
     * under "last_balance_transfer_amount" after a successful transfer.
     */
    var senderNumber: String = ""
    /**
     * Copied into the template message's msgInfo and passed to each ConfirmTransferFragment.
     */
    var messageInfo: String = ""

    /**
     * One instance is reused for every transfer notice. Each startConversation call in transfer
     * mode overwrites its type, msgInfo and msg before queueing it.
     */
    private val templateMessage = ZangiMessage()
    /**
     * Snapshot of the transfer adapter's items taken at click time. handleSendClick indexes it
     * with selectedPosition, so onItemClick must run first.
     */
    private var transferItems: List<ContactItem>? = null
    /**
     * Set by isNotZangiContact when a blocked recipient is met and reset in onResume. While it is
     * true, forwardMessages leaves the activity open.
     */
    private var forwardFinished: Boolean = false
    /**
     * Message ids read from the intent. When present, they take priority over every other message
     * source.
     */
    private var forwardIds: List<String>? = null
    /**
     * Messages to forward, filled by forwardMessages. startConversation in FORWARD mode
     * dereferences it with !!, so forwardMessages must fill it first.
     */
    private var messages: MutableList<ZangiMessage>? = null
    /**
     * Looked up on each send. It is hidden only on the path where the intent carries neither ids
     * nor a message list.
     */
    private var progressBarLayout: View? = null
    /**
     * Starts at -1 and is replaced by the clicked position. handleSendClick reads it as an index.
     */
    private var selectedPosition: Int? = -1
    /**
     * Phone number of the chosen entry, even when an email is shown instead. handleSendClick
     * passes it to transferBalance for contact rows.
     */
    var selectedNumber: String = ""

    /**
     * Implemented by the host so this fragment can swap in the transfer confirmation screen.
     */
    interface FragmentReplacer {
        fun replaceFragment(fragment: Fragment)
    }

    lateinit var rootView: View
    /**
     * Floating send button. updateSandButton keeps it visible only while at least one recipient is
     * selected.
     */
    private lateinit var sandButton: FloatingActionButton
    /**
     * layoutManagerHorizontal, recyclerViewHorizontal, horizontalAdapter and verticalAdapter are
     * set only in FORWARD mode. Reading any of them in another mode throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    private lateinit var recyclerViewHorizontal: RecyclerView
    private lateinit var recyclerViewMsg: RecyclerView
    private lateinit var horizontalAdapter: ForwardHorizontalAdapter
    private lateinit var verticalAdapter: ForwardListAdapter
    /**
     * Set only outside FORWARD mode, so it is uninitialized when forwarding.
     */
    private lateinit var transferVerticalAdapter: TransferVerticalAdapter

    /**
     * FORWARD sends messages to several recipients. TRANSFER sends credit to one number and then
     * posts a notice message to that number.
     */
    enum class ForwardMode constructor(private val code: Int) {
        FORWARD(0),
        TRANSFER(1),
    }

    /**
     * Runs at construction, before any view exists. It gives the base class a screen id and this
     * class's canonical name.
     */
    init {
        setCurrentScreen(ScreenId.ABOUT_T)
        setEmail(TAG)
    }

    /**
     * loadDataSource has to run before the adapters are built, because they are constructed on
     * dataSource.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.message_forward_fragment, container, false)
        sandButton = rootView.findViewById(R.id.sand_button)!!
        // The send button passes the root view, and forwardMessages looks up the progress layout
        // inside it.
        sandButton.setOnClickListener {
            forwardMessages(rootView)
        }
        recyclerViewMsg = rootView.findViewById(R.id.forward_list)!!
        val layoutManager = LinearLayoutManager(context)
        recyclerViewMsg.layoutManager = layoutManager
        loadDataSource()
        if (mode == ForwardMode.FORWARD) {
            verticalAdapter = ForwardListAdapter(activity!!, dataSource)
            verticalAdapter.listener = WeakReference(this)
            recyclerViewMsg.adapter = verticalAdapter
            // Held weakly, as is this fragment itself, so the adapter does not keep the layout
            // manager or the fragment alive.
            verticalAdapter.layoutManager = WeakReference(layoutManager)
            layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerViewHorizontal = rootView.findViewById(R.id.horizontal_recycler)!!
            recyclerViewHorizontal.layoutManager = layoutManagerHorizontal
            // The 6dp side padding, together with clipToPadding = false, lets chips scroll under
            // the padding instead of being cut at it.
            recyclerViewHorizontal.setPadding(DensityUtils.dp(6), 0, DensityUtils.dp(6), 0)
            recyclerViewHorizontal.clipToPadding = false
            // The strip is built on verticalAdapter.selectedItems, so both adapters read one
            // selection collection. onItemChecked and onItemSelected therefore only send change
            // notifications to the strip.
            horizontalAdapter = ForwardHorizontalAdapter(context!!, verticalAdapter.selectedItems)
            horizontalAdapter.setListener(WeakReference(this))
            recyclerViewHorizontal.itemAnimator = DefaultItemAnimator()
            recyclerViewHorizontal.adapter = horizontalAdapter
            // Weakly held, so ConversationHolder does not keep the fragment alive after it is
            // destroyed.
            ConversationHolder.setForwardTransferListener(WeakReference(this))
        } else {
            transferVerticalAdapter = TransferVerticalAdapter(activity!!, dataSource)
            // This listener is held strongly, unlike the weak references used in forward mode.
            transferVerticalAdapter.setListener(this)
            recyclerViewMsg.adapter = transferVerticalAdapter
        }
        // Registered in both modes; the callback refreshes the adapter of the current mode.
        registerContactListener()
        return rootView
    }

    /**
     * On every contact-list change, dataSource is rebuilt. FORWARD mode only notifies its adapter,
     * while the transfer adapter is handed the list again through setItems. The observer stays
     * registered until unregisterListeners runs in onDestroyView.
     */
    fun registerContactListener() {
        Notifications.addObserver(this, Notifications.NotificationId.CONTACT_LIST_CHANGED) {
            loadDataSource()
            if (mode == ForwardMode.FORWARD) verticalAdapter.notifyDataSetChanged() else transferVerticalAdapter.setItems(dataSource)
        }
    }

    fun unregisterListeners() {
        // Removes every observer this fragment registered. It pairs with registerContactListener,
        // which runs in each onCreateView.
        Notifications.removeObserverFromAll(this)
    }

    /**
     * Messages come from the first source that exists: message ids in the intent (each loaded
     * through the contact manager), a non-empty serialized list, the static sharedMessages, or a
     * single serialized message. The 30-message cap applies only to the last two sources. For
     * example, 31 shared messages show the limit toast and return before any recipient is handled.
     */
    fun forwardMessages(mView: View) {
        val intent = activity?.intent
        forwardIds = intent?.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey)
        val forwardMessages = intent?.getSerializableExtra(AppConstants.forwardMessageObjectsKey)
        progressBarLayout = mView.findViewById(R.id.progress_bar_rel)
        if (forwardIds != null) {
            // Preserves the id order and adds whatever getMessageById returns for each id.
            messages = ArrayList(forwardIds!!.size)
            for (s in forwardIds!!) {
                messages!!.add(getContactManager().getMessageById(s))
            }
        } else {
            // The extra is cast to ArrayList<*>, so a Serializable of another type throws
            // ClassCastException here.
            if (forwardMessages != null && (forwardMessages as ArrayList<*>).size > 0) {
                messages = forwardMessages as MutableList<ZangiMessage>?
            } else {
                progressBarLayout!!.visibility = View.GONE
                if (sharedMessages != null) {
                    messages = sharedMessages
                } else {
                    val forwardMessage = intent?.getSerializableExtra(AppConstants.forwardMessageObjectKey)
                    if (forwardMessage != null) {
                        messages = ArrayList(1)
                        messages!!.add(forwardMessage as ZangiMessage)
                    }
                }
                // The limit is checked after messages is already assigned, so a rejected list
                // stays in the field.
                if (messages != null && messages!!.size > 30) {
                    Toast.makeText(context, context?.getString(R.string.gallery_selected_items_limit, 30), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
        AppLogger.logInfo(TAG, "FORWARD -> forward Item Count")
        // Wrapping the selection in a HashSet removes duplicates, and the iteration order no
        // longer follows the selection order. A chat opens only when it is the sole selected item.
        // A contact with several numbers gets the messages on each number without opening
        // anything, a contact with exactly one number opens that conversation whatever the
        // selection size, and a contact with no numbers is skipped.
        for (contactItem in HashSet(verticalAdapter.selectedItems)) {
            if (contactItem.conversation != null) {
                if (verticalAdapter.selectedItems.size > 1) forwardToConversation(contactItem.conversation, false) else forwardToConversation(contactItem.conversation, true)
            } else if (contactItem.contact != null) {
                if (contactItem.numbers.size > 1) {
                    for (number in contactItem.numbers) {
                        startConversation(number, contactItem.contact, false)
                    }
                } else if (contactItem.numbers.size > 0) {
                    startConversation(contactItem.numbers[0], contactItem.contact, true)
                }
            }
        }

        // If any recipient was blocked, the activity is not finished here, which leaves it to the
        // flow started by CallHelper.blockContact.
        if (!forwardFinished) {
            activity?.finish()
        }
    }


    /**
     * Skips null, system and jid-less conversations, blocked numbers, and a missing message list.
     * Otherwise it queues the messages on the conversation. When asked to open, it shows the chat
     * inside the home drawer, inside a visible video-call chat (by broadcast), or as a full
     * conversation, and then finishes the activity.
     */
    private fun forwardToConversation(conversation: Conversation?, forvardAndOpenConversation: Boolean) {
        AppLogger.logInfo(TAG, "FORWARD -> chatItemClickFunctional START")
        if (conversation == null || conversation.isSystemMessage || conversation.conversationJid == null) {return}
        val e164number = conversation.e164number
        val myActivity = activity!!
        // A blocked number makes this return false and also sets forwardFinished.
        if (!isNotZangiContact(e164number, myActivity)) return
        if (messages == null) return
        AppLogger.logInfo(TAG, "FORWARD -> chatItemClickFunctional in function")
        ConversationHolder.openConversationMessages(conversation.conversationJid!!, messages!!, conversation.isGroup)
        if (forvardAndOpenConversation) {
            // When a conversation is already active, the target is reopened by jid through an
            // intent, hosted in HomeActivity's drawer_layout when that activity exists.
            if (ConversationHolder.getActiveConversation() != null) {
                val intent = Intent()
                intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.conversationJid)
                val instance = HomeActivity.getInstance()
                if (instance != null) {
                    ConversationHolder.openConversation(intent, instance, R.id.drawer_layout)
                } else {
                    ConversationHolder.openConversation(intent, null, null)
                }
            } else {
                // During a video call whose chat panel is showing, a broadcast asks the call
                // screen to show this chat rather than opening a new screen.
                if (CallingFragmentActivity.getInstance() != null && VideoCallFragment.chatScreenVisible) {
                    MainApplication.getMainContext().sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.conversationJid).putExtra("show", true))
                    AppLogger.logInfo("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
                } else {
                    // The conversation is marked complete before it goes to the base class's
                    // openConversation.
                    conversation.isComplete = true
                    openConversation(conversation)
                }
            }
            activity?.finish()
        }
    }

    /**
     * Runs synchronously on the caller's thread and queries chat search, contact storage and the
     * current profile. It clears dataSource first, so a rebuild replaces the rows rather than
     * appending to them.
     */
    private fun loadDataSource() {
        dataSource.clear()
        AppLogger.logInfo(TAG, "getDataSource -> START")
        val messages = MessageUtils.searchChats("", false)
        AppLogger.logInfo(TAG, "getDataSource -> MSG LIST FINISH")
        val dbList = Engine.getInstance().storageService.contactsAll
        AppLogger.logInfo(TAG, "getDataSource -> DB FINISH")
        val profile = Engine.getInstance().profileService.currentProfile
        // Stays an empty Conversation when the profile has no key, and it is still added under
        // "you" when backup is enabled.
        var youConversation = Conversation()
        if (profile.key != null) {
            // The profile key is normalized the same way as the other numbers, and a single chat
            // with that number is created.
            val youNumber = PhoneUtils.stripPlusSign(profile.key, PhoneUtils.getZipCode(), false)
            youConversation = Conversation()
            youConversation.createSingleChat(youNumber)
            youConversation.displayName = activity?.getString(R.string.you)
            youConversation.conversationName = activity?.getString(R.string.you)
        }
        val favorites = LinkedList<ContactItem>()
        val contacts = LinkedList<ContactItem>()
        val chats = LinkedList<ContactItem>()
        for (i in messages.indices) {
            val conversation = messages[i] as Conversation
            // Excludes personal and kicked conversations, blocked numbers, and jids beginning with
            // the fixed prefix. Because the test is != true, a null jid makes the prefix check
            // null and the chat is still included.
            if (!conversation.isPersonal && !conversation.isKicked()) {
                if (Engine.getInstance().servicesB.getBlockedNumber(conversation.e164number) == null
                        && conversation.conversationJid?.startsWith("12125550100") != true) {
                    // Every chat row shares the id -100, so rows cannot be told apart by id.
                    chats.add(ContactItem(-100, null, conversation, ForwardItemType.CHAT_TYPE, null, false))
                }
            }
        }
        AppLogger.logInfo(TAG, "getDataSource -> MSG LIST FINISH")
        if (dbList != null) {
            for (i in dbList.indices) {
                // The user's own contact entry is kept only when IS_BACKUP_ENABLED. Every other
                // contact passes this check.
                val myItem = AppConstants.IS_BACKUP_ENABLED || !dbList[i].isMe
                // Only contacts with isZangi set are listed, split by the favorite flag. A null
                // extId throws at the !!.
                if (dbList[i].isZangi && myItem) {
                    if (dbList[i].isFavorite) {
                        favorites.add(ContactItem(dbList[i].extId!!, dbList[i], null, ForwardItemType.FAVORITE_TYPE, null, false))
                    } else {
                        contacts.add(ContactItem(dbList[i].extId!!, dbList[i], null, ForwardItemType.CONTACT_TYPE, null, false))
                    }
                }
            }
        }
        AppLogger.logInfo(TAG, "getDataSource -> CONTACT LIST FINISH")
        // The create-contact row always comes first and uses id 0, as do all title rows.
        dataSource.add(ContactItem(0, null, null, ForwardItemType.CREATE_CONTACT_TYPE, null, false))
        if (AppConstants.IS_BACKUP_ENABLED) {
            dataSource.add(ContactItem(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.you), false))
            dataSource.add(ContactItem(0, null, youConversation, ForwardItemType.PERSONAL_TYPE, null, false))
        }
        // Each title appears only when its section has rows. filterItems recognizes titles by
        // comparing their text with these same string resources, so the two must stay in step.
        if (favorites.size > 0) {
            dataSource.add(ContactItem(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.favorites), false))
        }
        dataSource.addAll(favorites)
        if (chats.size > 0) {
            dataSource.add(ContactItem(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.recent_chats), false))
        }
        dataSource.addAll(chats)
        if (contacts.size > 0) {
            dataSource.add(ContactItem(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.indicator_contacts), false))
        }
        dataSource.addAll(contacts)
        AppLogger.logInfo(TAG, "getDataSource -> FINISH")

        // Missing display names are filled in later on a background executor, on the same
        // Conversation objects the rows point to. Rows can therefore show before their names are
        // set, and filterItems computes any name that is still missing.
        MainApplication.getExecutor().execute {
            for (item in messages) {
                val conversation = item as Conversation
                if (conversation.conversationName == null) {
                    conversation.conversationName = MessageFileHelper.getConversationDisplayName(context, conversation)
                }
            }
        }
    }

    /**
     * Normalizes the number and falls back to a contact lookup when no contact with an extId was
     * given. It then builds a one-to-one conversation, clears the active conversation and opens
     * the new one, in HomeActivity's drawer when that activity exists.
     */
    override fun startConversationWithFlags(number: String, displayName: String, zangiContact: ZangiContact?, sendImportMessag: Boolean, canCall: Boolean) {
        val e164Number = PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), false)
        // A number that stripPlusSign cannot normalize returns null and throws at the !!.
        AppLogger.logInfo(TAG, "!!!!!Start conversation with ${e164Number!!}")
        var contact = zangiContact

        if (contact == null || contact.extId == null) {
            contact = getContactManager().getContact(e164Number)
        }

        val conversation = Conversation()
        conversation.conversationName = displayName
        conversation.isGroup = false

        if (contact != null) {
            conversation.createSingleChatWithContact(contact, e164Number)
            conversation.addMember(contact)
        } else {
            conversation.createSingleChat(e164Number)
        }
        // Assigned again after the create calls, so the final name is displayName whatever those
        // calls set.
        conversation.conversationName = displayName

        ConversationHolder.clearActiveConversation()

        val instance = HomeActivity.getInstance()
        if (instance == null) {
            ConversationHolder.openConversation(conversation, null, null)
        } else {
            ConversationHolder.openConversation(conversation, instance, R.id.drawer_layout)
        }
    }

    /**
     * Normalizes the number, stops on invalid or blocked numbers or a detached fragment, then
     * queues either the forwarded messages or a single transfer notice. It then opens the chat the
     * same way forwardToConversation does when asked to. For example, with no contact, the raw
     * "5551234" becomes the notice text "+5551234".
     */
    private fun startConversation(numb: String, contactFrom: ZangiContact?, forvardAndOpenConversat: Boolean) {
        AppLogger.logInfo("ssssssssss", "FORWARD -> startConversation START")
        val number = PhoneUtils.stripPlusSign(numb, PhoneUtils.getZipCode(), false)
        if (number == null) {
            showToastRes(R.string.invalid_number)
            return
        }
        // A detached fragment returns silently, with no toast.
        val myActivity = activity ?: return
        if (!isNotZangiContact(number, myActivity)) return
        if (mode == ForwardMode.FORWARD) {
            ConversationHolder.openConversationMessages(number, messages!!, false)
        } else {
            // Shadows the messages field. Transfer mode sends only the template notice, never the
            // forwarded messages.
            val messages = ArrayList<ZangiMessage>()
            // The template is given its type through the integer code and then overwritten in
            // place.
            templateMessage.setMsgTypeByInt(29)
            templateMessage.msgInfo = messageInfo
            if (contactFrom != null) {
                templateMessage.msg = contactFrom.firstName + " " + contactFrom.lastName
            } else {
                if (!numb.startsWith("+")) {
                    templateMessage.msg = "+" + numb
                } else {
                    templateMessage.msg = numb
                }
            }
            messages.add(templateMessage)
            ConversationHolder.openConversationMessages(number, messages, false)

        }
        // The fallback opens a new conversation through startConversationWithFlags, using the raw
        // number as the display name when there is no contact.
        if (forvardAndOpenConversat) {
            if (ConversationHolder.getActiveConversation() != null) {
                val intent = Intent()
                intent.putExtra("com.pcglobalco.bingotelapp.c_jid", number)
                val instance = HomeActivity.getInstance()
                if (instance != null) {
                    ConversationHolder.openConversation(intent, instance, R.id.drawer_layout)
                } else {
                    ConversationHolder.openConversation(intent, null, null)
                }
            } else {
                if (CallingFragmentActivity.getInstance() != null && VideoCallFragment.chatScreenVisible) {
                    MainApplication.getMainContext().sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.pcglobalco.bingotelapp.c_jid", number).putExtra("show", true))
                    AppLogger.logInfo("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
                } else {
                    if (contactFrom == null) {
                        startConversationWithFlags(numb, numb, contactFrom, false, false)
                    } else {
                        startConversationWithFlags(numb, contactFrom.name, contactFrom, false, false)
                    }
                }
            }
        }
        // Only the opening path reports RESULT_OK and finishes. Multi-number forwarding returns
        // without either.
        if (forvardAndOpenConversat) {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    /**
     * An empty or null query restores the full list. Otherwise rows are matched case-insensitively
     * with the default locale, and each section title is held back until the first matching row of
     * its section, so titles of empty sections disappear. Contacts match on name, then on any
     * number field. Chats match on name, e164 number, display name or display number.
     */
    fun filterItems(query: String?) {
        if (query != null && query.length > 0) {
            val q = query.lowercase(Locale.getDefault())
            val filteredList = LinkedList<ContactItem>()
            var favoritesTitle: ContactItem? = null
            var contactsTitle: ContactItem? = null
            var chatsTitle: ContactItem? = null
            for (item in dataSource) {
                // Create-contact, personal and search rows are never matched, so they drop out
                // while a query is active.
                if (item.type == ForwardItemType.FAVORITE_TYPE || item.type == ForwardItemType.CONTACT_TYPE || item.type == ForwardItemType.CHAT_TYPE) {
                    if (item.contact != null) {
                        // A contact whose name is null throws here.
                        val name = item.contact!!.name!!.lowercase(Locale.getDefault())
                        if (name.contains(q)) {
                            if (item.type == ForwardItemType.CONTACT_TYPE) {
                                if (contactsTitle != null) {
                                    filteredList.add(contactsTitle)
                                    contactsTitle = null
                                }
                            } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                if (favoritesTitle != null) {
                                    filteredList.add(favoritesTitle)
                                    favoritesTitle = null
                                }
                            }
                            filteredList.add(item)
                            // Once the name matches, the number checks are skipped so the row is
                            // added only once.
                            continue
                        }
                        if (item.contact!!.numbers != null) {
                            // The first number that matches on fullNumber, number or e164Number
                            // adds the row, and the loop breaks so that later matching numbers do
                            // not add it again. For example, the query "55" matches "5551234".
                            for (number in item.contact!!.numbers) {
                                var isAdded = false
                                if (number.fullNumber != null && number.fullNumber.contains(q)) {
                                    if (item.type == ForwardItemType.CONTACT_TYPE) {
                                        if (contactsTitle != null) {
                                            filteredList.add(contactsTitle)
                                            contactsTitle = null
                                        }
                                    } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                        if (favoritesTitle != null) {
                                            filteredList.add(favoritesTitle)
                                            favoritesTitle = null
                                        }
                                    }
                                    isAdded = true
                                } else if (number.number != null && number.number.contains(q)) {
                                    if (item.type == ForwardItemType.CONTACT_TYPE) {
                                        if (contactsTitle != null) {
                                            filteredList.add(contactsTitle)
                                            contactsTitle = null
                                        }
                                    } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                        if (favoritesTitle != null) {
                                            filteredList.add(favoritesTitle)
                                            favoritesTitle = null
                                        }
                                    }
                                    isAdded = true
                                } else if (number.e164Number != null && number.e164Number.contains(q)) {
                                    if (item.type == ForwardItemType.CONTACT_TYPE) {
                                        if (contactsTitle != null) {
                                            filteredList.add(contactsTitle)
                                            contactsTitle = null
                                        }
                                    } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                        if (favoritesTitle != null) {
                                            filteredList.add(favoritesTitle)
                                            favoritesTitle = null
                                        }
                                    }
                                    isAdded = true
                                }
                                if (isAdded) {
                                    filteredList.add(item)
                                    break
                                }
                            }
                        }
                    } else if (item.conversation != null) {
                        // A missing name is computed synchronously on this thread and cached on
                        // the conversation for later searches.
                        if (item.conversation!!.conversationName == null) {
                            item.conversation!!.conversationName = MessageFileHelper.getConversationDisplayName(context, item.conversation!!)
                        }
                        // The checks run in order, and the first field that matches adds the row
                        // once.
                        if (item.conversation!!.conversationName != null && item.conversation!!.conversationName!!.lowercase(Locale.getDefault()).contains(q)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatsTitle != null) {
                                    filteredList.add(chatsTitle)
                                    chatsTitle = null
                                }
                            }
                            filteredList.add(item)
                        } else if (item.conversation!!.e164number != null && item.conversation!!.e164number!!.contains(q)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatsTitle != null) {
                                    filteredList.add(chatsTitle)
                                    chatsTitle = null
                                }
                            }
                            filteredList.add(item)
                        } else if (item.conversation?.displayName?.lowercase(Locale.getDefault())?.contains(q) == true) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatsTitle != null) {
                                    filteredList.add(chatsTitle)
                                    chatsTitle = null
                                }
                            }
                            filteredList.add(item)
                        } else if (item.conversation?.displayNumber?.contains(q) == true) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatsTitle != null) {
                                    filteredList.add(chatsTitle)
                                    chatsTitle = null
                                }
                            }
                            filteredList.add(item)
                        }
                    }
                } else if (item.type == ForwardItemType.TITLE_TYPE) {
                    // A title is remembered here and emitted only when a later row of its section
                    // matches. Its text is compared with the same resources loadDataSource used.
                    if (item.title == getString(R.string.favorites)) {
                        favoritesTitle = item
                    }
                    if (item.title == getString(R.string.recent_chats)) {
                        chatsTitle = item
                    }
                    if (item.title == getString(R.string.indicator_contacts)) {
                        contactsTitle = item
                    }
                }
            }

            // Forward mode shows the matches as they are, with no fallback search and no search
            // row.
            if (mode == ForwardMode.FORWARD) {
                verticalAdapter.setItems(filteredList)
                return
            }

            // In transfer mode an empty result falls back to the contact service search. Rows
            // found that way are added without section titles.
            if (filteredList.size == 0) {
                collectForwardInfos(q, filteredList)
            }
            // Drops any search-type placeholder from a non-empty result so that only real rows
            // remain.
            if (filteredList.size > 0) {
                val lastItem = filteredList.size - 1
                if (lastItem >= 0) for (i in 0..lastItem) {
                    if (filteredList[i]!!.type == ForwardItemType.SEARCH_TYPE) {
                        filteredList.removeAt(i)
                    }
                    if (i == lastItem) {
                        break
                    }
                }
            } else {
                // With nothing found, a single search row with id 1000 carries the lowercased
                // query as its title. Clicking it sends onItemClick down the path that treats the
                // title as a number.
                filteredList.add(ContactItem(1000, null, null, ForwardItemType.SEARCH_TYPE, q, false))
            }
            transferVerticalAdapter.setItems(filteredList)
            return
        } else {
            if (mode == ForwardMode.FORWARD) {
                verticalAdapter.setItems(dataSource)
            } else {
                transferVerticalAdapter.setItems(dataSource)
            }
        }
    }

    /**
     * Adds to [forwardInfos] the data source items whose contact is among the contacts
     * the contact service finds for the search string.
     */
    fun collectForwardInfos(searchString: String?, forwardInfos: LinkedList<ContactItem>) {
        // The contact filter is read from the "lastSelectedMenuOption" setting and defaults to
        // ContactFilter.ALL's ordinal.
        val showContacts = SettingsService.getInstance().getInt("lastSelectedMenuOption", ContactFilter.ALL.ordinal)
        val res = getContactService().searchContacts(searchString, showContacts, false)
        for (dataInfo in dataSource) {
            for (inc in res) {
                // A row is added once for every search result sharing its contact's extId, so
                // repeated extIds among the results add the row again.
                if (dataInfo.contact?.extId == inc.extId) forwardInfos.add(dataInfo)
            }
        }
    }


    /**
     * Opens AddContact with request code 100, prefilled with a single empty number.
     */
    override fun onSelectionCleared() {
        val contactInfo = ContactInfoItem()
        val intent = Intent(context, AddContact::class.java)
        val numbers = ArrayList<String>()
        numbers.add("")
        contactInfo.numbers = numbers
        // The prefilled info is handed over through AddContact.start rather than as an intent
        // extra.
        AddContact.start(contactInfo)
        startActivityForResult(intent, 100)
    }

    /**
     * A newly checked item is taken to be the last one in selectedItems, so only that chip is
     * refreshed and scrolled to with a 2px offset. With 3 selected, that is position 2. An uncheck
     * refreshes the whole strip, since the removed position is not known here.
     */
    override fun onItemChecked(position: Int, checked: Boolean) {
        if (checked) {
            horizontalAdapter.notifyItemChanged(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.selectedItems.size - 1, 2)
        } else {
            horizontalAdapter.notifyDataSetChanged()
        }
        updateSandButton()
    }

    /**
     * Tapping a chip deselects it in the shared selection, then removes it and rebinds the chips
     * that shifted. With 4 selected and chip 1 tapped, 3 remain, position 1 is removed and range
     * (1, 3) is rebound.
     */
    override fun onItemSelected(position: Int) {
        verticalAdapter.deselectItem(position)
        horizontalAdapter.notifyItemRemoved(position)
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.selectedItems.size)
        updateSandButton()
    }

    private fun updateSandButton() {
        if (verticalAdapter.selectedItems.size > 0) {
            sandButton.visibility = View.VISIBLE
        } else {
            sandButton.visibility = View.GONE
        }
    }

    /**
     * Returns when detached. Otherwise it rebuilds on the main thread through the handler. It uses
     * verticalAdapter, so it only works in FORWARD mode.
     */
    fun refreshData() {
        if (!isAdded || context == null) {
            return
        }
        MainApplication.getMainHandler().post {
            loadDataSource()
            verticalAdapter.setItems(dataSource)
            verticalAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Records the position, snapshots the items and reloads the contact by extId. A contact with
     * several numbers gets a picker dialog, and one with a single number goes straight to
     * confirmation. The email, when present, is what is shown, while selectedNumber always keeps
     * the phone number.
     */
    override fun onItemClick(e: Int?) {
        selectedPosition = e
        transferItems = transferVerticalAdapter.getItems()
        val item = transferItems!![e!!]
        var contact: ZangiContact? = item.contact
        var number = ""
        var name = ""

        if (contact?.extId != null) {
            // If the reload finds nothing, the contact becomes null and the click takes the
            // title-as-number path below.
            contact = getContactManager().getContactByLongId(contact.extId)
        }

        if (contact != null) {
            name = contact.name!!
            val numbers = contact.onlyZangiNumbersList
            if (numbers != null) {
                if (numbers.size > 1) {
                    val builder = AlertDialogs.createBuilder(context)
                    builder.setAdapter(AledtDialogAdapter(context, contact, AledtDialogAdapter.NumberFilter.ZANGI_CONTACTS)) { _, which ->
                        val label = numbers[which].label ?: ""
                        val num = if (TextUtils.isEmpty(numbers[which].email)) numbers[which].number else numbers[which].email
                        selectedNumber = numbers[which].number
                        transferFragment = ConfirmTransferFragment.newInstance(name, senderNumber, num, label, e, messageInfo)
                        fragmentListener?.replaceFragment(transferFragment!!)
                    }
                    val dialog = builder.create()
                    dialog.show()
                    dialog.window!!.setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {
                    number = if (TextUtils.isEmpty(numbers[0].email)) numbers[0].number else numbers[0].email
                    selectedNumber = numbers[0].number
                    val label = numbers[0].label ?: ""
                    transferFragment = ConfirmTransferFragment.newInstance(name, senderNumber, number, label, e, messageInfo)
                    fragmentListener?.replaceFragment(transferFragment!!)
                }
            }
        } else {
            // With no contact, the row title serves as both name and number, and the number is
            // checked with the server before confirmation.
            name = item.title!!
            number = item.title!!
            val label = item.contact?.numbers?.find { it.number == number }?.label ?: ""
            selectedNumber = number
            val d = label
            // The server call runs on a new thread and its result is posted back with
            // runOnUiThread. If the activity is gone, the result is dropped.
            Thread {
                val list = ArrayList<String>()
                list.add(selectedNumber)
                val serviceResult = ZangiHttpService.getInstance().checkNumbers(list, false)
                activity?.runOnUiThread {
                    if (serviceResult != null && serviceResult.isOk) {
                        // A body equal to "INVALID" means a bad number, a non-empty list confirms
                        // the number, and an empty list shows the not-registered toast. Any other
                        // body type throws at the List cast.
                        if ((serviceResult.body as Any?) == "INVALID") {
                            showToastRes(R.string.invalid_number)
                        } else if ((serviceResult.body as List<*>).size > 0) {
                            transferFragment = ConfirmTransferFragment.newInstance(name, senderNumber, number, d, e, messageInfo)
                            fragmentListener?.replaceFragment(transferFragment!!)
                        } else {
                            showToastRes(R.string.titel_not_zangi_number)
                        }
                    } else {
                        showToastRes(R.string.not_connected_system_error)
                    }
                }
            }.start()
        }
    }

    /**
     * Needs onItemClick to have set transferItems and selectedPosition. It always returns false.
     */
    fun handleSendClick(): Boolean {
        val item = transferItems!![selectedPosition!!]
        if (item.contact != null) {
            transferBalance(selectedNumber, item.contact)
        } else {
            val title = item.title!!
            // A title that starts with neither "+" nor "0" is used as is. Otherwise it is
            // normalized, so "5551234" stays unchanged while "+5551234" goes through
            // stripPlusSign.
            val number = if (!title.startsWith("+") && title[0] != '0') title else PhoneUtils.stripPlusSign(title, PhoneUtils.getZipCode(), false)!!
            // A number unknown locally is checked with the server first. A known number with
            // isZangi transfers right away, and a known number without it does nothing.
            val zangiNumber = getContactManager().getContactNumber(number)
            if (zangiNumber == null) {
                Thread {
                    val list = ArrayList<String>()
                    list.add(number)
                    val serviceResult = ZangiHttpService.getInstance().checkNumbers(list, false)
                    if (serviceResult != null && serviceResult.isOk) {
                        if ((serviceResult.body as Any?) == "INVALID") {
                            activity?.runOnUiThread { showToastRes(R.string.invalid_number) }
                        } else if ((serviceResult.body as List<*>).size > 0) {
                            // The transfer starts on the UI thread while the worker goes on to the
                            // blocked check, so the blocked toast can appear in addition to the
                            // transfer.
                            activity?.runOnUiThread { transferBalance(title, null) }
                            val uc = Engine.getInstance().servicesB.getBlockedNumber(title)
                            if (uc != null && activity != null) {
                                activity?.runOnUiThread {
                                    showCustomToastRes(activity, R.string.could_not_add_blocked_num)
                                }
                            }
                        } else if (activity != null) {
                            activity?.runOnUiThread { showToastRes(R.string.titel_not_zangi_number) }
                        }
                    } else if (activity != null) {
                        activity?.runOnUiThread { showToastRes(R.string.not_connected_system_error) }
                    }
                }.start()
            } else if (zangiNumber.isZangi) {
                transferBalance(title, null)
            }
        }
        return false
    }

    /**
     * Normalizes numbers that contain "+" or start with "0". If normalization fails, num becomes
     * empty and nothing happens, with no toast. Otherwise it shows progress and calls
     * transferCredit on a new thread. Success records the preference and opens the chat with a
     * transfer notice; anything else hides the progress and shows the failure toast.
     */
    private fun transferBalance(number: String, contact: ZangiContact?) {
        var num: String = number
        if (num.contains("+") || num.startsWith('0')) {
            num = PhoneUtils.stripPlusSign(num, PhoneUtils.getZipCode(), false) ?: ""
        }
        if (num.isNotEmpty()) {
            transferFragment?.progressLayout?.visibility = View.VISIBLE
            val finalNum = num
            Thread {
                val serviceResult = ZangiHttpService.getInstance().transferCredit(finalNum, senderNumber, false)
                activity?.runOnUiThread {
                    // Success needs a non-null body and a SUCCESS status. Every other outcome
                    // falls through to the failure toast.
                    if (serviceResult != null && serviceResult.getBody() != null) {
                        val ssr = serviceResult.status
                        if (ssr == ServiceResultEnum.SUCCESS) {
                            getPreferenceService().putString("last_balance_transfer_amount", senderNumber, true)
                            // The original number, not the normalized one, is passed on so that
                            // startConversation can build the notice text from it. The true flag
                            // makes it open the chat and finish the activity.
                            startConversation(number, contact, true)
                            transferFragment?.progressLayout?.visibility = View.GONE
                            return@runOnUiThread
                        }
                    }
                    transferFragment?.progressLayout?.visibility = View.GONE
                    showToastRes(R.string.transfer_faild_text)
                }
            }.start()
        }
    }

    /**
     * Clears the blocked flag so that a blocked recipient from an earlier attempt does not stop
     * the next send from finishing the activity.
     */
    override fun onResume() {
        super.onResume()
        forwardFinished = false
    }

    /**
     * Clearing the static pending list keeps it from reaching the next instance. Unregistering the
     * observers pairs with the registration done in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ForwardTransferFragment.sharedMessages = null
        unregisterListeners()
    }

    // Returns false when the number is blocked, after handing it to the blocked-contact flow.
    fun isNotZangiContact(number: String?, activity: Activity): Boolean {
        val uc = Engine.getInstance().servicesB.getBlockedNumber(number)
        if (uc != null) {
            // This flag is what makes forwardMessages skip finishing the activity.
            forwardFinished = true
            CallHelper.blockContact(activity, number, null)
            return false
        }
        return true
    }

    /**
     * sharedMessages is static, so it can be set before this fragment exists. forwardMessages
     * reads it and onDestroyView clears it.
     */
    companion object {

        private var sharedMessages: ArrayList<ZangiMessage>? = null
        /**
         * Both service accessors delegate to static getters on BaseScreenFragment.
         */
        private fun getContactService(): ContactService {
            return BaseScreenFragment.getImportService()
        }

        private fun getPreferenceService(): PreferencesService {
            return BaseScreenFragment.getPreferences()
        }

        /**
         * Must be called before send is pressed. forwardMessages reads the list only when the
         * intent carries neither ids nor a message list.
         */
        fun setPendingMessages(m: ArrayList<ZangiMessage>?) {
            sharedMessages = m
        }

    }
}
