/*
 * Holds one shared AudioRecord and AudioTrack that callers hand in, and tears down all call audio
 * in one step. Callers register the recorder and track through the setters. releaseAudioTracks
 * then stops and releases both, clears the fields, and shuts off the engine's call sounds, all
 * sessions and vibration.
 */
package com.zalrebex.zangi.core.managers

import android.content.Context
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Vibrator
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.util.AppLogger

object AudioRecordManager {
    private var mAudioRecord: AudioRecord? = null
    private var mAudioTrack: AudioTrack? = null

    fun setAudioTracks(audioTrack: AudioTrack) {
        mAudioTrack = audioTrack
    }

    fun setAudioRecords(audioRecord: AudioRecord) {
        mAudioRecord = audioRecord
    }

    fun releaseAudioTracks() {
        // Stop comes before release. Only a recorder in the recording state is stopped, and the
        // next check then finds it stopped and releases it.
        if (mAudioRecord != null && mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord!!.stop()
        }
        if (mAudioRecord != null && mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            mAudioRecord!!.release()
        }
        mAudioRecord = null
        // Stops the track unless it is already stopped. A null track passes this check, but the ?.
        // call does nothing, and the release below is skipped the same way.
        if (mAudioTrack == null || mAudioTrack!!.playState != AudioTrack.PLAYSTATE_STOPPED) {
            mAudioTrack?.stop()
        }
        mAudioTrack?.release()
        mAudioTrack = null
        // Beyond the recorder and track, this also ends ringtone, outgoing ring, end-call loop, busy
        // tone, the call audio routing, every call session and vibration.
        Engine.getInstance().servicesU.stopRingtone()
        Engine.getInstance().servicesQ.stopOutgoingSound()
        Engine.getInstance().servicesU.stopEndCallLoop()
        Engine.getInstance().servicesU.stopBusyTone()
        Engine.getInstance().servicesU.routTerminated()
        CallSession.closeAllSessions()
        val v = MainApplication.getMainContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.cancel()
        AppLogger.logDebug(SystemServiceManager.TAG, "SESSIONS RELEASED")
    }
}
