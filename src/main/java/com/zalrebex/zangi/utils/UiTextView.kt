/*
 * TextView subclass that offers the three standard View constructors. Its companion loads the
 * NeoTechProRegular.ttf asset once, through the main application context, when the companion is
 * first initialized.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.zangi.MainApplication

class UiTextView : TextView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private fun setFont(context: Context?): Typeface {

        val typeface = Typeface.createFromAsset(context?.assets, "NeoTechProRegular.ttf")

        return typeface
    }

    companion object {
        /**
         * Uses MainApplication's context, so loading does not depend on any view's own context.
         */
        private var typeFace: Typeface =
            Typeface.createFromAsset(MainApplication.getMainContext().assets, "NeoTechProRegular.ttf")

    }

}
