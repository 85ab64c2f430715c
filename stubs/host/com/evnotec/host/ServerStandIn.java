// Stand-in for the app's web server (accounts, feedback, news, FAQ, manuals, firmware database) on every host in stubs/hosts.
package com.evnotec.host;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443 with the certificate the build makes (argLine: standin.keyStore). Routes by path, whatever
 * the host. Accounts, codes, feedback and uploads live in memory for the run; content comes from stubs/data/server.json.
 */
public class ServerStandIn implements HttpHandler {
    /** Firmware version of every module in the database. */
    public static final String FIRMWARE_VERSION = "1.1.0";
    /** HARDWARE (controller.name) and CONTROLLER (splash.title) of each board module, as BoardStandIn reports them. */
    private static final String[][] MODULES = {
            {"RX-HW1", "evnotec X1 Pro"}, {"RC-HW1", "evnotec RC"}, {"ESC-HW1", "evnotec ESC"}};
    private static final String DATABASE_ZIP = "/Uploads/database/exwayboard_" + FIRMWARE_VERSION + ".zip";
    // The running server is kept in the system properties: each Robolectric sandbox loads this class anew,
    // while the port is bound once per JVM.
    private static final String SERVER_KEY = ServerStandIn.class.getName();

    private static ServerStandIn instance;

    private final JSONObject content;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // by id
    private final Map<String, String> codes = new HashMap<>();              // e-mail -> code sent
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();              // path -> served bytes
    private final Random random = new Random();
    private int uploads;

    public static synchronized ServerStandIn start() {
        if (instance != null) {
            return instance;
        }
        try {
            ServerStandIn stand = new ServerStandIn();
            HttpsServer server = (HttpsServer) System.getProperties().get(SERVER_KEY);
            if (server == null) {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.start();
                System.getProperties().put(SERVER_KEY, server);
            } else {
                server.removeContext("/");
            }
            server.createContext("/", stand);
            instance = stand;
            return stand;
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        HttpsServer server = (HttpsServer) System.getProperties().remove(SERVER_KEY);
        if (server != null) {
            server.stop(0);
        }
        instance = null;
    }

    /** The verification code last mailed to this e-mail (the user reads it in the mail), or null. */
    public synchronized String code(String email) {
        return codes.get(email);
    }

    /** A copy of the account with this e-mail (id, email, password, openid, username, address, headerimg), or null. */
    public synchronized JSONObject account(String email) {
        JSONObject account = byField("email", email);
        return account == null ? null : (JSONObject) account.clone();
    }

    /** The feedback stored so far, each {email, advice}. */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The bytes served at this path (uploaded avatars, images, zips), or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** The content served (stubs/data/server.json as read); a test may change it, until stop(). */
    public synchronized JSONObject content() {
        return content;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // the first provider's TLS: under Robolectric that is Conscrypt, beside which the JDK's own TLS fails to start
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private ServerStandIn() throws IOException {
        File data = new File(System.getProperty("basedir", "."), "stubs/data/server.json");
        content = JSON.parseObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        files.put("/Uploads/headimg/default.png", png(Color.GRAY));
        for (Object o : content.getJSONArray("news")) {
            JSONObject item = (JSONObject) o;
            item.put("images", "https://www.boardmaker.example/Uploads/news/" + item.getString("id") + ".png");
            files.put("/Uploads/news/" + item.getString("id") + ".png", png(Color.getHSBColor(item.getIntValue("id") / 12f, 0.6f, 0.8f)));
        }
        for (Object o : content.getJSONArray("banner")) {
            JSONObject item = (JSONObject) o;
            item.put("images", "https://www.boardmaker.example/Uploads/banner/" + item.getString("id") + ".png");
            files.put("/Uploads/banner/" + item.getString("id") + ".png", png(Color.getHSBColor(item.getIntValue("id") / 7f, 0.8f, 0.6f)));
        }
        JSONArray manuals = content.getJSONArray("manual");
        for (int i = 0; i < manuals.size(); i++) {
            JSONObject manual = manuals.getJSONObject(i);
            String path = "/Uploads/manual/" + (i + 1) + ".zip";
            manual.put("src", "https://api.board-vendor.example" + path);
            // the app names the unzipped file after the manual's name cut at "(" or "（"
            String name = manual.getString("name").split("[(（]")[0];
            files.put(path, zip(name + ".pdf", pdf(manual.getJSONArray("pages").toJavaList(String.class))));
        }
        files.put(DATABASE_ZIP, zip("exwayboard.db3", firmwareDatabase()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, Object> params = params(exchange);
            Object reply;
            synchronized (this) {
                reply = reply(path, params);
            }
            if (reply instanceof JSONObject) {
                send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                String type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                send(exchange, 200, type, (byte[]) reply);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object reply(String path, Map<String, Object> p) {
        String email = text(p, "email");
        switch (path) {
            case "/index.php/APP/User/getvalidate": {
                if (email.isEmpty()) return result(0);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code); // mailed to the user: the reply does not carry it
                JSONObject data = new JSONObject();
                return result(1).fluentPut("data", data);
            }
            case "/index.php/APP/User/emailAppCheck": // 1 = no account has this e-mail, 0 = one has
                return result(byField("email", email) == null ? 1 : 0);
            case "/index.php/APP/User/register": {
                String password = text(p, "password");
                if (email.isEmpty() || password.isEmpty() || byField("email", email) != null
                        || !text(p, "emailCode").equals(codes.get(email))) return result(0);
                codes.remove(email);
                JSONObject account = newAccount(text(p, "username"), "/Uploads/headimg/default.png");
                account.put("email", email);
                account.put("password", password);
                return userReply(account);
            }
            case "/index.php/APP/User/login": {
                JSONObject account = byField("email", email);
                boolean ok = account != null && account.getString("password").equals(text(p, "password"));
                return ok ? userReply(account) : result(0);
            }
            case "/index.php/APP/Auth/qq_login": {
                String openid = text(p, "openid");
                if (openid.isEmpty()) return result(0);
                JSONObject account = byField("openid", openid);
                if (account == null) {
                    account = newAccount(text(p, "username"), text(p, "headerimg"));
                    account.put("openid", openid);
                }
                return userReply(account);
            }
            case "/index.php/APP/User/findpassword": {
                JSONObject account = byField("email", email);
                String password = text(p, "password");
                if (account == null || password.isEmpty()
                        || !text(p, "emailCode").equals(codes.get(email))) return result(0);
                codes.remove(email);
                account.put("password", password);
                return result(1);
            }
            case "/index.php/APP/User/add_location": {
                JSONObject account = accounts.get(text(p, "userid"));
                if (account == null) return result(0);
                if (p.containsKey("username")) account.put("username", text(p, "username"));
                if (p.containsKey("location")) account.put("address", text(p, "location"));
                return userReply(account);
            }
            case "/index.php/APP/User/headset": {
                JSONObject account = accounts.get(text(p, "userid"));
                Object image = p.get("file");
                if (account == null || !(image instanceof byte[]) || ((byte[]) image).length == 0) return result(0);
                String imagePath = "/Uploads/headimg/" + account.getString("id") + "_" + (++uploads) + ".jpg";
                files.put(imagePath, (byte[]) image);
                account.put("headerimg", imagePath);
                return userReply(account);
            }
            case "/index.php/APP/User/add_advice": {
                String advice = text(p, "advice");
                if (advice.isEmpty()) return result(0);
                feedback.add(new JSONObject().fluentPut("email", email).fluentPut("advice", advice));
                return result(1);
            }
            case "/index.php/APP/news": {
                int page = Math.max(1, number(p, "page", 1));
                int count = Math.max(1, number(p, "count", 10));
                JSONArray news = content.getJSONArray("news");
                JSONArray items = new JSONArray();
                for (int i = (page - 1) * count; i < Math.min(news.size(), page * count); i++) {
                    JSONObject item = (JSONObject) news.getJSONObject(i).clone();
                    item.remove("content");
                    items.add(item);
                }
                // banners come with the first page only, so an empty later page ends the list
                JSONArray banners = new JSONArray();
                if (page == 1) {
                    for (Object b : content.getJSONArray("banner")) {
                        JSONObject banner = (JSONObject) ((JSONObject) b).clone();
                        banner.remove("content");
                        banners.add(banner);
                    }
                }
                return result(1).fluentPut("data", items).fluentPut("banner", banners);
            }
            case "/index.php/Share/en/new_show": {
                JSONObject item = null;
                for (String list : new String[]{"news", "banner"}) {
                    for (Object o : content.getJSONArray(list)) {
                        if (((JSONObject) o).getString("id").equals(text(p, "id"))) item = (JSONObject) o;
                    }
                }
                if (item == null) return null;
                return "<html><head><meta charset=\"utf-8\"><title>" + item.getString("title") + "</title></head><body><h1>"
                        + item.getString("title") + "</h1><img src=\"" + item.getString("images") + "\"><p>"
                        + item.getString("content") + "</p></body></html>";
            }
            case "/index.php/APP/Question/getall": {
                JSONObject data = new JSONObject().fluentPut("questions", content.getJSONObject("faq"));
                return result(1).fluentPut("data", data);
            }
            case "/ch/getInstruction": {
                JSONArray list = new JSONArray();
                for (Object o : content.getJSONArray("manual")) {
                    JSONObject manual = (JSONObject) ((JSONObject) o).clone();
                    manual.remove("pages");
                    list.add(manual);
                }
                return result(1).fluentPut("data", new JSONObject().fluentPut("instruction", list));
            }
            case "/app/getVersion": {
                JSONObject version = (JSONObject) content.getJSONObject("version").clone();
                version.put("version", FIRMWARE_VERSION);
                version.put("android_reource", "https://api.vendor.example" + DATABASE_ZIP);
                return result(1).fluentPut("data", new JSONObject().fluentPut("version", version));
            }
            default:
                return files.get(path);
        }
    }

    private JSONObject newAccount(String username, String headerimg) {
        String id = String.valueOf(accounts.size() + 1);
        JSONObject account = new JSONObject();
        account.put("id", id);
        account.put("username", username);
        account.put("address", "");
        account.put("headerimg", headerimg);
        accounts.put(id, account);
        return account;
    }

    private JSONObject byField(String field, String value) {
        for (JSONObject account : accounts.values()) {
            if (value.equals(account.getString(field))) return account;
        }
        return null;
    }

    private static JSONObject userReply(JSONObject account) {
        JSONObject data = new JSONObject();
        for (String field : new String[]{"id", "username", "address", "headerimg"}) {
            data.put(field, account.getString(field));
        }
        return result(1).fluentPut("data", data);
    }

    private static JSONObject result(int success) {
        return new JSONObject().fluentPut("success", success);
    }

    private static String text(Map<String, Object> p, String name) {
        Object value = p.get(name);
        return value instanceof String ? (String) value : "";
    }

    private static int number(Map<String, Object> p, String name, int otherwise) {
        try {
            return Integer.parseInt(text(p, name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Query and form fields as strings; multipart file parts as bytes. */
    private static Map<String, Object> params(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        formFields(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, boundary, 0);
            while (at >= 0) {
                int start = at + boundary.length + 2;
                int next = indexOf(body, boundary, start);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headersEnd < 0 || headersEnd > next) break;
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = headers.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
                params.put(name, headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
                at = next;
            }
        } else {
            formFields(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void formFields(String encoded, Map<String, Object> params) {
        if (encoded == null) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** exwayboard.db3 with BootloaderDatabase's schema: one software row per board module. */
    private static byte[] firmwareDatabase() throws IOException {
        File file = File.createTempFile("exwayboard", ".db3");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.disableWriteAheadLogging(); // one self-contained file, which the app opens read-only
        db.execSQL("CREATE TABLE splash(key INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("CREATE TABLE controller(key INTEGER PRIMARY KEY, name TEXT, splash_key INTEGER)");
        db.execSQL("CREATE TABLE software(key INTEGER PRIMARY KEY, controller_key INTEGER, version TEXT, bootloader_version TEXT, bootloader BLOB)");
        for (int i = 0; i < MODULES.length; i++) {
            Random bytes = new Random(MODULES[i][0].hashCode());
            byte[] image1 = new byte[250];   // not whole 16-byte blocks: the short last block must reach the board
            byte[] image2 = new byte[390];
            bytes.nextBytes(image1);
            bytes.nextBytes(image2);
            // the layout com.hobbywing.jni.Util.parse splits: [int len1][image 1][int len2][image 2], big-endian
            byte[] blob = ByteBuffer.allocate(8 + image1.length + image2.length)
                    .putInt(image1.length).put(image1).putInt(image2.length).put(image2).array();
            db.execSQL("INSERT INTO splash(key, title) VALUES(?, ?)", new Object[]{i + 1, MODULES[i][1]});
            db.execSQL("INSERT INTO controller(key, name, splash_key) VALUES(?, ?, ?)", new Object[]{i + 1, MODULES[i][0], i + 1});
            db.execSQL("INSERT INTO software(key, controller_key, version, bootloader_version, bootloader) VALUES(?, ?, ?, ?, ?)",
                    new Object[]{i + 1, i + 1, FIRMWARE_VERSION, "1.0", blob});
        }
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    private static byte[] zip(String entry, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A small PDF, one page per line of text. */
    private static byte[] pdf(List<String> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            // printable ASCII only, without the "(", ")" and "\" of PDF strings
            String text = "BT /F1 18 Tf 72 720 Td (" + pages.get(i).replaceAll("[^ -'*-\\[\\]-~]", "") + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A plain 64x64 square of one colour. */
    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
