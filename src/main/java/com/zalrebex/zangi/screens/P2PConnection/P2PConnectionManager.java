/*
 * Runs a peer-to-peer copy of stored conversations and messages over a WLAN transport, as one
 * shared instance that both sends and receives. startService resets state, builds a payload map
 * from storage and starts a ConnectionManager. The manager's callbacks drive a small text
 * protocol: a "<id>/1" greeting, single-character control codes, one JSON payload, then one JSON
 * object per media message. The sender shows the transfer fragment, sends the payload and, once
 * that transfer completes, streams media messages on a worker thread; the receiver shows the same
 * fragment and writes what arrives into storage. Network callbacks run on background threads and
 * hop to the UI thread through the Activity for most listener and view calls, so setActivity must
 * be called before peer traffic arrives. Progress counters, the transferring flag and the listener
 * fields are shared between these threads.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import android.app.Activity;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.utils.JsonUtils;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import app.connection.Connection;
import app.connection.ConnectionManager;
import app.connection.Endpoint;
import app.transfer.IncomingTransfer;
import app.transfer.Transfer;
import app.p2p.sdk.core.connection.transport.wlan.WlanTransport;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2PConnectionManager {

    /**
     * Single shared instance, created on first use by getInstance.
     */
    private static P2PConnectionManager instance;
    /**
     * Created anew by each startService call and handed to p2pService as its only transport.
     */
    private volatile WlanTransport wlanChannel;
    /**
     * Recreated by startService; stopped by stopService, or when the transfer partner disconnects
     * mid-transfer.
     */
    private volatile ConnectionManager p2pService;
    /**
     * Decodes every incoming transfer; outgoing strings are encoded by toByteBuffer with
     * String.getBytes().
     */
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Host screen used for runOnUiThread, findViewById and fragment transactions. It is cast to
     * AppCompatActivity, so it must be one, and most callbacks dereference it without a null
     * check.
     */
    private Activity activity = null;
    /**
     * Peers whose "<number>/<n>" greeting was accepted. Added on a network thread and removed on
     * the UI thread, and handed out by reference through getConnectedPeers and onPeersUpdated.
     */
    private volatile ArrayList<ConnectedPeer> connectedPeers = new ArrayList<>();
    private PeerListener peerListener;
    private UploadProgressListener uploadListener;
    /**
     * Stored messages with type ordinal 0. They travel inside the JSON payload, while
     * mediaMessages (all other ordinals) are sent one by one after the payload completes.
     */
    private volatile List<ZangiMessage> textMessages;
    private volatile List<ZangiMessage> mediaMessages;
    /**
     * Becomes true once a peer's greeting is accepted; until then "2" codes are ignored. A fresh
     * flag set to false is created on each startService.
     */
    private AtomicBoolean active;
    /**
     * Handshake payload sent to a peer that answers "1". It holds the keys "conversations",
     * "messages" and "messageCount" and is serialized with JsonUtils.mapToJson.
     */
    private Map<String, Object> payload = new HashMap<>();
    /**
     * A fresh fragment per startService, added into data_transfer_container by whichever side
     * starts a transfer.
     */
    private DataTransferFragment transferFragment;
    /**
     * Receiving-side count, raised once per payload text message and once per media message and
     * reported through onDownloadProgress.
     */
    private int progress;
    private MediaReadyListener mediaReadyListener;
    /**
     * Set when a transfer fragment is shown and cleared by stopService. It decides whether
     * incoming JSON is the first payload or a media message, and it gates progress reports, the
     * "finish" code and the disconnect timeout.
     */
    private boolean transferring;
    private TransferProgressListener progressListener;
    public WifiStateListener wifiStateListener;
    private ConnectionTimeoutListener timeoutListener;
    /**
     * Last connection created by the manager; outgoing sends use connections from
     * Endpoint.createConnection instead.
     */
    Connection peerChannel;
    /**
     * Set once a timeout is reported; while it and transferring are both true, sendMediaMessages
     * sends nothing.
     */
    private boolean connectionTimedOut = false;

    static int STARTED_STATE = 1;
    /**
     * State code passed to UploadProgressListener when the sending side opens its transfer screen.
     */
    static int TRANSFER_STATE = 2;

    /**
     * Has no initializer, so it holds the int default 0; notifyTransferAborted reports it when a
     * peer sends "0".
     */
    static int ABORTED_STATE;
    /**
     * Current transfer partner, set on a "1" code or on any JSON message; its disconnection during
     * a transfer stops the service.
     */
    private Endpoint remoteConnection;
    private ServiceStopListener stopListener;
    private ServiceToggleListener serviceToggleListener;

    /**
     * Notified on the UI thread when the peer sends "finish" during a transfer.
     */
    public interface ServiceStopListener{
        void onServiceStop();
    }
    /**
     * Notified when the transfer partner drops mid-transfer or when a greeting cannot be parsed.
     */
    public interface ConnectionTimeoutListener{
        void connectionTimeError();
    }

    public interface PeerListener {

        /**
         * Called for a "2" code once a peer has been accepted, with the number JsonUtils derives
         * from the endpoint.
         */
        void onPeerConnected(Endpoint endpoint, String userNumber);

        /**
         * Called when a greeting carries a number above 1 after the slash.
         */
        void onTransferStopped();

        /**
         * Receives the live connectedPeers list after each addition or removal.
         */
        void onPeersUpdated(ArrayList<ConnectedPeer> connectedEndpoints);
    }

    /**
     * Receives the state codes TRANSFER_STATE and ABORTED_STATE from this class.
     */
    public interface UploadProgressListener {
        void onUploadProgress(int progress);
    }

    /**
     * Fired from the payload transfer's completion callback, on the transport's thread, to start
     * media sending.
     */
    public interface MediaReadyListener {
        void readyForSendingMediaData();
    }

    /**
     * startService registers a listener here that stops the service on any change.
     */
    public interface WifiStateListener {
        void onWifiStateChange(boolean isActive);
    }
    public interface ServiceToggleListener{
        void onServiceToggle(boolean isActive);
    }
    public void setStopListener(ServiceStopListener stopListener) {
        this.stopListener = stopListener;
    }

    private P2PConnectionManager() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static P2PConnectionManager getInstance() {
        P2PConnectionManager localInstance = instance;
        if (localInstance == null)
            instance = localInstance = new P2PConnectionManager();
        return localInstance;
    }

    public void setTimeoutListener(ConnectionTimeoutListener timeoutListener){
        this.timeoutListener = timeoutListener;
    }

    public void setMediaReadyListener(MediaReadyListener listener) {
        mediaReadyListener = listener;
    }

    public void setWifiStateListener(WifiStateListener listener) {
        wifiStateListener = listener;
    }

    public void setUploadListener(UploadProgressListener listener) {
        uploadListener = listener;
    }

    public void setProgressListener(TransferProgressListener listener) {
        progressListener = listener;
    }

    public void setPeerListener(PeerListener listener) {
        peerListener = listener;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public ArrayList<ConnectedPeer> getConnectedPeers() {
        return connectedPeers;
    }

    public int getProgress() {
        return progress;
    }

    public void setActivity(Activity listener) {
        activity = listener;
    }

    /**
     * Resets all transfer state and starts the manager on a new thread. The message lists are
     * created before loadStoredMessages fills them. payload gets its "conversations" entry
     * synchronously here, while "messages" and "messageCount" are added later by the background
     * task. Setup exceptions are only printed.
     */
    public void startService() {
        try {
                // A Wi-Fi state change of either value ends in stopService through restartService.
                setWifiStateListener((isActive) -> {
                    restartService(isActive);
                });
                active = new AtomicBoolean();
                active.set(false);
                textMessages = new ArrayList<>();
                mediaMessages = new ArrayList<>();
                transferFragment = new DataTransferFragment();
                progress = 0;
                transferring = false;

                // Conversations are read from storage on the calling thread and stored in the map
                // already serialized as JSON.
                payload.put("conversations", JsonUtils.conversationsToJson(JsonUtils.toP2PConversations(Engine.getInstance().getStorageService().getConversations())));
                // Cleared in place rather than replaced, so any list handed out earlier through
                // getConnectedPeers is emptied too.
                connectedPeers.clear();
                wlanChannel = new WlanTransport("wlanModule");
                p2pService = new ConnectionManager(Collections.singletonList(wlanChannel), Executors.newSingleThreadExecutor());
                // Reports false when starting; the stop path in stopP2PService reports true.
                if (serviceToggleListener != null) {
                    serviceToggleListener.onServiceToggle(false);
                }
                AppLogger.logInfo("P2PLog", "Starting P2P Service");
                loadStoredMessages();
                // start runs on its own thread, and any Throwable it throws is only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            p2pService.start(new ConnectionManager.EndpointConnectedListener() {
                                @Override
                                public void onEndpointConnected(Endpoint endpoint) {
                                    // Each newly connected endpoint is greeted with "<local
                                    // id>/1". Status false means the completion of this send does
                                    // not start media sending.
                                    sendConnectionData(endpoint, getLocalUserId() + "/1", false);
                                }

                            }, new ConnectionManager.EndpointDisconnectedListener() {
                                @Override
                                public void onEndpointDisconnected(Endpoint endpoint) {
                                    // Peer list and listener are updated on the UI thread, while
                                    // the partner check below runs on the callback thread.
                                    activity.runOnUiThread(() -> {
                                        removeEndpointPeer(endpoint);
                                    });
                                    if(remoteConnection!=null){
                                        try {
                                            // Only the current partner counts. If it drops while a
                                            // transfer is shown and a timeout listener is set, the
                                            // manager is stopped and a timeout is reported.
                                            if(endpoint.getUuid().equals(remoteConnection.getUuid())){
                                                if(timeoutListener!=null&&transferring){
                                                    p2pService.stop();
                                                    AppLogger.logInfo("P2PLog","Stoping Stoping Stoping Stoping Stoping "+p2pService.getConnections().toString());
                                                    activity.runOnUiThread(() -> {
                                                        notifyConnectionTimeout();
                                                    });
                                                }
                                            }
                                        } catch (Exception e) {
                                            AppLogger.logInfo("P2PLog","Peer remove exception");
                                        }
                                    }

                                }
                                // Drops peers whose endpoint UUID matches the disconnected one,
                                // then notifies peerListener, which must be set.
                                private void removeEndpointPeer(Endpoint endpoint) {
                                    for (int i = 0; i < connectedPeers.size(); i++) {
                                        if (connectedPeers.get(i).getEndpoint().getUuid().equals(endpoint.getUuid()))
                                            connectedPeers.remove(i);
                                    }
                                    peerListener.onPeersUpdated(connectedPeers);
                                }

                                // The flag is set only after the listener returns. Once set while
                                // transferring, it keeps sendMediaMessages from sending.
                                private void notifyConnectionTimeout(){
                                    timeoutListener.connectionTimeError();
                                    connectionTimedOut = true;
                                }
                            }, new ConnectionManager.ConnectionCallback() {
                                @Override
                                public void onConnectionCreated(final Endpoint endpoint, Connection connection) {
                                    // Every created connection gets the same transfer listener, so
                                    // all incoming transfers reach the dispatcher below.
                                    peerChannel = connection;
                                    connection.setTransferListener(new Connection.TransferListener() {
                                        @Override
                                        public void onTransfer(Connection connection, IncomingTransfer transfer) {
                                            transfer.setCompleteDataListener(new IncomingTransfer.CompleteDataListener() {
                                                @Override
                                                public void onData(IncomingTransfer incomingTransfer, ByteBuffer data) {
                                                    // The whole transfer is decoded as UTF-8 and
                                                    // dispatched by content. Exact control codes are
                                                    // checked first, then JSON, then "finish", and
                                                    // anything else is treated as a "<number>/<n>"
                                                    // greeting.
                                                    final String incomingData = charset.decode(data).toString();
                                                    AppLogger.logInfo("P2PLog", "Incoming Transfer Handler " + incomingData);
                                                    // "2", "1" and "0" are control codes sent by the peer
                                                    if (incomingData.equals("2")) {
                                                        activity.runOnUiThread(() -> {
                                                            notifyPeerConnected(endpoint);
                                                        });
                                                    } else if (incomingData.equals("1")) {
                                                        // The peer asked for data. It is remembered as the
                                                        // partner, the sending UI is shown, the payload is
                                                        // sent with status true, and the hook that starts
                                                        // media sending is registered.
                                                        remoteConnection = endpoint;
                                                        activity.runOnUiThread(() -> {
                                                            startTransferUi(endpoint);
                                                        });
                                                        sendConnectionData(endpoint, JsonUtils.mapToJson(payload), true);
                                                        // sendHandshake reads mediaReadyListener when the
                                                        // payload transfer completes, not when the send
                                                        // starts, so setting it here takes effect if that
                                                        // transfer has not finished yet.
                                                        setMediaReadyListener(() -> {
                                                            startSendingMessages(endpoint);
                                                        });
                                                    } else if (incomingData.equals("0")) {
                                                        activity.runOnUiThread(() -> {
                                                            notifyTransferAborted();
                                                        });
                                                    } else if (JsonUtils.isJson(incomingData)) {
                                                        //incoming json parsing conversations and messages;
                                                        remoteConnection = endpoint;
                                                        // Wrapped in a one-element array so the lambda can
                                                        // capture it while the else branch still clears the
                                                        // slot.
                                                        final JsonModel[] incomingJson = {JsonUtils.parseJsonModel(incomingData)};
                                                        // The first JSON that arrives while no transfer is
                                                        // shown is the payload map: it opens the receiving
                                                        // UI, and its conversations and text messages are
                                                        // stored on this network thread. Later JSON,
                                                        // arriving once transferring is true, is one media
                                                        // message.
                                                        if(incomingJson[0] !=null && !transferring){
                                                            activity.runOnUiThread(() -> {
                                                                startTransferWithModels(endpoint, incomingJson);
                                                            });
                                                            storeReceivedJson(incomingJson[0]);
                                                        }else {
                                                            incomingJson[0] = null;
                                                            // Counts on top of the payload messages. For
                                                            // example, 10 payload text messages followed by the
                                                            // 3rd media message make progress 13.
                                                            progress++;
                                                            activity.runOnUiThread(() -> {
                                                                reportDownloadProgress();
                                                            });
                                                            storeMessage(JsonUtils.parseMessage(incomingData));
                                                        }

                                                    } else if (incomingData.equals("finish")) {
                                                        if(transferring&&stopListener!=null){
                                                            activity.runOnUiThread(() -> {
                                                                notifyServiceStop();
                                                            });
                                                            AppLogger.logInfo("P2PLog","Reciving Finish");
                                                        }
                                                    } else if (!incomingData.contains(getLocalUserId())) {
                                                        try {
                                                            // For example, "5551234/1" splits into "5551234" and
                                                            // 1, which is not above 1, so the peer is added and
                                                            // the transfer activated; "5551234/2" calls
                                                            // onTransferStopped instead. Text without a slash,
                                                            // or with a non-numeric part after it, throws and is
                                                            // reported as a connection timeout.
                                                            String[] killer = incomingData.split("/");
                                                            if (Integer.parseInt(killer[1]) > Integer.parseInt("1")) {
                                                                activity.runOnUiThread(() -> {
                                                                    notifyTransferStopped();
                                                                });
                                                                return;
                                                            }
                                                            connectedPeers.add(new ConnectedPeer(endpoint, killer[0]));
                                                            activity.runOnUiThread(() -> {
                                                                activateTransfer();
                                                            });
                                                        } catch (Exception e) {
                                                            AppLogger.logInfo("P2PLog", "Number Checking time exception");
                                                            if(activity!=null){
                                                                activity.runOnUiThread(() -> {
                                                                    notifyConnectionTimeout();
                                                                });
                                                            }
                                                        }
                                                    }
                                                }

                                                private void notifyPeerConnected(Endpoint endpoint) {
                                                    if (active.get()) {
                                                        peerListener.onPeerConnected(endpoint, JsonUtils.getEndpointNumber(endpoint));
                                                    }
                                                }

                                                // Sending side: the fragment gets the count of all
                                                // stored messages, is marked as not receiving, the
                                                // two list views are hidden and the fragment is
                                                // added. commitAllowingStateLoss lets the commit go
                                                // through even after the activity has saved its
                                                // state. transferring is set here on the UI thread,
                                                // after the payload send has already started.
                                                private void startTransferUi(Endpoint endpoint) {
                                                    uploadListener.onUploadProgress(TRANSFER_STATE);
                                                    transferFragment.setMessageCount(textMessages.size() + mediaMessages.size());
                                                    transferFragment.setPeerNumber(JsonUtils.getEndpointNumber(endpoint));
                                                    transferFragment.setEndpoint(endpoint);
                                                    transferFragment.setReceiving(false);
                                                    FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                                                    activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                    activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                    transaction.add(R.id.data_transfer_container, transferFragment);
                                                    transaction.commitAllowingStateLoss();
                                                    transferring = true;
                                                }

                                                // Sends on a named worker thread, so the completion
                                                // callback that triggers it returns without waiting
                                                // for the media.
                                                private void startSendingMessages(Endpoint endpoint) {
                                                    new Thread(() -> {
                                                        sendMediaMessages(endpoint);
                                                    }, "Sending Messages Thread").start();
                                                }

                                                // Sends each media message as one JSON transfer over
                                                // a single new connection. Progress is numbered
                                                // after the text messages: with 10 text and 3 media
                                                // messages it reports 11, 12 and 13. It sends
                                                // nothing when a timeout was reported and a transfer
                                                // is still shown.
                                                private void sendMediaMessages(Endpoint endpoint) {
                                                    if(mediaMessages!=null && (!connectionTimedOut || !transferring)) {
                                                        AppLogger.logInfo("P2PLog", "Starting transfer media");
                                                        Connection peerConnection = endpoint.createConnection();
                                                        int lastUploadProgress = 0;
                                                        if(textMessages!=null){
                                                            lastUploadProgress=textMessages.size()+1;
                                                        }
                                                        for (int i = 0; i < mediaMessages.size(); ++i) {
                                                            AppLogger.logInfo("P2PLog", "Now sending media "+mediaMessages.get(i).getMsgType().toString()+" Upload state "+ lastUploadProgress);
                                                            String incomingData = JsonUtils.messageToJson(JsonUtils.toP2PMessage(mediaMessages.get(i)));
                                                            peerConnection.send(toByteBuffer(incomingData));
                                                            // Copied because the lambda may capture only an
                                                            // effectively final value.
                                                            final int finalLastUploadProgress = lastUploadProgress;
                                                            activity.runOnUiThread(() -> {
                                                                reportUploadProgress(finalLastUploadProgress);
                                                            });
                                                            ++lastUploadProgress;
                                                        }
                                                    }
                                                }

                                                // Drops reports once transferring is false;
                                                // progressListener must be set.
                                                private void reportUploadProgress(int progress) {
                                                    if (transferring) {
                                                        progressListener.onUploadProgress(progress);
                                                    }
                                                }

                                                private void notifyTransferAborted() {
                                                    uploadListener.onUploadProgress(ABORTED_STATE);
                                                    AppLogger.logInfo("P2PLog", "Transfer aborted by user");
                                                }

                                                // Receiving side: the expected count comes from the
                                                // payload's messageCount, the same total that
                                                // progress counts toward.
                                                private void startTransferWithModels(Endpoint endpoint, JsonModel[] incomingJson) {
                                                    transferFragment.setPeerNumber(JsonUtils.getEndpointNumber(endpoint));
                                                    transferFragment.setReceiving(true);
                                                    transferFragment.setEndpoint(endpoint);
                                                    transferFragment.setMessageCount(incomingJson[0].getMessageCount());
                                                    FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                                                    activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                    activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                    transaction.add(R.id.data_transfer_container, transferFragment);
                                                    transaction.commitAllowingStateLoss();
                                                    transferring = true;
                                                }

                                                // Unlike reportUploadProgress, this tolerates a
                                                // missing listener and swallows listener exceptions.
                                                private void reportDownloadProgress() {
                                                    try {
                                                        if (progressListener != null&&transferring) {
                                                            progressListener.onDownloadProgress(progress);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                private void notifyServiceStop() {
                                                    stopListener.onServiceStop();
                                                }

                                                private void notifyTransferStopped() {
                                                    peerListener.onTransferStopped();
                                                }

                                                // Sets active so later "2" codes are handled, then
                                                // pushes the updated peer list.
                                                private void activateTransfer() {
                                                    active.set(true);
                                                    peerListener.onPeersUpdated(connectedPeers);
                                                }

                                                // Listener exceptions, including a missing listener,
                                                // are logged, and connectionTimedOut is set only if
                                                // the listener call returns.
                                                private void notifyConnectionTimeout(){
                                                    try {
                                                        timeoutListener.connectionTimeError();
                                                        connectionTimedOut = true;
                                                    }catch (Exception exception){
                                                        AppLogger.logInfo("connectionTimeError interface error",exception.getMessage());
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } catch (Throwable throwable) {
                            AppLogger.logInfo("P2PLog", throwable.getMessage());
                        }
                    }
                }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isActive is ignored: every Wi-Fi change only stops the service.
     */
    private void restartService(boolean isActive) {
        stopService();
    }

    /**
     * Encodes with the platform default charset, which is UTF-8 on Android and matches the UTF-8
     * decoder on the receiving side.
     */
    synchronized ByteBuffer toByteBuffer(String name) {
        return ByteBuffer.wrap(name.getBytes());
    }

    /**
     * Splits all stored messages by type ordinal on an AsyncTask, putting ordinal 0 into
     * textMessages and the rest into mediaMessages.
     */
    private synchronized void loadStoredMessages() {
        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... voids) {
                List<ZangiMessage> allMessages = Engine.getInstance().getStorageService().getAllMessages();
                // Returns null, leaving payload unchanged, if startService has not created the
                // lists.
                if (textMessages != null && mediaMessages != null) {
                    for (int i = 0; i < allMessages.size(); i++) {
                        if (allMessages.get(i).getMsgTypeOrdinal() == 0) {
                            textMessages.add(allMessages.get(i));
                        } else {
                            mediaMessages.add(allMessages.get(i));
                        }
                    }
                    // Only text messages go into the payload; media messages follow separately
                    // after the payload is sent.
                    payload.put("messages", JsonUtils.messagesToJson(textMessages));
                    // Covers both lists, so 10 text and 3 media messages give 13, the total the
                    // receiver shows.
                    payload.put("messageCount", textMessages.size() + mediaMessages.size());
                    // The map is filled in place on the background thread, so payload already
                    // holds these entries; applyPayload then assigns the same map.
                    return payload;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Map<String, Object> objectMap) {
                applyPayload(objectMap);
            }

            protected void applyPayload(Map<String, Object> payloadMap) {
                if (payloadMap != null) {
                    payload = payloadMap;
                }
            }
        }.execute();
    }

    /**
     * Each call sends on a new thread. Status true marks the payload send, whose completion
     * triggers media sending.
     */
    synchronized public void sendConnectionData(final Endpoint endpoint, String data, final boolean status) {
        new Thread(() -> {
            sendHandshake(endpoint, data, status);
        }).start();
    }

    /**
     * Opens a fresh connection per call and sends the string as one transfer. On completion it
     * calls readyForSendingMediaData only when status is true and a hook is set. Failures are
     * logged and not rethrown, so the caller is not told a send failed.
     */
    private void sendHandshake(Endpoint endpoint, String data, boolean status) {
        try {
            Connection endpointConnection = endpoint.createConnection();
            AppLogger.logInfo("P2PLog", "Connection with " + endpoint.getUuid() + " " + endpointConnection.isConnected());
            final Transfer transfer = endpointConnection.send(toByteBuffer(data));
            transfer.setCompletionListener(new Transfer.CompletionListener() {
                @Override
                public void onCompleted(Transfer transfer) {
                    if (mediaReadyListener != null&&status) {
                        mediaReadyListener.readyForSendingMediaData();
                        AppLogger.logInfo("P2PLog", "Complete to sending hashmap");
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.logInfo("P2PLog", "Sending data exception " + e.getMessage());
        }
    }

    /**
     * transferring is cleared at once on the caller's thread, so progress, "finish" and timeout
     * handling stop before the manager is actually stopped on the background thread.
     */
    public void stopService() {
        transferring = false;
        new Thread(() -> {
            stopP2PService();
        }).start();
    }

    /**
     * Success and failure both report true to the toggle listener on the UI thread, and only when
     * an Activity is set.
     */
    private void stopP2PService() {
        try {
            if (p2pService != null) {
                p2pService.stop();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        notifyServiceStopped();
                    });
                }
                AppLogger.logInfo("P2PLog", "Stop P2P Service");
            }
        } catch (Exception e) {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    notifyServiceError();
                });
            }
            e.printStackTrace();
        }
    }
    private void notifyServiceStopped(){
        if(serviceToggleListener!=null){
            serviceToggleListener.onServiceToggle(true);
        }
    }

    private void notifyServiceError(){
        if(serviceToggleListener!=null){
            serviceToggleListener.onServiceToggle(true);
        }
    }

    /**
     * Formats the display name with MediaUtils.formatDigitsKeepZeros. The result builds the
     * greeting and filters out incoming text that contains it.
     */
    synchronized private String getLocalUserId() {
        String userId;
        userId = MediaUtils.formatDigitsKeepZeros(PhoneUtils.getDisplayNameOrDefault(""));
        return userId;
    }

    /**
     * Writes the payload's conversations and text messages to storage under the instance lock, on
     * the network thread. Nothing here catches exceptions, so a non-numeric delivery or seen
     * value, or a null from, propagates to the transfer callback.
     */
    public void storeReceivedJson(JsonModel incomingJson) {
        synchronized (this) {
            if (incomingJson.getConversations() != null) {
                for (ConversationP2P c : incomingJson.getConversations()) {
                    // Conversations without a uid are skipped.
                    if(c.getUid()==null){
                        continue;
                    }
                    // The conversation is fetched by uid, used without a null check, and
                    // overwritten with the sender's name and uid.
                    Conversation conversation = Engine.getInstance().getStorageService().getConversationByJid(c.getUid());
                    conversation.setDisplayName(c.getName());
                    conversation.setConversationJid(c.getUid());

                    // Name and status start as the conversation name; status is later overwritten
                    // with the uid.
                    ZangiGroup group = new ZangiGroup();
                    group.setFiledName(c.getName());
                    group.setFiledStatus(c.getName());
                    group.setFiledId(conversation.getGroupId());

                    // Each parsed member joins as a plain MEMBER tied to the group's uid and id.
                    List<String> members = JsonUtils.parseMembers(c.getMembers());
                    for (int i = 0; i < members.size(); i++) {
                        ChatMember member = new ChatMember(members.get(i), MemberRole.MEMBER);
                        member.setGroupUid(c.getUid());
                        member.setGroupId(group.getFiledId());
                        group.addMember(member);
                    }
                    group.setFiledUid(c.getUid());
                    group.setFiledStatus(c.getUid());
                    conversation.setZangiGroup(group);

                    // The group is saved before the conversation that references it.
                    Engine.getInstance().getStorageService().saveGroup(group);
                    Engine.getInstance().getStorageService().saveConversation(conversation);

                }
            }
            if (incomingJson.getMessages() != null) {
                for (int i = 0; i < incomingJson.getMessages().size(); i++) {
                    ZangiMessageP2P message = incomingJson.getMessages().get(i);
                    ZangiMessage stored = new ZangiMessage();
                    if (message.getDelivery()!= null) {
                        stored.setDelivered(Integer.parseInt(message.getDelivery()) == 1);
                    }
                    stored.setFileSize(message.getFileSize());
                    // A from value with a slash is split: "123/456" gives from and to "123" and
                    // chat "456". Otherwise chat is used for all three, falling back to from when
                    // chat is missing.
                    if (message.getFrom().contains("/")) {
                        stored.setFrom(message.getFrom().split("/")[0]);
                        stored.setTo(message.getFrom().split("/")[0]);
                        stored.setChat(message.getFrom().split("/")[1]);
                    } else {
                        stored.setFrom(message.getChat() == null ? message.getFrom() : message.getChat());
                        stored.setTo(message.getChat() == null ? message.getFrom() : message.getChat());
                        stored.setChat(message.getChat() == null ? message.getFrom() : message.getChat());
                    }
                    // Counted before the save, so progress includes a message even if saving it
                    // fails afterwards.
                    progress++;
                    activity.runOnUiThread(() -> {
                        notifyUploadProgress();
                    });
                    stored.setIncoming(message.getIsRecived() == 1);
                    stored.setMsg(message.getMsg());
                    stored.setMsgId(message.getMsgId());
                    stored.setMsgType(message.getMsgType());
                    // seen must be numeric; "1" marks the message as seen.
                    stored.setSeen(Integer.parseInt(message.getSeen()) == 1);
                    stored.setTime(message.getTime());
                    if (!stored.isIncoming()) {
                        // Outgoing messages get status 3 when delivery is "1", and 2 otherwise.
                        stored.setStatus(message.getDelivery() != null && Integer.parseInt(message.getDelivery()) == 1 ? 3 : 2);
                    }
                    // A placeholder info record with -1 fields is saved and linked before the
                    // message itself is saved.
                    ZangiMessageInfo info = new ZangiMessageInfo();
                    info.setHasSmile(-1);
                    info.setHasLink(-1);
                    info.setMsgId(stored.getMsgId());
                    info.setlWidth(-1);
                    info.setWidth(-1);
                    Engine.getInstance().getStorageService().saveMessageInfoObject(info);
                    stored.setZangiMessageInfo(info);
                    AppLogger.logInfo("P2PLog", "Storing zangi message " + message.toString());
                    Engine.getInstance().getStorageService().saveIncomingMessage(stored);
                }
            }
        }
    }

    /**
     * Reports the receive count through onDownloadProgress while a transfer is shown; listener
     * errors are logged.
     */
    private void notifyUploadProgress() {
        try {
            if (progressListener != null&&transferring) {
                progressListener.onDownloadProgress(progress);
            }
        } catch (Exception e) {
            AppLogger.logInfo("P2PLog", "Exception uploadDownloadListener" + e.getMessage());
        }
    }

    /**
     * Stores one media-phase message. Null input is ignored, and any exception is logged, so a bad
     * message is dropped without stopping the transfer. Unlike storeReceivedJson, chat always
     * comes from chat or from, even when from contains a slash.
     */
    private synchronized void storeMessage(ZangiMessageP2P message) {
        if (message == null) return;
        try {
            ZangiMessage stored = new ZangiMessage();
            stored.setChat(message.getChat() == null ? message.getFrom() : message.getChat());
            if (message.getDelivery() != null) {
                stored.setDelivered(Integer.parseInt(message.getDelivery()) == 1);
            }
            stored.setFileSize(message.getFileSize());
            if (message.getFrom().contains("/")) {
                stored.setFrom(message.getFrom().split("/")[0]);
                stored.setTo(message.getFrom().split("/")[0]);
            } else {
                stored.setFrom(message.getChat() == null ? message.getFrom() : message.getChat());
                stored.setTo(message.getChat() == null ? message.getFrom() : message.getChat());
            }
            stored.setIncoming(message.getIsRecived() == 1);
            stored.setMsg(message.getMsg());
            stored.setMsgId(message.getMsgId());
            // IMAGE and VOICE (any case) keep no msgInfo text. VOICE turns msgInfo into byte data,
            // using PhoneUtils.createEmptyBytes when it is shorter than 2 bytes; other types copy
            // msgInfo as is.
            if (message.getMsgType().equalsIgnoreCase("IMAGE") || message.getMsgType().equalsIgnoreCase("VOICE")) {
                if (message.getMsgType().equalsIgnoreCase("VOICE")) {
                    if (message.getMsgInfo().getBytes().length < 2) {
                        stored.setByteData(PhoneUtils.createEmptyBytes());
                    } else {
                        stored.setByteData(PhoneUtils.parseJsonBytes(message.getMsgInfo()));
                    }
                }
            } else {
                stored.setMsgInfo(message.getMsgInfo());
            }
            stored.setMsgType(message.getMsgType());
            stored.setSeen(Integer.parseInt(message.getSeen()) == 1);
            stored.setTime(message.getTime());

            // For type ordinals 1, 6 and 4, the bytes in data are restored through
            // JsonUtils.restoreMediaFile, which returns the message to store. Both branches make
            // the same call, so direction does not change the result.
            if (stored.isIncoming() && (stored.getMsgTypeOrdinal() == 1 || stored.getMsgTypeOrdinal() == 6 || stored.getMsgTypeOrdinal() == 4)) {
                stored = JsonUtils.restoreMediaFile(message.getData(), message.getMsgId(), stored.getMsgTypeOrdinal(), stored);
            } else if (!stored.isIncoming() && (stored.getMsgTypeOrdinal() == 1 || stored.getMsgTypeOrdinal() == 6 || stored.getMsgTypeOrdinal() == 4)) {
                stored = JsonUtils.restoreMediaFile(message.getData(), message.getMsgId(), stored.getMsgTypeOrdinal(), stored);
            }
            if (!stored.isIncoming()) {
                stored.setStatus(message.getDelivery() != null && Integer.parseInt(message.getDelivery()) == 1 ? 3 : 2);
            }
            // Ordinal 3 messages also get an updateMessage queued on the application executor. It
            // runs apart from the save below, so the two may finish in either order.
            if(stored.getMsgTypeOrdinal()==3){
                final ZangiMessage messageToUpdate = stored;
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        Engine.getInstance().getStorageService().updateMessage(messageToUpdate);
                    }
                };
                MainApplication.Companion.getExecutor().execute(runnable);
            }
            ZangiMessageInfo info = new ZangiMessageInfo();
            info.setHasSmile(-1);
            info.setHasLink(-1);
            info.setMsgId(stored.getMsgId());
            info.setlWidth(-1);
            info.setWidth(-1);
            Engine.getInstance().getStorageService().saveMessageInfoObject(info);
            stored.setZangiMessageInfo(info);
            AppLogger.logInfo("P2PLog", "Storing zangi message " + message.toString());
            Engine.getInstance().getStorageService().saveIncomingMessage(stored);
        } catch (Exception e) {
            AppLogger.logInfo("P2PLog", "Storing time crash " + e.getMessage());
        }

    }
}
