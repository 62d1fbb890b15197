// Stand-in for the station's servers (www.acmeradio.example and the other hosts in stubs/hosts): HTTPS on 127.0.0.1:443.
package com.daldedor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {
    /** The server's data: stubs/data. */
    public static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");
    private static HttpsServer objServer;

    /** Starts the server once per JVM; a second call (or another class loader's) finds the port taken and returns. */
    public static synchronized void start() throws Exception {
        if (objServer != null) return;
        char[] arrPassword = "stubpass".toCharArray();
        KeyStore objKeyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream objIn = new FileInputStream(new File(DATA.getParentFile(), "server.p12"))) {
            objKeyStore.load(objIn, arrPassword);
        }
        KeyManagerFactory objKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        objKMF.init(objKeyStore, arrPassword);
        SSLContext objSSL = SSLContext.getInstance("TLS");
        objSSL.init(objKMF.getKeyManagers(), null, null);
        HttpsServer objNew;
        try {
            objNew = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            return;
        }
        objNew.setHttpsConfigurator(new HttpsConfigurator(objSSL));
        objNew.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread objThread = new Thread(r, "station-server");
            objThread.setDaemon(true);
            return objThread;
        }));
        StationEndpoints.register(objNew);
        NowPlayingEndpoints.register(objNew);
        NowPlayingEndpoints.startSocketServer();
        objNew.start();
        objServer = objNew;
    }

    public static void send(HttpExchange objExchange, int intStatus, String strContentType, byte[] arrBody) throws IOException {
        if (strContentType != null) objExchange.getResponseHeaders().set("Content-Type", strContentType);
        boolean blnBody = arrBody != null && arrBody.length > 0 && intStatus != 304 && !"HEAD".equals(objExchange.getRequestMethod());
        objExchange.sendResponseHeaders(intStatus, blnBody ? arrBody.length : -1);
        if (blnBody) {
            try (OutputStream objOut = objExchange.getResponseBody()) {
                objOut.write(arrBody);
            }
        }
        objExchange.close();
    }

    public static void send(HttpExchange objExchange, int intStatus, String strContentType, String strBody) throws IOException {
        send(objExchange, intStatus, strContentType, strBody.getBytes(StandardCharsets.UTF_8));
    }

    /** The text as a JSON string. */
    static String quote(String strValue) {
        StringBuilder objQuoted = new StringBuilder("\"");
        for (char chrValue : strValue.toCharArray()) {
            if (chrValue == '"' || chrValue == '\\') objQuoted.append('\\').append(chrValue);
            else if (chrValue < 0x20) objQuoted.append(String.format("\\u%04x", (int) chrValue));
            else objQuoted.append(chrValue);
        }
        return objQuoted.append('"').toString();
    }

    /** The query string's (or a form body's) parameters. */
    public static Map<String, String> parameters(String strQuery) {
        Map<String, String> mapReturn = new HashMap<>();
        if (strQuery == null) return mapReturn;
        for (String strPair : strQuery.split("&")) {
            int intEquals = strPair.indexOf('=');
            if (intEquals > 0) {
                mapReturn.put(URLDecoder.decode(strPair.substring(0, intEquals), StandardCharsets.UTF_8),
                        URLDecoder.decode(strPair.substring(intEquals + 1), StandardCharsets.UTF_8));
            }
        }
        return mapReturn;
    }
}
