/*
 * Bridges Java and the native call and messaging engine. Most members are native methods. Java
 * wrappers ending in an underscore queue call-control work on one background InviteThread, and at
 * once hand an RtmpEvent to the registered RtmpCallback. The static callbacks and the statistics
 * listener list are state shared by every caller. The public handler methods take events and
 * results and forward them to whatever the setters registered, as the comment on statisticsHandler
 * says for statistics from the native engine. setRtmpCallBack and setRequestCallBack must run
 * before a call is placed or a service response arrives, because those paths use the callbacks
 * with no null check.
 */
package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.SendKeys;
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.services.impl.SettingsService;
import com.zalrebex.zangi.core.signal.AbstractCall;
import com.zalrebex.zangi.core.util.AppLogger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ZangiWrapper {

    /**
     * Optional: chatHandler drops message events while this is null.
     */
    private static ChatMessageCallback msgCallBack;
	/**
	 * Used by serviceHandler with no null check, so it must be set before any service response is
	 * delivered.
	 */
	private static RequestCallback requestCallBack;
	/**
	 * Receives every RtmpEvent from the call wrappers and eventHandler. It is used with no null
	 * check.
	 */
	private static RtmpCallback rtmpCallBack;
    /**
     * Registered statistics listeners. The same listener can be added twice, and removing the last
     * one clears both stored P2P path labels.
     */
    private static List<StatisticListener> statisticListener = new ArrayList<>();
    
	public static native int InitManager(String filesDir, int simID, String version);

    public static int prepareCall_(String callID, String remoteId){
        return ZangiWrapper.prepareCall(callID, remoteId);
    }

    public static int trying_(String callID, String localId, String remoteId, String caller){
        // The codec index is fixed at 2 (0x02), matching the value NativeCall and acceptCall_ pass
        // for calls.
        return ZangiWrapper.trying(callID, localId, remoteId, caller, 0x02);
    }

    public static boolean isPingSent() {
        boolean bReturn = false;

        // Any positive return from sendPing counts as sent. Zero or a negative code gives false.
        if (sendPing() > 0) {
        	bReturn = true;
        }
        
        return bReturn;
    }
	
	/**
	 * EngineController reads a return of 0 as success. withSSL, SVRMode and bkMode take 1 or 0.
	 */
	public static native int start(String lb_url, int lb_port, String user_id,
			String password, String token, String auth_token,
			String instance_id, String protocol_version, String cpu_version,
			String pref, String tzz, int audioRate, int videoRate,
			AudioProcessSettings settings, int withSSL, int SVRMode, int bkMode);

	public static native int getRegistrationId();

	public static native byte[] getIdentityKeyPairData();

	public static native byte[] getIdentityKeyPublic();

	public static native byte[] getIdentityKeyPrivate();

	public static native int getSignedPreKeyId();

	public static native byte[] getSignedPreKeySignature();

	public static native byte[] getSignedKeyPairData();

	public static native byte[] getSignedKeyPublic();

	public static native byte[] getSignedKeyPrivate();

	public static native byte[] getSessionKeyPairData();

	public static native byte[] getSessionKeyPublic();

	public static native byte[] getSessionKeyPrivate();

	public static native int getSessionPreKeyId();

	public static native int destroyAudioProcess();

	public static native int getAudio(byte[] audioBuffer, int xSize);

	public static native void sendAudio(byte[] audioBuffer, int xSize);

	public static native Object blurBitmap(Object out, int radius, int width,
			int height, int roundCorner, int mode);

	public static native void onNetChange(int netConnection_);

	public static native int stop();

	public static native int isConnected();

	/**
	 * EngineController reads a positive return as success.
	 */
	public static native int reconnect(int network);

	public static native void sendRequest(String cmd_, String header_,
			String body_, int context_);

	public static native int httpRequest(String method_, String url_, String body_);

	public static native int sendMessage(byte[] messageData_,
			byte[] messageHead_);

	/**
	 * The type is an ordinal of UrlType, as EngineController passes it.
	 */
	public static native String getUrlByType(int type);

	public static native void changeRoles(String msg);

	public static native long getEncriptionKey(boolean isSender);

	public static native Object encryptMassage(String messageRece,
			int messageType, String message, byte[] refferedMsg,
			int refferedMessageType);
	
	public static native Object encryptMassageWithByteArray(byte[] messageRece,
			int messageType, String message, byte[] refferedMsg,
			int refferedMessageType);

	public static native Object decryptMassage(byte[] message, int messageType,
			String messageReceiv, byte[] encriptionKey, int expTimeOfMessage,
			UserSecurityKeys sKeys);

	public static native void sendChangeRoleAndLeave(String msg);

	public static native int sendChatGroupINFO(String groupInfo);

	public static native int sendChangeGroupName(String groupInfo);

	public static native int sendChangeGroupAvatar(String groupInfo);

	public static native int sendLeaveFromGroup(String groupInfo);

	public static native int sendJoinGroup(String groupInfo);

	public static native int sendOutSms(byte[] customMsgData_);

	public static native int canChangeResolution();

	public static native int changeVideoResolution(int maxPeralVideoResolution,
			int minPeralVideoResolution);

	public static native int getAudioBlockCountry();

	public static native void setAudioBlockCountry(int blockCountry);

	public static native int getAudioRate();

	public static native int getVideoBitrate();

	public static native int getVideoResoultion();

	public static native int initAudioProcess(int samplingRate, int blocking);

	public static native long getLastPacketTime();

	public static native int setVideoHandler(
			ProxyVideoConsumerCallback callbackobject_);

	public static native int setAppState(boolean isActive);

	public static native int videoOn(boolean on_);

	public static native int setSpeakerphoneOn(boolean on_);

	public static native int startVideo();

	public static native int stopVideo();

	public static native int convertForMediaConverter(ByteBuffer buffer1,
			ByteBuffer buffer2, int width, int height, int size,
			int level, int BuffSize);

	//------------------------------- Call Interface ---------------------------
	public static int call_(String caller_id, String callerName, String callee_id,
					String cochat_id, int codec_type_index, String server_lang,
					String user_settings, int call_type, String thumbnailName,
					String firstname, String lastname, String imgLastModifiedTime) {
		// Only queues the native call on InviteThread and returns 1 at once. The native result is
		// just logged on that thread and never reaches the caller.
		InviteThread.getInstance().startCall(caller_id, callerName, callee_id, cochat_id, codec_type_index, server_lang, user_settings, call_type, thumbnailName, firstname, lastname, imgLastModifiedTime);
		// number is null only when first name, last name and image are all null, which is
		// NativeCall's case for a profile-synced contact. Example: firstname "A" with the others
		// null makes the event carry caller_id.
		String number = firstname == null && lastname == null && imgLastModifiedTime == null ? null : caller_id;
		RtmpEvent ev = new RtmpEvent(null, null, server_lang, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL, number);
		// The OUTGOINGCALL event is sent synchronously on the caller's thread, possibly before the
		// queued native call has run.
		rtmpCallBack.onRtmpEvent(ev);
		return 1;
	}

	/**
	 * Private and called only from the Runnable that InviteThread.startCall posts, so the native
	 * dial always runs on the invite thread.
	 */
	private static native int call(String caller_id, String callerName, String callee_id,
	                               String cochat_id, int codec_type_index, String server_lang,
	                               String user_settings, int call_type, String thumbnailName,
	                               String firstname, String lastname, String imgLastModifiedTime);

	public static int callFake(String localId, String media, String network, int codecTypeIndex, String callID, int BlockingTime, int fakeCallType) {
		// Makes no native call. It reports an OUTGOINGCALL event keyed by callID and returns 1.
		RtmpEvent ev = new RtmpEvent(null, null, callID, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
		rtmpCallBack.onRtmpEvent(ev);
		return 1;
	}

	public static int callVoip_(String caller_id, String caller, String callee_id, int codec_type_index, String server_lang, String user_settings, int call_type) {
		// Same queue-then-notify pattern as call_ for the VoIP path, but the event carries no
		// number.
		InviteThread.getInstance().startVoipCall(caller_id, caller, callee_id, codec_type_index, server_lang, user_settings, call_type);
		RtmpEvent ev = new RtmpEvent(null, null, server_lang, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
		rtmpCallBack.onRtmpEvent(ev);
		return 1;
	}

	private static native int callVoip(String caller_id, String caller, String callee_id, int codec_type_index, String server_lang, String user_settings, int call_type);

    public static int declineCall_(String callID, boolean isFake){
        // A fake call skips the native decline. In both cases a CANCELED event follows and 1 is
        // returned.
        if (!isFake)
            InviteThread.getInstance().declineCall2(callID);
        RtmpEvent ev = new RtmpEvent(null, null, callID, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CANCELED);
        rtmpCallBack.onRtmpEvent(ev);
        return 1;
    }

	public static native int declineCall(String callID);

    public static int failCall(AbstractCall.CallState state, boolean inCall, String callID) {
        // Chooses native cleanup by state: an incoming call not yet in progress is declined, and
        // any other state except NONE is hung up. NONE gets no native step. Example: INCOMING with
        // inCall true takes the hangup branch. The FAILED event is sent in all three cases.
        if (AbstractCall.CallState.INCOMING.equals(state) && !inCall) {
            InviteThread.getInstance().declineCall2(callID);
        }
		else if (!AbstractCall.CallState.NONE.equals(state)) {
			InviteThread.getInstance().hangupCall2(callID);
		}
        RtmpEvent ev = new RtmpEvent(null, null, callID, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_FAILED);
        rtmpCallBack.onRtmpEvent(ev);
		return 1;
    }

    public static int holdCall_(String callID, boolean isHold){
        // Runs synchronously and returns the native code itself, which NativeCall reads as success
        // only when it is 0.
        return ZangiWrapper.holdCall(callID, isHold);
    }

	public static native int holdCall(String callID, boolean isHold);

	public static int acceptCall_(String caller_id_, String callerName_, String callee_id_, String cochat_id_, boolean isConnected) {
		// When already connected, the native accept is skipped and 0 is returned. Otherwise it
		// runs synchronously on the calling thread, and its code is returned after the ACCEPTED
		// event, keyed by callee_id_, is sent.
		int res = isConnected ? 0 : acceptCall(callee_id_, caller_id_, callerName_, cochat_id_, 2);
		RtmpEvent ev = new RtmpEvent(null, null, callee_id_, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED);
		rtmpCallBack.onRtmpEvent(ev);
		return res;
	}

	public static native int acceptCall(String caller_id_, String callerName_, String callee_id_, String cochat_id_, int codec_type_index_);

    public static int closeCall_ (String callID) {
		// Unlike the hangup variants, the native close is queued for every state. This wrapper
		// returns 0, where most other queued wrappers here return 1.
		InviteThread.getInstance().closeCall2(callID);
        RtmpEvent ev = new RtmpEvent(null, null, callID, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onRtmpEvent(ev);
		return 0;
    }

	public static native int closeCall(String callID);

	public static int hangupCall_(String callID, AbstractCall.CallState state) {
		// State NONE skips the native hangup, but a CLOSED event is still sent and 0 is returned.
		if (!AbstractCall.CallState.NONE.equals(state)) {
			InviteThread.getInstance().hangupCall2(callID);
		}
		RtmpEvent ev = new RtmpEvent(null, null, callID, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
		rtmpCallBack.onRtmpEvent(ev);
		return 0;
	}

	/**
	 * Reached through InviteThread.hangupCall2, and directly, without the queue, from
	 * NativeCall.hangupCall.
	 */
	public static native int hangupCall(String callID);

	public static int hangupAnsweringCall(String number, AbstractCall.CallState state) {
		// Same native step as hangupCall_, but it reports RTMP_STATUS_CLOSE_ANSWERING and returns
		// 1, so listeners can tell this close apart.
		if (!AbstractCall.CallState.NONE.equals(state)) {
			InviteThread.getInstance().hangupCall2(number);
		}
		RtmpEvent ev = new RtmpEvent(null, null, number, null , null, RtmpEventType.RTMP_STATUS_CLOSE_ANSWERING);
		rtmpCallBack.onRtmpEvent(ev);
		return 1;
	}

	public static int hangupFakeCall(String number, AbstractCall.CallState state) {
		// No native step, whatever the state: it only reports CLOSED for the number.
		RtmpEvent ev = new RtmpEvent(null, null, number, null , null, RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
		rtmpCallBack.onRtmpEvent(ev);
		return 1;
	}

	public static int hangupCallResult(String number, AbstractCall.CallState state) {
		// Same native step as hangupCall_, but it reports RTMP_STATUS_CLOSE_CALL_RESULT and
		// returns 1.
		if (!AbstractCall.CallState.NONE.equals(state)) {
			InviteThread.getInstance().hangupCall2(number);
		}
		RtmpEvent ev = new RtmpEvent(null, null, number, null, null, RtmpEventType.RTMP_STATUS_CLOSE_CALL_RESULT);
		rtmpCallBack.onRtmpEvent(ev);
		return 1;
	}

    public static native void updateAudioSettings(AudioProcessSettings settings);

	//----------------------------- End Call Interface -------------------------

	public static native int trying(String callID, String local_id,
									String remoteId, String caller, int codec_type_index);
	
	public static native int prepareCall(String callID, String remoteId);
	
	public static native int reTrying();

	public static native int fileTransferSendFile(String targetIp, String path, String path1, int port);

	public static native int fileTransferCancel(String targetIp, String path1);

	public static native int fileTransferReject(String targetIp, String path1);

	public static native int fileTransferAccept(String targetIp, String path, String path1);

	public static native int sendMessageSeen(String msgId);

	public static native int messageSeenAck(String msgId);
	
	public static native int sendMessageJoinSecret(String recordIdentity);
	
	public static native int sendMessageLeaveSecret(String recordIdentity);

	public static native int sendTyping(String recordIdentity, boolean on_);

	public static native int sendPing();
	
	public static native int messageProcessEnd(String msgId);
	
	public static native int requestUserStatus(String identity);
	
	public static native int requestUsersStatus(String imdnid);

	public static native int requestEncryptionStatus(String imdnid);
	
	public static native int sendUserStatus(String msgId);
	
	public static native int sendDeliveryMessage(String msgId);

	public static native int sendInviteMembersToJoinGroup(String msgId);
	
	public static native int sendCreateGroup(String msgId);
	
	/**
	 * NativeCall.sendDtmf reads 0 as success.
	 */
	public static native int sendDtmf(String callId, String dtmf);
	
	public static native void sendDeleteSupperGroup(String msgId);
	
	public static native int sendKickMemberFromGroup(String msgId);

	public static native int sendVideo(byte []buf, int width, int height, int offset, int yStride);
	
	public static native int checkMessageStatus(String id);

	/**
	 * EngineController reads 0 as success. needClean is passed through unchanged.
	 */
	public static native int unRegister(boolean needClean);

	public static native SecurityKey receivingSession(String id, byte[] identityKey, byte[] signedPreKey, byte[] preKey, UserSecurityKeys keys);

	public static native byte[] CreatSession(String id, UserSecurityKeys keys, SendKeys sendKeys);

	public static native int CreateKeys(UserSecurityKeys keys);

	public static native void SetKeys(UserSecurityKeys keys);

	public static native void init(String dir, String osVerision);

	public static native long getLastCallTrafficBytes();

	public static native void initVideoSession(int dl, int ul);

    public static void eventHandler (RtmpEvent event) {
        // Forwards the event on the thread that invoked this handler.
        rtmpCallBack.onRtmpEvent(event);
    }

    /**
     * Callback with call statistics from the native engine.
     */
    public static void statisticsHandler(int rx, int tx, double av, double loss, double jitter, int lost, int rtt) {
        if (statisticListener == null) {
            return;
        }

        if (statisticListener.size() == 0) {
            return;
        }
        
        // Listeners are updated on whichever thread called this handler. The debug log is written
        // only when at least one listener exists, because an empty list returns early.
        for (StatisticListener listener: statisticListener) {
            listener.updateStatistic(rx, tx, av, loss, jitter, lost, rtt);
        }
        
        AppLogger.logDebug("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", rx, tx, av));
    }

    public static void statisticsBCHandler(int boundleCount, int bytesIn, int bytesOut) {
        // Unlike statisticsHandler, this handler logs even when no listener is registered.
        if (statisticListener != null && statisticListener.size() != 0) {
            for (StatisticListener listener: statisticListener) {
                listener.updateBCStatistic(boundleCount, bytesIn, bytesOut);
            }
        }

        AppLogger.logDebug("statisticsBCHandler", String.format("statisticsBCHandler boundleCount=%d", boundleCount));
    }

    public static void statisticsAudioP2PHandler(final int type) {
        // Posts to the main looper with a 2000 ms delay, so listeners get the label on the main
        // thread two seconds later. The listener check runs then, not when the handler is called.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statisticListener == null) {
                    return;
                }

                if (statisticListener.size() == 0) {
                    return;
                }
                String value = "a_Proxy";
                // Maps type to a label: 0 gives a_P2P, 1 gives Net->a_Proxy, 2 gives a_TCP, and
                // any other value keeps a_Proxy. Example: type 5 gives a_Proxy.
                if (type == 0) {
                    value = "a_P2P";
                }

                if (type == 1) {
                    value = "Net->a_Proxy";
                }

                if (type == 2) {
                    value = "a_TCP";
                }

                // The label is stored only when a listener existed at run time, because of the
                // early returns. It is stored before listeners hear of it, and
                // removeStatisticListener clears it when the last listener goes.
                SettingsService.getInstance().putString("updateP2PStatistic", value);

                for (StatisticListener listener: statisticListener) {
                    listener.updateP2PStatistic(value, false);
                }

            }

        }, 2000);
    }

    public static void statisticsVideoP2PHandler(final int type) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statisticListener == null) {
                    return;
                }

                if (statisticListener.size() == 0) {
                    return;
                }
                // Same scheme as audio, but only 0 and 1 are mapped. Example: type 2 keeps
                // v_Proxy. The value is stored under its own video key, and listeners are told
                // with the video flag set to true.
                String value = "v_Proxy";
                if (type == 0) {
                    value = "v_P2P";
                }
                if (type == 1) {
                    value = "Net->v_Proxy";
                }

                SettingsService.getInstance().putString("updateP2PStatistic_video", value);

                for (StatisticListener listener: statisticListener) {
                    listener.updateP2PStatistic(value, true);
                }

            }

        }, 2000);

    }

    public static void statisticsAcceptTimeHandler(int acceptTime) {
        AppLogger.logDebug("statisticsAcceptTimeHandler", String.format("statisticsAcceptTimeHandler acceptTime=%d", acceptTime));
    }

    public static void serviceHandler(String dataType, String data) {
        // requestCallBack is not checked for null, so a response before setRequestCallBack throws
        // a NullPointerException.
        requestCallBack.onServiceResponse(dataType, data);
        AppLogger.logDebug("serviceHandler", dataType + data);
    }

    public static void serviceHandler(byte[] dataTypeBytes, byte[] dataBytes) {
        // If either array is null, an error is logged and the response is dropped. The type bytes
        // are decoded with the platform default charset, and the data with UTF-8.
        if (dataTypeBytes != null && dataBytes != null) {
            String dataType = new String(dataTypeBytes);
            String data = new String(dataBytes, Charset.forName("UTF-8"));
            serviceHandler(dataType, data);
        } else {
            AppLogger.logError("ZangiWrapper", "Got null in serviceHandler(byte[], byte[])");
        }
    }

    public static void chatHandler(MessageEvent event) {
        // With no message callback registered, the event is discarded.
        if (msgCallBack != null) {
            msgCallBack.onMessageEvent(event);
        }
    }

    public static void setRtmpCallBack(RtmpCallback rtmpCallBack) {
        ZangiWrapper.rtmpCallBack = rtmpCallBack;
    }

    public static void setRequestCallBack(RequestCallback requestCallBack) {
        ZangiWrapper.requestCallBack = requestCallBack;
    }

    public static void setMsgCallBack(ChatMessageCallback msgCallBack) {
        ZangiWrapper.msgCallBack = msgCallBack;
    }

    public static void addStatisticListener(StatisticListener listener) {
        // ArrayList allows duplicates, so a listener added twice gets every update twice until it
        // is removed twice.
        statisticListener.add(listener);
    }

    public static void removeStatisticListener(StatisticListener listener) {
        statisticListener.remove(listener);
        // When the last listener leaves, both stored path labels are reset to empty, so no stale
        // P2P or proxy label is left behind.
        if (statisticListener.size() == 0) {
            SettingsService.getInstance().putString("updateP2PStatistic_video", "");
            SettingsService.getInstance().putString("updateP2PStatistic", "");
        }
    }

    public static String getIpAddress() {
        String ipAddress = Engine.getInstance().getNetworkService().getIpAddress();
        AppLogger.logInfo("ZangiWrapper", "getIpAddress = " + ipAddress);
        // A null address from the network service becomes an empty string, so callers never
        // receive null.
        return ipAddress == null ? "" : ipAddress;
    }
    
    /**
     * One background HandlerThread that serializes native call control. Each method posts a
     * Runnable to its looper, so native calls run one at a time in post order, off the caller's
     * thread, and their result codes are only logged.
     */
    public static class InviteThread extends HandlerThread {
    	
    	/**
    	 * Created lazily by getInstance and then reused for the life of the process.
    	 */
    	static InviteThread instance;
    	Handler handler = null;

    	InviteThread() {
    		super("InviteHandlerThread");
    		// The thread must be started before getLooper, because HandlerThread creates its
    		// looper only once the thread runs; getLooper waits until that looper is ready.
    		start();
		    handler = new Handler(getLooper());
		}
    	
    	public static InviteThread getInstance() {
    		// The first call creates and starts the thread, and later calls return the same one.
    		if (instance == null) {
    			instance = new InviteThread();
    		}
    		return instance;
    	}
    	
    	synchronized void startCall(final String caller_id, final String callerName, final String callee_id, final String cochat_id, final int codec_type_index, final String server_lang, final String user_settings, final int call_type, final String thumbnailName, final String firstname, final String lastname, final String imgLastModifiedTime) {
			// Posting does not block, so the method returns before the native dial runs.
			// synchronized only orders the posts among this instance's methods.
			handler.post(new Runnable() {
				@Override
				public void run() {
					int res = call(caller_id, callerName, callee_id, cochat_id, codec_type_index, server_lang, user_settings, call_type, thumbnailName, firstname, lastname, imgLastModifiedTime);
					AppLogger.logInfo("InviteHandlerThread", "call_ res = " + res);
				}
			});
		}

		synchronized void startVoipCall(final String caller_id, final String callerName, final String callee_id, final int codec_type_index, final String server_lang, final String user_settings, final int call_type) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int res = callVoip(caller_id, callerName, callee_id, codec_type_index, server_lang, user_settings, call_type);
					AppLogger.logInfo("InviteHandlerThread", "call_ res = " + res);
				}
			});
		}
    	
    	synchronized void acceptCall2(final String caller_id_, final String callerName_, final String callee_id_, final String cochat_id_, final boolean isConnected) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					// Because acceptCall_ sends the ACCEPTED event itself, that event is sent from
					// the invite thread here rather than from the caller's thread.
					int res = acceptCall_(caller_id_, callerName_, callee_id_, cochat_id_, isConnected);
					AppLogger.logInfo("InviteHandlerThread", "acceptCall_ res = " + res);
				}
			});
    	}

    	synchronized void hangupCall2(final String callID) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					int res = hangupCall(callID);
					AppLogger.logInfo("InviteHandlerThread", "hangupCall res = " + res);
				}
			});
    	}
    	
    	synchronized void declineCall2(final String callID) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					int res = declineCall(callID);
					AppLogger.logInfo("InviteHandlerThread", "declineCall res = " + res);
				}
			});
    	}
    	
    	synchronized void closeCall2(final String callID) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					// Qualified by class name, though it calls the same static native closeCall as
					// an unqualified call would.
					int res = ZangiWrapper.closeCall(callID);
					AppLogger.logInfo("InviteHandlerThread", "closeCall res = " + res);
				}
			});
    	}
    }
}
