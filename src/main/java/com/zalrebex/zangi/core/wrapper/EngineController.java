/*
 * Drives the native engine's lifecycle through three ZangiWrapper calls: start with login and
 * media settings, reconnect, and unregister. Each call's integer code is turned into a boolean.
 * All three methods are synchronized on the controller instance, so on one controller a start, a
 * reconnect and an unregister never run at the same time.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.AudioSettingsProvider;

public class EngineController extends EngineBase {
	private static final String tag = EngineController.class.getCanonicalName();

	public synchronized boolean startEngine(
			String lb_url, int lb_port, String user_id, String password, String token,
			String auth_token, int audioRate, int videoRate, boolean withSSL, boolean isMaster, boolean bkMode
											) 
	{
		// The audio processing settings are read fresh on every start, so changes made in
		// AudioSettingsProvider take effect at the next start, not in a running engine.
		AudioProcessSettings settings = AudioSettingsProvider.getAudioProcessSettings();
		int result = -1;
		
		AppLogger.logInfo(tag, "bkMode=" + bkMode);

		// Three of the strings are asked back from the native side through getUrlByType, keyed by
		// a UrlType constant's ordinal, so reordering that enum changes which value is requested.
		// instance_id goes as an empty string, and each boolean goes as 1 or 0.
		result = ZangiWrapper.start(lb_url, lb_port, user_id, password, token, auth_token,
				"",
                ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal()),
				DeviceManager.INSTANCE.getModelSDKString(),
				ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()),
                ZangiWrapper.getUrlByType(UrlType.PROTIME_SIP.ordinal()),
				audioRate, videoRate, settings, withSSL ? 1 : 0, isMaster ? 1 : 0, bkMode ? 1:0);
		
		AppLogger.logDebug(tag, "start result is" + result);
		// Start counts as successful only when the native code is exactly 0. Any other value,
		// including a positive one, gives false.
		return result == 0;
	}

	public synchronized boolean reconnect(int networkMode) {
		AppLogger.logInfo(tag, "!!!!!AppWrapper.reconnect start");
		boolean result = false;

		// Unlike start and unRegister, reconnect counts any positive native code as success, so 0
		// here means failure.
		if (ZangiWrapper.reconnect(networkMode) > 0) {
			result = true;
		}

		AppLogger.logInfo(tag, "!!!!!AppWrapper.reconnect end result=" + result);
		return result;
	}

	public synchronized boolean unregister(boolean needClean) {
		AppLogger.logInfo(tag, "!!!!!AppWrapper.unRegister");
		// Here 0 means success, as it does for start.
		return ZangiWrapper.unRegister(needClean) == 0 ? true:false;
	}
}
