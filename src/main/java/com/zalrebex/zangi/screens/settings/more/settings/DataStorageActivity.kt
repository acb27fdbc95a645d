/*
 * Shows a data storage settings screen with the total cached size, a per-conversation breakdown
 * handed to a list fragment, and a keep-media duration picker. On creation a background thread
 * loads the conversation sizes. Back on the UI thread, it hides the progress bar, shows the
 * formatted total, passes the sizes and a jid-to-conversation map to the fragment, and enables the
 * keep-media row. Detail pages are swapped in through the fragment back stack, and leaving one
 * restores the main layout and recomputes the total. The keep-media choice is saved as a string
 * preference under LIVE_DURATION_SETTINGS.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.ComponentCallbacks
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.AlertDialogs
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.setContentView
import java.util.HashMap
import kotlin.concurrent.thread

class DataStorageActivity : AppModeNotifierActivity() {

    private var ui: DataStorageUi? = null
    /**
     * Created in onCreate before the loading thread starts, so the UI-thread callback finds it
     * set.
     */
    var cacheFragment: CacheListFragment? = null
    private var currentFragment: Fragment? = null
    override fun onResume() {
        super.onResume()
        title = getString(R.string.data_storage)
    }

    // Shows a toast instead of registering the callbacks
    override fun registerComponentCallbacks(callback: ComponentCallbacks) {
        val toast = Toast.makeText(this, "Callback", Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DataStorageUi(this)
        ui!!.setContentView(this)
        cacheFragment = CacheListFragment()
        // The size lookup runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        thread {
            val caches = ConversationSize.getList()
            val totalSize = ConversationSize.getTotalSize(caches)
            runOnUiThread {
                // Assigning through the property setter also updates the total text and the
                // fragment's sizes.
                this@DataStorageActivity.caches = caches
                ui!!.progressBar!!.visibility = View.GONE
                ui!!.totalSizeView!!.visibility = View.VISIBLE
                ui!!.totalSizeView!!.text = PhoneUtils.formatFileSize(totalSize)
                if (cacheFragment != null) {
                    cacheFragment!!.setConversationSizes(this@DataStorageActivity.caches)
                }

                val conversationHashMap = HashMap<String, Conversation>()
                for (conversationsize in caches) {
                    val jid = conversationsize.jid
                    val conversation = Engine.getInstance().storageService.getConversationByJid(conversationsize.jid)
                    // One conversation lookup is made per size entry, keyed by jid; a repeated jid
                    // keeps the last lookup.
                    conversationHashMap[jid] = conversation
                }
                cacheFragment!!.setConversations(conversationHashMap)
                // The keep-media row is enabled here, once the loaded data has reached the
                // fragment.
                ui?.keepMediaLayout?.isEnabled = true
            }
        }
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }


    /**
     * Setting null stores it but leaves the total text and the fragment untouched; a non-null list
     * updates both.
     */
    var caches: List<ConversationSize>? = null
        set(value: List<ConversationSize>?) {
            field = value
            if (value == null) return
            ui?.apply {
                totalSizeView!!.text = PhoneUtils.formatFileSize(ConversationSize.getTotalSize(value))
            }
            cacheFragment?.setConversationSizes(value)
        }

    fun replaceFragment(frameId: Int, fragment: Fragment) {
        currentFragment = fragment
        val backStateName = fragment.javaClass.getName()
        val manager = supportFragmentManager
        // If an entry named after this fragment's class is already on the back stack, everything
        // above it is popped and nothing new is committed. Otherwise the fragment replaces the
        // frame contents and is pushed under its class name.
        val fragmentPopped = manager.popBackStackImmediate(backStateName, 0)
        if (!fragmentPopped) {
            val transaction = manager.beginTransaction()
            transaction.replace(frameId, fragment)
            transaction.addToBackStack(backStateName)
            transaction.commit()
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            // After popping one entry, the detail container is hidden, the main one is shown, the
            // total is recomputed and the title is reset.
            ui!!.detailLayout!!.visibility = View.GONE
            ui!!.mainLayout!!.visibility = View.VISIBLE
            this.setTotalCacheSize()
            this.setTitle(R.string.data_storage)
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar Up button mirrors the back-key handling, and with an empty stack it
            // falls back to the default back behavior. Every menu item is reported as handled
            // because the method returns true.
            android.R.id.home -> if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                ui!!.detailLayout!!.visibility = View.GONE
                ui!!.mainLayout!!.visibility = View.VISIBLE
                this.setTotalCacheSize()
                this.setTitle(R.string.data_storage)
            } else {
                super.onBackPressed()
            }
        }
        return true
    }

    private fun setTotalCacheSize() {
        // Sizes are reloaded through getList on the calling thread instead of reusing the list
        // loaded at creation, so the total reflects current storage.
        val size = ConversationSize.getList()
        val totalSize = ConversationSize.getTotalSize(size)
        ui!!.totalSizeView!!.text = PhoneUtils.formatFileSize(totalSize)
    }

    fun keepMediaDialog() {
        val builder: AlertDialog.Builder = AlertDialogs.createBuilder(this@DataStorageActivity)
        builder.setTitle(resources.getString(R.string.keep_media))
        builder.setCancelable(true)
        val option: Array<CharSequence> = arrayOf(resources.getString(R.string.three_days)
            , resources.getString(R.string.one_week)
            , resources.getString(R.string.one_month)
            , resources.getString(R.string.forever))
        // The stored value is mapped to an option index: one week gives 1, one month 2, forever 3,
        // and three days or a value matching no option leaves 0. An unset preference defaults to
        // FOREVER, which gives 3.
        var checkedItemPosition = 0
        val timerStringValue = Engine.getInstance().storageService.getLongPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        if (timerStringValue != LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            if (timerStringValue == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
                checkedItemPosition = 1
            } else if (timerStringValue == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
                checkedItemPosition = 2
            } else if (timerStringValue == LiveDuration.KeepMediaEnums.FOREVER.value) {
                checkedItemPosition = 3
            }
        }
        builder.setSingleChoiceItems(option, checkedItemPosition
        ) { dialog, which ->
            when (which) {
                0 -> {
                    // Each choice stores the enum's long value as a string and sets the row's
                    // label to the matching option text, then the dialog dismisses.
                    Engine.getInstance().storageService.setPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value.toString())
                    ui!!.keepMediaSelectView!!.text = resources.getString(R.string.three_days)
                }
                1 -> {
                    Engine.getInstance().storageService.setPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_WEEK.value.toString())
                    ui!!.keepMediaSelectView!!.text = resources.getString(R.string.one_week)
                }
                2 -> {
                    Engine.getInstance().storageService.setPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_MONTH.value.toString())
                    ui!!.keepMediaSelectView!!.text = resources.getString(R.string.one_month)
                }
                3 -> {
                    Engine.getInstance().storageService.setPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value.toString())
                    ui!!.keepMediaSelectView!!.text = resources.getString(R.string.forever)
                }
            }
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window!!
        // The dialog window takes the shared dialog width from AlertDialogs, and its height wraps
        // the content.
        window.setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

}
