/*
 * Builds, in code, a horizontal list row that shows an avatar and a one-line name. The constructor
 * adds the avatar view before the name view, so the avatar sits first in the row. configureItem
 * fills both views from a ContactItem and stores the row position. Tapping the row passes that
 * position to the delegate, so a row tapped before any configureItem call reports null.
 * AvatarLoader loads the avatar, with a default drawable id passed as fallback.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.ContactItem
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class TransferContactListItem(context: Context?) : LinearLayout(context) {

    /**
     * Receives row taps; while it is null, clicks do nothing.
     */
    var delegate: OnItemSelectedListener? = null

    /**
     * Both views are assigned by the create methods called from init, so configureItem can use
     * them right after construction.
     */
    lateinit var name: TextView
    lateinit var avatarImg: ImageView

    /**
     * Null until configureItem sets it; the click listener passes it on unchanged.
     */
    var position: Int? = null



    init {
        orientation = HORIZONTAL
        val layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        // Only the start padding comes from the resource, and it falls back to 0 when context is
        // null; the other sides use fixed dp values.
        val padding = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        this.setPadding(padding, DensityUtils.dpToPx(4), DensityUtils.dpToPx(10), DensityUtils.dpToPx(4))
        this.layoutParams = layoutParams
        this.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        delegate?.onItemSelected(position)
                    }
                })
        // The order matters: the avatar is added first, so it comes before the name in the row.
        createAvatarImg()
        createName()

    }


    fun createAvatarImg() {
        avatarImg = ImageView(context)
        avatarImg.isClickable = false
        avatarImg.isSaveEnabled = true
        avatarImg.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarImg.setImageResource(R.drawable.chat_default_avatar)
        // The avatar is square, because width and height read the same dimension resource.
        val avatarImgSize = context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0
        var avatarImgLayoutParams1 = context?.resources?.getDimensionPixelOffset(R.dimen.contact_tab_adapter_avatar_size) ?: 0
        var avatarImgV = LinearLayout.LayoutParams(avatarImgSize, avatarImgLayoutParams1)
        avatarImgV.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        // setMarginEnd exists only from API 17 on, hence the guard; older versions keep just
        // rightMargin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            avatarImgV.setMarginEnd(context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0)
        }
        avatarImg.layoutParams = avatarImgV
        addView(avatarImg)

    }

    fun createName() {
        name = TextView(context)
        name.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        name.textSize = 16f
        name.ellipsize = TextUtils.TruncateAt.END
        // A long name is cut to one line that ends in an ellipsis.
        name.maxLines = 1
        val nameLayoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        nameLayoutParams.gravity = Gravity.CENTER_VERTICAL
        name.layoutParams = nameLayoutParams
        addView(name)


    }

    /**
     * Binds the row at index i. With a contact, it shows the contact's name and a derived avatar
     * source; without one, it shows the item's title and loads the avatar with no source.
     */
    fun configureItem(item: ContactItem,i : Int) {
        position = i
        val contact = item.contact
        if (contact != null) {
            name.text = contact.name

                // avatar source: profile picture suffix, else the first number
                var thumb: String? = null
                if (!TextUtils.isEmpty(contact.ppUriSuffix)) {
                    thumb = contact.ppUriSuffix
                } else {
                    val zlist = contact.numbers
                    // Only the first number is checked; a null or empty list leaves thumb null.
                    if (zlist != null && zlist.size > 0) {
                        val znumber = zlist[0]
                        // It prefers fullNumber; otherwise it runs number through
                        // PhoneUtils.stripPlusSign with the zip code from PhoneUtils.
                        if (!TextUtils.isEmpty(znumber.fullNumber)) {
                            thumb = znumber.fullNumber
                        } else if (!TextUtils.isEmpty(znumber.number)) {
                            val inter = PhoneUtils.getZipCode()
                            thumb = PhoneUtils.stripPlusSign(znumber.number, inter, true)
                        }

                    }
                }

                AvatarLoader.loadAvatar(context, avatarImg, thumb, contact.name, false, R.drawable.chat_default_avatar, null)
        } else {
            name.text = item.title

            AvatarLoader.loadAvatar(context, avatarImg, null, null, false, R.drawable.chat_default_avatar, null)
        }

    }

    /**
     * Callback for row taps; the position is whatever configureItem last stored, and may be null.
     */
    interface OnItemSelectedListener {
        fun onItemSelected(position: Int?)
    }
}
