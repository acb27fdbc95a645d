/*
 * Loads, caches and draws circular avatars for contacts and groups in a custom View. A view calls
 * loadAvatar with a numeric id or a string key. It first checks ImageMemoryCache under that key
 * plus the pixel size. On a miss it cancels its previous AvatarLoadTask and queues a new one on
 * the single shared TaskQueue. The task resolves the key to a contact id and tries a saved PNG. If
 * that fails it falls back to loadAvatarBitmap, which tries profile pictures, the device contact
 * photo, generated initials and finally the default drawable, cropping the result to a circle and
 * possibly saving it. The result is posted to the UI thread into setBitmapToView and painted by
 * onDraw, while the companion, registered as the engine callback, clears files and cache entries
 * when a number changes.
 */
package com.zalrebex.zangi.screens

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.StringCallback
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.managers.startup.StartupTasks
import com.zalrebex.zangi.screens.utils.LetterImageLoader
import com.zalrebex.zangi.utils.ImageMemoryCache
import com.zalrebex.zangi.utils.TaskQueue
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.runOnUiThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

open class AvatarImageView(context: Context) : View(context) {

    /**
     * Used only by onDraw; loadAvatar turns anti-aliasing on again on every call, although the
     * constructor flag already sets it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Decoded at most once per view from defaultImageResId, the first time a null bitmap arrives,
     * and then reused for later null results.
     */
    private var defaultBitmap: Bitmap? = null

    /**
     * The in-flight load for this view, kept so the next loadAvatar can cancel it and a slower,
     * older result cannot overwrite a newer avatar on a reused view.
     */
    var task: AvatarLoadTask? = null

    /**
     * Only Gravity.CENTER changes drawing; any other value draws the bitmap at the top-left
     * corner.
     */
    var gravity = 0
    var defaultImageResId: Int? = null
    var avatarSizeType: AvatarSizeType = AvatarSizeType.SMALL
    /**
     * The id, key and group flag of the last request are remembered here; the observer callback
     * reloads using key and isGroup only.
     */
    private var extId: Long? = null
    private var key: String? = null
    private var isGroup: Boolean = false
    /**
     * Must be set before the view is attached, because onAttachedToWindow and onDetachedFromWindow
     * read it to decide whether to register or remove observers.
     */
    var isObservers: Boolean = false


    /**
     * Process-wide state shared by every AvatarImageView: size constants, the task queue and the
     * engine callback. The init block runs once, on first access to the companion.
     */
    companion object AvatarCache : StringCallback {
        /**
         * Lazily read dimension resources converted to pixels; toInt truncates any fractional
         * part.
         */
        private val CONTACT_AVATAR_SIZE_SMALL: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_avatar_size_small).toInt() }
        private val CONTACT_AVATAR_SIZE_MIDDLE: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_avatar_size_middle).toInt() }
        private val CONTACT_AVATAR_SIZE_BIG: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_avatar_size_big).toInt() }
        private val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_letter_text_small_And_middle).toInt() }
        private val CONTACT_LETTER_TEXT_BIG: Int by lazy { MainApplication.getMainContext().resources.getDimension(R.dimen.contact_letter_text_big).toInt() }
        private val CONTACT_AVATAR_LETTER_SIZE = DensityUtils.toPx(14)


        /**
         * Matches a whole string made only of non-digits, so a single character matches exactly
         * when it is not a digit.
         */
        private const val regexWOAlphabet = "[^0-9]*"

        private var patternsForNumbers: Pattern = Pattern.compile(regexWOAlphabet)
        private val queue: TaskQueue

        /**
         * Registers this object as the engine's string callback, so that onResult receives changed
         * numbers, and creates the queue that every view's load tasks share.
         */
        init {
            val engine = Engine.getInstance()
            engine.setCallback(this)
            // The flag defaults to true, so the first run deletes the whole Contacts avatar folder
            // and then stores false, and later runs keep it.
            if (shouldClearOldAvatars()) {
                MediaFileUtils.deleteRecursively(File(ChatDataService.profilePictureDir + "Contacts"))
                setClearOldAvatars(false)
            }

            queue = TaskQueue("AvatarImageView")
        }

        enum class AvatarSizeType {
            SMALL, MIDDLE, BIG
        }

        /**
         * Runnable run on the shared queue that produces one avatar bitmap for a LoadRequest and
         * hands it to the requesting view on the UI thread.
         */
        class AvatarLoadTask(private val workerItem: LoadRequest) : Runnable {
            /**
             * Recorded only when running off the main looper, so cancel can interrupt the worker
             * thread and never the UI thread.
             */
            private var thread: Thread? = null
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    thread = Thread.currentThread()
                    // Clears any interrupt status left on a reused worker thread by an earlier
                    // cancelled task, so it does not disturb this task's file I/O.
                    Thread.interrupted()
                }
                // This is the first of several cancellation checkpoints; each one drops the work
                // before the next expensive step.
                if (cancelled.get()) {
                    return
                }

                var bitmap: Bitmap? = null

                // The lookup key is the extId as text if present, otherwise the string key,
                // otherwise an empty string, which later selects the default drawable.
                var phone = if (workerItem.extId != null) workerItem.extId.toString() else workerItem.key ?: ""

                // If the key belongs to a stored contact, the request switches to that contact's
                // extId and drops the key. The saved-file path and the cache entry then use the
                // numeric id, and loadAvatarBitmap receives a null phone.
                if (workerItem.key != null) {
                    val e = Engine.getInstance()
                    val s = e.storageService
                    val contact = s.getContact(workerItem.key)
                    contact?.let {
                        workerItem.extId = it.extId
                        workerItem.key = null
                        phone = workerItem.extId.toString()
                    }
                }

                if (cancelled.get()) {
                    return
                }

                // inSampleSize 1 decodes at full resolution. The purgeable and shareable flags are
                // set only below Lollipop.
                val options = BitmapFactory.Options().apply {
                    outWidth = getAvatarSize(workerItem.sizeType)
                    outHeight = getAvatarSize(workerItem.sizeType)
                    inSampleSize = 1
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inPurgeable = true
                        inInputShareable = true
                    }
                }

                if (phone != "") {
                    // A PNG here was written by saveAvatarBitmap, so it is already circular and
                    // sized for this sizeType. Only a missing or unreadable file triggers the full
                    // lookup.
                    bitmap = BitmapFactory.decodeFile(getAvatarPath(phone, workerItem.sizeType), options)

                    if (bitmap == null) {
                        bitmap = loadAvatarBitmap(workerItem.contextRef?.get(), workerItem.key, workerItem.extId, workerItem.isGroup, workerItem.sizeType)
                    }
                } else {
                    // An empty key skips all lookups and is never cached, because the cache step
                    // requires a non-empty phone.
                    bitmap = StartupTasks.decodeResource(workerItem.contextRef?.get(), R.drawable.ic_default_contact_avatar)
                }

                // Cache key is the key text followed by the pixel size, e.g. "42" at size 96 gives
                // "4296", the same format loadAvatar reads.
                if (workerItem.saveToCache && phone != "" && bitmap != null) {
                    var s = phone + getAvatarSize(workerItem.sizeType)
                    ImageMemoryCache.putBitmap(s, bitmap)
                }

                if (cancelled.get()) {
                    return
                }
                // Delivered through the context, which is held weakly. If the context or view has
                // been collected, the result is dropped. A null bitmap leaves the view unchanged.
                workerItem.contextRef?.get()?.runOnUiThread {
                    if (cancelled.get()) {
                        return@runOnUiThread
                    }
                    bitmap?.let {
                        workerItem.viewRef?.get()?.setBitmapToView(it)
                    }
                }
            }

            /**
             * Sets the flag read at every checkpoint, including inside the UI-thread block. It
             * interrupts the worker only when called off the main thread, and it swallows any
             * exception.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    if (thread != null && Looper.myLooper() != Looper.getMainLooper()) {
                        thread!!.interrupt()
                    }
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Mutable description of one load, filled in by loadAvatar. Context and view are held
         * weakly so a queued task does not keep a detached view alive.
         */
        class LoadRequest {
            var contextRef: WeakReference<Context>? = null
            var viewRef: WeakReference<AvatarImageView>? = null
            var extId: Long? = null
            var key: String? = null
            var saveToCache: Boolean = false
            var isGroup: Boolean = false
            var sizeType: AvatarSizeType = AvatarSizeType.SMALL
        }

        fun getPatternsForNumbers(): Pattern {
            return patternsForNumbers
        }

        fun getQueue(): TaskQueue {
            return queue
        }

        /**
         * Reads the one-time cleanup flag; it defaults to true when the flag has never been
         * stored.
         */
        private fun shouldClearOldAvatars(): Boolean {
            val engine = Engine.getInstance()
            return engine.configurationService.getBoolean("is_to_cleare_4.7.2.2", true)
        }

        private fun setClearOldAvatars(value: Boolean) {
            val engine = Engine.getInstance()
            engine.configurationService.putBoolean("is_to_cleare_4.7.2.2", value, true)
        }

        /**
         * Removes the three saved size variants and their three cache entries for the given key,
         * so the next load rebuilds the avatar; a null key is ignored.
         */
        fun deleteAvatar(phone: String?) {
            if (phone == null) {
                return
            }
            File(getAvatarPath(phone, AvatarSizeType.BIG)).delete()
            File(getAvatarPath(phone, AvatarSizeType.MIDDLE)).delete()
            File(getAvatarPath(phone, AvatarSizeType.SMALL)).delete()
            ImageMemoryCache.evict(phone + getAvatarSize(AvatarSizeType.SMALL))
            ImageMemoryCache.evict(phone + getAvatarSize(AvatarSizeType.BIG))
            ImageMemoryCache.evict(phone + getAvatarSize(AvatarSizeType.MIDDLE))
        }

        /**
         * Called by the engine with a number whose avatar changed. It clears files and cache for
         * that number. If the number belongs to a stored contact, it also clears them under the
         * contact's extId, because loads for known contacts save under the id.
         */
        override fun onResult(phone: String) {
            if (phone == null) {
                return
            }
            File(getAvatarPath(phone, AvatarSizeType.BIG)).delete()
            File(getAvatarPath(phone, AvatarSizeType.MIDDLE)).delete()
            File(getAvatarPath(phone, AvatarSizeType.SMALL)).delete()
            ImageMemoryCache.evict(phone + getAvatarSize(AvatarSizeType.SMALL))
            ImageMemoryCache.evict(phone + getAvatarSize(AvatarSizeType.BIG))
            ImageMemoryCache.evict(phone + getAvatarSize(AvatarSizeType.MIDDLE))
            val e = Engine.getInstance()
            val s = e.storageService
            val contact = s.getContact(phone)
            contact?.let {
                val phone2 = it.extId.toString()
                File(getAvatarPath(phone2, AvatarSizeType.BIG)).delete()
                File(getAvatarPath(phone2, AvatarSizeType.MIDDLE)).delete()
                File(getAvatarPath(phone2, AvatarSizeType.SMALL)).delete()
                ImageMemoryCache.evict(phone2 + getAvatarSize(AvatarSizeType.SMALL))
                ImageMemoryCache.evict(phone2 + getAvatarSize(AvatarSizeType.BIG))
                ImageMemoryCache.evict(phone2 + getAvatarSize(AvatarSizeType.MIDDLE))
            }
        }

        /**
         * Example: key "42" and SMALL give profilePictureDir + "Contacts/42/avatar_small.png";
         * deleteAvatar, onResult and saveAvatarBitmap all rely on this layout.
         */
        fun getAvatarPath(key: String, sizeType: AvatarSizeType): String {
            return ChatDataService.profilePictureDir + "Contacts/" + key + "/" + getAvatarFileName(sizeType) + ".png"
        }

        fun getAvatarSize(sizeType: AvatarSizeType): Int {
            return when (sizeType) {
                AvatarSizeType.SMALL -> CONTACT_AVATAR_SIZE_SMALL
                AvatarSizeType.MIDDLE -> CONTACT_AVATAR_SIZE_MIDDLE
                AvatarSizeType.BIG -> CONTACT_AVATAR_SIZE_BIG
            }
        }

        /**
         * SMALL and MIDDLE share one text size; only BIG uses the larger letters.
         */
        fun getLetterTextSize(sizeType: AvatarSizeType): Int {
            return when (sizeType) {
                AvatarSizeType.SMALL -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
                AvatarSizeType.MIDDLE -> CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
                AvatarSizeType.BIG -> CONTACT_LETTER_TEXT_BIG
            }
        }

        fun getAvatarFileName(sizeType: AvatarSizeType): String {
            return when (sizeType) {
                AvatarSizeType.SMALL -> "avatar_small"
                AvatarSizeType.MIDDLE -> "avatar_middle"
                AvatarSizeType.BIG -> "avatar_big"
            }
        }

        /**
         * Tries sources in order: the saved PNG for a known contact, a fixed-number icon, profile
         * pictures for each of the contact's numbers, the device contact photo, initials of the
         * display name, and the default drawable. extId2 is both the folder the result is saved
         * under and the seed for the initials bitmap.
         */
        fun loadAvatarBitmap(context: Context?, phoneNumber: String?, extId: Long?, isGroup: Boolean, sizeType: AvatarSizeType): Bitmap? {
            if (phoneNumber == null && extId == null) {
                return StartupTasks.decodeResource(context, R.drawable.ic_default_contact_avatar)
            }
            // Group pictures are read from the group chat folder; everything else comes from the
            // profile picture folder.
            var picDir = if (isGroup) ChatDataService.groupChatDir else ChatDataService.profilePictureDir
            var displayName: String? = null
            var extId2: String = if (extId != null) extId.toString() else phoneNumber ?: ""
            var zc: ZangiContact? = null
            // A numeric id takes precedence over the phone string when finding the stored contact.
            if (extId != null) {
                val engine = Engine.getInstance()
                val service = engine.storageService
                zc = service.getContactByLongId(extId)
            } else if (phoneNumber != null) {
                val engine = Engine.getInstance()
                val service = engine.storageService
                zc = service.getContact(phoneNumber)
            }
            val contact = zc
            if (contact != null) {
                // From here on, saves for a known contact go under its own extId, whichever key
                // was passed in.
                extId2 = contact.getExtId().toString()
                var bitmap: Bitmap? = BitmapFactory.decodeFile(getAvatarPath(extId2, sizeType))
                if (bitmap != null) {
                    return bitmap
                }
                val nameWithoutNumber = contact.displayNameWithoutNumber
                displayName = nameWithoutNumber
                val numbers = contact.numbers
                if (numbers != null && numbers.size > 0) {
                    for (num in numbers) {
                        // A number equal to this fixed string uses the bundled icon resource
                        // instead of any profile picture.
                        if (num.getFullNumber() == "15555550100") {
                            bitmap = BitmapFactory.decodeResource(context?.resources, R.drawable.zangi_icon)
                        }
                        // bitmap can be non-null here only from the fixed-number branch, because
                        // the saved-file decode above already returned when it succeeded.
                        if (bitmap != null) {
                            return prepareAvatar(extId2, bitmap, sizeType)
                        }
                        val engine = Engine.getInstance()
                        val profile = engine.profileService.getProfile(num.getFullNumber())
                        // On this contact path a profile picture is used only when state equals 2,
                        // whereas the unknown-number path below accepts any state of 2 or more.
                        if (profile != null && profile.state == 2) {
                            if (displayName == null || displayName == "") {
                                displayName = profile.displayName
                            }
                            // Raw avatar.png per number, rotated by its EXIF orientation before
                            // being cropped and saved.
                            bitmap = BitmapFactory.decodeFile(picDir + num.getFullNumber() + "/avatar.png", BitmapFactory.Options())
                            if (bitmap != null) {
                                var orientation = MediaFileUtils.getExifOrientation("$picDir${num.getFullNumber()}/avatar.png")
                                return prepareAvatar(extId2, MediaFileUtils.rotateBitmap(bitmap, orientation), sizeType)
                            }
                        } else if (profile != null && (displayName == null || displayName == "")) {
                            displayName = profile.displayName
                        }
                        // A name that contains the number is discarded so initials are never taken
                        // from phone digits, e.g. "+123 home" for number "123". A later number's
                        // profile can still supply a name.
                        if (displayName != null && num.getFullNumber() != null && num.getFullNumber() != "") {
                            if (displayName.contains(num.getFullNumber())) {
                                displayName = null
                            }
                        }
                    }
                }
                if (context != null) {
                    // Uses the contact's extId as the device Contacts provider row id.
                    val bitmap = loadContactPhoto(context, contact.getExtId(), getAvatarSize(sizeType))
                    if (bitmap != null) {
                        return prepareAvatar(extId2, bitmap, sizeType)
                    }
                }
            } else {
                // Unknown contact: the phone string is used directly, both to look up files and as
                // the save key.
                val number = phoneNumber

                if (number != null) {
                    if (isGroup) {
                        // The display name for initials comes from the stored conversation's
                        // group.
                        val group = Engine.getInstance().storageService.findConversation(number)
                        val nameWithoutNumber = group?.zangiGroup?.filedName
                        displayName = nameWithoutNumber
                        var bitmap: Bitmap? = BitmapFactory.decodeFile(picDir + number + "/avatar.png", BitmapFactory.Options())
                        if (bitmap != null) {
                            var orientation = MediaFileUtils.getExifOrientation("$picDir$number/avatar.png")
                            return prepareAvatar(number, MediaFileUtils.rotateBitmap(bitmap, orientation), sizeType)
                        }
                    } else {
                        val engine = Engine.getInstance()
                        val profile = engine.profileService.getProfile(number)
                        if (profile != null && profile.state >= 2) {
                            val displayName2 = profile.displayName
                            displayName = displayName2
                            var bitmap: Bitmap? = BitmapFactory.decodeFile(picDir + number + "/avatar.png", BitmapFactory.Options())
                            if (bitmap != null) {
                                var orientation = MediaFileUtils.getExifOrientation("$picDir$number/avatar.png")
                                return prepareAvatar(number, MediaFileUtils.rotateBitmap(bitmap, orientation), sizeType)
                            }
                        } else if (profile != null) {
                            val displayName3 = profile.displayName
                            displayName = displayName3
                        }
                        if (displayName != null && displayName.contains(number)) {
                            displayName = null
                        }
                    }
                }
            }

            // No picture found: draw the initials of the display name instead
            if (context != null && displayName != null && !TextUtils.isEmpty(displayName)) {

                // letters becomes " " when the trimmed name is empty or starts with a character
                // that is neither a digit nor a letter, e.g. "+Anna".
                var letters = ""
                val names = displayName.trim()

                if (names.length == 0) {
                    letters = " "
                } else {

                    if (getPatternsForNumbers().matcher(names[0].toString()).matches() && !names[0].isLetter()) {
                        letters = " "
                    } else {

                        // Splitting on single spaces means a double space yields an empty second
                        // part, so only one letter is used. For example, "anna maria lee" gives
                        // "am", uppercased to "AM", and "anna 2b" gives only "a" because the
                        // second word does not start with a letter.
                        val n = names.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (n.isNotEmpty() && !TextUtils.isEmpty(n[0])) {
                            letters = n[0][0].toString()
                        }
                        if (n.size > 1 && !TextUtils.isEmpty(n[1])) {
                            if (n[1][0].isLetter()) {
                                letters += n[1][0]
                            }
                        }
                    }
                }

                if (!letters.isEmpty()) {
                    var loader = LetterImageLoader(context, true)
                    var l: Bitmap? = null
                    try {
                        // A numeric extId2 is the seed, so repeated loads of the same id pass the
                        // same seed to the loader.
                        l = loader.createNameBitmapWithSize(letters.toUpperCase(), extId2.toLong(), getLetterTextSize(sizeType), getAvatarSize(sizeType))
                    } catch (e: Exception) {
                        // key is not numeric, pick a random color seed
                        val random = Random()
                        val randomInt = random.nextInt(10000)
                        l = loader.createNameBitmapWithSize(letters.toUpperCase(), randomInt.toLong(), getLetterTextSize(sizeType), getAvatarSize(sizeType))
                    }

                    // Initials go through the same crop-and-save step as real photos, so the next
                    // load finds them as a saved PNG.
                    return prepareAvatar(extId2, l, sizeType)
                }
            }



            // Last resort. If no id or phone was known, extId2 is empty, and the default image is
            // still saved under that folder name.
            val bmp = StartupTasks.decodeResource(context, R.drawable.ic_default_contact_avatar)
            return prepareAvatar(extId2, bmp, sizeType)
        }

        /**
         * Asks the Contacts provider for the high-resolution photo of the given row. Any exception
         * is printed and yields null, which makes the caller fall through to initials.
         */
        private fun loadContactPhoto(context: Context?, contactId: Long, size: Int): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                val input = ContactsContract.Contacts.openContactPhotoInputStream(context?.contentResolver, contactUri, true)
                if (input != null) {
                    val o = BitmapFactory.Options()
                    o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    o.outWidth = size
                    o.outHeight = o.outWidth
                    bitmap = BitmapFactory.decodeStream(input, null, o)
                    input.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }


        /**
         * If the permission check passes, the avatar is written to disk through saveAvatarBitmap
         * using filtered scaling. Otherwise it is only scaled, without filtering, and cropped in
         * memory. Either branch records the outcome in AppConstants.isFirstLaunch; a null avatar
         * gives null.
         */
        private fun prepareAvatar(extId: String?, avatar: Bitmap?, sizeType: AvatarSizeType): Bitmap? {
            return if (PermissionHelper.checkPermission(MainApplication.getMainContext(), 1007, false, null)) {
                AppConstants.isFirstLaunch = true
                saveAvatarBitmap(extId, avatar, sizeType)
            } else {
                AppConstants.isFirstLaunch = false
                avatar?.let {
                    val scaledBitmap = Bitmap.createScaledBitmap(it, getAvatarSize(sizeType), getAvatarSize(sizeType), false)

                    toCircleBitmap(scaledBitmap)
                }
            }
        }


        /**
         * Writes the circular PNG under Contacts/<extId>/ and returns the circular bitmap. With a
         * null extId, or after an IOException that is logged, it returns the same crop without
         * saving.
         */
        private fun saveAvatarBitmap(extId: String?, avatar: Bitmap?, sizeType: AvatarSizeType): Bitmap? {
            if (avatar == null) return null
            extId?.let {
                var dir = File(ChatDataService.profilePictureDir + "Contacts/" + it)
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                try {
                    var file = File(dir, getAvatarFileName(sizeType) + ".png")
                    var out = FileOutputStream(file)

                    // Scaling is skipped when the bitmap already has the exact pixel size for this
                    // sizeType.
                    val scaledBitmap = if ((avatar.width == getAvatarSize(sizeType)) && (avatar.height == getAvatarSize(sizeType))) {
                        avatar
                    } else {
                        Bitmap.createScaledBitmap(avatar, getAvatarSize(sizeType), getAvatarSize(sizeType), true)
                    }


                    val toBitmap: Bitmap? = toCircleBitmap(scaledBitmap!!)
                    toBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                    out.close()

                    return toBitmap
                } catch (e: IOException) {
                    AppLogger.logError("tagush", e.message)
                }
            }
            val scaledBitmap = if ((avatar.width == getAvatarSize(sizeType)) && (avatar.height == getAvatarSize(sizeType))) {
                avatar
            } else {
                Bitmap.createScaledBitmap(avatar, getAvatarSize(sizeType), getAvatarSize(sizeType), true)
            }

            return toCircleBitmap(scaledBitmap!!)
        }

        /**
         * Draws a filled circle, then draws the source with SRC_IN so only source pixels inside
         * the circle survive; only the circle's alpha matters, not its colour. The radius is half
         * the width, so a 100x80 input gets a radius-50 circle centred at (50,40) that is cut off
         * at the top and bottom.
         */
        fun toCircleBitmap(bitmap: Bitmap): Bitmap {
            val output = Bitmap.createBitmap(
                    bitmap.width,
                    bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.setAntiAlias(true)
            val rect = Rect(0, 0, bitmap.width, bitmap.height)

            paint.setAntiAlias(true)
            canvas.drawARGB(0, 0, 0, 0)

            paint.color = -12434878
            canvas.drawCircle((bitmap.width / 2).toFloat(),
                    (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(),
                    paint)

            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))

            canvas.drawBitmap(bitmap, rect, rect, paint)
            return output
        }
    }

    /**
     * The view redraws only when the new bitmap's hashCode differs from the current one; assigning
     * a bitmap with the same hashCode is ignored.
     */
    var bitmap: Bitmap? = null
        set(value) {
            if (field?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }

    /**
     * Converts a drawable resource into the view's bitmap; 0 clears it. A BitmapDrawable's own
     * bitmap is used directly, and any other drawable is rendered at its intrinsic size into a new
     * ARGB bitmap.
     */
    var imageResource: Int = 0
        set(resId) {
            field = 0
            if (resId == 0) {
                bitmap = null
                return
            }
            var drawable = ContextCompat.getDrawable(this.context, resId)
            // Below Lollipop, the drawable is wrapped and mutated before use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable!!).mutate()
            }
            if (drawable is BitmapDrawable) {
                bitmap = drawable.bitmap
            } else {
                val drawn = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                bitmap = drawn
                val canvas = Canvas(drawn)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }

    /**
     * A null result shows the default resource when one is set, and otherwise clears the view; a
     * non-null bitmap replaces the current one.
     */
    open fun setBitmapToView(bm: Bitmap?) {
        val defaultResId = defaultImageResId
        if (defaultResId != null && bm == null) {
            if (defaultBitmap == null) {
                defaultBitmap = BitmapFactory.decodeResource(this.resources, defaultResId)
            }
            bitmap = defaultBitmap
        } else {
            bitmap = bm
        }
    }

    /**
     * The bitmap is drawn unscaled. When centred, a 60x60 bitmap in a 100x100 view is drawn at
     * (20,20); a bitmap larger than the view gets negative offsets and is clipped.
     */
    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)

        canvas?.drawFilter = PaintFlagsDrawFilter(1, 1)
        val drawable = this.bitmap
        if (drawable != null) {
            if (gravity == Gravity.CENTER) {
                val left = (width - drawable.width) / 2
                val top = (height - drawable.height) / 2
                canvas?.drawBitmap(drawable, left.toFloat(), top.toFloat(), paint)
            } else {
                canvas?.drawBitmap(drawable, 0f, 0f, paint)
            }
        }
    }

    /**
     * The previous task is cancelled before the cache check, so a cache hit also stops a stale
     * load. The cache key is the id followed by the pixel size, e.g. id 42 at 96 px gives "4296".
     */
    fun loadAvatar(extId: Long) {
        paint.isAntiAlias = true
        this.extId = extId
        task?.cancel()
        val cachedBitmap = ImageMemoryCache.getBitmap("" + extId + getAvatarSize(avatarSizeType))
        if (cachedBitmap != null) {
            setBitmapToView(cachedBitmap)
            return
        }

        val request = LoadRequest().apply {
            this.extId = extId
            contextRef = WeakReference(context)
            viewRef = WeakReference(this@AvatarImageView)
            sizeType = this@AvatarImageView.avatarSizeType
            saveToCache = true
        }
        task = AvatarLoadTask(request)
        queue.addTask(task!!)
    }

    /**
     * key and isGroup are stored before the null check, so observer reloads use the latest value.
     * A null key returns before cancelling, so a task already queued for this view can still
     * deliver its bitmap.
     */
    fun loadAvatar(key: String?, isGroup: Boolean = false) {
        paint.isAntiAlias = true
        this.key = key
        this.isGroup = isGroup
        if (key == null) {
            return
        }

        task?.cancel()
        val cachedBitmap = ImageMemoryCache.getBitmap(key + getAvatarSize(avatarSizeType))
        if (cachedBitmap != null) {
            setBitmapToView(cachedBitmap)
            return
        }

        val request = LoadRequest().apply {
            this.key = key
            this.isGroup = isGroup
            contextRef = WeakReference(context)
            viewRef = WeakReference(this@AvatarImageView)
            sizeType = this@AvatarImageView.avatarSizeType
            saveToCache = true
        }

        task = AvatarLoadTask(request)
        queue.addTask(task!!)
    }

    /**
     * Registers for notifications only while attached and only when isObservers is set;
     * onDetachedFromWindow removes them under the same condition.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isObservers)
            addObservers()
    }

    /**
     * On a contact-list or profile change, the avatar is reloaded with the stored key and group
     * flag, which goes through the cache check and the queue again.
     */
    fun addObservers() {
        Notifications.addObservers(this@AvatarImageView, { obj ->
            loadAvatar(key, isGroup)
        }, Notifications.NotificationId.CONTACT_LIST_CHANGED, Notifications.NotificationId.PROFILE_CHANGED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isObservers)
            Notifications.removeObserverFromAll(this)
    }
}
