/*
 * Shows a full-screen, dimmed preview of one GIPHY result and, at the same time, opens a bottom
 * action sheet that offers to send the GIF and to either save or delete it. onCreateView reads the
 * result from the fragment arguments and builds the view in openInviteContacts. That method also
 * fills stringResources in step with the sheet items, so performMenuAction can map a tapped
 * position back to an action. Every sheet action ends with a back press, tapping the backdrop
 * removes the fragment, and onDestroy then notifies the registered GifDismissListener.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.listeners.CallTypeListener
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.contacts.ContactActionSheet
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.pcglobalco.bingotelapp.R
import java.io.File

class GifPreviewFragment : BaseScreenFragment() {
    private var giphyResult: GiphyResult? = null
    private var listener: GifDismissListener? = null
    private var activity: AppCompatActivity? = null
    private var bottomSheet: ContactActionSheet? = null
    private var imageRequest: ImageRequest? = null
    /**
     * Read once, when the fragment is constructed, so every send goes to whichever conversation
     * was current at that moment.
     */
    private val conversation: Conversation? = Engine.getInstance().messagingService.currentConversation
    // Maps each bottom sheet position to the action's string resource
    private lateinit var stringResources: ArrayList<Int>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments value replaces anything set earlier through setGiphyResult, so the bundle
        // decides which GIF is shown and acted on.
        giphyResult = arguments?.get("giphyResult") as GiphyResult
        val v = openInviteContacts()
        v.isClickable = true
        // Tapping the dimmed backdrop removes this fragment explicitly and then also triggers back
        // navigation.
        v.setOnClickListener {
            getActivity()!!.supportFragmentManager.beginTransaction().remove(this@GifPreviewFragment).commit()
            getActivity()!!.onBackPressed()
        }
        return v
    }

    interface GifDismissListener{
        fun onDismiss()
    }

    /**
     * Only useful before onCreateView runs, because that method overwrites giphyResult from the
     * arguments and builds the whole view from it.
     */
    fun setGiphyResult(giphy: GiphyResult?) {
        this.giphyResult = giphy
    }

    fun setListener(listener: GifDismissListener?) {
        this.listener = listener
    }

    private fun openInviteContacts (): View {
        val parentLayout = LinearLayout(getContext())
        val parentLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayout.setBackgroundColor(context!!.resources.getColor( R.color.parcent_80_black_transparent_color))
        parentLayout.layoutParams = parentLayoutParams
        // A clickable full-screen layout consumes touches, so taps do not fall through to the
        // screen underneath the preview.
        parentLayout.isClickable = true

        val GifImage = SimpleDraweeView(getContext())
        // The image is a full-width strip 350 dp tall, centred by the gravity below.
        val height = dpToPx(350, context!!)
        val GifImageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        GifImageParams.gravity = Gravity.CENTER
        val hierarchyGif: GenericDraweeHierarchy = GifImage.hierarchy
        hierarchyGif.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        GifImage.isClickable = true
        // Prefer the locally stored GIF; otherwise load it from its URLs with a low-res preview
        if (giphyResult != null) {
            // When the result or its id is null, no controller is attached and the image area
            // stays blank, but the action sheet is still built and shown.
            if (giphyResult!!.id != null) {
                if (MediaFileUtils.getGifFile(giphyResult?.id!!)?.absolutePath != null) {
                    if (File(MediaFileUtils.getGifFile(giphyResult?.id!!)?.absolutePath).exists()) {
                        val controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(ImageRequest.fromFile(File(MediaFileUtils.getGifFile(giphyResult?.id!!)?.absolutePath)))
                                .setAutoPlayAnimations(true)
                                .build()
                        GifImage.controller = controller
                        imageRequest = ImageRequest.fromUri(giphyResult?.id!!)
                    } else {
                        // The low-res request is displayed first and replaced once the gifUrl
                        // animation has loaded; the same fallback applies when getGifFile gives no
                        // path.
                        val controller = Fresco.newDraweeControllerBuilder()
                                .setLowResImageRequest(ImageRequest.fromUri(giphyResult?.lowResUrl))
                                .setImageRequest(ImageRequest.fromUri(giphyResult?.gifUrl))
                                .setAutoPlayAnimations(true)
                                .build()
                        GifImage.controller = controller
                        imageRequest = ImageRequest.fromUri(giphyResult?.gifUrl)
                    }
                } else {
                    val controller = Fresco.newDraweeControllerBuilder()
                            .setLowResImageRequest(ImageRequest.fromUri(giphyResult?.lowResUrl))
                            .setImageRequest(ImageRequest.fromUri(giphyResult?.gifUrl))
                            .setAutoPlayAnimations(true)
                            .build()
                    GifImage.controller = controller
                    imageRequest = ImageRequest.fromUri(giphyResult?.gifUrl)
                }
            }
        }
        GifImage.layoutParams = GifImageParams

        parentLayout.addView(GifImage)

        activity = getActivity() as AppCompatActivity?

        val menuItems = ArrayList<BottomSheetAdapter.SheetItem>()
        stringResources = ArrayList()

        // A non-null result means the GIF is already stored, so the second item becomes delete;
        // otherwise it is save. Send is always at position 0.
        val giphy =  BaseScreenFragment.getContactManager().getGiphy(giphyResult?.id)
        stringResources.add(0, R.string.send_gif)
        menuItems.add(0,  BottomSheetAdapter.SheetItem(R.drawable.ic_action_send, R.string.send_gif))

        if (giphy != null) {
            stringResources.add(1, R.string.delete_gif)
            menuItems.add(1,  BottomSheetAdapter.SheetItem(R.drawable.ic_action_delete, R.string.delete_gif))
        } else {
            stringResources.add(1, R.string.save_gif)
            menuItems.add(1,  BottomSheetAdapter.SheetItem(R.drawable.ic_action_save, R.string.save_gif))
        }

        val customBottomSheetAdapter = BottomSheetAdapter(context, menuItems)

        bottomSheet = ContactActionSheet()

        val bundle = Bundle()
        bundle.putBoolean("DimAmountMinValue", true)
        bottomSheet?.arguments = bundle
        // Sheet taps arrive as positions in menuItems, which line up index for index with
        // stringResources.
        bottomSheet?.setCallTypeListener(object : CallTypeListener {
            override fun onClick(position: Int) {
                performMenuAction(position)
            }
        })

        bottomSheet?.setAdapter(customBottomSheetAdapter)
        // The sheet is shown on the activity's fragment manager as soon as the view is built, so
        // it appears together with the preview.
        bottomSheet?.show(activity!!.supportFragmentManager, "")

        return parentLayout
    }

    private fun performMenuAction(position: Int) {
        // Example: position 0 is always send_gif, and position 1 is save_gif or delete_gif
        // depending on whether the GIF was stored when the view was created.
        when (stringResources[position]) {
            R.string.save_gif -> {
                AppLogger.logWarning("GIPHY ", "bottom menu click ->     save_gif ")
                Engine.getInstance().messagingService.saveGiphy(giphyResult)
            }
            R.string.send_gif -> {
                // The fourth sendGifMessage argument is true when the contact manager has no
                // stored copy of this GIF and false when it does. In both cases the active
                // conversation's pending message is passed along and then set to null after the
                // call.
                if (BaseScreenFragment.getContactManager().getGiphy(giphyResult?.id) == null) {
                    AppLogger.logWarning("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id == null")
                    Engine.getInstance().messagingService.sendGifMessage(giphyResult, conversation!!.conversationJid, conversation!!.isGroup, true, ConversationHolder.activeConversation.pendingMessage);
                    ConversationHolder.activeConversation.pendingMessage = null;
                } else {
                    AppLogger.logWarning("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id != null")
                    Engine.getInstance().messagingService.sendGifMessage(giphyResult, conversation!!.conversationJid, conversation!!.isGroup, false, ConversationHolder.activeConversation.pendingMessage);
                    ConversationHolder.activeConversation.pendingMessage = null;
                }
            }
            R.string.delete_gif -> {
                AppLogger.logWarning("GIPHY ", "bottom menu clic ->     delete_gif ")
                Engine.getInstance().storageService.deleteGiphy(giphyResult?.id)
            }
        }
        // Runs after every branch, including a position that matches no case, so any sheet tap
        // closes the preview.
        getActivity()!!.onBackPressed()
    }

    private fun dpToPx(dp: Int, context: Context): Int {
        val r = context.resources
        // Scales by horizontal physical dpi over the 160 dpi baseline and rounds the result. For
        // example, xdpi 320 turns 350 dp into 350 × 2 = 700 px.
        val px = Math.round(dp * (r.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
        return px
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fires whenever the fragment is destroyed, whichever path closed it, so the listener
        // learns of every dismissal.
        listener?.onDismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
