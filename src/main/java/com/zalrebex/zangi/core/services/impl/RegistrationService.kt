/*
 * Keeps the client registered with the server through ZangiWrapper and EngineController, retrying
 * while the app is in the foreground and for up to 90 seconds after it goes to the background. A
 * supervising RegistrationThread checks once a second and calls register() whenever isConnected()
 * is false. register() starts one worker thread that connects or reconnects and then waits on the
 * RegistrationService monitor until the next retry is due. The callbacks onTcpConnected,
 * onRegistrationConnected and onRegistrationFailed update the retry timestamps and the registering
 * flag, then notify that monitor so the worker wakes early.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.PreferenceKeys
import com.zalrebex.zangi.core.wrapper.EngineController
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object RegistrationService {
    private val logTag: String = RegistrationService::class.java.canonicalName
    /**
     * Ports used in turn by nextPort() when abcPortEnabled is false.
     */
    private val ports = listOf(5223, 443)
    /**
     * True while a connect attempt cycle is in progress. Callbacks, network loss or a full
     * teardown clear it, and both canStartRegister() and the worker loop read it.
     */
    val registering = AtomicBoolean(false)
    /**
     * Start of the current background period in milliseconds, and 0 while in the foreground. It
     * starts at now() because inBackground starts as true.
     */
    val backgroundTime = AtomicLong(now())

    var inBackground = true
        set(value) {
            // Setting the same value again does nothing, so the 90-second window is not restarted
            // by repeated background signals.
            if (field == value) return
            field = value

            if (value) {
                AppLogger.logInfo(logTag, "Application went to background")
                restartBackgroundTime()
                Notifications.instance.postNotification(Notifications.NotificationId.BECOME_BACKGROUND, null)
            } else {
                AppLogger.logInfo(logTag, "Application went to foreground")
                backgroundTime.set(0L)
                if (!isConnected()) {
                    register()
                }
            }
        }

    /**
     * Non-null while the supervising loop should keep running. unregisterInternal clears it, and
     * the loop then exits after its current pass.
     */
    private val registrationThread = AtomicReference<RegistrationThread>()
    /**
     * The worker started by register(). A new worker is created only when this is null, and the
     * worker clears it when it exits.
     */
    private val registerThread = AtomicReference<Thread?>()
    private val registrationWrapper = EngineController()

    /**
     * Time the first attempt of the current cycle began, or 0 if not yet set. onTcpConnected uses
     * it to measure how long the connect took.
     */
    var connectStartTime: Long = 0
    /**
     * Earliest time for the next attempt, and 0 means try at once.
     */
    var nextRetryTime: Long = 0
    /**
     * Result of the last startEngine call. Once it is true, later attempts call reconnect instead
     * of a full connect.
     */
    private var registered: Boolean = false

    private var abcPortEnabled: Boolean? = false
    /**
     * Starting at 1 makes the first nextPort() call wrap around: the index goes 1 to 2, which
     * resets to 0, so 5223 is used first, then 443.
     */
    private var portIndex: Int = 1

    class RegistrationThread : Thread() {
        override fun run() {
            super.run()

            // Runs until registrationThread is cleared, sleeping 1 s per pass.
            while (isRunning()) {
                if (!isConnected()) {
                    AppLogger.logInfo(logTag, "isConnected -> ${isConnected()}")
                    AppLogger.logInfo(logTag, "isOnBackground -> $inBackground")
                    Notifications.instance.postNotification(Notifications.NotificationId.CONNECTION_STATUS_CHANGED, false)
                }

                if (inBackground) {
                    // Background work ends after 90 seconds unless a call is active
                    if (now() - backgroundTime.get() > 90000) {
                        // An active call extends the window by resetting the background start
                        // time.
                        if (CallSession.sessionCount() > 0) {
                            AppLogger.logInfo(logTag, "has call")
                            restartBackgroundTime()
                        } else {
                            AppLogger.logInfo(logTag, "BackgroundTask finish")
                            // Passing false clears the supervisor and unregisters, but keeps
                            // registered and does not stop ZangiWrapper.
                            unregisterInternal(false)
                            Notifications.instance.postNotification(Notifications.NotificationId.BACKGROUND_TASK_FINISH, null)
                        }
                    } else if (!isConnected()) {
                        AppLogger.logInfo(logTag, "Trying to register in background")
                        register()
                    }
                } else {
                    if (!isConnected()) {
                        AppLogger.logInfo(logTag, "Trying to register")
                        register()
                    }
                }

                Thread.sleep(1000)
            }

            AppLogger.logInfo(logTag, "Registration thread finish his work")
        }
    }

    fun isConnected(): Boolean {
        // All three must hold. For example, a last packet 130 s ago gives false even if the
        // wrapper reports a connection.
        return ZangiWrapper.isConnected() > 0 && getLastPacketTime() > 0 && now() - getLastPacketTime() < 120000
    }

    fun isRunning(): Boolean {
        return registrationThread.get() != null
    }

    private fun now(): Long {
        return System.currentTimeMillis()
    }

    private fun getLastPacketTime(): Long {
        return ZangiWrapper.getLastPacketTime()
    }

    /**
     * Under the lock, clears the worker slot only when registering is false, and returns whether
     * it did. If register() set registering again in the meantime, the worker keeps looping
     * instead of dropping the new request.
     */
    private fun releaseRegisterThread(): Boolean = synchronized(registerThread) {
        if (registering.get()) false else { registerThread.set(null); true }
    }

    private fun nextPort(): Int {
        val port: Int
        if (abcPortEnabled!!) {
            AppLogger.logInfo(logTag, "port = ABC Port 80")
            port = 80
        } else {
            portIndex++
            if (portIndex >= ports.size) portIndex = 0
            AppLogger.logInfo(logTag, "port = " + ports[portIndex])
            port = ports[portIndex]
        }

        return port
    }

    /**
     * When there is no network, this also clears registering and posts a disconnected status.
     */
    private fun canStartRegister(): Boolean {
        val network = SystemServiceManager.isNetworkConnected
        if (!network) {
            AppLogger.logInfo(logTag, "Don't have internet connection")
            registering.set(false)
            Notifications.instance.postNotification(Notifications.NotificationId.CONNECTION_STATUS_CHANGED, false)
        }
        return (network && !registering.get())
    }

    /**
     * Creates the supervisor only if none exists and returns true in every case.
     */
    fun startRegistrationThread(): Boolean {
        AppLogger.logInfo(logTag, "RegistrationService starting...")

        if (registrationThread.get() == null) {
            AppLogger.logInfo(logTag, "registrationThread start")
            registrationThread.set(RegistrationThread())
            registrationThread.get()!!.start()
        }

        AppLogger.logInfo(logTag, "RegistrationService started")
        return true
    }

    fun stopRegistration(): Boolean {
        AppLogger.logInfo(logTag, "RegistrationService start stop ...")
        unregisterInternal(true)
        AppLogger.logInfo(logTag, "RegistrationService finish stop ...")
        return true
    }

    fun register() {
        // No username and an empty email means there is nothing to register with, so everything is
        // torn down.
        if ((Identity.username == null || Identity.username == "") && Identity.email == "") {
            stopRegistration()
            return
        }

        AppLogger.logInfo(logTag, "Start register")

        // The new supervisor calls register() again on its first pass while disconnected.
        if (!isRunning()) {
            AppLogger.logInfo(logTag, "is not started, starting ...")
            startRegistrationThread()
            return
        }

        // Returns false both with no network and with an attempt already running, although the log
        // names only the second case.
        if (!canStartRegister()) {
            AppLogger.logInfo(logTag, "Register process already running")
            return
        }

        AppLogger.logInfo(logTag, "Start register process")
        registering.set(true)

        if (synchronized(registerThread) { registerThread.get() == null }) {
            registerThread.set(Thread(Runnable {
                AppLogger.logInfo(logTag, "Start register process in While")

                // The loop continues while registering. Once registering is false it exits only if
                // releaseRegisterThread() succeeds.
                while (registering.get() || !releaseRegisterThread()) {
                    AppLogger.logInfo(logTag, "Start While loop")
                    // Clearing registering lets the next loop check release the worker.
                    if (!SystemServiceManager.isNetworkConnected) {
                        registering.set(false)
                        continue
                    }

                    if (registering.get()) {

                        // Attempts only when a retry is due. Between attempts the worker only
                        // posts status and waits.
                        if (nextRetryTime == 0L || now() >= nextRetryTime) {

                            // Set once per cycle and kept across retries until a callback resets
                            // it to 0.
                            if (connectStartTime == 0L) {
                                connectStartTime = now()
                            }

                            if (registered) {
                                AppLogger.logInfo(logTag, "Reconnect")
                                registrationWrapper.reconnect(nextPort())
                            } else {
                                AppLogger.logInfo(logTag, "Start connect to server")
                                connectToServer()
                            }

                            // A default 8 s spacing that onTcpConnected may replace.
                            nextRetryTime = now() + 8000
                        }

                        Notifications.instance.postNotification(Notifications.NotificationId.CONNECTION_STATUS_CHANGED, false)

                        var sleepTime = nextRetryTime - now()
                        // A retry due within 3 s still waits 8 s. For example, a retry due in 2 s
                        // gives an 8000 ms wait, and one due in 5 s gives 5000 ms.
                        if (sleepTime < 3000) {
                            sleepTime = 8 * 1000
                        }

                        AppLogger.logInfo(logTag, "Sleeping " + sleepTime + " sec")
                        // Woken early by connection state callbacks
                        synchronized(RegistrationService) {
                            (RegistrationService as java.lang.Object).wait(sleepTime)
                        }
                        AppLogger.logInfo(logTag, "Finish sleeping " + sleepTime + " sec")
                    }
                }

                AppLogger.logInfo(logTag, "Finish while loop in registration Thread")
                // compareAndSet clears the slot only if it still holds this thread.
                registerThread.compareAndSet(Thread.currentThread(), null)
            }))
            registerThread.get()!!.start()
        }
    }

    private fun connectToServer() {
        val sipHost = Engine.getInstance().configurationService.getString("SIP_HOST.com.beint.zangi.core.c.b", "")
        val username = Engine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val password = Engine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.DEFAULT_PASSWORD)
        var udid = Engine.getInstance().configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)

        // The device id is generated once and persisted, so later connects reuse it.
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            Engine.getInstance().configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }

        val port1 = Engine.getInstance().configurationService.firstPort
        val port2 = Engine.getInstance().configurationService.secondPort

        var rtmpUrl = Engine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null)
        // The stored RTMP host is overwritten with ZangiWrapper's server URL and read back, so
        // startEngine receives that URL.
        Engine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(UrlType.SERVER.ordinal), true)
        rtmpUrl = Engine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(0))

        // A value stored in storageService wins. Otherwise the configuration value is used, with
        // AppConstants.isPreviewEnabled as its default.
        val shouldReceiveJoinPush = Engine.getInstance().storageService.getBooleanPreference(AppConstants.joinPushKey, Engine.getInstance().configurationService.getBoolean(AppConstants.joinPushKey, AppConstants.isPreviewEnabled))
        val visible = Engine.getInstance().storageService.getBooleanPreference("SHOW_ONLINE_STATUS", Engine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true))
        // Each full connect also advances the port rotation.
        registered = registrationWrapper.startEngine(rtmpUrl, nextPort(), udid, sipHost, username, password, port1, port2, visible, shouldReceiveJoinPush, false)
    }

    /**
     * Returns true in every case.
     */
    private fun unregisterInternal(destroyAll: Boolean): Boolean {
        AppLogger.logInfo(logTag, "unregister starting ...")

        if (registrationThread.get() != null) {
            registrationThread.set(null)
            AppLogger.logInfo(logTag, "registrationThread destroyed")
        }

        registrationWrapper.unregister(destroyAll)

        // Only a full teardown resets the flags and stops ZangiWrapper. Without this, the worker
        // would keep retrying.
        if (destroyAll) {
            AppLogger.logInfo(logTag, "Destroyed all RegistrationService")
            registering.set(false)
            registered = false
            ZangiWrapper.stop()
        }

        // Wakes a waiting worker so it re-checks registering and can exit.
        synchronized(RegistrationService) {
            (RegistrationService as java.lang.Object).notify()
        }
        AppLogger.logInfo(logTag, "unregister finished")
        return true
    }

    fun onTcpConnected() {
        AppLogger.logInfo(logTag, "TCP connected")

        // If connectStartTime is still 0, duration equals the current epoch time and so gets the
        // 40 s delay.
        val duration = now() - connectStartTime
        nextRetryTime = now() + computeRetryDelay(duration)

        // Wakes the worker so it recomputes its wait from the new nextRetryTime.
        synchronized(RegistrationService) {
            (RegistrationService as java.lang.Object).notify()
        }
    }

    fun onRegistrationConnected() {
        AppLogger.logInfo(logTag, "Registration connected")
        Notifications.instance.postNotification(Notifications.NotificationId.CONNECTION_STATUS_CHANGED, true)
        // Clearing registering ends the worker loop, and zeroed timestamps make the next cycle
        // start fresh.
        registering.set(false)
        connectStartTime = 0L
        nextRetryTime = 0L

        synchronized(RegistrationService) {
            (RegistrationService as java.lang.Object).notify()
        }
    }

    fun onRegistrationFailed() {
        AppLogger.logInfo(logTag, "Registration faild")
        Notifications.instance.postNotification(Notifications.NotificationId.CONNECTION_STATUS_CHANGED, false)
        // After a failure the worker exits. The supervisor calls register() again within about a
        // second if the app is still disconnected.
        registering.set(false)
        connectStartTime = 0
        nextRetryTime = 0

        synchronized(RegistrationService) {
            (RegistrationService as java.lang.Object).notify()
        }
    }

    fun restartBackgroundTime() {
        AppLogger.logInfo(logTag, "Restart background time")
        backgroundTime.set(now())
    }

    fun onWakeUpFromPush() {
        AppLogger.logInfo(logTag, "App wake up from push")
        // A push restarts the 90-second background window before registering.
        restartBackgroundTime()
        register()
    }

    fun onNetworkChange() {
        AppLogger.logInfo(logTag, "App wake up from network change")
        if (inBackground) {
            // In the background, registers only within the 90-second window, while in the
            // foreground it always registers.
            if (now() - backgroundTime.get() <= 90000) {
                AppLogger.logInfo(logTag, "Register from network change")
                register()
            } else {
                AppLogger.logInfo(logTag, "Not register from network change, current time = ${now()} , background time = ${backgroundTime}")
            }
        } else {
            register()
        }
    }

    // Slower TCP connects get a longer delay before the next retry
    fun computeRetryDelay(duration: Long): Long {
        AppLogger.logInfo(logTag, "TCP connection duration = $duration")

        // For example, 4000 ms gives 8000, while exactly 1500 ms falls through to 3000.
        return when {
            duration > 8000 -> 40000
            duration > 5000 -> 32000
            duration > 3000 -> 8000
            duration > 1500 -> 6000
            else -> 3000
        }
    }

    /** The object itself, as Java callers name it (`RegistrationService.instance`). */
    @JvmField
    val instance = this
}
