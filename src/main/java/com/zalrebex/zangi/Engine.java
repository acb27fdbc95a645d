/*
 * Holds one process-wide Engine that hands out the app's service instances, starts and suspends
 * them in two groups, and keeps clock offsets against a server time and an NTP host. prepare
 * creates the instance. startServices brings up the preferences, network, notification, signalling
 * and messaging services, and startServices2 brings up storage, badges, contacts, recents, media,
 * stickers, blocked numbers, profile and conversation; stopServices suspends all of them and
 * clears both started flags. Each getServicesX accessor asks its implementation class for its
 * instance on every call, and the named accessors near the end delegate to them. getContext falls
 * back to the application context when no activity is set.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.endtoend.services.ICryptManager;
import com.zalrebex.zangi.core.interfaces.StringCallback;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.services.AccountService;
import com.zalrebex.zangi.core.services.BadgeService;
import com.zalrebex.zangi.core.services.BlockNumberService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.ConversationService;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MediaService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.NotificationService;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.services.ServiceInfo;
import com.zalrebex.zangi.core.services.ServiceListener;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.DefaultService;
import com.zalrebex.zangi.core.services.impl.MuteService;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class Engine {
	private static final String TAG = Engine.class.getCanonicalName();
	
	/**
	 * Each slot is reassigned by its getServicesX accessor on every call, so it holds the instance
	 * handed out last rather than the first one.
	 */
	protected ServiceInfo servicesM;
	protected SignalingService servicesP;
	protected PreferencesService servicesH;
	protected DatabaseService servicesR;
	protected BadgeService servicesQ;
	protected ContactService servicesI;
	protected MessageService servicesK;
	protected RecentService servicesO;
	protected NotificationService servicesF;
	protected MediaService servicesU;
    protected StickerService servicesW;
    protected BlockNumberService servicesB;
    protected ServiceListener servicesC;
    protected volatile ConversationService servicesL;

    /**
     * Millisecond offsets of the local clock: serverTimeDelta against the server (set by
     * syncServerTime), networkTime and networkTimeDelta against the NTP host (set by
     * syncNetworkTime). All stay zero until a sync sets them.
     */
    private static long serverTimeDelta = 0;
    private static long networkTime = 0;
    private static long networkTimeDelta = 0;

	protected Activity activity;
	/**
	 * Guard flags for the two start groups so that repeated start calls return early; stopServices
	 * resets both together.
	 */
	protected boolean started;
	protected boolean started2;
	/**
	 * Starts as true, so the engine counts as backgrounded until setBackgroundMode is called.
	 */
	protected boolean backgroundMode = true;
	
	protected static Engine instance;
	
	/**
	 * Replaces the instance unconditionally, while prepare only fills an empty one.
	 */
	public static void setInstance(Engine engine) {
		instance = engine;
	}

	/** Creates the one Engine on first call; the services are fetched lazily by its accessors. */
	public static synchronized void prepare() {
		// prepare is synchronized on the class, so two racing first callers cannot both see null
		// and create two engines.
		if (instance == null) {
			setInstance(new Engine());
		}
	}

	 /**
	  * Copies the two key files from the app assets into the directory and skips any file that
	  * already exists there.
	  */
	 public static void copyKeyFiles(String directory, AssetManager assetManager) {
        copyKeyFile(directory, "public.pem" ,assetManager);
        copyKeyFile(directory, "public-packet.pem", assetManager);
    }

    private static void copyKeyFile(String directory, String fileName, AssetManager assetManager) {
        FileOutputStream fos = null;
        InputStream input = null;
        File destFile = null;
        try {
            // If the copy fails part way, the partial file is removed, so a later call copies it
            // again; only existence is checked.
            destFile = new File(String.format("%s/%s", directory, fileName ));
            if (!destFile.exists()) {
                input = assetManager.open(fileName);
                fos = new java.io.FileOutputStream(destFile);
                // Copies in 1024-byte chunks until read returns -1; each write uses rdCount, so a
                // short final chunk writes only the bytes actually read.
                byte[] buf = new byte[1024];
                int rdCount;
                while ((rdCount = input.read(buf)) != -1) {
                    fos.write(buf, 0, rdCount);
                }
              input.close();
              fos.flush(); 
              fos.close();
            }
        } catch (IOException e) {
        	AppLogger.logErrorException(TAG, e.getMessage(), e);
        	// fos is non-null only once the destination was opened, so a file is deleted only when
        	// reading or writing failed; if the asset itself could not be opened, no file was
        	// created.
        	if (fos != null) {
        	    try {
        	        fos.close();
        	    } catch (IOException ignored) {
        	    }
        	    destFile.delete();
        	}
        }
    }
	
	/**
	 * Returns null until prepare or setInstance has run.
	 */
	public static Engine getInstance() {
 		return instance;
	}
 
	public synchronized boolean startServices(){
		AppLogger.logInfo(TAG, "Engine start");
		if (started){
			AppLogger.logInfo(TAG, "Engine start mStarted");
			return true;
		}
		// The non-short-circuit & makes every isActive call run even after one returns false, so
		// each service in the group is asked and the result is true only if all five agree.
		boolean result = getServicesH().isActive() & 
		getServicesM().isActive() & 
		getServicesF().isActive() & 
		getServicesP().isActive()& 
		getServicesK().isActive();
		AppLogger.logInfo(TAG, "Engine start ");
		if (result){
			AppLogger.logInfo(TAG, "Engine start success");
		}else{
			AppLogger.logError(TAG, "Failed to start services");
		}
		// started is set even when some service reported inactive, so later calls return true
		// without asking again until stopServices clears it.
		started = true;
		return result;
	}
	
	
	public synchronized boolean startServices2(){
		AppLogger.logInfo(TAG, "Engine start2 success");
		if (started2){
			AppLogger.logInfo(TAG, "Engine start2 mStarted2");
			return true;
		}
        AppLogger.logInfo(TAG, "start2");
		// Same rule for the second group of nine services: every isActive runs, and started2 is
		// set whatever the result.
		boolean result = getServicesR().isActive() & 
		getServicesQ().isActive()& 
		getServicesI().isActive()& 
		getServicesO().isActive()&
		getServicesU().isActive()&
		getServicesW().isActive()&
        getServicesB().isActive()&
				getServicesN().isActive() &
        getServicesL().isActive();
		started2 = true;
		AppLogger.logInfo(TAG, "Engine start2 success");
		return result;
	}

    public synchronized boolean stopServices() {
        // Only started is tested, so if just startServices2 ran, this returns true and leaves
        // started2 set.
        if (!started) {
            return true;
        }

        // Asks all fourteen services to suspend; & again makes every call run, and the result is
        // false if any of them fails.
        boolean result = getServicesK().isSuspended() &
                getServicesI().isSuspended() & getServicesH().isSuspended() &
                getServicesR().isSuspended() & getServicesP().isSuspended() &
                getServicesQ().isSuspended() & getServicesM().isSuspended() &
                getServicesO().isSuspended() & getServicesF().isSuspended() &
                getServicesU().isSuspended() & getServicesW().isSuspended() &
                getServicesB().isSuspended() & getServicesN().isSuspended() &
                getServicesL().isSuspended();
        if (!result) {
            AppLogger.logError(TAG, "Failed to stop services");
        }

        // Nine slots are cleared here; servicesF, U, W, B and C keep their last values, and the
        // next accessor call refills any slot.
        servicesH = null;
        servicesM = null;
        servicesP = null;
        servicesQ = null;
        servicesR = null;
        servicesI = null;
        servicesK = null;
        servicesO = null;
        servicesL = null;

        // Removes every notification posted by the app, but only when the system notification
        // manager is available.
        if (SystemServiceManager.INSTANCE.getNotificationManager() != null)
            SystemServiceManager.INSTANCE.getNotificationManager().cancelAll();

        started = false;
        started2 = false;

        return result;
    }


    public synchronized boolean isStarted() {
		return started;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Prefers the current activity and otherwise uses the application-wide context, so callers get
	 * a Context even when no screen is shown.
	 */
	public Context getContext() {
		if(activity != null) {
			return activity;
		}
		return MainApplication.Companion.getMainContext();
	}

	/**
	 * No null check or creation order here: every accessor fetches the implementation's instance
	 * anew and overwrites its slot.
	 */
	public NotificationService getServicesF() {
		servicesF = DefaultService.getInstance();
		return servicesF;
	}

	

	public PreferencesService getServicesH() {
		servicesH = com.zalrebex.zangi.core.services.impl.SettingsService.getInstance();
		return servicesH;
	}

	public MessageService getServicesK() {
		servicesK = com.zalrebex.zangi.core.services.impl.ChatMessageService.getInstance();
		return servicesK;
	}

    public ConversationService getServicesL() {
        servicesL = MuteService.getInstance();
        return servicesL;
    }

    public RecentService getServicesO() {
		servicesO = com.zalrebex.zangi.core.services.impl.RecentService.getInstance();
		return servicesO;
	}
	
	public ContactService getServicesI() {
        servicesI = com.zalrebex.zangi.core.services.impl.ContactSyncService.getInstance();
		return servicesI;
	}

	public DatabaseService getServicesR() {
		servicesR = com.zalrebex.zangi.core.services.impl.ChatDataService.getInstance();
		return servicesR;
	}

	public ServiceInfo getServicesM() {
		servicesM = com.zalrebex.zangi.core.services.impl.NetworkService.getInstance();
		return servicesM;
	}

	public SignalingService getServicesP() {
		servicesP = com.zalrebex.zangi.core.services.impl.SignalingService.getInstance();
		return servicesP;
	}

	public BadgeService getServicesQ() {
		servicesQ = com.zalrebex.zangi.core.services.impl.SoundEffectsService.getInstance();
		return servicesQ;
	}

	public MediaService getServicesU() {
		servicesU = com.zalrebex.zangi.core.services.impl.CallAudioRouter.getInstance();
		return servicesU;
	}

    public StickerService getServicesW() {
        servicesW = com.zalrebex.zangi.core.services.impl.StickerManager2.getInstance();
        return servicesW;
    }

    /**
     * servicesC and servicesW both come from the same implementation class's getInstance and are
     * reached through two different interfaces.
     */
    public ServiceListener getServicesC() {
        servicesC = com.zalrebex.zangi.core.services.impl.StickerManager2.getInstance();
        return servicesC;
    }

    /**
     * Unlike the other accessors, getServicesN and getServicesD return the instance without
     * caching it in a field.
     */
    public ProfileService getServicesN() {
        return com.zalrebex.zangi.core.services.impl.ProfileManager.getInstance();
    }

    public AccountService getServicesD() {
        return com.zalrebex.zangi.core.services.impl.AuthRequestManager.getInstance();
    }

    public BlockNumberService getServicesB() {
        servicesB = com.zalrebex.zangi.core.services.impl.BlockedNumberManager.getInstance();
        return servicesB;
    }

    /**
     * The crypto manager is a Kotlin-style object reached through its INSTANCE field, not through
     * a cached slot.
     */
    public ICryptManager getCryptManager() {
        return CryptManager.INSTANCE;
    }

    // Setters/getters
	
	public synchronized void setBackgroundMode(boolean backgroundMode) {
		AppLogger.logInfo(TAG, "!!!!!Set Background mode=" + backgroundMode);
		this.backgroundMode = backgroundMode;
		// The signalling hears of it: the registration's background rules, the engine's app state
		// and the check window of a call waiting for the connection.
		getServicesP().setBackgroundMode(backgroundMode);
		getServicesP().setAppState(backgroundMode);
		getServicesP().refreshCheckPhase(backgroundMode);
	}
	
	public boolean isBackgroundMode() {
		return backgroundMode;
	}
	
	private Activity secondaryActivity;

	public Activity getSecondaryActivity() {
		return secondaryActivity;
	}

	public void setSecondaryActivity(Activity secondaryActivity) {
		this.secondaryActivity = secondaryActivity;
	}

    /**
     * Local time minus the NTP receive time; a positive value means the local clock runs ahead.
     */
    public static long getNetworkTimeDelta() {
        return networkTimeDelta;
    }

	
	public static void syncServerTime(long servertime) {
		// Zero or negative server times are ignored and leave the stored delta unchanged.
		if (servertime <= 0) {
			return;
		}
		// keep an already calculated small delta
		if(Math.abs(serverTimeDelta) > 0 && Math.abs(serverTimeDelta) < 200) {
			AppLogger.logInfo(TAG, "server time = " + servertime + ", calculated delta = " + serverTimeDelta);
			return;
		}
		// The stored delta adds a fixed 900 ms to the raw one: with a local time of 10,500 and a
		// server time of 10,000, delta is 500 and serverTimeDelta is 10,500 − 9,100 = 1,400.
		// Because 1,400 is not under 200, the next call recomputes it.
		long correction = 900;
		long delta = System.currentTimeMillis() - servertime;
		serverTimeDelta = System.currentTimeMillis() - (servertime - correction);
		AppLogger.logInfo(TAG, "server time = " + servertime + ", delta = " + delta + ", corrected delta = " + serverTimeDelta);
	}

    public static void syncNetworkTime() {
        // The NTP query runs on the application executor, so this method returns at once and the
        // fields change later, from a worker thread.
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    NTPUDPClient timeClient = new NTPUDPClient();
                    // Waits at most 3000 ms for the UDP reply before getTime throws.
                    timeClient.setDefaultTimeout(3000);
                    // The host comes from the app.ntp.host system property, with a public time
                    // server as the default.
                    InetAddress inetAddress = InetAddress.getByName(System.getProperty("app.ntp.host", "time-a.nist.gov"));
                    TimeInfo timeInfo = timeClient.getTime(inetAddress);
                    // Uses the server's receive timestamp with no round-trip correction: a local
                    // time of 1,000,500 against 1,000,000 gives a delta of 500.
                    long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime();   //server time
                    networkTime = returnTime;
                    networkTimeDelta = System.currentTimeMillis() - returnTime;
                    AppLogger.logInfo(TAG, "network time = " + returnTime + ", delta = " + networkTimeDelta);
                } catch (IOException e) {
                    AppLogger.logError(TAG, e.toString());
                }
            }
        };
        MainApplication.Companion.getExecutor().submit(worker);
    }

    private boolean flag;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean val) {
        flag = val;
    }

    protected StringCallback callback;

    public StringCallback getCallback() {
        return callback;
    }

    public void setCallback(StringCallback callback) {
        this.callback = callback;
    }

    // Accessor names the callers use, each over its slot (getServicesX).

    public PreferencesService getConfigurationService() {
        return getServicesH();
    }

    public DatabaseService getStorageService() {
        return getServicesR();
    }

    public ContactService getContactService() {
        return getServicesI();
    }

    public ProfileService getProfileService() {
        return getServicesN();
    }

    public RecentService getRecentService() {
        return getServicesO();
    }

    public ServiceInfo getNetworkService() {
        return getServicesM();
    }

    /**
     * Returns the same implementation class as getServicesU, but reaches it directly and does not
     * store it in servicesU.
     */
    public com.zalrebex.zangi.core.services.impl.CallAudioRouter getAudioService() {
        return com.zalrebex.zangi.core.services.impl.CallAudioRouter.getInstance();
    }

    public MessageService getMessagingService() {
        return getServicesK();
    }

    public SignalingService getSignallingService() {
        return getServicesP();
    }

    public com.zalrebex.zangi.services.ActivityNavigator getNavigator() {
        return com.zalrebex.zangi.services.navigation.ScreenNavigator.getInstance();
    }

    public com.zalrebex.zangi.services.VoiceMessageService getRecordService() {
        return com.zalrebex.zangi.services.navigation.VoiceMessageManager.getInstance();
    }
}
