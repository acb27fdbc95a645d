/*
 * Screen that lets the user edit a contact's name, choose which of its numbers or emails to share,
 * and send them as a contact message into the current conversation. The contact arrives through
 * ContactManager, which onCreateView reads once and then clears, so it must be set before this
 * view is created. initViews builds the info text, name field, number list and send button in code
 * and adds them to mainView, and onCreateView then fills them. The send button reads the adapter's
 * checked entries plus the conversation and pending message from ConversationHolder, then leaves
 * the screen.
 */
package com.zalrebex.zangi.screens

import android.content.res.ColorStateList
import android.os.Bundle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.NumberListAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.contacts.MultiSelectFragment
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SendContactFragment : SlidingSearchFragment() {

    val logTag = SendContactFragment::class.java.canonicalName
    private var contactInfoView: TextView? = null
    private var nameEditText: EditText? = null
    private var numbersRecyclerView: RecyclerView? = null
    private var sendButton: FloatingActionButton? = null
    private var contactItem: ContactItem? = null
    private var contact: ZangiContact? = null
    private var layoutManager: LinearLayoutManager? = null
    private var numbers = ArrayList<ZangiNumber>()
    private lateinit var numbersAdapter: NumberListAdapter
    private var isRtl = false
    private var cachedViews: HashMap<Any, Any>? = null
    override fun clearCache() {
        cachedViews?.clear()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.title = getString(R.string.info_title)
        swipeEnabled = true
        // initViews reads appBar.id and adds views to mainView, so it has to run after
        // super.onCreateView.
        initViews()
        isRtl = context!!.resources.getBoolean(R.bool.is_rtl)
        contactItem = ContactManager.getContactItem()
        contact = ContactManager.getContact()
        // Clearing both after reading makes the handoff one-shot. A later screen that finds
        // nothing set gets a null contact and an empty number list.
        ContactManager.setContactItem(null)
        ContactManager.setContact(null)
        numbers = filterValidNumbers(contact?.numbers)
        // With no ContactItem passed in, a fresh one wraps the contact so the name can still be
        // read from it. If the contact is also null, the name field ends up empty.
        contactItem ?: let {
            contactItem = ContactItem()
            contactItem?.contact = contact
        }
        // This replaces the placeholder text that initViews put in the field.
        nameEditText?.setText(contactItem?.contact?.displayName)
        // Inside apply, layoutManager resolves to the RecyclerView's own property, not to the
        // fragment field of the same name that initViews sets.
        numbersRecyclerView?.apply {
            layoutManager = LinearLayoutManager(activity)
        }
        numbersAdapter = NumberListAdapter(context, numbers, isRtl)
        numbersRecyclerView?.adapter = numbersAdapter

        sendButton?.setOnClickListener {
            val name = nameEditText?.text.toString()
            if (name.isEmpty()) return@setOnClickListener
            val contactList = ArrayList<ContactMessageInfo>()
            // The keys of checkedMap are the selected entries. If the map is null, the message is
            // still created with an empty contact list.
            val selectedNumbers = numbersAdapter.checkedMap
            selectedNumbers?.keys?.forEach {
                // Missing fields are filled with empty strings on the selected objects themselves,
                // not on copies. Each object is then copied into a ContactMessageInfo along with
                // its label and isZangi flag.
                it.fullNumber ?: run { it.fullNumber = "" }
                it.number ?: run { it.number = "" }
                it.email ?: run { it.email = "" }
                contactList.add(ContactMessageInfo().apply { fullNumber = it.fullNumber; number = it.number; email = it.email; type = it.label; zangi = it.isZangi })
            }
            // When no conversation is held, nothing is sent and the screen stays open.
            ConversationHolder.conversation?.let {
                val msg = ConversationHolder.message
                Engine.getInstance().messagingService.createContactMessage(it.conversationJid, null, contactList, name, it.isGroup, msg)
                // The pending message is cleared after use so it is not passed again with a later
                // contact message.
                ConversationHolder.message = null
                val fragManager = activity!!.supportFragmentManager
                fragManager?.let {
                    val trans = it.beginTransaction()
                    trans.remove(MultiSelectFragment())
                    trans.commit()
                    // After sending, the back stack is popped and goBack leaves this screen.
                    it.popBackStack()
                    goBack()
                }
            }
        }
        return mainView
    }

    /**
     * Keeps an entry when any of number, fullNumber or email is non-empty. For example, an entry
     * with number "", fullNumber null and an email set is kept, while one with all three empty or
     * null is dropped. A null list gives an empty list.
     */
    private fun filterValidNumbers(numbers: List<ZangiNumber>?): ArrayList<ZangiNumber> {
        val resultList = ArrayList<ZangiNumber>()
        numbers ?: let {
            return resultList
        }
        for (number in numbers!!) {
            if (!TextUtils.isEmpty(number.number) || !TextUtils.isEmpty(number.fullNumber) || !TextUtils.isEmpty(number.email)) {
                resultList.add(number)
            }
        }
        return resultList
    }


    /**
     * Builds the views top to bottom. Each BELOW rule reads the previous view's id, so every id
     * must be assigned before the next view's params are built, and the construction order
     * matters.
     */
    private fun initViews() {
        contactInfoView = TextView(context).apply {
            id = R.id.send_contact_info_tv
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                addRule(RelativeLayout.BELOW, appBar.id)
            }
            setPadding(DensityUtils.toPx(25), DensityUtils.toPx(25), DensityUtils.toPx(25), DensityUtils.toPx(12))
            text = this@SendContactFragment.context?.resources?.getString(R.string.send_contact_info_text)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            ContextCompat.getColor(this@SendContactFragment.context!!, R.color.color_black_for_send_contact).also {
                textColor = it
            }
        }
        mainView.addView(contactInfoView)
        nameEditText = EditText(context).apply {
            id = R.id.send_contact_edit_text
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.BELOW, contactInfoView!!.id)
                setMargins(DensityUtils.toPx(69), 0, DensityUtils.toPx(21), 0)
            }
            gravity = Gravity.BOTTOM
            setText(R.string.abc_action_bar_home_description)
            ContextCompat.getColor(this@SendContactFragment.context!!, R.color.color_black).also {
                textColor = it
            }
            isPressed = true
            // Puts the cursor at the end of the placeholder text.
            setSelection(this.text.length)
        }
        mainView.addView(nameEditText)

        // If context is null, numbersRecyclerView stays null and the apply block below is skipped.
        context?.let {
            numbersRecyclerView = RecyclerView(it)
        }
        numbersRecyclerView?.apply {
            id = R.id.send_contact_recycle_view
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                addRule(RelativeLayout.BELOW, nameEditText!!.id)
            }
            setPadding(0, DensityUtils.toPx(28), DensityUtils.toPx(21), 0)
        }
        layoutManager = LinearLayoutManager(context)
        mainView.addView(numbersRecyclerView)

        sendButton = FloatingActionButton(context!!).apply {
            id = R.id.send_contact_floating_btn
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // These margins are raw pixel values, unlike the DensityUtils.toPx values used for
                // the views above.
                setMargins(0, 0, 50, 50)
            }
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@SendContactFragment.context!!, R.color.app_main_color))
            setImageResource(R.drawable.ic_send_button)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        mainView.addView(sendButton)
    }

    /**
     * Drops the cached view references once the view is destroyed, so they are not reused with a
     * new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
