package com.zalrebex.zangi.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.audio.CallHelper
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ContactSyncService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.contactinfo.presenter.ContactInfoLoader
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertScreenDelegate {
	private var infoLayout: LinearLayout? = null
	private var mediaLayout: LinearLayout? = null
	private var favoriteLayout: LinearLayout? = null
	private var blockLayout: LinearLayout? = null
	private var deleteLayout: LinearLayout? = null
	private var blockDialog: AlertDialog? = null
	private var isBlocked: Boolean = false

	private var recentInfoAdapter: RecentInfoAdapter? = null
	private var adapter: InfoNumberAdapter? = null
	private var listView: ListView? = null

	private var recentItems: ArrayList<RecentItem>? = null
	private var recentContacts: List<RecentChat>? = null
	private var rootView: View? = null

	private var contact: ZangiContact? = null
	private var recentContact: RecentChat? = null
	private var conversation: Conversation? = null
	private var contactModel: ChatInfo? = null

	private var presenter: ContactInfoLoader? = null

	private fun createActionButton(button: Button, iconRes: Int, text: String): Button {
		// Height is fixed at 70dp. minLines 2 keeps labels on one or two lines at the same height.
		button.layoutParams = LinearLayout.LayoutParams(buttonWidth, DensityUtils.dpToPx(70))
		val outValue = TypedValue()
		button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
		button.setBackgroundResource(outValue.resourceId)
		button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(button.context, iconRes), null, null)
		button.setTextColor(buttonTextColor)
		button.text = text
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
		button.minLines = 2
		return button
	}

	/**
	 * Adds children to the given layout, so calling it twice on one layout adds duplicate label
	 * and value views.
	 */
	private fun buildInfoRow(linearLayout: LinearLayout, colorRes: Int, labelRes: Int, showValue: Boolean = false, value: String = ""): LinearLayout {
		linearLayout.orientation = LinearLayout.HORIZONTAL
		val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(49))
		params.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
		linearLayout.layoutParams = params
		linearLayout.gravity = Gravity.CENTER_VERTICAL
		linearLayout.isClickable = true
		linearLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

		val textView = TextView(linearLayout.context)
		textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		textView.text = textView.resources.getString(labelRes)
		textView.setTextColor(ContextCompat.getColor(textView.context, colorRes))
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
		linearLayout.addView(textView)

		if (showValue) {
			val valueView = TextView(linearLayout.context)
			valueView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize)
			valueView.gravity = Gravity.END
			valueView.text = value
			valueView.setTextColor(ContextCompat.getColor(valueView.context, R.color.contact_info_call_button_color))
			linearLayout.addView(valueView)
		}
		return linearLayout
	}

	private fun setLabelResource(row: LinearLayout, labelRes: Int) {
		// Rows from buildInfoRow always hold the label TextView at index 0. Other layouts are left
		// unchanged.
		val labelView = row.getChildAt(0)
		if (labelView is TextView) {
			labelView.setText(labelRes)
		}
	}

	private fun getLabelText(row: LinearLayout): String? {
		val labelView = row.getChildAt(0)
		return if (labelView is TextView) labelView.text.toString() else null
	}

	private fun findNameView(row: LinearLayout): TextView? {
		val view = row.getChildAt(0)
		return if (view is TextView) view else null
	}

	private fun findStatusView(row: LinearLayout): TextView? {
		// Index 1 exists only for rows built with showValue = true. getChildAt returns null
		// otherwise, so this returns null.
		val view = row.getChildAt(1)
		return if (view is TextView) view else null
	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		super.onActivityResult(requestCode, resultCode, intent)
		// Only results for request code 2445 that carry data are handled. A missing phone extra
		// ends the method without refreshing the screen.
		if (requestCode != 2445 || intent == null) return
		val phone = intent.getStringExtra("com.pcglobalco.bingotelapp.USER_PHONE_NUMBER") ?: return
		val contact = ContactSyncService.getInstance().findContactByNumber(phone)
		// The contact found by number may be null, and it is passed on as is. The current model,
		// recent contact and recents list are reused, so only the contact part changes.
		this.showContactInfo(contact, contactModel, recentContact, recentContacts, true)
	}

	override fun onItemViewClicked(source: InfoNumberItemSource?, view: View?) {
		// The short-code check runs on the raw number before the plus sign is stripped, and short
		// codes are passed to placeCall with both raw and stripped forms.
		val isShortCode = PhoneUtils.isShortNumber(source?.number)
		val number = PhoneUtils.stripPlusSign(source?.number, PhoneUtils.getZipCode(), true)
		// Calls are placed only when the stripped number is not already a known contact. A click
		// on a known contact's number does nothing here.
		if (ZangiEngine.getInstance().contactService.getContact(number) == null) {
			if (isShortCode) {
				CallHelper.placeCall(activity, source?.number, number, source?.displayName, true)
			}
			else {
				CallHelper.setPreferenceFlag(false)
				if (source != null && source.isInternal) {
					CallHelper.startCall(activity, source.number, source.displayName)
				}
				else if (number != null) {
					CallHelper.makeCall(activity, source?.number, source?.displayName)
				}
				else {
					view?.background = null
					return
				}
				// This is reached only after startCall or makeCall, so the stored number is always
				// the one just dialed.
				Engine.getInstance().preferenceService.setPreference("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", source?.number, true)
			}
		}
	}

	override fun onItemClicked(item: InfoNumberItemSource?) {
		val number = item?.number
		val displayName = item?.displayName
		// The dialog needs a title. If both number and name are missing, no dialog is shown.
		if (number == null && displayName == null) return
		val builder = AlertDialogs.createBuilder(context)
		builder.setCancelable(true)
		// An empty or null name falls back to the number. The copied clip text is this same title,
		// so a named entry copies its name, not the number.
		val title = if (TextUtils.isEmpty(displayName)) number else displayName
		builder.setTitle(title)
		val items = arrayOf<CharSequence>(context!!.getString(R.string.copy_title_message))
		builder.setItems(items, DialogInterface.OnClickListener { _, which ->
			if (which == 0) {
				val clipboard = context?.getSystemService("clipboard") as ClipboardManager?
				val clip = ClipData.newPlainText("phone_number", title)
				clipboard?.primaryClip = clip
			}
		})
		val alertDialog = builder.create()
		alertDialog.setCanceledOnTouchOutside(true)
		alertDialog.show()
		val window = alertDialog.window
		// Width is set after show(), since the window layout set before showing can be replaced
		// when the dialog is shown.
		window!!.setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
		AlertDialogs.setCurrentDialog(alertDialog)
	}

	override fun onItemLongClicked(item: InfoNumberItemSource?) {
		val networkService = Engine.getInstance().networkService
		// The settings dialog is shown only while the network service reports active; otherwise a
		// not-connected toast is shown.
		if (networkService.isActive) {
			AlertDialogs.showSettingsDialog(activity, this, item?.number, item?.displayName)
		} else {
			BaseScreenFragment.showCustomToastRes(context, R.string.not_connected)
		}
	}

	companion object {
		/**
		 * Held weakly so the static field does not keep a destroyed fragment alive. get() can
		 * return null at any time.
		 */
		var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
	}

	fun getStatusText(number: ZangiNumber): String? {
		// Status 0 is offline with an optional last-seen time and 1 is online. Any other status
		// gives null, so callers must handle a missing status line.
		return when (number.status) {
			// lastActivity is treated as seconds. The time shown is now minus lastActivity * 1000
			// ms, so a value of 120 shows as two minutes ago. A value of -1 means no known
			// activity, and no status text is returned.
			0 -> if (number.lastActivity != -1L) TimeFormatter.formatLastOnline(context, GregorianCalendar().apply {
				time = Date(System.currentTimeMillis() - number.lastActivity * 1000)
			}, true) else null
			1 -> context?.resources?.getString(R.string.online)
			else -> null
		}
	}

	private val showDetailsFlag by lazy { PhoneUtils.isRTL() }
	private val columnCount by lazy { DensityUtils.dpToPx(1) }
	private val rowCount by lazy { DensityUtils.dpToPx(5) }
	private val rowSpacing by lazy { DensityUtils.dpToPx(10).toFloat() }
	private val rowMargin by lazy { DensityUtils.dpToPx(13).toFloat() }
	private val iconSize by lazy { DensityUtils.dpToPx(49).toFloat() }
	private val iconMargin by lazy { DensityUtils.dpToPx(2).toFloat() }
	private val avatarSize by lazy { DensityUtils.dpToPx(39).toFloat() }
	private val avatarMargin by lazy { DensityUtils.dpToPx(5).toFloat() }
	private val buttonWidth by lazy { DensityUtils.dpToPx(54) }
	private val buttonHeight by lazy { DensityUtils.dpToPx(12) }
	private val titleTextSize by lazy { DensityUtils.dpToPx(50).toFloat() }
	private val subtitleTextSize by lazy { DensityUtils.dpToPx(44).toFloat() }
	private val buttonTextSize by lazy { DensityUtils.dpToPx(36).toFloat() }
	private val maxLines by lazy { DensityUtils.dpToPx(65) }
	private val lineSpacing by lazy { DensityUtils.dpToPx(67).toFloat() }
	private val buttonTextColorIndex by lazy { DensityUtils.dpToPx(50) }
	private val buttonTextColor by lazy { DensityUtils.createSelector(resources.getColor(R.color.contact_info_title_color), resources.getColor(R.color.contact_info_call_button_color)) }

	class ContactLoadTask(viewRef: WeakReference<TextView>) : AsyncTask<ZangiContact, Any, String>() {

		private val viewRef = viewRef

		/**
		 * Runs off the main thread. Only the first contact passed is read; any further contacts
		 * are ignored.
		 */
		override fun doInBackground(vararg params: ZangiContact?): String {
			return countZangiNumbers(*params)
		}

		override fun onPostExecute(result: String) {
			setResultText(result)
		}

		// Sums the stored counts for the first contact's Zangi numbers
		protected fun countZangiNumbers(vararg contacts: ZangiContact?): String {
			AppLogger.logInfo("TTTTTTTTTTTTTTTT", " GetSharedMediaFilesCountAsync")
			var formatCount = "0"
			// A null or empty Zangi-number list leaves the result at "0", so the label always gets
			// a numeric string and never stays blank.
			if (contacts[0]?.onlyZangiNumbersList != null && contacts[0]?.onlyZangiNumbersList!!.size > 0) {
				// With exactly one Zangi number, the count is looked up by the contact's
				// ppUriSuffix rather than by that number itself.
				if (contacts[0]!!.onlyZangiNumbersList!!.size == 1) {
					AppLogger.logInfo("TTTTTTTTTTTTTTTT", " contacts[0]?.ppUriSuffix       =====      " + contacts[0]?.ppUriSuffix)
					var count = Engine.getInstance().databaseService.countByUriSuffix(contacts[0]?.ppUriSuffix)
					formatCount = count.toString()
				} else if (contacts[0]?.onlyZangiNumbersList!!.size > 1) {
					var count = 0
					contacts[0]!!.onlyZangiNumbersList.forEach { number ->
						count += Engine.getInstance().databaseService.countByUriSuffix(PhoneUtils.normalizeNumber(number.fullNumber))
					}
					formatCount = count.toString()
				}
			}
			return formatCount
		}

		/**
		 * Called from onPostExecute on the main thread, which is why the view can be touched here.
		 */
		protected fun setResultText(result: String) {
			super.onPostExecute(result)
			// The TextView is held only weakly, so it may have been collected if the screen went
			// away while the query ran. In that case the result is dropped.
			if (viewRef.get() != null) {
				viewRef.get()!!.text = result
			}
		}

	}
}
