/*
 * Builds the data-and-storage page in code and exposes its views as fields for DataStorageActivity
 * to update. createView stacks the main page and a hidden detail frame in one FrameLayout. Tapping
 * the cache row swaps which of the two shows and puts the activity's cache fragment in the frame.
 * The keep-media row starts disabled, shows the stored period, and asks the owner for its dialog
 * when clicked. Every field is null until createView runs.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext

/**
 * The data-and-storage screen's views. The main page has the cache-usage row (a spinner until the
 * total size is known) and the keep-media row (the chosen period; enabled once the sizes are
 * loaded); the detail frame holds the per-chat cache list while it is open.
 */
class DataStorageUi(private val owner: DataStorageActivity) : AnkoComponent<DataStorageActivity> {

    /**
     * Null until createView sets them, so a caller that reads them earlier gets null.
     */
    var mainLayout: LinearLayout? = null
    var detailLayout: FrameLayout? = null
    var cacheLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    var totalSizeView: TextView? = null
    var keepMediaLayout: RelativeLayout? = null
    var keepMediaSelectView: TextView? = null

    override fun createView(ui: AnkoContext<DataStorageActivity>): View {
        val ctx = ui.ctx
        val root = FrameLayout(ctx)
        root.setBackgroundColor(ContextCompat.getColor(ctx, R.color.settings_page_bg_color))

        progressBar = ProgressBar(ctx)
        totalSizeView = valueView(ctx)
        // The size text starts hidden, so only the spinner shows at the row's end.
        totalSizeView!!.visibility = View.GONE
        cacheLayout = row(ctx, R.string.cache_usage, progressBar!!, totalSizeView!!)
        // The list is opened once the sizes are loaded (the activity's caches are set then).
        cacheLayout!!.setOnClickListener {
            // Until the activity holds both the cache data and the fragment, a tap does nothing
            // and the main page stays.
            if (owner.caches != null && owner.cacheFragment != null) {
                mainLayout!!.visibility = View.GONE
                detailLayout!!.visibility = View.VISIBLE
                // The fragment goes into the detail frame, identified by the id set on it below.
                owner.replaceFragment(R.id.data_storage_detail, owner.cacheFragment!!)
            }
        }

        keepMediaSelectView = valueView(ctx)
        keepMediaSelectView!!.text = ctx.getString(keepMediaLabel())
        keepMediaLayout = row(ctx, R.string.keep_media, keepMediaSelectView!!)
        // A disabled view does not perform its click, so the dialog cannot open until the row is
        // enabled.
        keepMediaLayout!!.isEnabled = false
        keepMediaLayout!!.setOnClickListener { owner.keepMediaDialog() }

        mainLayout = LinearLayout(ctx)
        mainLayout!!.orientation = LinearLayout.VERTICAL
        mainLayout!!.addView(cacheLayout)
        mainLayout!!.addView(keepMediaLayout)
        root.addView(mainLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        detailLayout = FrameLayout(ctx)
        // This id is the container replaceFragment targets in the cache row's click.
        detailLayout!!.id = R.id.data_storage_detail
        detailLayout!!.visibility = View.GONE
        root.addView(detailLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        ui.addView(root, null)
        return root
    }

    private fun keepMediaLabel(): Int {
        // Falls back to FOREVER's value when no period is stored.
        val stored = Engine.getInstance().storageService.getLongPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        // Any stored value matching none of the three periods also shows as forever.
        return when (stored) {
            LiveDuration.KeepMediaEnums.THREE_DAY.value -> R.string.three_days
            LiveDuration.KeepMediaEnums.ONE_WEEK.value -> R.string.one_week
            LiveDuration.KeepMediaEnums.ONE_MONTH.value -> R.string.one_month
            else -> R.string.forever
        }
    }

    /**
     * Shared look of the end-side values: 16sp text in the app's main color.
     */
    private fun valueView(ctx: Context): TextView {
        val view = TextView(ctx)
        view.textSize = 16f
        view.setTextColor(ContextCompat.getColor(ctx, R.color.app_main_color))
        return view
    }

    /** A settings row: the title on the start side, the given views on the end side. */
    private fun row(ctx: Context, title: Int, vararg endViews: View): RelativeLayout {
        val row = RelativeLayout(ctx)
        row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Rows are at least 56dp tall with 16dp side padding, converted to pixels for the screen's
        // density.
        row.minimumHeight = DensityUtils.dpToPx(56)
        row.setPadding(DensityUtils.dpToPx(16), 0, DensityUtils.dpToPx(16), 0)
        row.gravity = Gravity.CENTER_VERTICAL

        val titleView = TextView(ctx)
        titleView.text = ctx.getString(title)
        titleView.textSize = 16f
        titleView.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text_color_in_settings_page))
        val titleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL)
        row.addView(titleView, titleParams)

        // Every end view gets the same end-aligned, vertically centered rule, so several end views
        // overlap in one spot. The spinner and size text of the cache row do this.
        for (view in endViews) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            row.addView(view, params)
        }
        return row
    }
}
