/*
 * Plays the app's short sounds and haptics from one lazily created shared instance. A looping
 * outgoing tone and a silence clip are preloaded into a single-stream SoundPool. SMS, delete and
 * alert sounds use MediaPlayers created on first need, keypad DTMF uses a ToneGenerator, and
 * ringer-aware calls drive the vibrator. The tone methods play only after the matching load method
 * has created their player, and they skip playback when the cached system stream volume is zero.
 * streamId links startOutgoingSound, stopOutgoingSound and the delayed restart after a silence
 * clip, with zero meaning no outgoing tone is wanted.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.BadgeService;
import com.zalrebex.zangi.core.util.AppLogger;

public class SoundEffectsService extends ServiceBase implements BadgeService {

	private static final String TAG = SoundEffectsService.class.getCanonicalName();
	private AudioManager audioManager;
	private boolean vibrateEnabled = false;
	private Vibrator vibrator;
	private SoundPool soundPool;
	private TelephonyManager telephonyManager;
	private int outgoingSoundId;
	private int silenceSoundId;
	
	/**
	 * -1 means not yet read; getStreamVolume fills it from the system stream on first use, and
	 * setStreamVolume overrides it at any time.
	 */
	private int cachedStreamVolume = -1;

	/**
	 * SoundPool stream of the looping outgoing tone; 0 after stopOutgoingSound, which tells
	 * resetOutgoingSound not to restart it.
	 */
	private int streamId = 0;

	public SoundEffectsService() {
		this.audioManager = (AudioManager) MainApplication.Companion.getMainContext()
				.getSystemService(Context.AUDIO_SERVICE);
		this.vibrator = (Vibrator) MainApplication.Companion.getMainContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		this.telephonyManager = (TelephonyManager) MainApplication.Companion.getMainContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// At most one stream plays at a time, on the voice call stream.
		this.soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
		// Both clips are loaded here, so later calls only need their sample ids.
		outgoingSoundId = soundPool.load(MainApplication.Companion.getMainContext(),
				AppResources.RawResources.outgoing_higher, 1);
		silenceSoundId = soundPool.load(MainApplication.Companion.getMainContext(),
				AppResources.RawResources.silence, 1);
	}

	/*
	 * Singleton inner class
	 */
	private static class InstanceHolder {
		/**
		 * Created on the first getInstance call; class initialisation makes that creation happen
		 * once even across threads.
		 */
		private static final SoundEffectsService instance = new SoundEffectsService();
	}

	/*
	 * Retrieves singleton instance
	 */
	public static SoundEffectsService getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public boolean isActive() {
		AppLogger.logDebug(TAG, "starting...");

		return true;
	}

	@Override
	public boolean isSuspended() {

		AppLogger.logDebug(TAG, "stopping...");

		// Stops the outgoing tone without clearing streamId.
		soundPool.stop(streamId);

		if (defaultPlayer != null) {
			synchronized (defaultPlayer) {
				if (defaultPlayer != null) {
					if (defaultPlayer.isPlaying()) {
						defaultPlayer.stop();
					}
				}
			}
		}

		if (tonePlayer7 != null) {
			synchronized (tonePlayer7) {
				if (tonePlayer7 != null) {
					if (tonePlayer7.isPlaying()) {
						tonePlayer7.stop();
					}
				}
			}
		}

		if (ringtone != null) {
			synchronized (ringtone) {
				if (ringtone != null) {
					if (ringtone.isPlaying()) {
						ringtone.stop();
					}
					// The ringtone reference is dropped after stopping, while the MediaPlayers
					// above are only stopped and kept.
					ringtone = null;
				}
			}
		}

		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				if (toneGenerator != null) {
					// Released and cleared so the next playDtmfTone builds a fresh generator.
					toneGenerator.release();
					toneGenerator = null;
				}
			}
		}

		return true;
	}

	protected Ringtone ringtone;
	private MediaPlayer defaultPlayer;
	private MediaPlayer smsPlayer;
	private MediaPlayer deletePlayer;
	private MediaPlayer alertPlayer;
	private MediaPlayer tonePlayer1;
	private MediaPlayer tonePlayer2;
	private MediaPlayer tonePlayer3;
	private MediaPlayer tonePlayer4;
	private MediaPlayer tonePlayer5;
	private MediaPlayer tonePlayer6;
	private MediaPlayer tonePlayer7;
	private ToneGenerator toneGenerator;

	private synchronized void loadSmsPlayer() {
		if (smsPlayer == null) {
			smsPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					AppResources.RawResources.sms);
		}
	}

	private synchronized void loadDeletePlayer() {
		if (deletePlayer == null) {
			deletePlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					AppResources.RawResources.delete);
			if (deletePlayer != null) {
				// logarithmic volume scaling for the delete sound player
				float logVolume = (float) (1 - (Math.log(30) / Math
						.log(100)));
				// 1 - log(30)/log(100) = 1 - 0.74 ≈ 0.26 on both channels, so the delete sound
				// plays at about a quarter of full volume.
				deletePlayer.setVolume(logVolume, logVolume);
			}
		}
	}

	@Override
	public synchronized void loadAlertPlayer(int resourceId) {
		if (alertPlayer == null) {
			alertPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void loadTonePlayer1(int resourceId) {
		if (tonePlayer1 == null) {
			tonePlayer1 = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void loadTonePlayer2(int resourceId) {
		if (tonePlayer2 == null) {
			tonePlayer2 = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void loadTonePlayer3(int resourceId) {
		if (tonePlayer3 == null) {
			tonePlayer3 = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void loadTonePlayer4(int resourceId) {
		if (tonePlayer4 == null) {
			tonePlayer4 = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void loadTonePlayer5(int resourceId) {
		if (tonePlayer5 == null) {
			tonePlayer5 = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void loadTonePlayer6(int resourceId) {
		if (tonePlayer6 == null) {
			tonePlayer6 = MediaPlayer.create(MainApplication.Companion.getMainContext(),
					resourceId);
		}
	}

	@Override
	public synchronized void updateVibration() {
		// Does nothing while vibrateEnabled is false; otherwise the ringer mode picks whether to
		// start or stop vibrating.
		if (vibrateEnabled) {
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				startVibration();
			}
			else {
				stopVibration();
			}
		}
	}

	@Override
	public synchronized void playDtmfTone(int tone) {
		if (toneGenerator == null) {
			try {
				// Volume 50 on the ToneGenerator scale of 0 to 100, on the music stream; if
				// creation throws, this call plays nothing and the next call tries again.
				toneGenerator = new ToneGenerator(
						AudioManager.STREAM_MUSIC, 50);
			} catch (RuntimeException e) {
				AppLogger.logWarning(TAG,
						"Exception caught while creating local tone generator: "
								+ e);
				toneGenerator = null;
			}
		}
		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				if (toneGenerator != null) {
					switch (tone) {
					case 0:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_0, 50);
						break;
					case 1:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_1, 50);
						break;
					case 2:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_2, 50);
						break;
					case 3:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_3, 50);
						break;
					case 4:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_4, 50);
						break;
					case 5:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_5, 50);
						break;
					case 6:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_6, 50);
						break;
					case 7:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_7, 50);
						break;
					case 8:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_8, 50);
						break;
					case 9:
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_9, 50);
						break;
					case 10: // *
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_S, 50);
						break;
					case 11: // #
						toneGenerator.startTone(
								ToneGenerator.TONE_DTMF_P, 50);
						break;
					}
				}
			}
		}
	}

	@Override
	public synchronized void startOutgoingSound() {
		// Loop -1 repeats the clip until stopped, at full volume on both channels and normal rate;
		// the returned id is what stop needs.
		streamId = soundPool.play(outgoingSoundId, 1, 1, 0, -1, 1);
	}

	@Override
	public synchronized void stopOutgoingSound() {
		soundPool.stop(streamId);
		// Zero marks the tone as unwanted, so a pending reset from playSilenceThenReset leaves it
		// off.
		streamId = 0;
	}

	@Override
	public synchronized void playSilenceThenReset() {
		soundPool.stop(streamId);
		soundPool.play(silenceSoundId, 1, 1, 0, 0, 1);

		final SoundEffectsService me = this;
		Handler refreshHandler = MainApplication.Companion.getMainHandler();
		refreshHandler.postDelayed(new Runnable() {
			public void run() {
				me.resetOutgoingSound();
			}
		}, 500);
	}
	
	/**
	 * Not synchronized itself, but startOutgoingSound is, so the restart still takes the lock.
	 */
	private void resetOutgoingSound() {
		if (streamId != 0) {
			startOutgoingSound();
		}
	}

	@Override
	public synchronized void playDeleteSound() {
		if (deletePlayer == null) {
			loadDeletePlayer();
		}
		if (deletePlayer != null) {
			// Rewinding first makes quick repeated presses restart the clip from its beginning.
			deletePlayer.seekTo(0);
			deletePlayer.start();
		}
	}

	@Override
	public synchronized void playSmsSound() {
		if (smsPlayer == null) {
			loadSmsPlayer();
		}
		if (smsPlayer != null) {
			smsPlayer.start();
		}
	}

	@Override
	public synchronized void playTone1() {
		if (alertPlayer != null) {
			if (getStreamVolume() != 0) {
				alertPlayer.start();
			}
		}
	}

	@Override
	public synchronized void playTone2() {
		if (tonePlayer1 != null) {
			if (getStreamVolume() != 0) {
				tonePlayer1.start();
			}
		}
	}

	@Override
	public synchronized void playTone3() {
		if (tonePlayer2 != null) {
			if (getStreamVolume() != 0) {
				tonePlayer2.start();
			}
		}
	}

	@Override
	public synchronized void playTone4() {
		if (tonePlayer3 != null) {
			if (getStreamVolume() != 0) {
				tonePlayer3.start();
			}
		}
	}

	@Override
	public synchronized void playTone5() {
		if (tonePlayer4 != null) {
			if (getStreamVolume() != 0) {
				tonePlayer4.start();
			}
		}
	}

	@Override
	public synchronized void playTone6() {
		if (tonePlayer5 != null) {
			if (getStreamVolume() != 0) {
				tonePlayer5.start();
			}
		}
	}

	@Override
	public synchronized void playTone7() {
		if (tonePlayer6 != null) {
			if (getStreamVolume() != 0) {
				tonePlayer6.start();
			}
		}
	}

	private int getStreamVolume() {
		// The system stream volume is read once and reused; later volume changes reach here only
		// through setStreamVolume.
		if (cachedStreamVolume == -1) {
			cachedStreamVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_SYSTEM);
		}
		return cachedStreamVolume;
	}
	
	@Override
	public void setStreamVolume(int volume) {
		this.cachedStreamVolume = volume;
	}

	@Override
	public void playSound(int resourceId) {
		// One short clip per call; the player is released when the clip ends.
		MediaPlayer player = MediaPlayer.create(MainApplication.Companion.getMainContext(), resourceId);
		// When the cached volume is zero the new player is still created but released at once
		// without playing; a null from create plays nothing.
		if (player != null && getStreamVolume() != 0) {
			player.setOnCompletionListener(MediaPlayer::release);
			player.start();
		} else if (player != null) {
			player.release();
		}
	}

	@Override
	public void triggerFeedback() {
		// A short tick, skipped when the ringer is silent.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			vibrator.vibrate(20);
		}
	}

	private void startVibration() {
		// Call state 0 is TelephonyManager.CALL_STATE_IDLE, so the repeating pattern runs only
		// when no phone call is ringing or active; otherwise vibration is cancelled.
		if (telephonyManager.getCallState() == 0) {
			long deivceProperty_FallbackVibratorPattern[] = new long[]{
					0, 700, 1500};
			// Pattern: no delay, 700 ms on, 1500 ms off; repeat index 0 loops it from the start
			// until cancel.
			vibrator.vibrate(deivceProperty_FallbackVibratorPattern, 0);
		} else {
			vibrator.cancel();
		}
	}

	private void stopVibration() {
		vibrator.cancel();
	}
}
