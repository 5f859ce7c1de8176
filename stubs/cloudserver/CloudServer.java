/*
 * Stand-in for the cloud server that the app logs in to and sends its cards to, which cannot be
 * had here. It serves the protocol that BluetoothService speaks, on loopback, from the users,
 * event and start list in cloud-data.txt beside it. It serves HTTPS only, with the self-signed
 * certificate for 127.0.0.1 in cloud-server.p12 beside it.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import alnevel.util.BasicUtility;
import alnevel.util.TimeFormat;

/**
 * Answers two JSON-over-HTTPS endpoints from tables that the constructor loads once: tab-separated
 * lines of the data file fill users (id to password and event id), event names, and a start list
 * keyed by event id and card number, skipping lines that start with # or hold fewer than three
 * fields. A login with a matching password stores a random hex session against the user's event id
 * and returns it in a JSESSIONID cookie, which getSession later matches against the open sessions;
 * logout removes it. A POST to the start-check path with json set to check and an open session
 * looks the card up in the start list. It answers with the runner's start number, class, name and
 * optional start time, or with an error message, and appends a row of check time, card and result
 * to that event's list. A GET on that path renders the session event's rows as an HTML table, each
 * cell escaped. With a redirect domain set, logins get only a redirectSSL value and open no
 * session.
 */
public class CloudServer {
    private static final String COOKIE_NAME = "JSESSIONID";
    private static final char[] KEY_STORE_PASSWORD = "cloudserver".toCharArray();

    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final Map<String, String> eventNames = new HashMap<String, String>();
    private final Map<String, String[]> startList = new HashMap<String, String[]>();
    private final Map<String, List<String>> checkedCards = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private final String redirectDomain;
    private final HttpsServer server;
    private final SSLContext sslContext;

    /**
     * Serves the data file on a free loopback port. With a redirect domain, every login is
     * answered with a redirect to it over https.
     */
    public CloudServer(File aDataFile, String aRedirectDomain) throws IOException {
        for (String line : Files.readAllLines(aDataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            switch (f[0]) {
            case "user":
                users.put(f[1], new String[] {f[2], f[3]});
                break;
            case "event":
                eventNames.put(f[1], f[2]);
                break;
            case "runner":
            case "pending":
                startList.put(f[1] + "\t" + f[2], f);
                break;
            default:
                break;
            }
        }
        redirectDomain = aRedirectDomain;
        try (InputStream in = new FileInputStream(new File(aDataFile.getParentFile(), "cloud-server.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            sslContext = SSLContext.getInstance("TLS", "SunJSSE");
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/cloud/index.jsp", new HttpHandler() {
            @Override
            public void handle(HttpExchange aExchange) throws IOException {
                answer(aExchange, login(aExchange));
            }
        });
        server.createContext("/cloud/tool/start-check.jsp", new HttpHandler() {
            @Override
            public void handle(HttpExchange aExchange) throws IOException {
                if (aExchange.getRequestMethod().equals("GET")) {
                    sendPage(aExchange);
                } else {
                    answer(aExchange, check(aExchange));
                }
            }
        });
        server.start();
    }

    /** The address that the app's server domain setting takes. */
    public String getDomain() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Trusts this server's certificate, for the clients that talk to it. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject login(HttpExchange aExchange) throws IOException {
        JSONObject request = readRequest(aExchange);
        JSONObject value = new JSONObject();
        try {
            if (request.optString("json").equals("logout")) {
                String session = getSession(aExchange);
                if (session != null) {
                    sessions.remove(session);
                }
                value.put("loggedIn", false);
            } else if (redirectDomain != null) {
                value.put("redirectSSL", redirectDomain);
            } else {
                String[] user = users.get(request.optString("id"));
                if (user != null && user[0].equals(request.optString("password"))) {
                    String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    sessions.put(session, user[1]);
                    aExchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/cloud");
                    value.put("loggedIn", true);
                    value.put("eventId", user[1]);
                    value.put("eventName", eventNames.get(user[1]));
                } else {
                    value.put("loggedIn", false);
                    value.put("message", "Wrong user ID or password.");
                }
            }
            return new JSONObject().put("returnExists", true).put("returnValue", value);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private JSONObject check(HttpExchange aExchange) throws IOException {
        JSONObject request = readRequest(aExchange);
        String session = getSession(aExchange);
        try {
            if (session == null || !request.optString("json").equals("check")) {
                return new JSONObject().put("returnExists", false);
            }
            String eventId = sessions.get(session);
            String cardNumber = request.optString("cardNumber");
            String[] runner = startList.get(eventId + "\t" + cardNumber);
            JSONObject value = new JSONObject().put("cardNumber", cardNumber);
            String result;
            if (runner == null) {
                result = "Card " + cardNumber + " is not in the start list.";
                value.put("errorMessage", result);
            } else if (runner[0].equals("pending")) {
                result = "PENDING";
                value.put("errorMessage", result);
            } else {
                value.put("errorMessage", "");
                value.put("startNumber", runner[3]);
                value.put("className", runner[4]);
                value.put("runnerName", runner[5]);
                result = "(" + runner[3] + ") " + runner[4] + " " + runner[5];
                if (runner.length > 6) {
                    long startTime = new TimeFormat().parseCsvHourString(runner[6], 0);
                    value.put("startTime", startTime);
                    result = TimeFormat.toFormalStandardString(startTime) + " " + result;
                }
            }
            String checkTime = TimeFormat.toFormalStandardString(1000L * request.optLong("seconds"));
            List<String> checked = checkedCards.get(eventId);
            if (checked == null) {
                checked = new ArrayList<String>();
                checkedCards.put(eventId, checked);
            }
            checked.add(checkTime + "\t" + cardNumber + "\t" + result);
            return new JSONObject().put("returnExists", true).put("returnValue", value);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private void sendPage(HttpExchange aExchange) throws IOException {
        String eventId = null;
        String session = getSession(aExchange);
        if (session != null) {
            eventId = sessions.get(session);
        }
        StringBuilder page = new StringBuilder("<html><body>");
        if (eventId == null) {
            page.append("<p>Not logged in.</p>");
        } else {
            page.append("<h1>").append(BasicUtility.escapeHtmlIlligalChar(eventNames.get(eventId))).append("</h1><table>");
            List<String> checked = checkedCards.get(eventId);
            if (checked != null) {
                for (String row : checked) {
                    page.append("<tr>");
                    for (String cell : row.split("\t")) {
                        page.append("<td>").append(BasicUtility.escapeHtmlIlligalChar(cell)).append("</td>");
                    }
                    page.append("</tr>");
                }
            }
            page.append("</table>");
        }
        page.append("</body></html>");
        send(aExchange, "text/html; charset=utf-8", page.toString());
    }

    private JSONObject readRequest(HttpExchange aExchange) throws IOException {
        InputStream in = aExchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /** The session that the request's cookie names, or null when it names none that is open. */
    private String getSession(HttpExchange aExchange) {
        String cookie = aExchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE_NAME) && sessions.containsKey(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private void answer(HttpExchange aExchange, JSONObject aResponse) throws IOException {
        send(aExchange, "application/json; charset=utf-8", aResponse.toString());
    }

    private void send(HttpExchange aExchange, String aContentType, String aBody) throws IOException {
        byte[] bytes = aBody.getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().add("Content-Type", aContentType);
        aExchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = aExchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
