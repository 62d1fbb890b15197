// Stand-in for the station's now playing servers (socket, Manx XML, Unique XML, UCB JSON), MusicBrainz releases and Amazon cover images.
package com.daldedor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class NowPlayingEndpoints {
    /** Every playlist cycles from this instant (2024-01-01 00:00 UTC). */
    private static final long EPOCH = 1704067200000L;
    private static final long KEEP_ALIVE = 20000;
    private static final File FOLDER = new File(StationServer.DATA, "nowplaying");
    private static final String COVER_PREFIX = "https://ecx.images-amazon.com/images/P/";
    private static final Map<String, String> FORMATS = Map.of("piratefm-plymouth.xml", "manx_xml",
            "acmegold-north.xml", "unique", "acmegold-south.json", "ubc_audiomatch");

    /** A playlist line: seconds|title|artist|album|MusicBrainz release id|ASIN|show. */
    private record Track(int intSeconds, String strTitle, String strArtist, String strAlbum, String strReleaseID, String strASIN, String strShow) {
        String coverURL() {
            return strASIN.isEmpty() ? "" : COVER_PREFIX + strASIN + "._SL500_SS100_.jpg";
        }
    }

    /** The track on air and when it started. */
    private record Slot(Track objTrack, long intStart) {
        long end() {
            return intStart + objTrack.intSeconds * 1000L;
        }
    }

    static void register(HttpsServer objServer) {
        objServer.createContext("/nowplaying/", NowPlayingEndpoints::nowPlaying);
        objServer.createContext("/ws/2/release/", NowPlayingEndpoints::release);
        objServer.createContext("/images/P/", NowPlayingEndpoints::cover);
    }

    /** The socket server on 127.0.0.1:8100; if the port is taken (another class loader's server), does nothing. */
    static void startSocketServer() {
        ServerSocket objServerSocket;
        try {
            objServerSocket = new ServerSocket(8100, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return;
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket objSocket = objServerSocket.accept();
                    daemon(() -> serve(objSocket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable objRunnable) {
        Thread objThread = new Thread(objRunnable, "nowplaying-socket");
        objThread.setDaemon(true);
        objThread.start();
    }

    /** The feed's playlist in stubs/data/nowplaying/<feed>.txt, or null if there is none. */
    private static List<Track> playlist(String strFeed) throws IOException {
        File objFile = new File(FOLDER, strFeed + ".txt");
        if (strFeed.isEmpty() || strFeed.contains("/") || strFeed.contains("\\") || !objFile.isFile()) return null;
        List<Track> arrTracks = new ArrayList<>();
        for (String strLine : Files.readAllLines(objFile.toPath(), StandardCharsets.UTF_8)) {
            if (strLine.isBlank() || strLine.startsWith("#")) continue;
            String[] arrFields = Arrays.copyOf(strLine.split("\\|", -1), 7);
            for (int intField = 0; intField < 7; intField++) arrFields[intField] = arrFields[intField] == null ? "" : arrFields[intField].trim();
            arrTracks.add(new Track(Integer.parseInt(arrFields[0]), arrFields[1], arrFields[2], arrFields[3], arrFields[4], arrFields[5], arrFields[6]));
        }
        return arrTracks;
    }

    /** The first track in any playlist that matches. */
    private static Track find(Predicate<Track> objTest) throws IOException {
        File[] arrFiles = FOLDER.listFiles((objDir, strName) -> strName.endsWith(".txt"));
        for (File objFile : arrFiles == null ? new File[0] : arrFiles) {
            for (Track objTrack : playlist(objFile.getName().replaceAll("\\.txt$", ""))) {
                if (objTest.test(objTrack)) return objTrack;
            }
        }
        return null;
    }

    /** The slot holding the time, the playlist repeating from EPOCH; null for an empty playlist. */
    private static Slot slotAt(List<Track> arrTracks, long intNow) {
        long intCycle = 0;
        for (Track objTrack : arrTracks) intCycle += objTrack.intSeconds * 1000L;
        if (intCycle <= 0) return null;
        long intStart = intNow - Math.floorMod(intNow - EPOCH, intCycle);
        for (Track objTrack : arrTracks) {
            Slot objSlot = new Slot(objTrack, intStart);
            if (intNow < objSlot.end()) return objSlot;
            intStart = objSlot.end();
        }
        return null;
    }

    private static int id(String strKey) {
        return strKey.hashCode() & 0x7fffffff;
    }

    private static String date(String strPattern, TimeZone objZone, long intTime) {
        SimpleDateFormat objFormat = new SimpleDateFormat(strPattern, Locale.UK);
        objFormat.setTimeZone(objZone);
        return objFormat.format(new Date(intTime));
    }

    /** A JSON object from a map whose values are strings, numbers or maps. */
    @SuppressWarnings("unchecked")
    private static String json(Map<String, ?> mapObject) {
        StringBuilder objJSON = new StringBuilder("{");
        for (Map.Entry<String, ?> objEntry : mapObject.entrySet()) {
            if (objJSON.length() > 1) objJSON.append(',');
            Object objValue = objEntry.getValue();
            objJSON.append(StationServer.quote(objEntry.getKey())).append(':').append(objValue instanceof Map ? json((Map<String, ?>) objValue)
                    : objValue instanceof Number ? objValue.toString() : StationServer.quote(objValue.toString()));
        }
        return objJSON.append('}').toString();
    }

    private static String xml(String strValue) {
        return strValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The Manx XML, Unique XML or UCB JSON answer for the track on air now. */
    private static void nowPlaying(HttpExchange objExchange) throws IOException {
        String strName = objExchange.getRequestURI().getPath().substring("/nowplaying/".length());
        String strFormat = FORMATS.get(strName);
        List<Track> arrTracks = strFormat == null ? null : playlist(strName.substring(0, strName.lastIndexOf('.')));
        if (arrTracks == null) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        Slot objSlot = slotAt(arrTracks, System.currentTimeMillis());
        Track objTrack = objSlot == null ? null : objSlot.objTrack;
        String strXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        switch (strFormat) {
            case "manx_xml" -> StationServer.send(objExchange, 200, "application/xml", strXML + (objTrack == null ? "<nowplaying/>"
                    : "<nowplaying><programme>" + xml(objTrack.strShow) + "</programme><nowartist>" + xml(objTrack.strArtist)
                    + "</nowartist><nowsong>" + xml(objTrack.strTitle) + "</nowsong></nowplaying>"));
            case "unique" -> StationServer.send(objExchange, 200, "application/xml", strXML + (objTrack == null ? "<playout/>"
                    : "<playout><playoutItem time=\"" + date("yyyy-MM-dd'T'HH:mm:ssZ", TimeZone.getTimeZone("UTC"), objSlot.intStart)
                    + "\" duration=\"" + String.format("%d:%02d:%02d", objTrack.intSeconds / 3600, objTrack.intSeconds / 60 % 60, objTrack.intSeconds % 60)
                    + "\" title=\"" + xml(objTrack.strTitle) + "\" artist=\"" + xml(objTrack.strArtist) + "\" album=\"" + xml(objTrack.strAlbum) + "\"/></playout>"));
            default -> StationServer.send(objExchange, 200, "application/json; charset=ISO-8859-1", (objTrack == null ? "{\"No Current Track\"}"
                    : json(Map.of("id", id(objTrack.strArtist + "|" + objTrack.strTitle), "title", objTrack.strTitle, "duration", objTrack.intSeconds,
                    "artwork", objTrack.coverURL(), "artist", Map.of("id", id(objTrack.strArtist), "name", objTrack.strArtist))))
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** A MusicBrainz release with its ASIN, for release ids in the playlists. */
    private static void release(HttpExchange objExchange) throws IOException {
        String strID = objExchange.getRequestURI().getPath().substring("/ws/2/release/".length());
        Track objTrack = strID.isEmpty() ? null : find(objItem -> objItem.strReleaseID.equalsIgnoreCase(strID));
        if (objTrack == null) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        // A MusicBrainz release answer carries more, such as status, date and country; this one
        // has only the id, the title and any ASIN.
        StationServer.send(objExchange, 200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\"><release id=\"" + xml(objTrack.strReleaseID) + "\"><title>" + xml(objTrack.strAlbum)
                + "</title>" + (objTrack.strASIN.isEmpty() ? "" : "<asin>" + xml(objTrack.strASIN) + "</asin>") + "</release></metadata>");
    }

    /** A 100 px square JPEG sleeve drawn from the ASIN, for ASINs in the playlists. */
    private static void cover(HttpExchange objExchange) throws IOException {
        String strFile = objExchange.getRequestURI().getPath().substring("/images/P/".length());
        String strASIN = strFile.split("\\.")[0];
        if (!strFile.endsWith(".jpg") || strASIN.isEmpty() || find(objItem -> objItem.strASIN.equals(strASIN)) == null) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        // Amazon serves the actual cover at the size the URL suffix asks for; this ignores the
        // suffix and always draws a 100 px square coloured from the ASIN's hash.
        BufferedImage objImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D objGraphics = objImage.createGraphics();
        int intHash = strASIN.hashCode();
        objGraphics.setColor(new Color(intHash & 0xffffff));
        objGraphics.fillRect(0, 0, 100, 100);
        objGraphics.setColor(new Color(~intHash & 0xffffff));
        objGraphics.fillOval(15, 15, 70, 70);
        objGraphics.setColor(Color.BLACK);
        objGraphics.fillOval(45, 45, 10, 10);
        objGraphics.dispose();
        ByteArrayOutputStream objBytes = new ByteArrayOutputStream();
        ImageIO.write(objImage, "jpg", objBytes);
        StationServer.send(objExchange, 200, "image/jpeg", objBytes.toByteArray());
    }

    /** One socket client: its first line names the feed; each later line subscribes it to another feed, confirmed on the same socket. */
    private static void serve(Socket objSocket) {
        try (objSocket) {
            BufferedReader objIn = new BufferedReader(new InputStreamReader(objSocket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter objOut = new PrintWriter(new OutputStreamWriter(objSocket.getOutputStream(), StandardCharsets.UTF_8), true);
            String strFeed = objIn.readLine();
            if (strFeed == null || playlist(strFeed.trim()) == null) return;
            Map<String, Long> mapFeeds = new ConcurrentHashMap<>();
            mapFeeds.put(strFeed.trim(), -1L);
            daemon(() -> {
                try {
                    push(objSocket, objOut, strFeed.trim(), mapFeeds);
                } catch (IOException ignored) {
                }
            });
            String strLine;
            while ((strLine = objIn.readLine()) != null) {
                String strWanted = strLine.trim();
                if (strWanted.isEmpty() || playlist(strWanted) == null) continue;
                synchronized (objOut) {
                    objOut.println(json(Map.of("type", "confirmation", "feed", strWanted)));
                }
                mapFeeds.putIfAbsent(strWanted, -1L);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Sends the client's feed's track at once and at each change, a "subscription" line at each change of a feed it
     * subscribed to, and a keep-alive after 20 s without a line, until the socket closes.
     */
    private static void push(Socket objSocket, PrintWriter objOut, String strOwnFeed, Map<String, Long> mapFeeds) throws IOException {
        long intLastWrite = System.currentTimeMillis();
        while (!objSocket.isClosed()) {
            long intNow = System.currentTimeMillis();
            long intWake = intLastWrite + KEEP_ALIVE;
            synchronized (objOut) {
                for (Map.Entry<String, Long> objFeed : mapFeeds.entrySet()) {
                    List<Track> arrTracks = playlist(objFeed.getKey());
                    Slot objSlot = arrTracks == null ? null : slotAt(arrTracks, intNow);
                    if (objSlot == null) continue;
                    intWake = Math.min(intWake, objSlot.end());
                    if (objSlot.intStart == objFeed.getValue()) continue;
                    objFeed.setValue(objSlot.intStart);
                    intLastWrite = intNow;
                    Track objTrack = objSlot.objTrack;
                    String strStart = date("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), objSlot.intStart);
                    Map<String, Object> mapArtist = Map.of("id", id(objTrack.strArtist), "name", objTrack.strArtist);
                    Map<String, Object> mapTrack = Map.of("id", id(objTrack.strArtist + "|" + objTrack.strTitle), "title", objTrack.strTitle,
                            "startTime", strStart, "artist", mapArtist, "release", Map.of("id", id(objTrack.strArtist + "|" + objTrack.strAlbum),
                                    "title", objTrack.strAlbum, "musicbrainzID", objTrack.strReleaseID, "artist", mapArtist));
                    boolean blnOwn = objFeed.getKey().equals(strOwnFeed);
                    objOut.println(json(Map.of("type", blnOwn ? "nowplaying" : "subscription", "feed", objFeed.getKey(),
                            "lastUpdated", date("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), intNow),
                            "startTime", strStart, "track", mapTrack, "show", Map.of("id", id(objTrack.strShow), "title", objTrack.strShow))));
                }
                if (intNow - intLastWrite >= KEEP_ALIVE) {
                    intLastWrite = intNow;
                    intWake = intNow + KEEP_ALIVE;
                    objOut.println(json(Map.of("type", "keep-alive")));
                }
                if (objOut.checkError()) return;
            }
            try {
                Thread.sleep(Math.max(50, Math.min(intWake, 1000 + System.currentTimeMillis()) - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
