/*
 * Relays "now playing" track details from remote sources to bound client Messengers. A client
 * sends a parcelled NowPlaying source; the first client for a source starts one worker thread for
 * it. Depending on the source type, that thread either keeps a socket open and reads JSON lines,
 * or polls an HTTP URL for XML or JSON on a timer. Workers push results through the
 * sendMessageToClient overloads, which send them to every Messenger registered for that source and
 * cache the last item so late joiners get it at once. Workers loop only while their source still
 * has clients, so unregistering the last client for a source, or destroying the service, winds its
 * worker down.
 */
package com.daldedor.radioapp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The only binder handed out is the Messenger's, so all client traffic arrives as Message objects
 * handled by IncomingHandler, and all replies go back through the clients' replyTo Messengers.
 */
public class UKRDRadioNowPlayingService extends Service {

    /**
     * Wraps IncomingHandler; onBind returns its binder, so every bound client talks to this one
     * handler and its shared maps.
     */
    private Messenger objServiceMessenger;
    private static final String TAG_NAME = "NowPlayingService";
    /**
     * One worker per source, added by the setup methods and interrupted and removed by
     * stopNowPlayingThread.
     */
    private HashMap<NowPlaying, Thread> arrThreads = new HashMap<>();
    /**
     * Socket currently used by each socket-server source. SocketThread writes it on every connect
     * attempt. The handler reads it to tell a new client the feed is already connected, and
     * SubscribeAsync reads it to write commands. Other source types never get an entry.
     */
    private HashMap<NowPlaying, Socket> arrSockets = new HashMap<>();
    /**
     * Registered clients per source. A key being present with a non-empty list is what keeps that
     * source's worker looping, and every fan-out reads its recipients from here.
     */
    private HashMap<NowPlaying, ArrayList<Messenger>> arrClientMessengersPerNowPlaying = new HashMap<>();
    /**
     * Last item of type TYPE_NOW_PLAYING sent for each source, replayed to a client that joins a
     * source that is already running.
     */
    private HashMap<NowPlaying, NowPlayingItem> arrLastNowPlayingItemPerNowPlaying = new HashMap<>();

    /**
     * The Messenger is built in the constructor so it already exists when onBind asks for its
     * binder.
     */
    public UKRDRadioNowPlayingService() {
        super();

        // A Handler built without a Looper uses the Looper of the thread running this constructor,
        // so incoming client messages are handled on that thread.
        objServiceMessenger = new Messenger(new IncomingHandler(this));
    }

    /**
     * Codes from 1001 to 1004 are requests from clients, codes from 1101 to 1104 are notifications
     * to clients, and codes from 1200 to 1207 report errors to clients.
     */
    public static final int MESSAGE_IN_REGISTER_CLIENT = 1001;
    public static final int MESSAGE_IN_UNREGISTER_CLIENT = 1002;
    public static final int MESSAGE_IN_NOW_PLAYING_OBJECT = 1003;
    public static final int MESSAGE_IN_SUBSCRIBE = 1004;
    public static final int MESSAGE_OUT_CLIENT_REGISTERED = 1101;
    public static final int MESSAGE_OUT_NOWPLAYING_CHANGED = 1102;
    public static final int MESSAGE_OUT_SUBSCRIPTION_UPDATE = 1103;
    public static final int MESSAGE_OUT_SOCKET_SERVER_CONNECTED = 1104;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS = 1200;
    public static final int MESSAGE_OUT_ERROR_SOCKET_IO_ERROR = 1201;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT = 1202;
    public static final int MESSAGE_OUT_ERROR_RESPONSE_REQUIRED_PROPERTY_MISSING = 1203;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL = 1204;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML = 1205;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML = 1206;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE = 1207;

    /**
     * Milliseconds (10000 ms = 10 s). Used as the wait after a failed poll and as the default poll
     * interval of the Unique and UCB loops.
     */
    public static final int SLEEP_AFTER_XML_ERROR = 10000;

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG_NAME, "onDestroy()");

        // Unregistering with no specific client empties every list, which stops each running
        // source and makes every worker loop see that its source is gone.
        unregisterClients();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the service alive;
     * once the service is collected, incoming messages are ignored.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<UKRDRadioNowPlayingService> objUKRDRadioNowPlayingServiceWeakReference;

        IncomingHandler(UKRDRadioNowPlayingService service) {
            objUKRDRadioNowPlayingServiceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final UKRDRadioNowPlayingService service = objUKRDRadioNowPlayingServiceWeakReference.get();

            if (service == null) {
                return;
            }

            // Declared once because both the NOW_PLAYING_OBJECT case and the SUBSCRIBE case
            // unparcel a source into it.
            NowPlaying objNowPlaying = null;

            switch (msg.what) {
                case MESSAGE_IN_REGISTER_CLIENT:
                    Log.d(TAG_NAME, "Incoming: MESSAGE_IN_REGISTER_CLIENT");
                    // Registration only acknowledges the client. Its replyTo is not stored here,
                    // and it receives nothing until it also sends a source with
                    // MESSAGE_IN_NOW_PLAYING_OBJECT.
                    service.sendMessageToClient(msg.replyTo, MESSAGE_OUT_CLIENT_REGISTERED);
                    break;
                case MESSAGE_IN_UNREGISTER_CLIENT:
                    Log.d(TAG_NAME, "Incoming: MESSAGE_IN_UNREGISTER_CLIENT");
                    // Removes this messenger from every source's list; any source left with no
                    // clients is stopped.
                    service.unregisterClient(msg.replyTo);
                    break;
                case MESSAGE_IN_NOW_PLAYING_OBJECT:
                    Log.d(TAG_NAME, "Incoming: MESSAGE_IN_NOW_PLAYING_OBJECT");

                    // The Bundle needs the app's class loader to rebuild the parcelled NowPlaying;
                    // without it, unparcelling the app class can fail.
                    msg.getData().setClassLoader(NowPlaying.class.getClassLoader());
                    objNowPlaying = msg.getData().getParcelable("currentNowPlayingItem");

                    // A message with no source is treated like a plain registration: the client is
                    // acknowledged and no worker is started.
                    if (objNowPlaying == null) {
                        service.sendMessageToClient(msg.replyTo, MESSAGE_OUT_CLIENT_REGISTERED);
                        break;
                    }

                    // The client list is stored before setup starts the worker because the
                    // worker's loop checks for a non-empty list on its first pass. In the other
                    // order, the thread could find no clients and exit at once.
                    if (!service.arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) {
                        ArrayList<Messenger> newMessengersPerNowPlaying = new ArrayList<>();
                        newMessengersPerNowPlaying.add(msg.replyTo);
                        service.arrClientMessengersPerNowPlaying.put(objNowPlaying, newMessengersPerNowPlaying);
                        service.setup(objNowPlaying);
                    } else if (!service.arrClientMessengersPerNowPlaying.get(objNowPlaying).contains(msg.replyTo)) {
                        service.arrClientMessengersPerNowPlaying.get(objNowPlaying).add(msg.replyTo);

                        //Check if our socket is already opened, if so, send socket server connected message to the new client only.
                        if ((objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_SOCKETSERVER)
                                && (service.arrSockets.containsKey(objNowPlaying)) && (service.arrSockets.get(objNowPlaying).isConnected()))) {
                            service.sendMessageToClient(msg.replyTo, MESSAGE_OUT_SOCKET_SERVER_CONNECTED);
                        }

                        // Replays the cached item to the new client only, using the same Bundle
                        // keys as the broadcast overload, so clients read both in the same way.
                        if (service.arrLastNowPlayingItemPerNowPlaying.containsKey(objNowPlaying)) {
                            Message objMessage = Message.obtain(null, MESSAGE_OUT_NOWPLAYING_CHANGED);
                            objMessage.getData().putParcelable("currentNowPlayingItem", service.arrLastNowPlayingItemPerNowPlaying.get(objNowPlaying));
                            objMessage.getData().putParcelable("nowPlayingItemSource", objNowPlaying);
                            try {
                                msg.replyTo.send(objMessage);
                            } catch (RemoteException e) {
                                Log.e(TAG_NAME, " => Error: Unable to send to " + msg.replyTo.toString() + ": " + e.toString());
                            }
                        }
                    }

                    break;
                case MESSAGE_IN_SUBSCRIBE:
                    Log.d(TAG_NAME, "Incoming: MESSAGE_IN_SUBSCRIBE");

                    msg.getData().setClassLoader(NowPlaying.class.getClassLoader());
                    objNowPlaying = msg.getData().getParcelable("currentNowPlayingItem");

                    // A subscribe request without a source is dropped and gets no reply.
                    if (objNowPlaying == null) {
                        break;
                    }

                    // The command may be null; it is passed on unchanged and written to the socket
                    // as is.
                    String strSubscriptionCommand = msg.getData().getString("socketServerSubscriptionCommand");
                    // Writing to the socket can block, so subscribe hands the write to a
                    // background task instead of doing it on the handler's thread.
                    service.subscribe(objNowPlaying, strSubscriptionCommand);

                    break;
                default:
                    // Unknown codes go to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Picks the worker by strType, compared ignoring case. Manx and Rhema XML share ManxThread. A
     * type that matches none starts no worker, although its client list stays registered.
     */
    private void setup(@NotNull NowPlaying objNowPlaying) {
        if (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_SOCKETSERVER)) {
            setupSocketServer(objNowPlaying);
        } else if (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_UNIQUE)) {
            setupUnique(objNowPlaying);
        } else if ((objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_MANX_XML)) || (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_RHEMA_XML))) {
            setupManx(objNowPlaying);
        } else if (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_UCB_AUDIOMATCH)) {
            setupUCBAudioMatch(objNowPlaying);
        }
    }

    /**
     * Mirrors setup. Every type has its thread interrupted, and socket-server sources also get
     * their socket closed.
     */
    private void stop(@NotNull NowPlaying objNowPlaying) {
        if (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_SOCKETSERVER)) {
            stopSocketServer(objNowPlaying);
        } else if (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_UNIQUE)) {
            stopUnique(objNowPlaying);
        } else if ((objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_MANX_XML)) || (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_RHEMA_XML))) {
            stopManx(objNowPlaying);
        } else if (objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_UCB_AUDIOMATCH)) {
            stopUCBAudioMatch(objNowPlaying);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG_NAME, "onBind()");
        return objServiceMessenger.getBinder();
    }

    /**
     * The thread is stored before it starts so that stopNowPlayingThread can always find it, even
     * if the thread ends quickly.
     */
    private void setupSocketServer(@NotNull NowPlaying objNowPlaying) {
        Log.d(TAG_NAME, "setupSocketServer()");
        arrThreads.put(objNowPlaying, new Thread(new SocketThread(objNowPlaying)));

        arrThreads.get(objNowPlaying).start();
    }

    private void stopSocketServer(@NotNull NowPlaying objNowPlaying) {
        // The interrupt alone does not end a blocking socket read. Closing the socket below is
        // what makes readLine throw, and that ends the inner read loop. The outer loop then ends
        // once the source's client list is gone.
        stopNowPlayingThread(objNowPlaying);
        if (arrSockets.containsKey(objNowPlaying)) {
            // Skips closing a null entry or a socket that never connected; the entry is removed in
            // either case.
            if ((arrSockets.get(objNowPlaying) != null) && (arrSockets.get(objNowPlaying).isConnected())) {
                try {
                    arrSockets.get(objNowPlaying).close();
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Error closing socket");
                    e.printStackTrace();
                }
            }

            arrSockets.remove(objNowPlaying);
        }
    }

    /**
     * The interrupt only cuts short a Thread.sleep. The worker loops swallow InterruptedException
     * and end only when they see their client list gone.
     */
    private void stopNowPlayingThread(@NotNull NowPlaying objNowPlaying) {
        try {
            if (arrThreads.containsKey(objNowPlaying)) {
                if (arrThreads.get(objNowPlaying) != null) {
                    arrThreads.get(objNowPlaying).interrupt();
                }

                // The entry is removed even when the stored thread is null, so setup can add a
                // fresh one later.
                arrThreads.remove(objNowPlaying);
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception interrupting socket thread");
            e.printStackTrace();
        }
    }

    private void setupManx(@NotNull NowPlaying objNowPlaying) {
        Log.d(TAG_NAME, "setupManx()");
        // The same runner serves both Manx and Rhema XML sources.
        arrThreads.put(objNowPlaying, new Thread(new ManxThread(objNowPlaying)));

        arrThreads.get(objNowPlaying).start();
    }

    private void stopManx(@NotNull NowPlaying objNowPlaying) {
        stopNowPlayingThread(objNowPlaying);
    }

    private void setupUnique(@NotNull NowPlaying objNowPlaying) {
        Log.d(TAG_NAME, "setupUnique()");
        arrThreads.put(objNowPlaying, new Thread(new UniqueThread(objNowPlaying)));

        arrThreads.get(objNowPlaying).start();
    }

    private void stopUnique(@NotNull NowPlaying objNowPlaying) {
        stopNowPlayingThread(objNowPlaying);
    }

    private void setupUCBAudioMatch(@NotNull NowPlaying objNowPlaying) {
        Log.d(TAG_NAME, "setupUCBAudioMatch()");
        arrThreads.put(objNowPlaying, new Thread(new UCBAudioMatchThread(objNowPlaying)));

        arrThreads.get(objNowPlaying).start();
    }

    private void stopUCBAudioMatch(@NotNull NowPlaying objNowPlaying) {
        stopNowPlayingThread(objNowPlaying);
    }

    /**
     * Resolves the host once, then repeatedly connects, sends the feed name and reads JSON lines
     * until the connection ends, with a growing back-off between attempts.
     */
    private class SocketThread implements Runnable {
        NowPlaying objNowPlaying;

        SocketThread(@NotNull NowPlaying objNowPlaying) {
            this.objNowPlaying = objNowPlaying;
        }

        public void run() {
            InetAddress objHost;
            try {
                // A failed lookup sends the host name with the error and returns at once, skipping
                // the stopSelf at the end of run.
                objHost = InetAddress.getByName(objNowPlaying.strHost);
            } catch (UnknownHostException e) {
                sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS, objNowPlaying.strHost);
                return;
            }

            try {
                int intConnectErrors = 0;
                // Reconnects for as long as at least one client is registered for this source.
                while ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying))
                        && (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null)
                        && (arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0)) {
                    Socket objCurrentSocket = null;
                    try {
                        // The Socket constructor connects and blocks; a refused or unreachable
                        // host throws IOException, which is caught after the try block below.
                        objCurrentSocket = new Socket(objHost, objNowPlaying.intPort);
                        // Replaces any entry from an earlier attempt, so the handler and
                        // SubscribeAsync always look at the latest socket.
                        arrSockets.put(objNowPlaying, objCurrentSocket);

                        if (objCurrentSocket.isConnected()) {
                            // A successful connect resets the back-off. When this connection later
                            // drops, the count becomes 1, so the reconnect comes after only 500
                            // ms.
                            intConnectErrors = 0;

                            // Auto-flush makes println send at once. The first line the server
                            // receives is this source's feed name.
                            PrintWriter objOutput = new PrintWriter(objCurrentSocket.getOutputStream(), true);
                            objOutput.println(objNowPlaying.strSocketServerFeedName);

                            sendMessageToClient(objNowPlaying, MESSAGE_OUT_SOCKET_SERVER_CONNECTED);

                            BufferedReader objInput = new BufferedReader(new InputStreamReader(objCurrentSocket.getInputStream()));
                            String strLine = "";

                            // Reads until readLine returns null because the server closed the
                            // stream, or until a read error sets strLine to null.
                            while ((objCurrentSocket.isConnected()) && (!objCurrentSocket.isClosed()) && (strLine != null)) {
                                try {
                                    strLine = objInput.readLine();
                                    if (strLine != null) {
                                        try {
                                            // Each line must be one complete JSON object.
                                            JSONObject objJson = new JSONObject(strLine);

                                            // optString gives "" when there is no type, so such a
                                            // line falls into the default branch and is treated as
                                            // a track update.
                                            String strType = objJson.optString("type");
                                            switch (strType) {
                                                case "subscription":
                                                    sendMessageToClient(objNowPlaying, objJson);
                                                    break;
                                                case "confirmation":
                                                    // Confirmations reach clients only when the app's
                                                    // handleSocketServerSubscribedEvents resource is
                                                    // true; otherwise they are dropped.
                                                    if (getResources().getBoolean(R.bool.handleSocketServerSubscribedEvents)) {
                                                        sendMessageToClient(objNowPlaying, objJson);
                                                    }
                                                    break;
                                                default:
                                                    // Anything other than a keep-alive is a now playing update
                                                    if (!strType.equals("keep-alive")) {
                                                        // Built as a socket-server item. The overload called
                                                        // next forwards and caches it only if its intType is
                                                        // TYPE_NOW_PLAYING.
                                                        NowPlayingItem objNowPlayingItem = new NowPlayingItem(objJson, NowPlaying.TYPE_SOCKETSERVER);
                                                        sendMessageToClient(objNowPlaying, objNowPlayingItem);
                                                    }
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG_NAME, "Unable to convert response into JSON object");
                                            // A bad line does not end the connection: clients are
                                            // told and reading goes on with the next line.
                                            sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT);
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG_NAME, "Error reading from socket: " + e.toString());
                                    sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Reading");
                                    if (objCurrentSocket.isConnected()) {
                                        objCurrentSocket.close();
                                    }
                                    // Forces the read loop to end so the outer loop can reconnect.
                                    strLine = null;
                                }
                            }

                            // Closes the socket after the server ends the stream.
                            if (objCurrentSocket.isConnected() && strLine == null) {
                                objCurrentSocket.close();
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG_NAME, "Error connecting to socket");
                        e.printStackTrace();
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Connecting");
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Error performing socket operations");
                        e.printStackTrace();
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Connecting");
                    } finally {
                        // Closes the socket on every path out of the attempt, including the error
                        // paths.
                        if ((objCurrentSocket != null) && (!objCurrentSocket.isClosed())) {
                            try {
                                objCurrentSocket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    // Counts every attempt since the last successful connect. Trace: failure 1
                    // waits 500 ms, failures 2 to 9 wait 5 s each, and failure 10 waits 120 s and
                    // resets the count, so the cycle starts again.
                    intConnectErrors++;
                    try {
                        if (intConnectErrors <= 1) {
                            Thread.sleep(500);
                        } else if (intConnectErrors < 10) {
                            Thread.sleep(5000);
                        } else {
                            Thread.sleep(120000);
                            intConnectErrors = 0;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception thrown in Socket thread: " + e.toString());
                e.printStackTrace();
            }

            // Reached when no clients remain or an unexpected exception escapes. stopSelf asks the
            // service to stop, but a bound service keeps running while clients are still bound.
            stopSelf();
        }
    }

    /**
     * Polls one XML URL and expects exactly one nowplaying element. The wait between polls is
     * tuned by whether the track title changed.
     */
    private class ManxThread implements Runnable {
        NowPlaying objNowPlaying;

        ManxThread(@NotNull NowPlaying objNowPlaying) {
            this.objNowPlaying = objNowPlaying;
        }

        public void run() {
            URL objURL;
            try {
                // The URL is parsed once. A malformed URL is reported and the thread ends.
                objURL = new URL(objNowPlaying.strURL);
            } catch (MalformedURLException e) {
                Log.e(TAG_NAME, "Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
                sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
                return;
            }

            try {
                // intUpdate is in seconds; for example, 15 gives 15000 ms.
                int intCurrentWaitPeriod = objNowPlaying.intUpdate * 1000;
                String strLastTitle = "";
                while ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying))
                        && (arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0)) {
                    // Recomputed on every pass, so the two-minute or error wait set in one pass
                    // lasts only until the next poll.
                    intCurrentWaitPeriod = objNowPlaying.intUpdate * 1000;
                    // Errors fall back to the fixed error wait period
                    int intSleepPeriod = SLEEP_AFTER_XML_ERROR;
                    HttpURLConnection objHTTPURLConnection = null;
                    try {
                        objHTTPURLConnection = (HttpURLConnection) objURL.openConnection();
                        objHTTPURLConnection.setConnectTimeout(5000);
                        objHTTPURLConnection.connect();

                        DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();
                        // Parses straight from the response stream, so a slow body blocks this
                        // thread until parsing finishes.
                        Document objNowPlayingXML = objDocumentBuilder.parse(new InputSource(objHTTPURLConnection.getInputStream()));

                        NodeList objNowPlayingNodeList = objNowPlayingXML.getElementsByTagName("nowplaying");

                        // Zero matching elements, or more than one, are treated like an error and
                        // get the 10 s wait.
                        if (objNowPlayingNodeList.getLength() == 1) {
                            NowPlayingItem objNowPlayingItem = new NowPlayingItem(objNowPlayingNodeList);

                            Log.d(TAG_NAME, "Retrieved ok, " + objNowPlayingItem.objTrack.strTitle + " - " + objNowPlayingItem.objTrack.objArtist.strName);
                            // Sent on every successful parse, before the wait is chosen, whether
                            // or not the title changed.
                            sendMessageToClient(objNowPlaying, objNowPlayingItem);

                            // Wait choice: an empty title waits 10 s, a first pass or the same
                            // title waits intUpdate, and a new title waits 120 s. Trace with
                            // intUpdate 15 and titles A, A, B, B: 15 s, 15 s, 120 s, 15 s.
                            if (!objNowPlayingItem.objTrack.strTitle.isEmpty()) {
                                if (objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strLastTitle) || (strLastTitle.isEmpty())) {
                                    Log.d(TAG_NAME, "Same track as last time (or first pass), sleeping for " + objNowPlaying.intUpdate + "s...");
                                } else {
                                    Log.d(TAG_NAME, "Different track found from last time, sleeping for 2 minutes...");
                                    intCurrentWaitPeriod = 120 * 1000;
                                }
                                // Titles are compared ignoring case, so a change only in letter
                                // case does not count as a new track.
                                strLastTitle = objNowPlayingItem.objTrack.strTitle;
                            } else {
                                Log.d(TAG_NAME, "No info in XML tags, sleeping for " + (SLEEP_AFTER_XML_ERROR / 1000) + "s...");
                                intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                            }

                        } else {
                            Log.d(TAG_NAME, "<nowplaying> tag not found, sleeping for " + (SLEEP_AFTER_XML_ERROR / 1000) + "s...");
                            intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                        }

                        // Only reached without an exception; on any caught error the sleep stays
                        // at SLEEP_AFTER_XML_ERROR.
                        intSleepPeriod = intCurrentWaitPeriod;
                    } catch (org.w3c.dom.DOMException e) {
                        Log.e(TAG_NAME, "DOM exception loading now playing XML: " + e.code);
                        e.printStackTrace();
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
                    } catch (org.xml.sax.SAXParseException e) {
                        Log.d(TAG_NAME, "Now playing XML file 404'd, sleeping for " + (SLEEP_AFTER_XML_ERROR / 1000) + "s...");
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Unknown exception loading now playing XML, sleeping for " + (SLEEP_AFTER_XML_ERROR / 1000) + "s...");
                        e.printStackTrace();
                        // Any other failure, including connection errors, is reported to clients,
                        // and the loop waits 10 s before the next poll.
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
                    } finally {
                        if (objHTTPURLConnection != null) {
                            // The connection is closed every pass; the next poll opens a new one.
                            objHTTPURLConnection.disconnect();
                        }
                    }

                    try {
                        Thread.sleep(intSleepPeriod);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception thrown in Manx thread: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls a JSON URL. It times the next poll to 30 s before the current track should end,
     * falling back to 10 s.
     */
    private class UCBAudioMatchThread implements Runnable {
        NowPlaying objNowPlaying;

        UCBAudioMatchThread(@NotNull NowPlaying objNowPlaying) {
            this.objNowPlaying = objNowPlaying;
        }

        public void run() {
            URL objURL;
            try {
                objURL = new URL(objNowPlaying.strURL);
            } catch (MalformedURLException e) {
                Log.e(TAG_NAME, "Error resolving NowPlaying JSON url: " + objNowPlaying.strURL);
                // The JSON URL reuses the XML URL error code, so clients cannot tell the two cases
                // apart from the code alone.
                sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
                return;
            }

            try {
                int intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                String strLastTitle = "";
                while ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying))
                        && (arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0)) {
                    // Each pass starts from the 10 s default, and only a newly detected track
                    // lengthens it.
                    intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                    HttpURLConnection objHTTPURLConnection = null;
                    try {
                        objHTTPURLConnection = (HttpURLConnection) objURL.openConnection();
                        objHTTPURLConnection.setConnectTimeout(5000);
                        objHTTPURLConnection.connect();

                        InputStream objIS = objHTTPURLConnection.getInputStream();

                        String json = "";
                        try {
                            // Reads the whole body as ISO-8859-1, line by line, putting back a
                            // newline after each line. If reading fails, json stays "" and the
                            // empty default item is sent.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(objIS, "iso-8859-1"), 8);
                            StringBuilder sb = new StringBuilder();

                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            objIS.close();
                            json = sb.toString();
                        } catch (Exception e) {
                            Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
                        }

                        // Starts from an empty item. It is sent unchanged when the body is empty,
                        // is the no-track marker, or fails to parse.
                        NowPlayingItem objNowPlayingItem = new NowPlayingItem();
                        // The no-track marker is compared after trimming and ignoring case.
                        if ((json.length() > 0) && (!json.trim().equalsIgnoreCase("{\"No Current Track\"}"))) {
                            try {
                                JSONObject jObj = new JSONObject(json);
                                objNowPlayingItem = new NowPlayingItem(jObj, NowPlaying.TYPE_UCB_AUDIOMATCH);

                                // For a new title after the first pass, the duration (in seconds,
                                // given the ×1000) sets the wait. Trace: duration 200 gives (200 −
                                // 30) × 1000 = 170000 ms; a duration of 30 or less gives 10 s. The
                                // first pass only records the title, and an unchanged title keeps
                                // 10 s.
                                if ((!strLastTitle.isEmpty()) && (!objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strLastTitle))) {
                                    if (objNowPlayingItem.objTrack.intDuration > 30) {
                                        intCurrentWaitPeriod = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;
                                    } else {
                                        intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                                    }
                                    strLastTitle = objNowPlayingItem.objTrack.strTitle;
                                } else if (strLastTitle.isEmpty()) {
                                    strLastTitle = objNowPlayingItem.objTrack.strTitle;
                                } else {
                                    intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                                }

                            } catch (JSONException e) {
                                // Parse failures keep the 10 s wait and still send the default
                                // item below.
                                Log.e("JSONException", "Error: " + e.toString());
                                intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                            }
                        }

                        // Sent on every pass that gets this far. The overload forwards the item
                        // only if its intType is TYPE_NOW_PLAYING.
                        sendMessageToClient(objNowPlaying, objNowPlayingItem);
                    } catch (org.w3c.dom.DOMException e) {
                        Log.e(TAG_NAME, "DOM exception loading advert XML: " + e.code);
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Unknown exception loading advert XML");
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
                    } finally {
                        if (objHTTPURLConnection != null) {
                            objHTTPURLConnection.disconnect();
                        }
                    }

                    try {
                        Thread.sleep(intCurrentWaitPeriod);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception thrown in UBC thread: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls an XML URL whose single playoutItem element carries the track details as attributes.
     * It uses the same timing rule as the UCB loop.
     */
    private class UniqueThread implements Runnable {
        NowPlaying objNowPlaying;

        UniqueThread(@NotNull NowPlaying objNowPlaying) {
            this.objNowPlaying = objNowPlaying;
        }

        public void run() {
            URL objURL;
            try {
                objURL = new URL(objNowPlaying.strURL);
            } catch (MalformedURLException e) {
                Log.e(TAG_NAME, "Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
                sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
                return;
            }

            try {
                int intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                String strLastTitle = "";
                while ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying))
                        && (arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0)) {
                    intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                    HttpURLConnection objHTTPURLConnection = null;
                    try {
                        objHTTPURLConnection = (HttpURLConnection) objURL.openConnection();
                        objHTTPURLConnection.setConnectTimeout(5000);
                        objHTTPURLConnection.connect();

                        DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();
                        Document objNowPlayingXML = objDocumentBuilder.parse(new InputSource(objHTTPURLConnection.getInputStream()));

                        NodeList objPlayoutItemNodeList = objNowPlayingXML.getElementsByTagName("playoutItem");

                        NowPlayingItem objNowPlayingItem = new NowPlayingItem();
                        // Zero playoutItem elements, or more than one, keep the 10 s wait and send
                        // the empty default item.
                        if (objPlayoutItemNodeList.getLength() == 1) {
                            NamedNodeMap objNamedNodeMap = objPlayoutItemNodeList.item(0).getAttributes();
                            // The item is built from the element's attributes, not from its child
                            // text.
                            objNowPlayingItem = new NowPlayingItem(objNamedNodeMap);

                            // Trace: first pass records title A and waits 10 s. A new title B with
                            // duration 240 waits (240 − 30) × 1000 = 210000 ms. B again waits 10
                            // s.
                            if ((!strLastTitle.isEmpty()) && (!objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strLastTitle))) {
                                if (objNowPlayingItem.objTrack.intDuration > 30) {
                                    intCurrentWaitPeriod = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;
                                } else {
                                    intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                                }
                                strLastTitle = objNowPlayingItem.objTrack.strTitle;
                            } else if (strLastTitle.isEmpty()) {
                                strLastTitle = objNowPlayingItem.objTrack.strTitle;
                            } else {
                                intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                            }
                        } else {
                            intCurrentWaitPeriod = SLEEP_AFTER_XML_ERROR;
                        }

                        sendMessageToClient(objNowPlaying, objNowPlayingItem);
                    } catch (org.w3c.dom.DOMException e) {
                        Log.e(TAG_NAME, "DOM exception loading advert XML: " + e.code);
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Unknown exception loading advert XML");
                        sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
                    } finally {
                        if (objHTTPURLConnection != null) {
                            objHTTPURLConnection.disconnect();
                        }
                    }

                    try {
                        Thread.sleep(intCurrentWaitPeriod);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception thrown in Unique thread: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one code to every client of a source with the string carried in Message.obj. A fresh
     * Message is obtained for each client.
     */
    private void sendMessageToClient(@NotNull NowPlaying objNowPlaying, int intMessage, String strData) {
        Log.d(TAG_NAME, "sendMessageToClient(<NowPlaying>, " + intMessage + ", " + strData + ")");
        // A source with no client list sends nothing and raises no error.
        if ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) && (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null)) {
            try {
                for (Messenger objMessenger : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
                    // A failed send to one client is logged and the loop goes on to the rest; the
                    // outer catch ends the whole broadcast on any other exception.
                    try {
                        Message objMessage = Message.obtain(null, intMessage, strData);
                        objMessenger.send(objMessage);
                        Log.d(TAG_NAME, " => Sent to " + objMessenger.toString());
                    } catch (RemoteException e) {
                        Log.e(TAG_NAME, "Error: Unable to send message [" + intMessage + " and string] to client");
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception thrown sending message to client: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one code, with no payload, to each client of a source by delegating to the
     * single-messenger overload.
     */
    private void sendMessageToClient(@NotNull NowPlaying objNowPlaying, int intMessage) {
        Log.d(TAG_NAME, "sendMessageToClient(" + objNowPlaying.toString() + ", " + intMessage + ")");
        if ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) && (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null)) {
            try {
                for (Messenger objMessenger : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
                    sendMessageToClient(objMessenger, intMessage);
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exeption thrown sending message to client: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a bare code to one client. The handler uses it to answer a replyTo, and the broadcast
     * overload calls it once per client.
     */
    private void sendMessageToClient(@NotNull Messenger objMessenger, int intMessage) {
        Log.d(TAG_NAME, "sendMessageToClient(" + objMessenger.toString() + ", " + intMessage + ")");
        try {
            Message objMessage = Message.obtain(null, intMessage);
            objMessenger.send(objMessage);
        } catch (RemoteException e) {
            Log.e(TAG_NAME, "Error: Unable to send message [" + intMessage + "] to client");
            e.printStackTrace();
        }
    }

    /**
     * Forwards subscription and confirmation events from the socket feed. The JSON is sent as text
     * under socketServerSubscriptionUpdate, so clients must parse it again.
     */
    private void sendMessageToClient(@NotNull NowPlaying objNowPlaying, JSONObject objJSON) {
        Log.d(TAG_NAME, "Sending subscription JSON: " + objJSON.toString());

        if ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) && (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null)) {
            try {
                for (Messenger objMessenger : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
                    Message objMessage = Message.obtain(null, MESSAGE_OUT_SUBSCRIPTION_UPDATE);
                    objMessage.getData().putString("socketServerSubscriptionUpdate", objJSON.toString());

                    try {
                        objMessenger.send(objMessage);
                        Log.d(TAG_NAME, " => Sent to " + objMessenger.toString());
                    } catch (RemoteException e) {
                        Log.e(TAG_NAME, " => Error: Unable to send to " + objMessenger.toString() + ": " + e.toString());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_NAME, "Exception thrown sending message to client: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * The log branch only affects the log text. Items whose intType is not TYPE_NOW_PLAYING are
     * dropped without caching or sending.
     */
    private void sendMessageToClient(@NotNull NowPlaying objNowPlaying, @NotNull NowPlayingItem objNowPlayingItem) {
        if ((objNowPlaying.strSocketServerFeedName != null) && (!objNowPlaying.strSocketServerFeedName.isEmpty())
                && (objNowPlayingItem.objTrack != null) && (objNowPlayingItem.objTrack.strTitle != null)) {
            Log.d(TAG_NAME, "sendMessageToClient(" + objNowPlaying.strSocketServerFeedName + ", " + objNowPlayingItem.objTrack.strTitle + ")");
        } else {
            Log.d(TAG_NAME, "sendMessageToClient(" + objNowPlaying.toString() + ", " + objNowPlayingItem.toString() + ")");
        }

        if (objNowPlayingItem.intType == NowPlayingItem.TYPE_NOW_PLAYING) {
            // Cached before the broadcast, even when no client list exists, so a later joiner gets
            // the newest item.
            arrLastNowPlayingItemPerNowPlaying.put(objNowPlaying, objNowPlayingItem);

            if ((arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) && (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null)) {
                try {
                    for (Messenger objMessenger : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
                        // Each client gets its own Message holding both the item and its source,
                        // so a client listening to several sources can tell them apart.
                        Message objMessage = Message.obtain(null, MESSAGE_OUT_NOWPLAYING_CHANGED);
                        objMessage.getData().putParcelable("currentNowPlayingItem", objNowPlayingItem);
                        objMessage.getData().putParcelable("nowPlayingItemSource", objNowPlaying);

                        try {
                            objMessenger.send(objMessage);
                            Log.d(TAG_NAME, " => Sent to " + objMessenger.toString());
                        } catch (RemoteException e) {
                            Log.e(TAG_NAME, " => Error: Unable to send to " + objMessenger.toString() + ": " + e.toString());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Exception thrown sending message to client: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passing null makes unregisterClient empty every list.
     */
    private void unregisterClients() {
        unregisterClient(null);
    }

    /**
     * Empty sources are collected during the iteration and stopped and removed only after it
     * finishes, because removing map entries directly while the iterator is live would break the
     * iteration.
     */
    private void unregisterClient(Messenger objMessenger) {
        ArrayList<NowPlaying> nowPlayingToRemoveMessengers = new ArrayList<>();

        Iterator<Map.Entry<NowPlaying, ArrayList<Messenger>>> it = arrClientMessengersPerNowPlaying.entrySet().iterator();

        int intLoop;
        while (it.hasNext()) {
            Map.Entry<NowPlaying, ArrayList<Messenger>> pairs = it.next();
            if (objMessenger == null) {
                pairs.getValue().clear();
            } else {
                // Removes one occurrence; registration never adds a messenger twice to the same
                // source.
                if (pairs.getValue().contains(objMessenger)) {
                    pairs.getValue().remove(objMessenger);
                }
            }

            // Also catches sources whose lists were already empty before this call.
            if (pairs.getValue().isEmpty()) {
                nowPlayingToRemoveMessengers.add(pairs.getKey());
            }
        }

        for (intLoop = 0; intLoop < nowPlayingToRemoveMessengers.size(); intLoop++) {
            // Stops the worker first, then removes the list. Removing the list is what ends the
            // polling loops' conditions.
            stop(nowPlayingToRemoveMessengers.get(intLoop));
            arrClientMessengersPerNowPlaying.remove(nowPlayingToRemoveMessengers.get(intLoop));
        }
    }

    private void subscribe(@NotNull NowPlaying objNowPlaying, String strSubscriptionCommand) {
        // Fire and forget: the outcome reaches clients only as an error message on failure, or as
        // later feed events.
        new SubscribeAsync(this, objNowPlaying, strSubscriptionCommand).execute();
    }

    /**
     * Holds the service weakly so a pending task does not keep a destroyed service alive.
     */
    private static class SubscribeAsync extends AsyncTask<Void, Void, Void> {
        private final WeakReference<UKRDRadioNowPlayingService> objParent;
        private NowPlaying objNowPlaying;
        private String strSubscriptionCommand;

        SubscribeAsync(@NotNull UKRDRadioNowPlayingService objParent , @NotNull NowPlaying objNowPlaying, String strSubscriptionCommand) {
            this.objParent = new WeakReference<>(objParent);
            this.objNowPlaying = objNowPlaying;
            this.strSubscriptionCommand = strSubscriptionCommand;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Get a reference to the parent object, if it still exists.
            UKRDRadioNowPlayingService service = objParent.get();
            // The service is already gone, so there is nothing to write to.
            if (service == null) {
                return null;
            }

            Socket objSocket = null;
            // Only SocketThread stores sockets, so a subscribe for any other source type always
            // ends in MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE.
            if (service.arrSockets.containsKey(objNowPlaying)) {
                objSocket = service.arrSockets.get(objNowPlaying);
            }
            if ((objSocket != null) && (objSocket.isConnected())) {
                try {
                    Log.d(TAG_NAME, "Sending subscription request to socket server: " + strSubscriptionCommand);
                    // A new auto-flushing writer over the shared output stream sends the command
                    // as one line right away.
                    PrintWriter objOutput = new PrintWriter(objSocket.getOutputStream(), true);
                    objOutput.println(strSubscriptionCommand);
                    // PrintWriter keeps write errors to itself, so ask for them
                    if (objOutput.checkError()) {
                        throw new IOException("Unable to write to the socket server");
                    }
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Error sending subscription request to socket server");
                    e.printStackTrace();

                    // The failure is broadcast to every client of the source, not just to the one
                    // that asked.
                    service.sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE);
                }
            } else {
                Log.d(TAG_NAME, "No socket to send subscription command to");

                service.sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
