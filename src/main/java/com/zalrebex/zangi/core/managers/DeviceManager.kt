/*
 * Answers device-identity questions by reading android.os.Build fields each time a property is
 * read, lowercasing them and matching exact names, prefixes or substrings. Vendor checks such as
 * isSamsung or isLG feed the model-specific checks. Those in turn feed the grouped flags for front
 * camera, audio mode and sensor behaviour that callers query. Nothing is cached or stored.
 */
package com.zalrebex.zangi.core.managers

import android.os.Build
import android.view.Display
import android.view.WindowManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.util.MediaFileUtils
import java.util.Locale

object DeviceManager {
    val sDKVersion: Int
        get() {
            return Build.VERSION.SDK_INT
        }

    /**
     * Builds the lowercased model plus the SDK level, for example "sm-g355h 19". If reading the
     * model throws, the fixed "android-generic" text is returned instead.
     */
    val modelSDKString: String
        get() {
            var s = "android-generic"
            try {
                s = model.toString() + " " + Build.VERSION.SDK_INT
            } catch (exc: Exception) {
                exc.printStackTrace()
            }

            return s
        }

    /**
     * The model is lowercased and then compared ignoring case, so "GT-I5800" and "gt-i5800" both
     * match.
     */
    val isSamsungGalaxyMini: Boolean
        get() = Build.MODEL.toLowerCase().equals("gt-i5800", ignoreCase = true)

    val isNexus6: Boolean
        get() = Build.MODEL.toLowerCase().equals("nexus 6", ignoreCase = true)

    val isNexus7: Boolean
        get() = Build.MODEL.toLowerCase().equals("nexus 7", ignoreCase = true)

    val isHuaweiTablet: Boolean
        get() {
            // A device name starting with "hw" counts as a tablet only when the first screen-size
            // entry is at least 600 and the second is at least 1024. Other devices return false
            // without measuring.
            if (Build.DEVICE.toLowerCase().startsWith("hw")) {
                val screenSize = MediaFileUtils.getScreenSize(MainApplication.getMainContext())

                return screenSize[0] >= 600 && screenSize[1] >= 1024
            }
            return false
        }

    val brand: String
        get() = Build.BRAND.toLowerCase()

    val device: String
        get() = Build.DEVICE.toLowerCase()

    /**
     * Lowercased with Locale.ENGLISH, unlike the other getters, which use the default locale.
     * isSMGGalaxyCorePrime, isLeeco1S, isLGg5 and others match against this value.
     */
    val model: String
        get() = Build.MODEL.toLowerCase(Locale.ENGLISH)

    /**
     * Matches common Samsung model prefixes such as "sm-" and "gt-", or any model containing
     * "samsung". The manufacturer field is not read.
     */
    val isSamsung: Boolean
        get() {
            val str = Build.MODEL.toLowerCase()
            return (str.startsWith("gt-") || str.contains("samsung") ||
                    str.startsWith("sgh-") || str.startsWith("sph-") || str.startsWith("sm-") || str.startsWith("sch-"))
        }

    val isHTC: Boolean
        get() = Build.MODEL.toLowerCase().startsWith("htc")

    val isZTE: Boolean
        get() = Build.MODEL.toLowerCase().startsWith("zte")

    val isLG: Boolean
        get() = Build.MODEL.toLowerCase().startsWith("lg")

    val isToshiba: Boolean
        get() = Build.MODEL.toLowerCase().startsWith("toshiba")

    val isAsus: Boolean
        get() = Build.MODEL.toLowerCase().startsWith("asus")

    /**
     * Any model starting with "mi" or "redmi" counts, except exactly "mi a1", so "mi a2" still
     * matches.
     */
    val isXiaomi: Boolean
        get() = Build.MODEL.toLowerCase().run { !equals("mi a1") && (startsWith("mi") || startsWith("redmi")) }

    /**
     * Either a manufacturer beginning with "hua" or a device name beginning with "hw" is enough.
     */
    val isHuawei: Boolean
        get() = Build.MANUFACTURER.toLowerCase().startsWith("hua") || Build.DEVICE.toLowerCase().startsWith("hw")

    val isMeizu: Boolean
        get() = Build.MANUFACTURER.toLowerCase().contains("meizu")

    val isUlefone: Boolean
        get() = Build.MANUFACTURER.toLowerCase() == "ulefone"

    /**
     * True only for Xiaomi models on API level 21 or lower.
     */
    val isXiaomiApi21: Boolean
        get() = isXiaomi && Build.VERSION.SDK_INT <= 21

    val isAsusT00j: Boolean
        get() = device.contains("asus_t00j")

    val isSMGGalaxyCorePrime: Boolean
        get() = device.contains("core33g") || model.contains("sm-g355")

    val isLeeco1S: Boolean
        get() = model.contains("le x507") || model.contains("le x509")

    val isSMGGalaxyTabE: Boolean
        get() = model.contains("sm-t37") || model.contains("sm-t56")

    val isHTCDesire310: Boolean
        get() = device.contains("htc_v1")

    val isLenovoS660: Boolean
        get() = model.toLowerCase().contains("lenovo s660")

    val isLGV20: Boolean
        get() = isLG && device.toLowerCase().startsWith("elsa")

    val isLGg5: Boolean
        get() {
            val str = this.model

            // Substring matching lets prefixed variants pass, so a model like "lg-h850" matches
            // through "h850".
            return (str.contains("vs987") || str.contains("rs988") || str.contains("us992")
                    || str.contains("as992") || str.contains("ls992") || str.contains("lgh831")
                    || str.contains("f700") || str.contains("h820") || str.contains("h830")
                    || str.contains("h831") || str.contains("h840") || str.contains("h845")
                    || str.contains("h848") || str.contains("h850") || str.contains("h858")
                    || str.contains("h860") || str.contains("h860n") || str.contains("h868"))
        }

    val isGalaxyTabA7: Boolean
        get() = isSamsung && device.toLowerCase().startsWith("gtexslte")

    val isFlyDune4: Boolean
        get() = device.toLowerCase().startsWith("dune_4")

    /**
     * OR of eight model checks, so a match on any one marks the front camera as bad.
     */
    val isDeviceWithBadFrontCamera: Boolean
        get() = isAsusT00j || isSMGGalaxyCorePrime || isLeeco1S || isHTCDesire310 || isFlyDune4 || isLenovoS660 || isGalaxyTabA7 || isSMGGalaxyTabE

    val isDeviceWithInvertedFrontCamera: Boolean
        get() = isLGV20 || isLGg5

    val isSetModeAllowed: Boolean
        get() = isZTE || isLG

    val isBuggyProximitySensor: Boolean
        get() = isZTE

    /**
     * Constant false, so no device is treated as needing audio recreation.
     */
    val isAudioRecreateRequired: Boolean
        get() = false

    /**
     * AGC support is assumed for Samsung and HTC from the model name alone.
     */
    val isAGCSupported: Boolean
        get() = isSamsung || isHTC

    /**
     * "window" is the system service name for WindowManager. The default display comes from the
     * application's main context.
     */
    fun getDefaultDisplay(): Display {
        return (MainApplication.getMainContext().getSystemService("window") as WindowManager).defaultDisplay
    }
}
