// Stand-in for the station's servers: the endpoints, each answering from the request and the data in stubs/data.
package com.daldedor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StationEndpoints {
    private static final String HOST = "https://www.acmeradio.example";
    private static final ZoneId LONDON = ZoneId.of("Europe/London");
    private static final String REDEEM = "/vp/shop/product-codes/client/redeem/";
    /** Voucher codes redeemed during this run, with the time of redeeming in seconds. */
    private static final Map<String, Long> mapRedeemed = new ConcurrentHashMap<>();

    private interface Handler {
        void handle(HttpExchange objExchange) throws Exception;
    }

    static void register(HttpsServer objServer) {
        objServer.createContext("/resources/", StationEndpoints::resources);
        objServer.createContext("/rss/", wrap(StationEndpoints::rss));
        objServer.createContext("/streams/", wrap(StationEndpoints::audio));
        objServer.createContext("/ondemand/", wrap(StationEndpoints::audio));
        objServer.createContext("/epg/", wrap(StationEndpoints::epg));
        objServer.createContext("/carousel/", wrap(objExchange -> file(objExchange, "carousel", "application/xml")));
        objServer.createContext("/images/", wrap(objExchange -> file(objExchange, "images", "image/png")));
        objServer.createContext("/api/postcode/", wrap(StationEndpoints::postcode));
        objServer.createContext("/", wrap(StationEndpoints::pages));
    }

    private static HttpHandler wrap(Handler objHandler) {
        return objExchange -> {
            try {
                objHandler.handle(objExchange);
            } catch (Exception e) {
                StationServer.send(objExchange, 500, "text/plain", e.toString());
            }
        };
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat objFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
        objFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return objFormat;
    }

    /** The station lists by name, with Last-Modified, a 304 when the copy asked about is not older, and 404 for names it lacks. */
    private static void resources(HttpExchange objExchange) throws IOException {
        String strName = objExchange.getRequestURI().getPath().substring("/resources/".length());
        File objFile = new File(new File(StationServer.DATA, "resources"), strName);
        if (strName.contains("/") || !objFile.isFile()) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        SimpleDateFormat objFormat = httpDateFormat();
        long intModified = objFile.lastModified() / 1000 * 1000;
        objExchange.getResponseHeaders().set("Date", objFormat.format(new Date()));
        objExchange.getResponseHeaders().set("Last-Modified", objFormat.format(new Date(intModified)));
        String strSince = objExchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (strSince != null && objFormat.parse(strSince).getTime() >= intModified) {
                StationServer.send(objExchange, 304, null, (byte[]) null);
                return;
            }
        } catch (java.text.ParseException ignored) {
        }
        StationServer.send(objExchange, 200, "application/xml", Files.readAllBytes(objFile.toPath()));
    }

    /** The data file for the request path below its context, e.g. /images/piratefm/logo.png is images/piratefm/logo.png; null if missing. */
    private static File dataFile(HttpExchange objExchange, String strDir) throws IOException {
        String strPath = objExchange.getRequestURI().getPath();
        File objBase = new File(StationServer.DATA, strDir).getCanonicalFile();
        File objFile = new File(objBase, strPath.substring(strDir.length() + 2)).getCanonicalFile();
        return objFile.isFile() && objFile.getPath().startsWith(objBase.getPath() + File.separator) ? objFile : null;
    }

    private static void file(HttpExchange objExchange, String strDir, String strType) throws IOException {
        File objFile = dataFile(objExchange, strDir);
        if (objFile == null) StationServer.send(objExchange, 404, "text/plain", "Not found");
        else StationServer.send(objExchange, 200, strType, Files.readAllBytes(objFile.toPath()));
    }

    /** A feed with #DATE# (today) and #DATE-n# filled in RFC 822 form, cut to the first count items when asked. */
    private static void rss(HttpExchange objExchange) throws IOException {
        File objFile = dataFile(objExchange, "rss");
        if (objFile == null) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        LocalDate dtToday = LocalDate.now(LONDON);
        Matcher objMatcher = Pattern.compile("#DATE(-\\d+)?#").matcher(Files.readString(objFile.toPath()));
        StringBuilder objXML = new StringBuilder();
        while (objMatcher.find()) {
            LocalDate dtDate = dtToday.plusDays(objMatcher.group(1) == null ? 0 : Integer.parseInt(objMatcher.group(1)));
            objMatcher.appendReplacement(objXML, DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH).format(dtDate));
        }
        objMatcher.appendTail(objXML);
        String strCount = StationServer.parameters(objExchange.getRequestURI().getRawQuery()).get("count");
        if (strCount != null && strCount.matches("\\d{1,6}")) {
            int intCount = Integer.parseInt(strCount);
            objMatcher = Pattern.compile("(?s)\\s*<item>.*?</item>").matcher(objXML.toString());
            objXML = new StringBuilder();
            for (int intItem = 0; objMatcher.find(); intItem++) {
                objMatcher.appendReplacement(objXML, intItem < intCount ? "$0" : "");
            }
            objMatcher.appendTail(objXML);
        }
        StationServer.send(objExchange, 200, "application/rss+xml; charset=utf-8", objXML.toString());
    }

    /** Whether any data file names this URL, e.g. a stream in the station lists or an episode in a feed. */
    private static boolean named(String strURL) throws IOException {
        try (Stream<Path> objFiles = Files.walk(StationServer.DATA.toPath())) {
            for (Path objPath : objFiles.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                if (Files.readString(objPath).contains(strURL)) return true;
            }
        }
        return false;
    }

    /** Silent MPEG-1 layer III frames at 44.1 kHz: the bit rate from a -<kbps> name suffix, the length from ?seconds= (10 s live, 60 s on demand). */
    private static void audio(HttpExchange objExchange) throws IOException {
        String strPath = objExchange.getRequestURI().getPath();
        if (!strPath.matches("/\\w+/[\\w.-]+\\.mp3") || !named(HOST + strPath)) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        List<Integer> arrRates = Arrays.asList(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320);
        Matcher objRate = Pattern.compile("-(\\d+)\\.mp3$").matcher(strPath);
        int intIndex = objRate.find() ? arrRates.indexOf(Integer.parseInt(objRate.group(1))) : -1;
        if (intIndex < 1) intIndex = 9;
        String strSeconds = StationServer.parameters(objExchange.getRequestURI().getRawQuery()).get("seconds");
        int intSeconds = strSeconds != null && strSeconds.matches("\\d{1,3}") ? Integer.parseInt(strSeconds) : strPath.startsWith("/streams/") ? 10 : 60;
        int intFrameLength = 144000 * arrRates.get(intIndex) / 44100;
        int intFrames = intSeconds * 44100 / 1152;
        byte[] arrBody = new byte[intFrames * intFrameLength];
        for (int intFrame = 0; intFrame < intFrames; intFrame++) {
            int intStart = intFrame * intFrameLength;
            arrBody[intStart] = (byte) 0xFF;
            arrBody[intStart + 1] = (byte) 0xFB;
            arrBody[intStart + 2] = (byte) (intIndex << 4);
            arrBody[intStart + 3] = (byte) 0x64;
        }
        StationServer.send(objExchange, 200, "audio/mpeg", arrBody);
    }

    /** The guide for /epg/<station>/YYYY-MM-DD.xml: the programmes of that weekday in the weekly template, timed on that date as xsd:dateTime (Z or +01:00). */
    private static void epg(HttpExchange objExchange) throws Exception {
        Matcher objMatcher = Pattern.compile("/epg/([\\w-]+)/(\\d{4}-\\d{2}-\\d{2})\\.xml").matcher(objExchange.getRequestURI().getPath());
        File objFile = new File(new File(StationServer.DATA, "epg"), (objMatcher.matches() ? objMatcher.group(1) : "") + ".xml");
        LocalDate dtDate = null;
        try {
            if (objFile.isFile()) dtDate = LocalDate.parse(objMatcher.group(2));
        } catch (java.time.DateTimeException ignored) {
        }
        if (dtDate == null) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
        objFactory.setNamespaceAware(true);
        Document objDocument = objFactory.newDocumentBuilder().parse(objFile);
        Element objSchedule = (Element) objDocument.getElementsByTagNameNS("*", "schedule").item(0);
        DateTimeFormatter objFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        Element objScope = objDocument.createElementNS(objSchedule.getNamespaceURI(), "scope");
        objScope.setAttribute("startTime", objFormat.format(dtDate.atStartOfDay(LONDON)));
        objScope.setAttribute("stopTime", objFormat.format(dtDate.plusDays(1).atStartOfDay(LONDON)));
        String strDay = dtDate.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        NodeList lstProgrammes = objSchedule.getElementsByTagNameNS("*", "programme");
        Map<LocalTime, Element> mapDay = new java.util.TreeMap<>();
        for (int intProgramme = 0; intProgramme < lstProgrammes.getLength(); intProgramme++) {
            Element objProgramme = (Element) lstProgrammes.item(intProgramme);
            Element objTime = (Element) objProgramme.getElementsByTagNameNS("*", "time").item(0);
            if (Arrays.asList(objProgramme.getAttribute("days").split(",")).contains(strDay)) {
                objProgramme.removeAttribute("days");
                LocalTime dtStart = LocalTime.parse(objTime.getAttribute("time"));
                objTime.setAttribute("time", objFormat.format(dtDate.atTime(dtStart).atZone(LONDON)));
                mapDay.put(dtStart, objProgramme);
            }
        }
        while (objSchedule.hasChildNodes()) objSchedule.removeChild(objSchedule.getFirstChild());
        objSchedule.appendChild(objScope);
        for (Element objProgramme : mapDay.values()) objSchedule.appendChild(objProgramme);
        StringWriter objOut = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(objDocument), new StreamResult(objOut));
        StationServer.send(objExchange, 200, "application/xml; charset=utf-8", objOut.toString());
    }

    private static String md5(String strInput) throws Exception {
        byte[] arrDigest = MessageDigest.getInstance("MD5").digest(strInput.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, arrDigest));
    }

    /** /api/postcode/<lat>/<long>/<md5>/: the areas of areas.csv whose box holds the point, keyed by name, and the first one's county; {} outside them all. */
    private static void postcode(HttpExchange objExchange) throws Exception {
        Matcher objMatcher = Pattern.compile("/api/postcode/([^/]+)/([^/]+)/([0-9a-f]{32})/?").matcher(objExchange.getRequestURI().getPath());
        if (!objMatcher.matches() || !objMatcher.group(1).matches("-?[\\d.E-]+") || !objMatcher.group(2).matches("-?[\\d.E-]+")) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
            return;
        }
        // The app signs the coordinates as it prints them, between its salt placeholders.
        if (!md5("<SALT_PREFIX>" + objMatcher.group(1) + objMatcher.group(2) + "<SALT_SUFFIX>").equals(objMatcher.group(3))) {
            StationServer.send(objExchange, 403, "application/json", "{\"error\":\"bad signature\"}");
            return;
        }
        double dblLat = Double.parseDouble(objMatcher.group(1));
        double dblLong = Double.parseDouble(objMatcher.group(2));
        Map<String, String> mapAreas = new LinkedHashMap<>();
        List<String> arrLines = Files.readAllLines(new File(StationServer.DATA, "areas.csv").toPath());
        for (String strLine : arrLines.subList(1, arrLines.size())) {
            String[] arrArea = strLine.split(",");
            if (arrArea.length == 6 && dblLat >= Double.parseDouble(arrArea[2]) && dblLat <= Double.parseDouble(arrArea[3])
                    && dblLong >= Double.parseDouble(arrArea[4]) && dblLong <= Double.parseDouble(arrArea[5])) {
                mapAreas.put(arrArea[0], arrArea[1]);
            }
        }
        String strJSON = "{}";
        if (!mapAreas.isEmpty()) {
            strJSON = "{\"area\":{" + mapAreas.entrySet().stream().map(e -> StationServer.quote(e.getKey()) + ":" + StationServer.quote(e.getValue())).collect(Collectors.joining(","))
                    + "},\"county\":" + StationServer.quote(mapAreas.values().iterator().next()) + "}";
        }
        StationServer.send(objExchange, 200, "application/json", strJSON);
    }

    private static String show(long intSeconds) {
        return StationServer.quote(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(Instant.ofEpochSecond(intSeconds).atZone(LONDON)));
    }

    /** Redeems the form's code against vouchers.csv: once, then a repeat; unknown and expired codes are refused. */
    private static void redeem(HttpExchange objExchange) throws Exception {
        Map<String, String> mapForm = StationServer.parameters(new String(objExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String strCode = mapForm.get("codes");
        if (strCode == null || strCode.isEmpty()) {
            StationServer.send(objExchange, 400, "application/json", "{\"error\":\"no codes\"}");
            return;
        }
        Map<String, String[]> mapVouchers = new LinkedHashMap<>();
        List<String> arrLines = Files.readAllLines(new File(StationServer.DATA, "vouchers.csv").toPath());
        for (String strLine : arrLines.subList(1, arrLines.size())) {
            String[] arrVoucher = strLine.split(",");
            if (arrVoucher.length == 4) mapVouchers.put(arrVoucher[0], arrVoucher);
        }
        DateTimeFormatter objRead = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        long intNow = System.currentTimeMillis() / 1000;
        String[] arrVoucher = mapVouchers.get(strCode);
        StringBuilder objJSON = new StringBuilder("{").append(StationServer.quote(strCode)).append(':');
        if (arrVoucher == null) {
            objJSON.append("{\"ok\":false,\"status\":\"unknown\",\"message\":\"This code is not recognised.\"}");
        } else {
            long intPurchased = LocalDateTime.parse(arrVoucher[2], objRead).atZone(LONDON).toEpochSecond();
            long intExpires = LocalDateTime.parse(arrVoucher[3], objRead).atZone(LONDON).toEpochSecond();
            Long intRedeemed = intExpires < intNow ? mapRedeemed.get(strCode) : mapRedeemed.putIfAbsent(strCode, intNow);
            String strStatus = intRedeemed != null ? "repeat" : intExpires < intNow ? "expired" : "ok";
            if (strStatus.equals("ok")) intRedeemed = intNow;
            String strMessage = Map.of("ok", "Code redeemed.", "repeat", "This code has already been redeemed.", "expired", "This code has expired.").get(strStatus);
            objJSON.append("{\"ok\":").append(strStatus.equals("ok")).append(",\"status\":").append(StationServer.quote(strStatus))
                    .append(",\"message\":").append(StationServer.quote(strMessage)).append(",\"product_code\":").append(StationServer.quote(arrVoucher[1]))
                    .append(",\"purchased_timestamp\":").append(intPurchased).append(",\"purchased\":").append(show(intPurchased))
                    .append(",\"expires_timestamp\":").append(intExpires).append(",\"expires\":").append(show(intExpires));
            if (intRedeemed != null) {
                objJSON.append(",\"redeemed_timestamp\":").append(intRedeemed).append(",\"redeemed\":").append(show(intRedeemed));
            }
            objJSON.append('}');
        }
        StationServer.send(objExchange, 200, "application/json", objJSON.append('}').toString());
    }

    /** The station's web pages: any path under a station of the station lists (or its /listen/ page) names itself; the voucher redeeming lives there too. */
    private static void pages(HttpExchange objExchange) throws Exception {
        String strPath = objExchange.getRequestURI().getPath();
        String[] arrSegments = strPath.split("/");
        String strStation = arrSegments.length > 2 && arrSegments[1].equals("listen") ? arrSegments[2] : arrSegments.length > 1 ? arrSegments[1] : "";
        boolean blnKnown = strPath.equals("/");
        File[] arrLists = new File(StationServer.DATA, "resources").listFiles((objDir, strName) -> strName.startsWith("stations"));
        for (File objList : arrLists == null ? new File[0] : arrLists) {
            blnKnown |= !strStation.isEmpty() && Files.readString(objList.toPath()).contains("<id>" + strStation + "</id>");
        }
        boolean blnRedeem = strPath.equals("/" + strStation + REDEEM);
        String strMethod = objExchange.getRequestMethod();
        if (!blnKnown) {
            StationServer.send(objExchange, 404, "text/plain", "Not found");
        } else if (blnRedeem && strMethod.equals("POST")) {
            redeem(objExchange);
        } else if (blnRedeem || !strMethod.equals("GET") && !strMethod.equals("HEAD")) {
            StationServer.send(objExchange, 405, "text/plain", "Method not allowed");
        } else {
            String strTitle = strPath.replaceAll("[<>&\"]", "");
            StationServer.send(objExchange, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><title>" + strTitle + "</title></head><body><h1>" + strTitle + "</h1></body></html>");
        }
    }
}
