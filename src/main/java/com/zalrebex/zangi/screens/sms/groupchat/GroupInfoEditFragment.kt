/*
 * Shows a screen for editing a group chat's name and avatar, with its view tree built in code.
 * Tapping the avatar offers camera, gallery or a letter placeholder. Camera and gallery images go
 * through a square crop whose path lands in croppedPhotoPath, while the letter option fills
 * thumbnailBitmap and croppedFile. On confirm, a changed name goes to changeGroupName and
 * saveGroupInfo writes avatar.png and image.png into the group's folder under groupChatDir before
 * calling uploadGroupAvatar. Edit rights follow the conversation's admin and member settings,
 * re-applied through the RoomModel callbacks, and setConversation must run before onCreateView
 * because that method dereferences conversation with !!.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.appcompat.app.AppCompatActivity
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.NumberUtils
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType
import com.zalrebex.zangi.screens.utils.GroupAvatarHelper
import com.zalrebex.zangi.screens.utils.LetterImageLoader
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import com.soundcloud.android.crop.Crop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.padding
import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.textColor
import java.io.File
import java.io.IOException

class GroupInfoEditFragment : BaseScreenFragment(), RoomModel {
    /**
     * Kept so onDestroy can hide the host's support action bar after this fragment goes away.
     */
    private var hostActivity: AppCompatActivity? = null

    private var avatarView: ImageView? = null
    private var placeholderAvatarView: ImageView? = null
    private var nameEditText: EditText? = null
    private var groupAvatarHelper: GroupAvatarHelper? = null

    /**
     * Set true on the first confirm tap and never reset here, so any later confirm tap skips the
     * whole save block.
     */
    private var confirmInProgress = false
    /**
     * The name loaded into the editor when the view was built, used by isGroupNameChanged as the
     * baseline.
     */
    private var groupName: String? = null
    /**
     * Path of the last successful crop, shown as a preview but not yet saved; resetAvatarPreview
     * clears it.
     */
    private var croppedPhotoPath: String? = null
    /**
     * Set only by the letter-placeholder branch of resetAvatarPreview; when non-null and no crop
     * is pending, saveGroupInfo writes thumbnailBitmap as the new avatar.
     */
    private var croppedFile: File? = null
    /**
     * Holds the letter bitmap built by resetAvatarPreview, which saveGroupInfo saves to both
     * avatar.png and image.png.
     */
    private var thumbnailBitmap: Bitmap? = null
    /**
     * Becomes true after a crop or a letter reset; saveGroupInfo then deletes the temporary
     * cropped file.
     */
    private var photoChanged = false
    /**
     * Assigned only by hasSavedAvatar, together with avatarFile; the croppedFile branch of
     * saveGroupInfo dereferences both with !!, which relies on showPhotoOptions having called
     * hasSavedAvatar before the reset was picked.
     */
    private var avatarImageFile: File? = null
    /**
     * Captured in onCreateOptionsMenu so the text watcher can enable or disable confirm.
     */
    private var confirmMenuItem: MenuItem? = null
    private var avatarFile: File? = null
    private var conversation: Conversation? = null
    private val logTag = javaClass.canonicalName
    /**
     * File the camera is asked to write to; onActivityResult reads it back to crop it or delete
     * it.
     */
    private var cameraPhotoPath: String? = null
    /**
     * The two request codes let onActivityResult tell a gallery result from a camera result.
     */
    private val galleryRequestCode = 1946
    private val cameraRequestCode = 1955
    /**
     * Set false by the letter reset; after that, delete appears in the options only while a
     * decodable saved avatar file exists.
     */
    private var hasAvatar: Boolean? = true

    fun setConversation(conversation: Conversation) {
        this.conversation = conversation
    }

    //UI
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws if the host is not an AppCompatActivity.
        hostActivity = (activity as AppCompatActivity)
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        val linearLayout = LinearLayout(context)
        val infoContainer = LinearLayout(context)
        val avatarContainer = RelativeLayout(context)
        val letterAvatarView = TextView(context)
        avatarView = ImageView(context)
        placeholderAvatarView = ImageView(context)
        nameEditText = EditText(context)
        val mainLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The avatar, placeholder and letter views share one 70x70dp params object and sit in a
        // RelativeLayout, so each view added later draws on top of the earlier ones.
        val avatarContainerParams = RelativeLayout.LayoutParams(MediaUtils.dpToPx(70), ViewGroup.LayoutParams.WRAP_CONTENT)
        val containerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val infoParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val avatarParams = LinearLayout.LayoutParams(MediaUtils.dpToPx(70), MediaUtils.dpToPx(70))
        infoContainer.padding = dip(16)
        infoContainer.layoutParams = containerParams
        linearLayout.backgroundColor = resources.getColor(R.color.color_white)
        containerParams.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = mainLayoutParams
        infoParams.leftMargin = dip(10)
        letterAvatarView.setTextColor(resources.getColor(R.color.color_white))
        letterAvatarView.setTypeface(null, Typeface.BOLD)
        letterAvatarView.layoutParams = avatarParams
        letterAvatarView.gravity = Gravity.CENTER
        avatarContainer.layoutParams = avatarContainerParams
        // Read before setText below; it stays null when the conversation or its group is missing.
        groupName = conversation?.zangiGroup?.filedName
        nameEditText?.layoutParams = infoParams

        nameEditText?.textColor = resources.getColor(R.color.color_black)
        avatarView?.layoutParams = avatarParams
        avatarView?.scaleType = ImageView.ScaleType.CENTER_CROP
        placeholderAvatarView?.layoutParams = avatarParams
        placeholderAvatarView?.backgroundResource = R.drawable.ic_group_avatar_2
        placeholderAvatarView?.scaleType = ImageView.ScaleType.CENTER_CROP

        // Caps the name at 50 characters, for typing as well as for the setText call that follows.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(50)
        nameEditText?.filters = filters
        nameEditText?.setText(groupName)
        // Puts the cursor after the loaded name so typing appends.
        nameEditText?.setSelection(nameEditText?.text?.length ?: 0)

        avatarContainer.addView(avatarView)
        avatarContainer.addView(placeholderAvatarView)
        avatarContainer.addView(letterAvatarView)
        infoContainer.addView(avatarContainer)
        infoContainer.addView(nameEditText)
        linearLayout.addView(infoContainer)

        groupAvatarHelper = GroupAvatarHelper(activity, R.drawable.group_chat_default_avatar_info)
        // Existence is tested by decoding the whole file, so a file that exists but cannot be
        // decoded counts as missing and gets the add background.
        val fileExist = BitmapFactory.decodeFile(
            ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid + "/avatar.png",
            BitmapFactory.Options()
        ) != null
        if (!fileExist)
            avatarView?.backgroundResource = R.drawable.add_contact_background
        else
            AvatarLoader.loadAvatar(context, avatarView, conversation?.zangiGroup?.filedUid, null, true, R.drawable.group_chat_default_avatar_info, null)

        // A disabled view does not deliver clicks, so updateEditPermissions also decides whether
        // this dialog can open.
        avatarView?.setOnClickListener {
            showPhotoOptions()
        }

        // Keeps confirm disabled while the name is blank after trimming; until the menu exists,
        // confirmMenuItem is null and the watcher does nothing.
        nameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (confirmMenuItem != null) {
                    if (editable?.trim()?.isEmpty()!!) {
                        confirmMenuItem!!.setCheckable(false)
                        confirmMenuItem!!.setEnabled(false)
                    } else {
                        confirmMenuItem!!.setCheckable(true)
                        confirmMenuItem!!.setEnabled(true)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // The starting permissions come from the conversation passed in, and registering with
        // RoomManager lets infoChanged and destroy later refresh them.
        setHasOptionsMenu(true)
        updateEditPermissions(conversation!!)
        RoomManager.addModel(this)
        return linearLayout
    }

    /**
     * Posted to the main handler so the view updates run on the UI thread, whatever thread makes
     * this call.
     */
    override fun infoChanged(conversation: Conversation) {
        MainApplication.getMainHandler().post(Runnable {
            updateEditPermissions(conversation)
        })
    }

    /**
     * Only a plain MEMBER in a group whose admin state is not ALL_ADMIN is restricted. For
     * example, if the name state is ONLY_ADMINS and the photo state is anything else, the name
     * field is disabled and the avatar stays tappable; everyone else gets both enabled.
     */
    private fun updateEditPermissions(conversation: Conversation) {
        if (conversation.getAdminState() != AdminState.ALL_ADMIN && conversation.me?.memberType == MemberRole.MEMBER) {
            nameEditText?.setEnabled(conversation.getEditNameState() != MemberConfigeState.ONLY_ADMINS)
            avatarView?.setEnabled(conversation.getEditPhotoState() != MemberConfigeState.ONLY_ADMINS)
            if (nameEditText?.isEnabled == true) {
                nameEditText?.requestFocus()
            }
        } else {
            nameEditText?.setEnabled(true)
            avatarView?.setEnabled(true)
        }
    }

    /**
     * Re-reads both edit settings from RoomManager.conversation without checking the member role,
     * and closes the activity when both fields end up disabled. If RoomManager.conversation is
     * null, both comparisons are true and the fields stay enabled.
     */
    override fun destroy() {
        MainApplication.getMainHandler().post(Runnable {
            if (nameEditText != null) {
                nameEditText?.setEnabled(RoomManager.conversation?.getEditNameState() != MemberConfigeState.ONLY_ADMINS)
            }

            if (avatarView != null) {
                avatarView?.setEnabled(RoomManager.conversation?.getEditPhotoState() != MemberConfigeState.ONLY_ADMINS)
            }

            if (nameEditText != null && nameEditText?.isEnabled!! == false && avatarView != null && avatarView?.isEnabled!! == false) {
                activity?.finish()
            }
        })
    }

    /**
     * Writes the trimmed name back into the field, so the screen shows exactly what was sent.
     */
    private fun saveGroupName() {
        val newGroupName = nameEditText?.text.toString().trim()
        this.nameEditText?.setText(newGroupName)
        getMediaService().changeGroupName(conversation, newGroupName)
    }

    /**
     * Exactly one branch runs, checked in this order: a pending crop, then a pending letter
     * placeholder, then the forceDownload cache check. With nothing pending and forceDownload
     * false, nothing happens.
     */
    private fun saveGroupInfo(notifyServer: Boolean, forceDownload: Boolean) {
        // A crop path wins even when a letter reset happened earlier, because the reset clears
        // croppedPhotoPath only when it drops a crop.
        if (croppedPhotoPath != null && !NumberUtils.isNullOrEmpty(croppedPhotoPath)) {
            applyAvatarFromPath(croppedPhotoPath!!)

            // The helper and AvatarLoader caches are cleared so the newly written avatar.png is
            // shown instead of a cached bitmap.
            groupAvatarHelper?.clearAvatar(conversation?.zangiGroup?.filedUid)
            groupAvatarHelper?.showAvatar(
                conversation?.zangiGroup?.filedUid, avatarView, R.drawable.group_chat_default_avatar_info
            )
            AvatarLoader.clearCache(conversation?.zangiGroup?.filedUid ?: "")
            conversation?.zangiGroup = conversation?.zangiGroup
            getMediaService().uploadGroupAvatar(conversation, notifyServer)

            if (photoChanged) {
                deleteCroppedFile()
            }
        } else if (croppedFile != null) {
            if (avatarFile!!.exists()) {
                avatarFile!!.delete()
            }
            if (avatarImageFile!!.exists()) {
                avatarImageFile!!.delete()
            }

            val avatarFilePath = ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid + "/avatar.png"
            val imageFilePath = ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid + "/image.png"
            val avatarFile = File(avatarFilePath)
            val imageFile = File(imageFilePath)

            avatarFile.createNewFile()
            imageFile.createNewFile()

            MediaFileUtils.saveBitmapToStorage(avatarFilePath, thumbnailBitmap, true)
            MediaFileUtils.saveBitmapToStorage(imageFilePath, thumbnailBitmap, true)
            MediaFileUtils.copyImageAsPng(croppedFile?.getAbsolutePath(), ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid, "image")
            groupAvatarHelper?.clearAvatar(conversation?.zangiGroup?.filedUid)
            groupAvatarHelper?.showAvatar(conversation?.zangiGroup?.filedUid, avatarView, R.drawable.group_chat_default_avatar_info)
            AvatarLoader.clearCache(conversation?.zangiGroup?.filedUid ?: "")
            getMediaService().uploadGroupAvatar(conversation, notifyServer)

            if (photoChanged) {
                deleteCroppedFile()
            }

        } else if (forceDownload) {
            val fileExist = BitmapFactory.decodeFile(
                ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid + "/avatar.png",
                BitmapFactory.Options()
            ) != null
            if (!fileExist) {
                AvatarLoader.clearCache(conversation?.zangiGroup?.filedUid ?: "")
            }
        }
    }

    /**
     * Items are camera at index 0, gallery at 1 and delete at 2. Delete is listed when a saved
     * avatar decodes, or else when a crop is pending and hasAvatar is still true.
     */
    private fun showPhotoOptions() {
        val builder = AlertDialogs.createBuilder(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        val itemsList = ArrayList<CharSequence>()
        itemsList.add(getString(R.string.take_photo))
        itemsList.add(getString(R.string.choose_photo))
        if (!hasSavedAvatar()) {
            if (croppedPhotoPath != null && hasAvatar!!) {
                itemsList.add(getString(R.string.delete_photo))
            }
        } else {
            itemsList.add(getString(R.string.delete_photo))
        }
        // The handler maps by position, and delete is always third when present, so index 2 can
        // only come from it.
        builder.setItems(itemsList.toTypedArray()) { dialog, which ->
            when (which) {
                0 -> requestCameraPermission()
                1 -> requestGalleryPermission()
                2 -> resetAvatarPreview()
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        window!!.setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
        AlertDialogs.setCurrentDialog(dialog)
    }

    /**
     * Returns true if either image.png or avatar.png exists and decodes. As a side effect it
     * points avatarImageFile and avatarFile at those paths for saveGroupInfo.
     */
    private fun hasSavedAvatar(): Boolean {
        var avatarBitmap: Bitmap?
        var imageBitmap: Bitmap?
        val imagePath = ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid + "/image.png"
        val avatarPath = ChatDataService.groupChatDir + conversation?.zangiGroup?.filedUid + "/avatar.png"
        avatarImageFile = File(imagePath)
        avatarFile = File(avatarPath)

        imageBitmap = if (avatarImageFile!!.exists()) {
            BitmapFactory.decodeFile(imagePath)
        } else {
            null
        }

        avatarBitmap = if (avatarFile!!.exists()) {
            BitmapFactory.decodeFile(avatarPath)
        } else {
            null
        }
        return imageBitmap != null || avatarBitmap != null
    }

    /**
     * Two cases. With a crop pending, it only throws away the crop and shows letters, so confirm
     * will not upload that crop. With no crop, it marks the avatar for replacement by the letter
     * image by setting croppedFile and photoChanged.
     */
    private fun resetAvatarPreview() {
        if (croppedPhotoPath != null) {
            val txtArray = conversation?.zangiGroup?.filedName?.split(" ")?.filter { it.isNotEmpty() }
            var firstLetters = ""
            if (txtArray != null && txtArray.isNotEmpty()) {
                // The letters come from the first character of the first two words split on spaces,
                // skipping empty words. For "Team Alpha" this gives "TA". For a one-word name, only one letter
                // is used.
                firstLetters = txtArray[0].get(0).toString()
                if (txtArray.size > 1) {
                    firstLetters += txtArray[1].get(0).toString()
                }
            }
            // The tint comes from pickColor on conversationFildId; the bitmap is 70dp square and
            // shown cut to a circle.
            thumbnailBitmap = LetterImageLoader(context, true).let { it.createLetterBitmapWithColor(firstLetters, it.pickColor(conversation?.conversationFildId!!), MediaUtils.dpToPx(70)) }
            avatarView!!.setImageBitmap(MediaFileUtils.cropCircle(thumbnailBitmap, 0))
            croppedPhotoPath = null
        } else {
            hasAvatar = false
            val txtArray = conversation?.zangiGroup?.filedName?.split(" ")?.filter { it.isNotEmpty() }
            var firstLetters = ""
            if (txtArray != null && txtArray.isNotEmpty()) {
                firstLetters = txtArray[0].get(0).toString()
                if (txtArray.size > 1) {
                    firstLetters += txtArray[1].get(0).toString()
                }
            }
            val letterBitmap = LetterImageLoader(context, true).let { it.createLetterBitmapWithColor(firstLetters, it.pickColor(conversation?.conversationFildId!!), MediaUtils.dpToPx(70)) }
            thumbnailBitmap = letterBitmap
            avatarView!!.setImageBitmap(MediaFileUtils.cropCircle(letterBitmap, 0))
            croppedFile = getCroppedFile()
            photoChanged = true
        }
    }

    /**
     * If checkPermission returns true, the gallery opens at once; otherwise the callback opens it
     * when every permission is granted. AppConstants.isFirstLaunch records the outcome of each
     * path.
     */
    private fun requestGalleryPermission() {
        if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, areAllPermissionsGranted: Boolean) {
                    if (areAllPermissionsGranted) {
                        AppConstants.isFirstLaunch = true
                        openGallery()
                    } else {
                        AppConstants.isFirstLaunch = false
                    }
                }
            })
        ) {
            AppConstants.isFirstLaunch = true
            openGallery()
        } else {
            AppConstants.isFirstLaunch = false
        }
    }

    /**
     * Same pattern as the gallery request; a denial in the callback does nothing.
     */
    private fun requestCameraPermission() {
        if (PermissionHelper.checkPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, areAllPermissionsGranted: Boolean) {
                    if (areAllPermissionsGranted) {
                        openCamera()
                    }
                }
            })
        ) {
            openCamera()
        }
    }

    private fun openCamera() {
        launchCameraIntent(cameraRequestCode)
    }

    private fun openGallery() {
        // The gallery screen returns its pick through onActivityResult under galleryRequestCode,
        // carrying a file path extra.
        getNavigator().showGalleryFragment(this, GalleryActionType.SELECT_IMAGE_FOR_PROFILE, galleryRequestCode, null)
    }

    /**
     * Every capture targets the same temp/avatar.png under groupChatDir, so a new capture replaces
     * the previous one.
     */
    private fun launchCameraIntent(requestCode: Int) {
        if (!MediaFileUtils.initStorageDirectories()) {
            AppLogger.logError(logTag, "CAN NOT ACCESS STORAGE")
            return
        }

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val dir = File(ChatDataService.groupChatDir + "temp")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val image = File(dir.path + "/avatar.png")
        cameraPhotoPath = image.absolutePath
        val photoURI = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Uri.fromFile(image)
        } else {
            FileProvider.getUriForFile(
                activity!!,
                "com.pcglobalco.bingotelapp.provider",
                image
            )
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        startActivityForResult(takePictureIntent, requestCode)
    }

    /**
     * Only image paths go on to cropping. The output always goes to the same temp cropped file,
     * and the result returns under Crop.REQUEST_CROP.
     */
    private fun startCrop(uri: Uri) {

        if (!MediaFileUtils.isImageFile(uri.path)) {
            showToastMessage(context?.getString(R.string.not_supported_image_type))
            return
        }

        val destination = Uri.fromFile(getCroppedFile())
        Crop.of(uri, destination).asSquare().start(activity, this)
    }

    /**
     * Cancelled or failed crops leave the earlier preview and croppedPhotoPath as they were.
     */
    private fun onCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val resultUri = Crop.getOutput(result)
            croppedPhotoPath = resultUri.getPath()

            avatarView?.setImageBitmap(MediaFileUtils.cropCircle(loadThumbnail(croppedPhotoPath!!), 0))
            photoChanged = true
        }
    }

    /**
     * Crop output uses this fixed path, which deleteCroppedFile removes; the letter branch only
     * stores it in croppedFile.
     */
    private fun getCroppedFile(): File {
        val tempDir = File(ChatDataService.tempDir)
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        return File(tempDir.path + "/cropped")
    }

    private fun deleteCroppedFile() {
        val tempDir = File(ChatDataService.tempDir)
        if (tempDir.exists()) {
            val cropped = File(tempDir.path + "/cropped")
            if (cropped.exists()) {
                cropped.delete()
            }
        }
    }

    /**
     * Saves a 250px thumbnail of the crop as avatar.png and passes the crop path to copyImageAsPng
     * for image.png.
     */
    private fun applyAvatarFromPath(path: String) {
        val avatar: Bitmap = loadThumbnail(path)
        saveGroupAvatar(conversation?.zangiGroup!!, avatar, path)
    }

    /**
     * Rotates by the EXIF orientation, then center-crops to exactly 250x250 and recycles the
     * rotated input. For example, a 500x400 rotated bitmap becomes its centered 250x250 square.
     */
    private fun loadThumbnail(path: String): Bitmap {
        val bitmap = MediaFileUtils.decodeFileSampled(path, 250, 250)
        val orientation = MediaFileUtils.getExifOrientation(path).toInt()
        val rotatedBitmap = MediaFileUtils.rotateBitmap(bitmap, orientation)
        return ThumbnailUtils.extractThumbnail(rotatedBitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * Returns true when the folder exists or a create was attempted, and false only when it is
     * missing and create is false; the mkdir result is not checked.
     */
    private fun ensureGroupDirectory(group: ZangiGroup, create: Boolean?): Boolean {
        val dirPath = ChatDataService.groupChatDir + group.filedUid
        val avatarPath = ChatDataService.groupChatDir + group.filedUid + "/avatar.png"
        val dir = File(dirPath)
        if (!dir.exists()) {
            if (create!!) {
                dir.mkdir()
                return true
            }
            return false
        }
        return true
    }

    /**
     * Returns false when storage cannot be set up or creating the file throws IOException. An
     * existing avatar.png is deleted first so the file is written fresh.
     */
    private fun saveGroupAvatar(group: ZangiGroup, bitmap: Bitmap, path: String): Boolean {
        if (!MediaFileUtils.initStorageDirectories()) {
            AppLogger.logError(logTag, "CAN NOT ACCESS STORAGE")
            return false
        }

        ensureGroupDirectory(group, true)
        val filePath = ChatDataService.groupChatDir + group.filedUid + "/avatar.png"
        val file = File(filePath)
        if (file.exists()) {
            AppLogger.logInfo(logTag, "Avatar overwritten")
            file.delete()
        }
        try {
            file.createNewFile()
            MediaFileUtils.saveBitmapToStorage(filePath, bitmap, true)
            MediaFileUtils.copyImageAsPng(path, ChatDataService.groupChatDir + group.filedUid, "image")
            AppLogger.logInfo(logTag, "Avatar created")
            return true
        } catch (e: IOException) {
            AppLogger.logError(logTag, "Couldnt create file")
        }

        return false
    }

    /**
     * The menu is cleared and gets one item, whose id is the enum ordinal 0, so getItem with that
     * ordinal as an index returns the same item.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menu != null) {
            menu?.clear()
            menu.add(0, GroupInfoEditFragment.ContactMenuAction.CONFIRM_CONTACT.ordinal, 0, getString(R.string.confirm))?.setIcon(R.drawable.confirm)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        confirmMenuItem = menu?.getItem(GroupInfoEditFragment.ContactMenuAction.CONFIRM_CONTACT.ordinal)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Trims every character up to a space, control characters included. A stored name that begins
     * with a space is compared untrimmed, so " Team" against an entered "Team" counts as changed.
     */
    private fun isGroupNameChanged(): Boolean {
        val newGroupName = nameEditText!!.text.toString().trim({ it <= ' ' })
        val originalGroupName = if (groupName!![0] == ' ') groupName.toString() else groupName.toString().trim({ it <= ' ' })
        return newGroupName != originalGroupName
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Runs once per screen because of confirmInProgress. Other menu items fall through to the
        // base handler.
        if (item?.itemId == GroupInfoEditFragment.ContactMenuAction.CONFIRM_CONTACT.ordinal && !confirmInProgress) {
            var transactionSucceed = true
            confirmInProgress = true
            // A user who has left the group gets no save at all; the screen just closes.
            if (onSelectionCleared()) {
                activity!!.finish()
                return false
            }

            var nameChanged = false
            // This local photoChanged holds whether the name changed. It gates the name save and
            // is also passed as forceDownload.
            val photoChanged = isGroupNameChanged()
            if (photoChanged && nameEditText?.isEnabled == true) {
                saveGroupName()
                nameChanged = true
            }

            // When the avatar is editable, saveGroupInfo runs with notifyServer false and the
            // transaction counts as successful; otherwise success means the name was saved.
            if (avatarView?.isEnabled == true) {
                saveGroupInfo(false, photoChanged)
            } else {
                transactionSucceed = nameChanged
            }

            if (transactionSucceed) {
                // Posted with a null payload whenever the transaction counts as successful.
                Notifications.instance.postNotification(Notifications.NotificationId.GROUP_IMAGE_CHANGED, null)
            }

            // Unregisters before finishing so RoomManager callbacks stop reaching this fragment;
            // onDestroy removes it again.
            removeRoomModel()
            activity!!.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // True when the current user is no longer a member of this group
    fun onSelectionCleared(): Boolean {
        try {
            val cont = getContactManager().getConversationById(conversation!!.conversationFildId)
            val group = cont.zangiGroup
            if (group != null) {
                if (!group.containsMember(username)) {
                    return true
                }
            }
        } catch (e: Exception) {
        }

        return false
    }

    private enum class ContactMenuAction {
        CONFIRM_CONTACT
    }

    /**
     * Hides the action bar that the host showed for this screen and unregisters from RoomManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        hostActivity?.supportActionBar?.hide()
        removeRoomModel()
    }

    fun removeRoomModel() {
        RoomManager.removeModel(this)
    }

    /**
     * Any exception thrown while handling these results is logged and swallowed, so a bad result
     * never crashes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLogger.logDebug(logTag, "onActivityResult")
        try {
            if (requestCode == galleryRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery sends back a file path, not a Uri; nothing is cropped if that
                    // file no longer exists.
                    val uri: String = data?.getStringExtra("com.pcglobalco.bingotelapp.PHOTO_URI")!!
                    AppLogger.logDebug(logTag, "onActivityResult URI = $uri")
                    val file = File(uri)
                    if (file.exists()) {
                        val contentUri = Uri.fromFile(file)
                        startCrop(contentUri)
                    }
                }
            } else if (requestCode == cameraRequestCode) {
                // A cancelled capture deletes the leftover temp file so it cannot be cropped
                // later.
                val file = File(cameraPhotoPath)
                val contentUri = Uri.fromFile(file)
                if (resultCode == Activity.RESULT_OK) {
                    AppLogger.logInfo(logTag, "!!!!!mCurrentPhotoPath=" + cameraPhotoPath)

                    AppLogger.logInfo(logTag, "!!!!!contentUri.getPath() = ${contentUri.path}")

                    startCrop(contentUri)
                } else {
                    if (file.exists())
                        file.delete()
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                // A null data Intent throws here, and the catch below logs it.
                onCropResult(resultCode, data!!)
            }
        } catch (ex: Exception) {
            AppLogger.logError(logTag, "Error during capture from camera e = " + ex.message)
        }

    }

    /**
     * Adds nothing to the base behaviour; the view fields keep their references after the view is
     * destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
