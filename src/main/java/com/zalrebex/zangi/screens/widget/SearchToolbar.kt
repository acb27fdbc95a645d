/*
 * Builds a search bar view tree on demand: the first call to getSearchText or getLayout runs
 * buildLayout, which creates the bar, its text field and its clear button and stores them in the
 * view fields. Text edits and the IME search action are sent to whatever SearchListener is set
 * when they happen, so the listener can be set before or after the layout is built. The clear
 * button empties the field, and that change reaches the listener through the same text-change
 * path. getClearView returns null until the layout has been built.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.extended.CustomEditText
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SearchToolbar(private val context: Context) {

    /**
     * onSearchTextChanged receives the whole current text plus the count of characters the edit
     * replaced; onSearchSubmitted fires on the IME search action.
     */
    interface SearchListener {
        fun onSearchTextChanged(text: String, before: Int)
        fun onSearchSubmitted()
    }

    private var searchText: CustomEditText? = null
    private var clearView: ImageView? = null
    private var listener: SearchListener? = null
    private var mLayout: RelativeLayout? = null

    /**
     * Either getter builds the whole layout once, so both return views from the same tree; the !!
     * holds because buildLayout always assigns searchText.
     */
    fun getSearchText(): CustomEditText {
        if (searchText == null) buildLayout(context)
        return searchText!!
    }

    fun getClearView(): ImageView? = clearView

    fun setListener(searchListener: SearchListener?) {
        this.listener = searchListener
    }

    fun getListener(): SearchListener? = listener

    fun getLayout(): RelativeLayout {
        if (mLayout == null) buildLayout(context)
        return mLayout!!
    }

    private fun buildLayout(ctx: Context) {
        val tv = TypedValue()
        var mActionBarSize = 0
        // If the theme does not resolve actionBarSize, the bar height stays 0.
        if (ctx.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            mActionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, ctx.resources.displayMetrics)
        }

        mLayout = ctx.relativeLayout {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true

            layoutParams = RelativeLayout.LayoutParams(matchParent, mActionBarSize).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                val startMargin = dip(40)
                // marginStart exists only from API 17; older versions fall back to leftMargin,
                // which gives the same result in left-to-right layouts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
            }

            backgroundColor = ContextCompat.getColor(ctx, R.color.app_main_color)

            // Children may draw outside the bar's bounds.
            clipChildren = false

            searchText = ankoView({ CustomEditText(it) }, theme = 0) {
                id = R.id.search_text_view
                hint = resources.getString(R.string.search)
                // The search label is set with action id 0, while the handler below reacts only to
                // IME_ACTION_SEARCH.
                setImeActionLabel(resources.getString(R.string.search), 0)
                textColor = ctx.resources.getColor(R.color.color_white)
                hintTextColor = ctx.resources.getColor(R.color.search_view_text_color)
                inputType = InputType.TYPE_CLASS_TEXT
                gravity = Gravity.CENTER_VERTICAL
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                isCursorVisible = true
                backgroundResource = R.drawable.toolbar_search_edit_text_background
                setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        listener?.onSearchSubmitted()
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs after the listener call.
                    false
                }
                addTextChangedListener( object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, startIndex: Int, before: Int, count: Int) {
                        // before counts the replaced characters; for example, typing "c" after
                        // "ab" gives ("abc", 0).
                        listener?.onSearchTextChanged(s.toString(), before)
                    }
                })
                // This later assignment replaces the CENTER_VERTICAL set above, so the field ends
                // up with START gravity.
                gravity = Gravity.START
            }.lparams(matchParent, matchParent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                } else
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // The field stretches from the parent start up to the clear button, which is
                    // found by its id, so the button keeps its own width at the end.
                    addRule(RelativeLayout.START_OF, R.id.search_clear_view)
                } else
                    addRule(RelativeLayout.LEFT_OF, R.id.search_clear_view)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            clearView = imageView {
                id = R.id.search_clear_view
                imageResource = R.drawable.close_search_view
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                setOnClickListener({
                    val searchEditText = searchText
                    if (searchEditText != null) {
                        searchEditText.isCursorVisible = true
                        searchEditText.enableInput(true)
                        searchEditText.requestFocus()
                        // Clearing goes through the TextWatcher above: with "abc" in the field,
                        // the listener gets ("", 3).
                        searchEditText.setText("")
                    }
                })
            }.lparams(wrapContent, matchParent) {
                // These resolve to the enclosing RelativeLayout, not the image view
                padding = dimen(R.dimen.padding)
                leftPadding = dimen(R.dimen.padding)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Pinning to the parent end puts the button at the end the text field's
                    // START_OF rule stops at.
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
    }
}
