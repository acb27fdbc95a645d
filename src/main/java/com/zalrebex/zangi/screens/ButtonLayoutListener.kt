/*
 * Once the given view has been measured, this listener moves three buttons of the conversation
 * sheet so each sits vertically centred on the central container. It must be added to the view's
 * ViewTreeObserver, and it removes itself on its first measured layout.
 */
package com.zalrebex.zangi.screens

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.pcglobalco.bingotelapp.R

class ButtonLayoutListener(private val view: View, private val sheet: ConversationBottomSheet) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Measured sizes stay zero until a layout pass has run. Waiting for both to be positive
        // means the heights read below are real. Removing the listener first means the
        // layout-param changes, which trigger another layout, run only once.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists from API 16. Older devices only have the
                // deprecated removeGlobalOnLayoutListener name.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            } else {
                view.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }

            val contextMenuButtonParam = sheet.openMenuContainerBtn!!.layoutParams as RelativeLayout.LayoutParams
            contextMenuButtonParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.central_container)
            // Aligning bottoms and then lifting by half the height difference centres the button.
            // For example, a 120 px container and a 48 px button give a 36 px margin.
            contextMenuButtonParam.bottomMargin = (sheet.centralContainer!!.height - sheet.openMenuContainerBtn!!.height) / 2
            sheet.openMenuContainerBtn!!.layoutParams = contextMenuButtonParam

            val sendButtonParam = sheet.sendButton!!.layoutParams as RelativeLayout.LayoutParams
            sendButtonParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.central_container)
            // The send button's margin is derived from fantasticGroup's height, not its own.
            sendButtonParam.bottomMargin = (sheet.centralContainer!!.height - sheet.fantasticGroup.height) / 2
            sheet.sendButton!!.layoutParams = sendButtonParam

            val audioPlayLayoutParam = sheet.fantasticGroup!!.layoutParams as RelativeLayout.LayoutParams
            audioPlayLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.central_container)
            audioPlayLayoutParam.bottomMargin = (sheet.centralContainer!!.height - sheet.fantasticGroup.height) / 2
            sheet.fantasticGroup!!.layoutParams = audioPlayLayoutParam
        }
    }

}
