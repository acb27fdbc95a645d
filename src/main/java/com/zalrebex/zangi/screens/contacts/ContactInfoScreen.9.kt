package com.zalrebex.zangi.screens.contacts

import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.core.audio.CallHelper
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.ZangiEngineUtils
import com.zalrebex.zangi.listeners.CallTypeListener
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.sms.ChatFragment
import com.pcglobalco.bingotelapp.R
import kotlin.math.roundToInt

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener,
    ContactInfoFragment,
    AlertScreen.Delegate {
    private var contact: ZangiContact? = null
    private var conversation: Conversation? = null
    private var contactModel: ChatInfo? = null
    /**
     * Lazy because pixel conversion needs display metrics, and each value is computed once per
     * screen instance.
     */
    private val iconMargin = lazy { DensityUtils.dpToPx(4f).roundToInt() }
    private val avatarMargin = lazy { DensityUtils.dpToPx(40f).roundToInt() }
    private val buttonHeight = lazy { DensityUtils.dpToPx(36f).roundToInt() }

    private var showAllNumbers: Boolean = true
    private var addFavoritesDivider: View? = null
    private var favoriteLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var numberPairs: ArrayList<kotlin.Pair<String, String>>? = null

    /**
     * Despite the name, this collects the contact's numbers, drops duplicates after normalising
     * them with the zip code, and then opens the block or unblock dialog.
     */
    private fun fillNumbersLayout() {
        val numbersList = ArrayList<String?>()
        if (contact != null) {
            val code: String? = ZangiEngineUtils.getZipCode()
            for (item in contact!!.numbers) {
                val formatedNumber: String? =
                    ZangiEngineUtils.stripPlusSign(item.getNumber(), code, false)
                // Duplicates are compared after plus-sign stripping, so "+1555..." and "1555..."
                // count once when they normalise to the same string.
                if (formatedNumber != null && !numbersList.contains(formatedNumber)) {
                    numbersList.add(formatedNumber)
                }
            }
        }
        val labelText = blockLayout?.let { getLabelText(it) }
        // The label text currently shown decides the dialog: while it reads "block contact" the
        // contact is not blocked yet. A missing blockLayout gives null here and falls through to
        // unblock.
        if (labelText == activity!!.getString(R.string.block_contact)) {
            showBlockDialog(numbersList, blockLayout?.let { findNameView(it) })
        } else {
            showUnblockDialog(numbersList, blockLayout?.let { findNameView(it) })
        }
    }

    private fun checkCallOutPermission() {
        // A true result means the permission is already granted and the call starts at once.
        // Otherwise the callback starts it only if the user grants it, so it never starts twice.
        if (PermissionHelper.checkPermission(
                activity, 1001, true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, onResolution: Boolean) {
                        if (onResolution) {
                            startCallOut()
                        }
                    }
                })
        ) {
            startCallOut()
        }
    }

    private fun checkVideoCallPermission() {
        if (PermissionHelper.checkPermission(
                activity,
                1009,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(
                        permissions: ArrayList<Pair<String, Boolean>>,
                        onResolution: Boolean
                    ) {
                        if (onResolution) {
                            startFreeVideoCall()
                        }
                    }
                })
        ) {
            startFreeVideoCall()
        }
    }

    private fun checkFreeCallPermission() {
        if (PermissionHelper.checkPermission(
                activity,
                1001,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(
                        permissions: ArrayList<Pair<String, Boolean>>,
                        onResolution: Boolean
                    ) {
                        if (onResolution) {
                            startFreeCall()
                        }
                    }
                })
        ) {
            startFreeCall()
        }
    }

    private fun startFreeCall() {
        CallHelper.setPreferenceFlag(false)
        val title = resources.getText(R.string.free_call) as String
        performContactAction(ContactAction.FREE_CALL, title)
    }

    private fun startFreeVideoCall() {
        // A false result from setPreferenceFlag(true) aborts the video call; the audio path above
        // ignores the result.
        if (!CallHelper.setPreferenceFlag(true)) {
            return
        }
        val title = resources.getText(R.string.video_call) as String
        performContactAction(ContactAction.FREE_VIDEO_CALL, title)
    }

    private fun startCallOut() {
        // Set before building the adapter so the call-out sheet is created with showAllNumbers
        // false, unlike message and free-call sheets.
        showAllNumbers = false
        val contact: ZangiContact?
        // Without a loaded contact, build one from the chat info
        if (this.contact == null || numberPairs == null) {
            if (contactModel == null) {
                return
            }
            contact = ZangiContact()
            contact.numbers = contactModel!!.getNumbers()
            contact.setExtId(contactModel!!.getExtId())
            contact.setName(contactModel!!.getName())
        } else {
            contact = this.contact
        }
        // An empty or null numberPairs means no call is placed and no sheet is shown, even when a
        // contact was built above.
        if (numberPairs != null && numberPairs!!.isNotEmpty()) {
            // With exactly one pair the number is dialled directly, using the pair's second value
            // as the title, and the bottom sheet is skipped.
            if (numberPairs!!.size == 1) {
                val number = numberPairs?.get(0)?.first
                val title = numberPairs?.get(0)?.second
                CallHelper.callNumber(activity, number, title, object : ChatFragment.Callback {
                    override fun callback(isAutoReply: Boolean) {
                        if (isAutoReply) {
                            // The layout is read when the callback fires, not when the call
                            // starts, so a view torn down in between is skipped.
                            val linearLayout: LinearLayout? = blockLayout
                            if (linearLayout != null) {
                                setLabelResource(
                                    linearLayout,
                                    R.string.block_contact
                                )
                            }
                        }
                    }
                })
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity,
                    contact,
                    NumbersBottomSheetAdapter.Mode.ALL,
                    showAllNumbers,
                    true
                )
                performContactNumberAction(
                    ContactAction.CALL_OUT,
                    resources.getText(R.string.call_out) as String,
                    adapter
                )
            }
        }
    }

    private fun startMessage() {
        showAllNumbers = true
        val contact: ZangiContact
        if (this.contact == null) {
            if (contactModel == null) {
                return
            }
            contact = ZangiContact()
            contact.numbers = contactModel!!.getNumbers()
            contact.setExtId(contactModel!!.getExtId())
            // The message path names the temporary contact with getDisplayName, while the call-out
            // path uses getName.
            contact.setName(contactModel!!.getDisplayName())
        } else {
            contact = this.contact!!
        }

        val onlyZangiNumbersList = contact.getOnlyZangiNumbersList()
        if (onlyZangiNumbersList.isNotEmpty()) {
            if (onlyZangiNumbersList.size == 1) {
                // With one Zangi number and an open conversation, going back returns to that chat
                // instead of opening a second one.
                if (conversation != null) {
                    activity!!.onBackPressed()
                } else {
                    // Short numbers are passed as they are, because international conversion would
                    // add a country prefix to them.
                    if (ZangiEngineUtils.isShortNumber(onlyZangiNumbersList[0].getNumber())) {
                        startConversationWithFlags(
                            onlyZangiNumbersList[0].getNumber(),
                            contact.getName(),
                            this.contact,
                            false,
                            false
                        )
                    } else {
                        // toInternationalNumber is applied twice here, once to the full number and
                        // once to that result.
                        startConversationWithFlags(
                            ZangiEngineUtils.toInternationalNumber(
                                ZangiEngineUtils.toInternationalNumber(onlyZangiNumbersList[0].getFullNumber())
                            ),
                            contact.getName(),
                            contact,
                            false,
                            false
                        )
                    }
                }
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity,
                    contact,
                    NumbersBottomSheetAdapter.Mode.ALL,
                    showAllNumbers,
                    false
                )
                performContactNumberAction(
                    ContactAction.MESSAGE,
                    resources.getText(R.string.message_from_message) as String,
                    adapter
                )
            }
        }
    }

    private fun performContactAction(action: ContactAction, title: String) {
        showAllNumbers = true
        val contact: ZangiContact?
        if (this.contact == null) {
            if (contactModel == null) {
                return
            }
            contact = ZangiContact()
            contact.numbers = contactModel!!.getNumbers()
            contact.setExtId(contactModel!!.getExtId())
        } else {
            contact = this.contact
        }
        // A contact with null or empty numbers makes this a no-op, so no sheet appears.
        val zangiNumbers = contact!!.numbers
        if (zangiNumbers == null || zangiNumbers.isEmpty()) {
            return
        }
        val zipcode: String = ZangiEngineUtils.getZipCode()
        // A single number is called directly. Otherwise, if exactly one of several numbers is a
        // Zangi number, that one is called directly without short-number handling. Any other case
        // shows the picker sheet.
        if (zangiNumbers.size == 1) {
            if (ZangiEngineUtils.isShortNumber(zangiNumbers[0].getNumber())) {
                callNumber(zangiNumbers[0].getNumber(), zipcode, zangiNumbers[0].getEmail())
            } else {
                callNumber(
                    ZangiEngineUtils.toInternationalNumber(zangiNumbers[0].getFullNumber()),
                    zipcode,
                    zangiNumbers[0].getEmail()
                )
            }
        } else {
            val onlyZangiNumbersList: List<ZangiNumber>? = contact.getOnlyZangiNumbersList()
            // The size == 1 check already implies non-empty.
            if (onlyZangiNumbersList != null && onlyZangiNumbersList.isNotEmpty() && onlyZangiNumbersList.size == 1) {
                callNumber(onlyZangiNumbersList[0].getNumber(), zipcode, onlyZangiNumbersList[0].getEmail())
            } else {
                performContactNumberAction(
                    action,
                    title,
                    NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.Mode.ALL,
                        showAllNumbers,
                        false
                    )
                )
            }
        }
    }

    private fun performContactNumberAction(
        action: ContactAction?,
        title: String?,
        adapter: NumbersBottomSheetAdapter
    ) {
        val sheet = ContactActionSheet()
        sheet.setCallTypeListener(object : CallTypeListener {
            override fun onClick(position: Int) {
                // The position comes from the sheet, which shows this same adapter, so it indexes
                // adapter.zangiNumbers directly.
                dispatchContactAction(action, adapter.zangiNumbers.get(position).number, adapter.zangiNumbers.get(position).email)
            }
        })
        sheet.setAdapter(adapter)
        sheet.setContactName(title)
        sheet.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    private fun dispatchContactAction(action: ContactAction?, number: String?, email: String?) {
        when (action) {
            ContactAction.FREE_CALL -> if (number != null) {
                callNumber(
                    number,
                    ZangiEngineUtils.getZipCode(),
                    email
                )
            }

            ContactAction.FREE_VIDEO_CALL -> if (number != null) {
                callNumber(
                    number,
                    ZangiEngineUtils.getZipCode(),
                    email
                )
            }

            ContactAction.MESSAGE -> {
                val strippedNumber: String? = ZangiEngineUtils.stripPlusSign(number, ZangiEngineUtils.getZipCode(), false)
                // If the chosen number matches the open conversation after plus-sign stripping,
                // the screen pops back instead of starting a new conversation. For example, the
                // jid "37491000000" matches a picked "+37491000000" when stripping yields that
                // form.
                if (conversation != null && conversation?.getConversationJid() == strippedNumber) {
                    activity!!.onBackPressed()
                    return
                }
                if (number != null) {
                    startConversationWithFlags(
                        number,
                        if (contact != null) contact!!.getName() else null,
                        contact,
                        false,
                        false
                    )
                }
            }

            ContactAction.CALL_OUT -> CallHelper.callNumber(
                activity,
                number,
                email,
                object : ChatFragment.Callback {
                    override fun callback(isAutoReply: Boolean) {
                        if (isAutoReply) {
                            val linearLayout: LinearLayout? = blockLayout
                            if (linearLayout != null) {
                                setLabelResource(
                                    linearLayout,
                                    R.string.block_contact
                                )
                            }
                        }
                    }
                })

            ContactAction.CALL_BACK -> if (number != null) {
                onNumberClicked(number)
            }

            ContactAction.CHAT_BACKGROUND -> {
                // checkPermission returning true means the permission is already held. Otherwise
                // the callback reports the user's later answer. Both paths set IS_FIRST_LAUNCH the
                // same way.
                if (PermissionHelper.checkPermission(
                        activity,
                        1007,
                        true,
                        object : PermissionHelper.PermissionCallback {
                            override fun onResult(
                                permissions: ArrayList<Pair<String, Boolean>>,
                                doNotCheckAgain: Boolean
                            ) {
                                if (doNotCheckAgain) {
                                    AppConstants.IS_FIRST_LAUNCH = true
                                    if (number != null) {
                                        openChatBackgroundForNumber(number)
                                    }
                                } else {
                                    AppConstants.IS_FIRST_LAUNCH = false
                                }
                            }
                        })
                ) {
                    AppConstants.IS_FIRST_LAUNCH = true
                    if (number != null) {
                        openChatBackgroundForNumber(number)
                    }
                } else {
                    AppConstants.IS_FIRST_LAUNCH = false
                }
            }

            ContactAction.ADD_TO_FAVORITE -> {
                if (number != null) {
                    setFavoriteForNumber(number, true)
                }
                // The !! throws when contact is null. The favourites views are shown only once no
                // number is left un-favourited.
                if (!(contact?.isAnyNotFavoriteNumber()!!)) {
                    favoriteLayout?.let { DensityUtils.showView(it) }
                    addFavoritesDivider?.let { DensityUtils.showView(it) }
                }
            }

            // An email, when present, takes priority over SMS for the invitation.
            ContactAction.INVITE -> if (!TextUtils.isEmpty(email)) {
                sendInvitationEmail(email, context)
            } else {
                sendInviteSms(number)
            }

            ContactAction.CREATE_GROUP -> openSingleChatSelection(
                number,
                email,
                if (contact != null) contact!!.getExtId() else null
            )

            else -> {}
        }
    }

    /**
     * Lazy so that resources are read only on first use, after the fragment is attached. Reading
     * them during construction would fail.
     */
    private val avatarSize = lazy { resources.getDimension(R.dimen.user_size_100).roundToInt() }

    private val buttonWidth = lazy { resources.getDimension(R.dimen.contact_preview_item_width).roundToInt() }

    private val iconSize = lazy { resources.getDimension(R.dimen.icon_ss_size).roundToInt() }
}
