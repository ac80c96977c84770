// Stand-in for the account web service (not to be had): a SOAP 1.1 server on loopback with in-memory accounts, sessions, devices, shares, ads and a version record.
package standin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the SOAP methods the app calls, each on its own path under the base URL. Every reply
 * carries status_code ("0" = success, "1" = refused, with error_text). Run alone with
 * {@code mvn -q compile exec:java -Dexec.mainClass=standin.webservice.AccountServer}.
 */
public class AccountServer implements HttpHandler {
    /** The setting ReusableUtil.GetWebServicePath() reads. */
    public static final String PROPERTY = "qplatform.webservice";

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String MAP = "http://xml.apache.org/xml-soap";
    private static final String BEGIN_KEY = "-----BEGIN PUBLIC KEY-----";
    private static final String END_KEY = "-----END PUBLIC KEY-----";

    private static final Map<String, String> PATHS = new HashMap<String, String>();

    static {
        PATHS.put("/PG/REGI/get_activecode_services.php", "check_register_info");
        PATHS.put("/PG/REGI/check_activecode_services.php", "check_active_code");
        PATHS.put("/PG/REGI/activation_services.php", "activation");
        PATHS.put("/PG/REGN/registration_services.php", "registration");
        PATHS.put("/SD/SLMA/login_with_license_services.php", "login_with_license");
        PATHS.put("/SD/SLMA/check_sdk_license_services.php", "check_sdk_license");
        PATHS.put("/PG/LOGN/logout_services.php", "logout");
        PATHS.put("/PC/PERF/get_profile_services.php", "get_profile");
        PATHS.put("/PC/PERF/change_password_services.php", "change_password");
        PATHS.put("/PC/PERF/check_device_status_services.php", "check_device_status");
        PATHS.put("/PC/PERF/binding_device_services.php", "binding_device");
        PATHS.put("/PC/BIND/binding_services.php", "binding_unbinding");
        PATHS.put("/ES/EADS/get_encrypt_and_share_publickey_services.php", "get_encrypt_and_share_publickey");
        PATHS.put("/ES/EADS/upload_encrypt_and_share_file_services.php", "upload_encrypt_and_share_file");
        PATHS.put("/version_control_services.php", "version_control");
        PATHS.put("/AD/FQAD/get_ad_list_services.php", "get_ad_list");
        PATHS.put("/PG/INVI/matching_phonebook_services.php", "matching_phonebook");
        PATHS.put("/webserver_time_services.php", "webserver_time");
    }

    private static String base;

    /** Starts the server once per class loader and points the setting at it; returns the base URL. */
    public static synchronized String start() throws IOException {
        if (base == null) {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            String url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
            server.createContext("/", new AccountServer(url, loopback.getHostAddress()));
            server.start();
            base = url;
        }
        System.setProperty(PROPERTY, base);
        return base;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Account web service stand-in at " + start());
    }

    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private static class Account {
        String id, email = "", mobile = "", nickName = "", password, publicKey, privateKey, session, xmppPassword;
        final List<String> devices = new ArrayList<String>();
    }

    private static class Device {
        String accountId, publicKey, privateKey;
    }

    private static class Share {
        String owner, message, platform, receiver;
        final Map<String, Map<String, String>> files = new LinkedHashMap<String, Map<String, String>>();
    }

    private final String url;
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100001;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> activeCodes = new HashMap<String, String>();
    private final Map<String, String> applications = new HashMap<String, String>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Share> shares = new HashMap<String, Share>();
    /** software_type -> version name, download URL, version code. */
    private final Map<String, String[]> versions = new HashMap<String, String[]>();
    /** AD_id, priority id, show_type (1 banner, 2 full screen), colour. */
    private final String[][] ads = {{"1", "1", "1", "336699"}, {"2", "2", "2", "993366"}};
    /** priority id, priority. */
    private final String[][] priorities = {{"1", "10"}, {"2", "20"}};

    private AccountServer(String url, String host) {
        this.url = url;
        this.host = host;
        versions.put("Q-platform", new String[]{"1.0.0", url + "/download/qplatform.apk", "1"});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/AD/img/")) {
                sendImage(exchange, path.substring("/AD/img/".length()));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && path.equals("/ES/EADS/activate_share.php")) {
                sendShare(exchange, String.valueOf(exchange.getRequestURI().getQuery()).replace("share_id=", ""));
                return;
            }
            String method = PATHS.get(path);
            if (method == null || !"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", ("no service at " + path).getBytes("UTF-8"));
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(read(exchange.getRequestBody()))).getDocumentElement();
            Element body = child(envelope, "Body");
            Element call = body == null ? null : child(body, null);
            if (call == null || !method.equals(call.getLocalName())) {
                sendFault(exchange, "Client", path + " serves " + method);
                return;
            }
            // Both action forms the app sends: namespace + method and namespace + "/" + method.
            String ns = call.getNamespaceURI() == null ? url : call.getNamespaceURI();
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            String root = ns.endsWith("/") ? ns.substring(0, ns.length() - 1) : ns;
            if (!action.equals(root + method) && !action.equals(root + "/" + method)) {
                sendFault(exchange, "Client", "SOAPAction " + action + " does not name " + method);
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("status_code", "0");
            reply.put("error_text", "");
            try {
                synchronized (this) {
                    dispatch(method, params, reply);
                }
            } catch (Refusal r) {
                reply.clear();
                reply.put("status_code", "1");
                reply.put("error_text", r.getMessage());
            }
            StringBuilder sb = open(ns).append("<ns1:").append(method).append("Response>");
            for (Map.Entry<String, Object> e : reply.entrySet()) {
                write(sb, e.getKey(), e.getValue());
            }
            sb.append("</ns1:").append(method).append("Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
            send(exchange, 200, "text/xml; charset=utf-8", sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            sendFault(exchange, "Server", String.valueOf(e));
        }
    }

    private void dispatch(String method, Map<String, String> p, Map<String, Object> reply) throws Exception {
        if (method.equals("check_register_info")) {
            String mobile = need(p, "mobile");
            if (!mobile.matches("[0-9]{6,20}")) {
                throw new Refusal("invalid mobile number");
            }
            if (findByLogin(mobile) != null) {
                throw new Refusal("this mobile number is already registered");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            activeCodes.put(mobile, code);
            reply.put("active_code", code);
        } else if (method.equals("check_active_code")) {
            String mobile = need(p, "mobile");
            if (!need(p, "active_code").equals(activeCodes.get(mobile))) {
                throw new Refusal("wrong activation code");
            }
            activeCodes.remove(mobile);
            String applyId = token();
            applications.put(applyId, mobile);
            reply.put("apply_id", applyId);
        } else if (method.equals("activation")) {
            String login = need(p, "email");
            String password = need(p, "password");
            if (!login.equals(applications.get(need(p, "apply_id"))) || findByLogin(login) != null) {
                throw new Refusal("unknown application");
            }
            applications.remove(value(p, "apply_id"));
            reply.put("login_account_id", newAccount(login, password, value(p, "public_key"), value(p, "private_key")).id);
        } else if (method.equals("registration")) {
            String email = need(p, "email");
            if (!email.matches("[^@\\s]+@[^@\\s]+") || findByLogin(email) != null) {
                throw new Refusal("this e-mail address is invalid or already registered");
            }
            Account account = newAccount(email, need(p, "password"), "", "");
            account.nickName = value(p, "nick_name");
            reply.put("login_account_id", account.id);
        } else if (method.equals("login_with_license")) {
            login(p, reply);
        } else if (method.equals("check_sdk_license")) {
            throw new Refusal("invalid SDK license");
        } else if (method.equals("logout")) {
            Account account = account(p);
            if (account.session == null) {
                throw new Refusal("not logged in");
            }
            account.session = null;
        } else if (method.equals("get_profile")) {
            Account account = session(p);
            Map<String, Object> profile = new LinkedHashMap<String, Object>();
            profile.put("nick_name", account.nickName);
            profile.put("mobile", account.mobile);
            profile.put("email", account.email);
            reply.put("profile", profile);
        } else if (method.equals("change_password")) {
            Account account = session(p);
            if (!account.password.equals(value(p, "old_password"))) {
                throw new Refusal("incorrect old password");
            }
            account.password = need(p, "new_password");
            reply.put("offline_key", offlineKey(account));
        } else if (method.equals("check_device_status")) {
            device(session(p), need(p, "serial_num"));
        } else if (method.equals("binding_device")) {
            Account account = session(p);
            if (!account.password.equals(value(p, "input_pwd"))) {
                throw new Refusal("incorrect password");
            }
            String serial = need(p, "serial_num");
            Device device = device(account, serial);
            if (device == null) {
                device = new Device();
                device.accountId = account.id;
                devices.put(serial, device);
                account.devices.add(serial);
            }
            device.publicKey = value(p, "public_key").isEmpty() ? account.publicKey : value(p, "public_key");
            device.privateKey = value(p, "private_key").isEmpty() ? account.privateKey : value(p, "private_key");
        } else if (method.equals("binding_unbinding")) {
            bind(session(p), value(p, "action"), value(p, "name"), need(p, "value"));
        } else if (method.equals("get_encrypt_and_share_publickey")) {
            Share share = new Share();
            share.owner = session(p).id;
            share.message = value(p, "message_content");
            share.platform = value(p, "platform");
            // The receiver is a new account with its own key pair; the activate link opens the share for it.
            Account receiver = newAccount("", "", "", "");
            share.receiver = receiver.id;
            String shareId = token();
            shares.put(shareId, share);
            reply.put("share_id", shareId);
            reply.put("activate_link", url + "/ES/EADS/activate_share.php?share_id=" + shareId);
            reply.put("receiver_account_id", share.receiver);
            reply.put("public_key", BEGIN_KEY + receiver.publicKey + END_KEY);
        } else if (method.equals("upload_encrypt_and_share_file")) {
            Share share = shares.get(need(p, "share_id"));
            if (share == null || !share.owner.equals(session(p).id)) {
                throw new Refusal("unknown share");
            }
            try {
                open(share, p);
            } catch (Exception e) {
                throw new Refusal("file content can't be opened with the receiver's key");
            }
            String fileId = token();
            share.files.put(fileId, p);
            reply.put("file_id", fileId);
        } else if (method.equals("version_control")) {
            String[] version = versions.get(value(p, "software_type"));
            if (version == null) {
                throw new Refusal("unknown software type");
            }
            reply.put("version", version[0]);
            reply.put("download_url", version[1]);
            reply.put("version_code", version[2]);
        } else if (method.equals("get_ad_list")) {
            adList(p, reply);
        } else if (method.equals("matching_phonebook")) {
            account(p);
            List<String> items = new ArrayList<String>();
            for (String number : value(p, "strmobiles").split(",")) {
                Account member = number.isEmpty() ? null : findByLogin(number);
                items.add(member == null ? number + ",,0"
                        : number + "," + BEGIN_KEY + member.publicKey + END_KEY + ",1," + member.id + "@" + host + "," + member.nickName + "," + member.id);
            }
            reply.put("items", join(items, ";"));
        } else if (method.equals("webserver_time")) {
            reply.put("date_time", String.valueOf(System.currentTimeMillis() / 1000));
        }
    }

    /** The activate link: the share's last file opened for the receiver, or its message when no file was uploaded. */
    private synchronized void sendShare(HttpExchange exchange, String shareId) throws Exception {
        Share share = shares.get(shareId);
        if (share == null) {
            send(exchange, 404, "text/plain", ("no share " + shareId).getBytes("UTF-8"));
            return;
        }
        byte[] body = share.message.getBytes("UTF-8");
        for (Map<String, String> file : share.files.values()) {
            body = open(share, file);
        }
        send(exchange, 200, "application/octet-stream", body);
    }

    /**
     * An uploaded file opened with the receiver's private key. An encrypted file_content is the
     * Base64 of the AES/ECB/PKCS7-encrypted file, then of its AES key RSA-encrypted for the sender
     * and for the receiver (both 1024-bit keys); otherwise it is the file's Base64.
     */
    private byte[] open(Share share, Map<String, String> file) throws Exception {
        String content = need(file, "file_content");
        if (!"1".equals(value(file, "encrypt_status"))) {
            return Base64.getMimeDecoder().decode(content);
        }
        int sealed = 172; // the Base64 length of one 128-byte RSA block
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(accounts.get(share.receiver).privateKey))));
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(content.substring(content.length() - sealed)));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes.doFinal(Base64.getDecoder().decode(content.substring(0, content.length() - 2 * sealed)));
    }

    /** By e-mail or mobile and password, or, with neither, by a bound device serial. The sdk_license sent grants nothing. */
    private void login(Map<String, String> p, Map<String, Object> reply) throws Exception {
        Account account;
        String login = value(p, "email");
        if (!login.isEmpty()) {
            account = findByLogin(login);
            if (account == null || !account.password.equals(value(p, "password"))) {
                throw new Refusal("incorrect account or password");
            }
        } else {
            Device device = devices.get(value(p, "serial_num"));
            if (device == null) {
                throw new Refusal("this device is not bound to an account");
            }
            account = accounts.get(device.accountId);
        }
        account.session = token();
        List<Object> deviceList = new ArrayList<Object>();
        for (String serial : account.devices) {
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("serial_num", serial);
            deviceList.add(entry);
        }
        reply.put("login_account_id", account.id);
        reply.put("session_id", account.session);
        reply.put("user_name", account.email.isEmpty() ? account.mobile : account.email);
        reply.put("openfire_address", host);
        reply.put("XMPP_address", account.id + "@" + host);
        reply.put("XMPP_password", account.xmppPassword);
        reply.put("email", account.email);
        reply.put("mobile", account.mobile);
        reply.put("facebook", "");
        reply.put("account_type", "2");
        reply.put("public_key", account.publicKey);
        reply.put("private_key", account.privateKey);
        reply.put("offline_key", offlineKey(account));
        reply.put("device_list", deviceList);
    }

    private void bind(Account account, String action, String name, String v) throws Refusal {
        boolean email = name.equals("email");
        if (!email && !name.equals("mobile")) {
            throw new Refusal("unknown binding " + name);
        }
        if (action.equals("bind")) {
            Account other = findByLogin(v);
            if ((other != null && other != account) || email != v.contains("@")) {
                throw new Refusal("this " + name + " is invalid or already in use");
            }
        } else if (!action.equals("unbind") || !v.equals(email ? account.email : account.mobile)) {
            throw new Refusal("nothing to " + action);
        }
        String set = action.equals("bind") ? v : "";
        if (email) {
            account.email = set;
        } else {
            account.mobile = set;
        }
    }

    private void adList(Map<String, String> p, Map<String, Object> reply) throws Refusal {
        int width, height;
        try {
            width = Integer.parseInt(need(p, "screen_width"));
            height = Integer.parseInt(need(p, "screen_height"));
        } catch (NumberFormatException e) {
            throw new Refusal("invalid screen size");
        }
        List<Object> priorityList = new ArrayList<Object>();
        for (String[] priority : priorities) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("id", priority[0]);
            item.put("priority", priority[1]);
            priorityList.add(item);
        }
        List<Object> adList = new ArrayList<Object>();
        for (String[] ad : ads) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("AD_id", ad[0]);
            item.put("AD_priority", ad[1]);
            item.put("AD_url", url + "/AD/FQAD/ad_page.php");
            item.put("AD_banner_imgurl", url + "/AD/img/" + ad[0] + "_" + width + "x" + Math.max(1, height / 8) + ".png");
            item.put("AD_fullscreen_imgurl", url + "/AD/img/" + ad[0] + "_" + width + "x" + height + ".png");
            item.put("show_type", ad[2]);
            adList.add(item);
        }
        reply.put("AD_priority_list", priorityList);
        reply.put("AD_List", adList);
    }

    /** "ID_WxH.png": the ad's colour at that size. */
    private void sendImage(HttpExchange exchange, String name) throws IOException {
        String[] parts = name.replace(".png", "").split("[_x]");
        for (String[] ad : ads) {
            if (parts.length == 3 && ad[0].equals(parts[0]) && parts[1].matches("[0-9]{1,4}") && parts[2].matches("[0-9]{1,4}")) {
                BufferedImage image = new BufferedImage(Math.max(1, Integer.parseInt(parts[1])), Math.max(1, Integer.parseInt(parts[2])), BufferedImage.TYPE_INT_RGB);
                int rgb = new Color(Integer.parseInt(ad[3], 16)).getRGB();
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(exchange, 404, "text/plain", ("no image " + name).getBytes("UTF-8"));
    }

    private Account newAccount(String login, String password, String publicKey, String privateKey) throws Exception {
        Account account = new Account();
        account.id = String.valueOf(nextId++);
        if (login.contains("@")) {
            account.email = login;
        } else {
            account.mobile = login;
        }
        account.password = password;
        if (publicKey.isEmpty() || privateKey.isEmpty()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            KeyPair pair = generator.generateKeyPair();
            publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        }
        account.publicKey = publicKey;
        account.privateKey = privateKey;
        account.xmppPassword = token();
        accounts.put(account.id, account);
        return account;
    }

    /**
     * The token the app checks its offline password against: PBKDF2WithHmacSHA1 of the MD5 hex of
     * the password (salt: the same hex, 1024 rounds, 128 bits), RSA-encrypted with the account's
     * public key, in Base64.
     */
    private static String offlineKey(Account account) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(account.password.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        byte[] token = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(hex.toString().toCharArray(), hex.toString().getBytes("UTF-8"), 1024, 128)).getEncoded();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(account.publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(token));
    }

    private Account findByLogin(String login) {
        for (Account account : accounts.values()) {
            if (login.equals(account.email) || login.equals(account.mobile)) {
                return account;
            }
        }
        return null;
    }

    private Account account(Map<String, String> p) throws Refusal {
        Account account = accounts.get(value(p, "login_account_id"));
        if (account == null) {
            throw new Refusal("unknown account");
        }
        return account;
    }

    /** The account of login_account_id, which must be logged in; a session_id sent must be its own. */
    private Account session(Map<String, String> p) throws Refusal {
        Account account = account(p);
        String sessionId = value(p, "session_id");
        if (account.session == null || (!sessionId.isEmpty() && !sessionId.equals(account.session))) {
            throw new Refusal("not logged in");
        }
        return account;
    }

    /** The device of this serial, null when unbound; refused when another account holds it. */
    private Device device(Account account, String serial) throws Refusal {
        Device device = devices.get(serial);
        if (device != null && !device.accountId.equals(account.id)) {
            throw new Refusal("this device is bound to another account");
        }
        return device;
    }

    private static String value(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private static String need(Map<String, String> p, String name) throws Refusal {
        String v = value(p, name);
        if (v.isEmpty()) {
            throw new Refusal(name + " is required");
        }
        return v;
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() == 0 ? "" : separator).append(part);
        }
        return sb.toString();
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static StringBuilder open(String ns) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(ENV)
                .append("\" xmlns:ns1=\"").append(escape(ns)).append("\" xmlns:xsd=\"").append(XSD).append("\" xmlns:xsi=\"").append(XSI)
                .append("\" xmlns:SOAP-ENC=\"").append(ENC).append("\" xmlns:ns2=\"").append(MAP)
                .append("\" SOAP-ENV:encodingStyle=\"").append(ENC).append("\"><SOAP-ENV:Body>");
    }

    /** A Map is written as ns2:Map items of key and value, a List as a SOAP-encoded array, anything else as xsd:string. */
    private static void write(StringBuilder sb, String name, Object v) {
        sb.append('<').append(name);
        if (v instanceof Map) {
            sb.append(" xsi:type=\"ns2:Map\">");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append("<item>");
                write(sb, "key", e.getKey());
                write(sb, "value", e.getValue());
                sb.append("</item>");
            }
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            sb.append(" SOAP-ENC:arrayType=\"xsd:anyType[").append(list.size()).append("]\" xsi:type=\"SOAP-ENC:Array\">");
            for (Object o : list) {
                write(sb, "item", o);
            }
        } else {
            sb.append(" xsi:type=\"xsd:string\">").append(escape(String.valueOf(v)));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void sendFault(HttpExchange exchange, String code, String text) throws IOException {
        String xml = open(url).append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:").append(code).append("</faultcode><faultstring>")
                .append(escape(text)).append("</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>").toString();
        send(exchange, 500, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
