/*
 * Builds one entry of the horizontal multi-select strip: a vertical layout 44 dp high holding a
 * single round-cornered-free avatar image. configureItem must run before the item is shown,
 * because it stores the position the click callback reports and picks the avatar source from the
 * contact. Clicks are passed to the delegate through a weak reference.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.items.SelectedContactItem
import com.zalrebex.zangi.utils.AvatarLoader
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

/**
 * Item of the horizontal list in multi-select mode.
 * Shows only the chosen contact's avatar.
 */
class MultiSelectHorizontalListItem(context: Context) : LinearLayout(context) {

    /**
     * Weakly held, so the item does not keep its listener alive, and a collected listener makes
     * clicks do nothing.
     */
    var delegate: WeakReference<ItemClickListener>? = null
    private lateinit var avatarImageView: ImageView
    /**
     * Set in configureItem and reported on click, so a reused item reports its latest position.
     */
    private var position: Int = 0

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    init {
        orientation = VERTICAL

        // A 44 dp height matches the avatar's 30 dp plus 7 dp top and bottom margins.
        val layoutParams = LayoutParams(wrapContent,
            DensityUtils.dpToPx(44))
        this.layoutParams = layoutParams

        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = ImageView(context).apply {
            id = R.id.avatar_icon
            isClickable = false
            isSaveEnabled = true
            scaleType = ImageView.ScaleType.CENTER_CROP

            // 30 dp plus 6 dp side margins gives the item a width of 42 dp.
            val avatarLayoutParams = LayoutParams(
                DensityUtils.dpToPx(30),
                DensityUtils.dpToPx(30)
            ).apply {
                leftMargin = DensityUtils.dpToPx(6)
                rightMargin = DensityUtils.dpToPx(6)
                topMargin = DensityUtils.dpToPx(7)
                bottomMargin = DensityUtils.dpToPx(7)
                gravity = Gravity.CENTER
            }
            layoutParams = avatarLayoutParams

            // Reads position at click time, not at creation, so it follows later configureItem
            // calls.
            setOnClickListener {
                delegate?.get()?.onItemClick(position)
            }
        }
        addView(avatarImageView)
    }

    /**
     * Configures this horizontal list item with the avatar of the item's contact
     */
    fun configureItem(item: SelectedContactItem, position: Int) {
        this.position = position
        val contact = item.contact
        // With a null contact no avatar is loaded, and the view keeps its previous image.
        if (contact != null) {
            // The source is chosen in order: profile picture suffix, then the first number's full
            // number, then the first number's plain number without its plus sign.
            val avatarUri = when {
                !TextUtils.isEmpty(contact.ppUriSuffix) -> contact.ppUriSuffix
                contact.numbers != null && contact.numbers!!.size > 0 -> {
                    val number = contact.numbers!![0]
                    when {
                        !TextUtils.isEmpty(number.fullNumber) -> number.fullNumber
                        !TextUtils.isEmpty(number.number) -> PhoneUtils.stripPlusSign(number.number!!, PhoneUtils.getZipCode(), true)
                        else -> null
                    }
                }
                else -> null
            }
            // A null avatarUri still loads, using the contact name and the default avatar
            // drawable.
            AvatarLoader.loadAvatar(context, avatarImageView, avatarUri, contact.name, false, R.drawable.ic_default_contact_avatar, null)
        }
    }
}
