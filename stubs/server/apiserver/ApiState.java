// Stand-in for the app's web API, which cannot be had: the in-memory state of the replacement
// server (users and tokens, billing addresses, masters and their files, orders, subscriptions,
// support messages) and one handler per action. Every answer is shaped after the app's own code
// that reads it. Sign-in mail, billing and the mastering itself are plain stand-ins: nothing here
// is paid, subscribed or free unless a test calls one of the public hooks below.
package apiserver;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Users, masters, orders and subscriptions kept by the API replacement, and its actions. */
public final class ApiState {

    /** How an action is called: a GET, a JSON POST, or a multipart POST (part "uploadFile"). */
    public enum Kind { GET, JSON, MULTIPART }

    static final Map<String, Kind> ACTIONS = new LinkedHashMap<>();
    /** Actions that need no bearer token. */
    static final Set<String> PUBLIC = new LinkedHashSet<>();

    static {
        for (String a : new String[]{"customer", "get-subscription", "countries", "orders", "get", "subscriptions"}) {
            ACTIONS.put(a, Kind.GET);
        }
        for (String a : new String[]{"init", "login", "register", "activate", "send-activation", "support",
                "currencies", "edit_customer", "prices", "preview", "update", "send-delay", "order", "cart",
                "coupon", "checkout", "cancel-subscription", "reactivate-subscription", "delete", "share"}) {
            ACTIONS.put(a, Kind.JSON);
        }
        ACTIONS.put("upload", Kind.MULTIPART);
        ACTIONS.put("upload-image", Kind.MULTIPART);
        Collections.addAll(PUBLIC, "login", "register", "activate", "send-activation");
    }

    /** An answer: the HTTP status and the JSON body. */
    public static final class Reply {
        public final int code;
        public final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /** A file the server hands out under /files/. */
    public static final class StoredFile {
        public final byte[] data;
        public final String contentType;
        public final String downloadName;

        StoredFile(byte[] data, String contentType, String downloadName) {
            this.data = data;
            this.contentType = contentType;
            this.downloadName = downloadName;
        }
    }

    /** A web page (payment, order received, share...) or a redirect. */
    public static final class Page {
        public final int code;
        public final String html;
        public final String location;

        Page(int code, String html, String location) {
            this.code = code;
            this.html = html;
            this.location = location;
        }
    }

    static final class User {
        int id;
        String login, email, password, passkey;
        boolean active;
        int version;              // the app version code last sent with login or init
        String firstName = "", lastName = "", address1 = "", city = "", state = "", postcode = "", country = "";
        String currency = "EUR";
        boolean freeMaster;
        long lastFreeMaster;
        boolean shareAgreement;
        String promotion = "";
        final Map<String, Integer> single = new LinkedHashMap<>();
        Subscription sub;
        final List<Subscription> subs = new ArrayList<>();
        Cart cart;
    }

    static final class Master {
        int id;
        User owner;
        String name, fileName, ext, key;
        String format = "m4a";
        String status = "pending";
        String error = "";
        long created;
        int size;
        int version = 1;
        boolean seenMastering;
        double loudness = -9.0, hi, mid, low;
        final JSONObject meta = new JSONObject();
        String shareKey;
    }

    static final class Cart {
        final Catalog.Product product;
        final Integer masterId;
        Catalog.Coupon coupon;

        Cart(Catalog.Product product, Integer masterId) {
            this.product = product;
            this.masterId = masterId;
        }
    }

    static final class Order {
        int id;
        User owner;
        Catalog.Product product;
        Integer masterId;
        String masterName = "";
        String currency, key;
        double net, tax, total;
        String status = "pending";
        LocalDateTime created;
        Subscription renews;
    }

    static final class Subscription {
        int id;
        String type, period, status;
        LocalDateTime start, lastPayment, nextPayment, end;
        int lastOrderId;
        int wavLeft;
        String currency;
        double price;
    }

    /** The tags of a master's "meta" object. */
    private static final String[] META_KEYS = {"song-name", "artist", "album", "album_artist", "composer", "art"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Master> masters = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final JSONArray supportMessages = new JSONArray();
    private final JSONArray mails = new JSONArray();
    private int nextUserId, nextMasterId, nextOrderId, nextSubscriptionId;
    private int minVersion;

    ApiState() {
        clear();
    }

    /** Forgets everything: users, tokens, masters, files, orders, messages, hooks. */
    public synchronized void clear() {
        users.clear();
        tokens.clear();
        masters.clear();
        orders.clear();
        files.clear();
        while (supportMessages.length() > 0) supportMessages.remove(0);
        while (mails.length() > 0) mails.remove(0);
        nextUserId = 11;
        nextMasterId = 501;
        nextOrderId = 1001;
        nextSubscriptionId = 3001;
        minVersion = 0;
    }

    // ================================================================== dispatch

    /** Runs one action for the given Authorization header and body (JSON or the uploaded part). */
    synchronized Reply handle(String action, String authorization, JSONObject body, Multipart.Part part) {
        try {
            User u = null;
            String token = null;
            if (!PUBLIC.contains(action)) {
                token = bearer(authorization);
                u = token == null ? null : tokens.get(token);
                if (u == null) {
                    return fail(403, authorization == null ? "missing_token" : "invalid_token",
                            authorization == null ? "You are not logged in." : "Your session is not valid. Please log in again.");
                }
            }
            switch (action) {
                case "login": return login(body);
                case "register": return register(body);
                case "activate": return activate(body);
                case "send-activation": return sendActivation(body);
                case "init": return init(u, token, body);
                case "customer": return ok("", "customer", customerJson(u));
                case "edit_customer": return editCustomer(u, body);
                case "countries": return reply(put(Catalog.regions(), "status", true));
                case "currencies": return currencies(u, body);
                case "prices": return prices(u);
                case "get-subscription": return getSubscription(u);
                case "subscriptions": return subscriptions(u);
                case "cancel-subscription": return cancelSubscription(u);
                case "reactivate-subscription": return reactivateSubscription(u);
                case "upload": return upload(u, part);
                case "upload-image": return uploadImage(u, part);
                case "preview": return preview(u, body);
                case "update": return update(u, body);
                case "send-delay": return sendDelay(u, body);
                case "order": return order(u, body);
                case "get": return get(u);
                case "delete": return delete(u, body);
                case "share": return share(u, body);
                case "cart": return cart(u, body);
                case "coupon": return coupon(u, body);
                case "checkout": return checkout(u, body);
                case "orders": return ordersList(u);
                case "support": return support(u, body);
                default: throw new IllegalArgumentException("not an action: " + action); // ApiServer routes known actions only
            }
        } catch (Refusal r) {
            return r.reply;
        } catch (JSONException e) {
            return new Reply(400, failBody("bad_request", "Bad request: " + e.getMessage()));
        }
    }

    /** The token of an "Authorization: Bearer <token>" header, or null (also for "Bearer<token>"). */
    static String bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String t = authorization.substring("Bearer ".length()).trim();
        return t.isEmpty() ? null : t;
    }

    // ================================================================== sign-in (stand-in)

    private Reply login(JSONObject body) throws JSONException {
        String name = str(body, "username").trim();
        String password = str(body, "password");
        if (name.isEmpty() || password.isEmpty()) {
            return fail(400, "empty_fields", "Please fill in the username and the password.");
        }
        User u = byLoginOrEmail(name);
        if (u == null || !u.password.equals(password)) {
            return fail(403, "wrong_credentials", "Wrong username or password.");
        }
        if (!u.active) {
            JSONObject o = failBody("not_activated",
                    "Your account is not active yet. Please open the activation link we sent to " + u.email + ".");
            o.put("activate", true);
            identity(o, u);
            return new Reply(403, o);
        }
        if (body.has("version")) u.version = body.optInt("version", 0);
        JSONObject api = userData(u);
        api.put("token", issueToken(u));
        return ok("Welcome, " + u.firstName + "!", "api", api);
    }

    private Reply register(JSONObject body) throws JSONException {
        String first = str(body, "first_name").trim();
        String login = str(body, "user_login").trim();
        String email = str(body, "user_email").trim();
        String password = str(body, "user_pass");
        if (first.isEmpty() || login.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return fail(400, "empty_fields", "Please fill in all fields.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(400, "invalid_email", "Please enter a valid email address.");
        }
        User byLogin = byLogin(login);
        User byEmail = byEmail(email);
        if (byLogin != null && byLogin == byEmail && !byLogin.active) {
            JSONObject o = failBody("not_activated",
                    "This account is already registered. Please open the activation link we sent to " + email + ".");
            o.put("activate", true);
            identity(o, byLogin);
            return new Reply(409, o);
        }
        if (byLogin != null) return fail(409, "existing_user_login", "Sorry, that username already exists!");
        if (byEmail != null) return fail(409, "existing_user_email", "Sorry, that email address is already used!");

        User u = newUser(login, email, password, first);
        mailActivation(u);
        JSONObject o = okBody("Thank you for registering. Please open the activation link we sent to " + email + ".");
        identity(o, u);
        return reply(o);
    }

    private Reply activate(JSONObject body) throws JSONException {
        User u = userById(str(body, "user_id"));
        String passkey = str(body, "passkey");
        if (passkey.isEmpty()) {
            // Activation asks again when it comes back: the link may have been opened in a browser.
            if (u == null || !u.active || !u.password.equals(str(body, "password"))) {
                return fail(403, "not_activated",
                        "Your account is not active yet. Please open the link in the activation mail.");
            }
        } else if (u == null || !passkey.equals(u.passkey)) {
            return fail(403, "invalid_activation", "This activation link is not valid.");
        }
        u.active = true;
        JSONObject o = okBody("Your account is active. Welcome, " + u.firstName + "!");
        if (body.has("version")) u.version = body.optInt("version", 0);
        merge(o, userData(u));
        o.put("token", issueToken(u));
        return reply(o);
    }

    private Reply sendActivation(JSONObject body) throws JSONException {
        User u = userById(str(body, "user_id"));
        if (u == null) return fail(404, "unknown_user", "We could not find this account. Please register again.");
        if (u.active) return fail(409, "already_active", "This account is already active. Please log in.");
        mailActivation(u);
        return ok("We sent the activation link again to " + u.email + ".");
    }

    private Reply init(User u, String token, JSONObject body) throws JSONException {
        if (body.has("version")) u.version = body.optInt("version", 0);
        JSONObject o = okBody("");
        merge(o, userData(u));
        o.put("token", token);
        return reply(o);
    }

    // ================================================================== customer and regions

    private Reply editCustomer(User u, JSONObject body) throws JSONException {
        JSONObject c = body.optJSONObject("customer");
        JSONObject b = c == null ? null : c.optJSONObject("billing_address");
        if (b == null) return fail(400, "missing_customer", "No billing address was sent.");
        String first = str(b, "first_name").isEmpty() ? str(c, "first_name") : str(b, "first_name");
        String last = str(b, "last_name").isEmpty() ? str(c, "last_name") : str(b, "last_name");
        if (first.trim().isEmpty() || last.trim().isEmpty()) {
            return fail(400, "empty_fields", "Please fill in the first and the last name.");
        }
        String country = str(b, "country");
        if (!country.isEmpty() && !Catalog.COUNTRIES.containsKey(country)) {
            return fail(400, "invalid_country", "Unknown country: " + country);
        }
        String state = str(b, "state");
        Map<String, String> states = Catalog.STATES.get(country);
        if (states != null && !state.isEmpty() && !states.containsKey(state)) {
            String code = null;
            for (Map.Entry<String, String> e : states.entrySet()) if (e.getValue().equals(state)) code = e.getKey();
            if (code == null) return fail(400, "invalid_state", "Unknown state: " + state);
            state = code;
        }
        String currency = str(c, "currency");
        if (!currency.isEmpty() && !Catalog.CURRENCIES.containsKey(currency)) {
            return fail(400, "invalid_currency", "Unknown currency: " + currency);
        }
        u.firstName = first.trim();
        u.lastName = last.trim();
        u.address1 = str(b, "address_1");
        u.city = str(b, "city");
        u.postcode = str(b, "postcode");
        u.country = country;
        u.state = state;
        if (!currency.isEmpty()) u.currency = currency;
        return ok("Your billing address was saved.", "customer", customerJson(u));
    }

    private Reply currencies(User u, JSONObject body) throws JSONException {
        String country = str(body, "billing_country");
        if (country.isEmpty()) country = u.country;
        if (!country.isEmpty() && !Catalog.COUNTRIES.containsKey(country)) {
            return fail(400, "invalid_country", "Unknown country: " + country);
        }
        JSONObject o = okBody("");
        o.put("currency", Catalog.defaultCurrency(country));
        o.put("available_currencies", Catalog.currencies());
        return reply(o);
    }

    private JSONObject customerJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("billing_address", billingJson(u));
        o.put("currency", u.currency);
        o.put("first_name", u.firstName);
        o.put("last_name", u.lastName);
        o.put("email", u.email);
        return o;
    }

    private JSONObject billingJson(User u) throws JSONException {
        JSONObject b = new JSONObject();
        b.put("billing_first_name", u.firstName);
        b.put("billing_last_name", u.lastName);
        b.put("billing_company", "");
        b.put("billing_address_1", u.address1);
        b.put("billing_address_2", "");
        b.put("billing_city", u.city);
        b.put("billing_state", u.state);
        b.put("billing_postcode", u.postcode);
        b.put("billing_country", u.country);
        b.put("billing_email", u.email);
        b.put("billing_phone", "");
        return b;
    }

    // ================================================================== prices and plans

    private Reply prices(User u) throws JSONException {
        JSONObject o = okBody("");
        o.put("prices", priceList(u));
        o.put("user_subscription", userSubscription(u));
        o.put("single_master", singleMaster(u));
        o.put("free_master", u.freeMaster);
        o.put("last_free_master", (int) u.lastFreeMaster);
        return reply(o);
    }

    private Reply getSubscription(User u) throws JSONException {
        JSONObject o = okBody("");
        merge(o, userData(u));
        // AccountFragment reads "user_subscription"; MyAccount reads the same object as "subscription".
        o.put("subscription", userSubscription(u));
        return reply(o);
    }

    private Reply subscriptions(User u) throws JSONException {
        JSONObject o = okBody("");
        if (u.subs.isEmpty()) {
            o.put("subscriptions", JSONObject.NULL);
            return reply(o);
        }
        JSONArray list = new JSONArray();
        for (int i = u.subs.size() - 1; i >= 0; i--) {
            Subscription s = u.subs.get(i);
            Catalog.Product p = Catalog.plan(s.type, s.period);
            double tax = Catalog.tax(s.price, u.country);
            JSONObject j = new JSONObject();
            j.put("id", String.valueOf(s.id));
            j.put("total", Catalog.money(s.price + tax, s.currency));
            j.put("date", s.start.format(DAY));
            j.put("status", s.status);
            j.put("switch_url", ApiServer.BASE_URL + "/my-account/switch-subscription/" + s.id + "/");
            j.put("product", "Subscription");
            j.put("payment_method", "Online payment");
            j.put("variation_id", String.valueOf(p.variationId));
            j.put("meta", planMeta(p));
            list.put(j);
        }
        o.put("subscriptions", list);
        return reply(o);
    }

    private Reply cancelSubscription(User u) throws JSONException {
        Subscription s = u.sub;
        if (s == null || !"active".equals(s.status)) {
            return fail(409, "no_subscription", "You have no active subscription to cancel.");
        }
        s.status = "pending-cancel";
        s.end = s.nextPayment;
        return ok("Your subscription ends on " + s.end.format(DAY) + ".", "user_subscription", userSubscription(u));
    }

    private Reply reactivateSubscription(User u) throws JSONException {
        Subscription s = u.sub;
        if (s == null || !"pending-cancel".equals(s.status)) {
            return fail(409, "not_pending_cancel", "There is no cancelled subscription to reactivate.");
        }
        s.status = "active";
        s.end = null;
        return ok("Your subscription is active again.", "user_subscription", userSubscription(u));
    }

    private JSONObject priceList(User u) throws JSONException {
        JSONObject subscription = new JSONObject();
        JSONObject master = new JSONObject();
        for (Catalog.Product p : Catalog.PRODUCTS.values()) {
            (p.isPlan() ? subscription : master).put(p.key, priceItem(p, u));
        }
        JSONObject o = new JSONObject();
        o.put("currency", u.currency);
        o.put("subscription", subscription);
        o.put("master", master);
        return o;
    }

    /**
     * One price as app.billing.Product reads it. No "currency" key: with one, Product rebuilds the
     * label as "<price> / month", which is wrong for yearly plans and masters.
     */
    private JSONObject priceItem(Catalog.Product p, User u) throws JSONException {
        double price = p.price(u.currency);
        double tax = Catalog.tax(price, u.country);
        JSONObject o = new JSONObject();
        o.put("price", Catalog.amount2(price));
        o.put("price_with_currency", Catalog.money(price, u.currency));
        o.put("tax", tax);
        o.put("total", Catalog.money(price + tax, u.currency));
        o.put("product_id", p.productId);
        o.put("variation_id", p.variationId);
        o.put("attributes", attributes(p));
        return o;
    }

    private static JSONObject attributes(Catalog.Product p) throws JSONException {
        JSONObject a = new JSONObject();
        if (p.isPlan()) {
            a.put("pa_subscription-type", p.planType);
            a.put("pa_renewal-period", p.period);
        } else {
            a.put("format", p.format);
        }
        return a;
    }

    private static boolean hasSubscription(User u) {
        return u.sub != null && ("active".equals(u.sub.status) || "pending-cancel".equals(u.sub.status));
    }

    private static boolean onHold(User u) {
        return u.sub != null && "on-hold".equals(u.sub.status);
    }

    private static String planType(User u) {
        return hasSubscription(u) || onHold(u) ? u.sub.type : "free";
    }

    private static boolean mastersLeft(User u) {
        return hasSubscription(u) && "pro".equals(u.sub.type) && u.sub.wavLeft > 0;
    }

    private Order renewalDue(User u) {
        if (!onHold(u)) return null;
        Order o = orders.get(u.sub.lastOrderId);
        return o != null && "pending".equals(o.status) ? o : null;
    }

    /** The subscription object UserSubscription, AccountFragment and MyAccount read. */
    private JSONObject userSubscription(User u) throws JSONException {
        boolean has = hasSubscription(u);
        boolean hold = onHold(u);
        JSONObject o = new JSONObject();
        o.put("has_subscription", has);
        o.put("type", planType(u));
        o.put("free_master", u.freeMaster);
        o.put("has_on_hold", hold);
        o.put("share_agreement", u.shareAgreement);
        o.put("promotion", u.promotion);
        if (has || hold) {
            Subscription s = u.sub;
            Catalog.Product p = Catalog.plan(s.type, s.period);
            Order due = renewalDue(u);
            Order last = orders.get(s.lastOrderId);
            o.put("mastersleft", mastersLeft(u));
            o.put("wavmasters", "pro".equals(s.type) ? s.wavLeft : 0);
            o.put("status", s.status);
            o.put("period", s.period);
            o.put("payment_method", "Online payment");
            o.put("manage_url", ApiServer.BASE_URL + "/my-account/view-subscription/" + s.id + "/");
            o.put("message", hold ? "Your subscription is on hold because the renewal payment is missing." : "");
            o.put("action", due != null ? "Pay" : "");
            o.put("order_id", s.lastOrderId);
            o.put("order_status", last == null ? "" : last.status);
            o.put("needs_payment", due != null);
            o.put("subscription_id", s.id);
            o.put("sku", p.key);
            o.put("billing_address", billingJson(u));
            o.put("currency", s.currency);
            o.put("start_date", s.start.format(STAMP));
            o.put("next_payment_date", s.nextPayment == null ? "" : s.nextPayment.format(STAMP));
            o.put("last_payment_date", s.lastPayment == null ? "" : s.lastPayment.format(STAMP));
            o.put("end_date", s.end == null ? "" : s.end.format(STAMP));
            JSONObject totals = priceItem(p, u);
            totals.put("price", Catalog.amount2(s.price));
            totals.put("price_with_currency", Catalog.money(s.price, s.currency));
            o.put("totals", totals);
        }
        return o;
    }

    private JSONObject singleMaster(User u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String f : Catalog.FORMATS) o.put(f, count(u, f));
        return o;
    }

    private static int count(User u, String format) {
        Integer n = u.single.get(format);
        return n == null ? 0 : n;
    }

    /** Whether the app shows this format as free or included (the rules of ProductCatalog). */
    private static boolean included(User u, String format) {
        String type = planType(u);
        if (lossy(format)) {
            return hasSubscription(u) || count(u, format) > 0 || u.freeMaster;
        }
        return ("pro".equals(type) && mastersLeft(u)) || count(u, format) > 0
                || "unlimited".equals(type) || "studio".equals(type);
    }

    /** Uses up what made the format free: a single-master credit, a pro WAV master, the free master. */
    private static void consume(User u, String format) {
        boolean lossy = lossy(format);
        if (lossy && hasSubscription(u)) return;
        if (!lossy && mastersLeft(u)) {
            u.sub.wavLeft--;
            return;
        }
        if (count(u, format) > 0) {
            u.single.put(format, count(u, format) - 1);
            return;
        }
        if (lossy && u.freeMaster) {
            u.freeMaster = false;
            u.lastFreeMaster = System.currentTimeMillis() / 1000L;
        }
    }

    /** What a master in this format costs the user now (0 when included). */
    private static double priceFor(User u, String format) {
        if (included(u, format)) return 0.0;
        double p = Catalog.masterProduct(format).price(u.currency);
        if (!lossy(format) && "pro".equals(planType(u))) p = p / 2;
        return Catalog.round2(p);
    }

    /** m4a and mp3: free with any plan or the free master; wav and hd follow the plan type. */
    private static boolean lossy(String format) {
        return "m4a".equals(format) || "mp3".equals(format);
    }

    /** The user data login, activate, init, preview, get and get-subscription hand back. */
    private JSONObject userData(User u) throws JSONException {
        JSONObject o = new JSONObject();
        identity(o, u);
        o.put("first_name", u.firstName);
        o.put("prices", priceList(u));
        o.put("user_subscription", userSubscription(u));
        o.put("single_master", singleMaster(u));
        o.put("free_master", u.freeMaster);
        o.put("last_free_master", (int) u.lastFreeMaster);
        // "update": the app version last reported (login, init) is below the one set by setMinVersion
        o.put("update", u.version < minVersion);
        return o;
    }

    private static void identity(JSONObject o, User u) throws JSONException {
        o.put("user_id", String.valueOf(u.id));
        o.put("username", u.login);
        o.put("user_nicename", u.login);
        o.put("user_email", u.email);
    }

    // ================================================================== masters

    private Reply upload(User u, Multipart.Part part) throws JSONException {
        if (part.data.length == 0) return fail(400, "empty_file", "The uploaded file is empty.");
        String original = part.fileName == null || part.fileName.isEmpty() || "null".equals(part.fileName)
                ? "track" : part.fileName.replaceAll("[\\\\/]", "_");
        int dot = original.lastIndexOf('.');
        Master m = new Master();
        m.id = nextMasterId++;
        m.owner = u;
        m.fileName = original;
        m.name = dot > 0 ? original.substring(0, dot) : original;
        m.ext = dot > 0 ? original.substring(dot + 1).toLowerCase(Locale.ROOT) : "mp3";
        m.key = randomHex(12);
        m.created = System.currentTimeMillis();
        m.size = part.data.length;
        for (String k : META_KEYS) m.meta.put(k, "");
        m.meta.put("song-name", m.name);
        masters.put(m.id, m);
        String type = audioType(m.ext);
        files.put(originalPath(m), new StoredFile(part.data, type, m.fileName));
        files.put(previewPath(m), new StoredFile(part.data, type, null));
        return ok("Your track was uploaded.", "master", masterJson(m));
    }

    private Reply uploadImage(User u, Multipart.Part part) throws JSONException {
        if (part.data.length == 0) return fail(400, "empty_file", "The uploaded image is empty.");
        String name = part.fileName == null ? "" : part.fileName.toLowerCase(Locale.ROOT);
        String ext = name.endsWith(".png") ? "png" : "jpg";
        String path = "/files/" + randomHex(12) + "/cover." + ext;
        files.put(path, new StoredFile(part.data, "png".equals(ext) ? "image/png" : "image/jpeg", null));
        return ok("Your cover art was saved.", "url", path);
    }

    private Reply preview(User u, JSONObject body) throws JSONException {
        Master m = editableMaster(u, body);
        applyEdits(m, body);
        m.version++;
        JSONObject o = okBody("Your preview is ready.");
        o.put("user_data", userData(u));
        o.put("master", masterJson(m));
        return reply(o);
    }

    private Reply update(User u, JSONObject body) throws JSONException {
        Master m = editableMaster(u, body);
        applyEdits(m, body);
        m.version++;
        return ok("Your preview was updated.", "master", masterJson(m));
    }

    private Reply sendDelay(User u, JSONObject body) throws JSONException {
        Master m = editableMaster(u, body);
        applyEdits(m, body);
        if (!included(u, m.format)) {
            return fail(402, "payment_required", "The " + Catalog.formatLabel(m.format)
                    + " format is not free for your account. Please order it.");
        }
        consume(u, m.format);
        startMastering(m);
        return ok("Your master is being processed. It will be ready in a moment.", "master_data", masterData(u));
    }

    private Reply order(User u, JSONObject body) throws JSONException {
        Master m = editableMaster(u, body);
        applyEdits(m, body);
        Catalog.Product p = Catalog.masterProduct(m.format);
        u.cart = new Cart(p, m.id);
        JSONObject o = okBody("Please complete your order.");
        o.put("master_data", masterData(u));
        o.put("product_id", p.productId);
        o.put("variation_id", p.variationId);
        return reply(o);
    }

    private Reply get(User u) throws JSONException {
        for (Master m : masters.values()) {
            if (m.owner == u && "mastering".equals(m.status)) {
                if (m.seenMastering) publish(m);
                else m.seenMastering = true;
            }
        }
        JSONObject o = okBody("");
        o.put("user_data", userData(u));
        o.put("master_data", masterData(u));
        return reply(o);
    }

    private Reply delete(User u, JSONObject body) throws JSONException {
        Master m = ownMaster(u, body);
        masters.remove(m.id);
        files.keySet().removeIf(k -> k.startsWith("/files/" + m.key + "/"));
        if (u.cart != null && u.cart.masterId != null && u.cart.masterId == m.id) u.cart = null;
        return ok("Master erased.");
    }

    private Reply share(User u, JSONObject body) throws JSONException {
        Master m = ownMaster(u, body);
        if (m.shareKey == null) m.shareKey = randomHex(8);
        if ("private".equals(m.status)) m.status = "publish"; // shared: public from now on
        u.shareAgreement = true;
        return ok("", "URL", ApiServer.BASE_URL + "/share/" + m.shareKey + "/");
    }

    /** The user's master the body names (ID at top level or in "master"); refuses 404 otherwise (also another user's). */
    private Master ownMaster(User u, JSONObject body) {
        int id = body.optInt("ID", 0);
        JSONObject inner = body.optJSONObject("master");
        if (id == 0 && inner != null) id = inner.optInt("ID", 0);
        Master m = masters.get(id);
        if (m == null || m.owner != u) throw new Refusal(fail(404, "unknown_master", "This master does not exist."));
        return m;
    }

    /** ownMaster, refused with 409 while it is being mastered. */
    private Master editableMaster(User u, JSONObject body) {
        Master m = ownMaster(u, body);
        if ("mastering".equals(m.status)) throw new Refusal(fail(409, "mastering", "This master is being processed."));
        return m;
    }

    /** Takes format, name, loudness, EQ and tags from a master body (or its "master" object). */
    private static void applyEdits(Master m, JSONObject body) throws JSONException {
        JSONObject src = body.has("EQ") || body.has("info") || body.optJSONObject("master") == null
                ? body : body.getJSONObject("master");
        String f = str(src, "format");
        if (Catalog.isFormat(f)) m.format = f;
        String n = str(src, "name").trim();
        if (!n.isEmpty()) m.name = n;
        JSONObject info = src.optJSONObject("info");
        if (info != null && info.has("loudness")) m.loudness = finite(info.optDouble("loudness"), m.loudness);
        JSONObject eq = src.optJSONObject("EQ");
        if (eq != null) {
            m.hi = finite(eq.optDouble("hi"), m.hi);
            m.mid = finite(eq.optDouble("mid"), m.mid);
            m.low = finite(eq.optDouble("low"), m.low);
        }
        JSONObject meta = src.optJSONObject("meta");
        if (meta != null) {
            for (String k : META_KEYS) {
                if (meta.has(k)) m.meta.put(k, str(meta, k));
            }
        }
    }

    private void startMastering(Master m) {
        m.status = "mastering";
        m.seenMastering = false;
        m.error = "";
    }

    /** The stand-in mastering: the "mastered" file is the uploaded one; the master stays private until shared. */
    private void publish(Master m) {
        m.status = "private";
        StoredFile original = files.get(originalPath(m));
        if (original != null) {
            String ext = "hd".equals(m.format) ? "wav" : m.format;
            files.put(masteredPath(m), new StoredFile(original.data, audioType(ext), m.name + "." + ext));
        }
    }

    /** The master object the app parses (Master.MasterData): ID, name, format, info, preview, EQ, meta, files. */
    private JSONObject masterJson(Master m) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("user_dir", "u" + m.owner.id);
        info.put("filename", m.fileName);
        info.put("factor", "1.0");
        info.put("threshold", "-1.0");
        info.put("rmsout", "-9.0");
        info.put("compensation", "0.0");
        info.put("loudness", m.loudness);
        info.put("price", priceFor(m.owner, m.format));
        JSONObject preview = new JSONObject();
        preview.put("original", originalPath(m));
        preview.put("mastered", previewPath(m) + "?v=" + m.version);
        JSONObject eq = new JSONObject();
        eq.put("hi", m.hi);
        eq.put("low", m.low);
        eq.put("mid", m.mid);
        JSONObject filesJson = new JSONObject();
        filesJson.put("original", originalPath(m));
        if ("publish".equals(m.status) || "private".equals(m.status)) filesJson.put("mastered", masteredPath(m));
        JSONObject o = new JSONObject();
        o.put("ID", m.id);
        o.put("name", m.name);
        o.put("format", m.format);
        o.put("info", info);
        o.put("preview", preview);
        o.put("EQ", eq);
        o.put("meta", new JSONObject(m.meta.toString()));
        o.put("files", filesJson);
        return o;
    }

    /** One list entry of "master_data" (Master(Context, JSONObject) and MyMasters.loadMasters). */
    private JSONObject masterItem(Master m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("master", masterJson(m));
        o.put("name", m.name);
        o.put("date", LocalDateTime.ofEpochSecond(m.created / 1000L, 0, java.time.ZoneOffset.UTC).format(DAY));
        o.put("post_status", m.status);
        o.put("timestamp", (int) (m.created / 1000L));
        o.put("size", m.size);
        o.put("editable", !"mastering".equals(m.status));
        o.put("error", m.error);
        return o;
    }

    /** The user's masters keyed by ID, or an empty array when there are none (both readers skip it). */
    private Object masterData(User u) throws JSONException {
        JSONObject o = new JSONObject();
        for (Master m : masters.values()) if (m.owner == u) o.put(String.valueOf(m.id), masterItem(m));
        return o.length() == 0 ? new JSONArray() : o;
    }

    private static String originalPath(Master m) {
        return "/files/" + m.key + "/original." + m.ext;
    }

    private static String previewPath(Master m) {
        return "/files/" + m.key + "/preview." + m.ext;
    }

    private static String masteredPath(Master m) {
        return "/files/" + m.key + "/mastered." + ("hd".equals(m.format) ? "wav" : m.format);
    }

    // ================================================================== cart, coupon, checkout, orders

    private Reply cart(User u, JSONObject body) throws JSONException {
        Catalog.Product p = Catalog.byVariation(body.optInt("variation_id", 0));
        if (p == null) return fail(404, "unknown_product", "This product does not exist.");
        if (body.optInt("product_id", 0) != p.productId) {
            return fail(400, "product_mismatch", "The product does not match the chosen option.");
        }
        Integer masterId = null;
        if (!p.isPlan()) {
            Master m = masters.get(body.optInt("master_id", 0));
            if (m == null || m.owner != u) return fail(404, "unknown_master", "This master does not exist.");
            m.format = p.format;
            masterId = m.id;
        }
        u.cart = new Cart(p, masterId);
        return reply(cartJson(u, ""));
    }

    private Reply coupon(User u, JSONObject body) throws JSONException {
        String code = str(body, "coupon").trim();
        if (code.isEmpty()) return fail(400, "empty_coupon", "Please enter a coupon code.");
        if (u.cart == null) return fail(409, "empty_cart", "Your cart is empty.");
        Catalog.Coupon c = Catalog.coupon(code);
        if (c == null) return fail(404, "invalid_coupon", "Coupon \"" + code + "\" does not exist!");
        u.cart.coupon = c;
        return reply(cartJson(u, "Coupon code applied successfully."));
    }

    /** The cart as DiscountInfo and CouponResponseHandler read it. */
    private JSONObject cartJson(User u, String message) throws JSONException {
        Cart cart = u.cart;
        double net = cart.product.price(u.currency);
        double discount = cart.coupon == null ? 0.0 : cart.coupon.discount(net, u.currency);
        double tax = Catalog.tax(net - discount, u.country);
        JSONObject o = okBody(message);
        o.put("price", Catalog.amount2(net - discount));
        o.put("price_with_currency", Catalog.money(net, u.currency));
        o.put("tax", tax);
        o.put("total", Catalog.money(net - discount + tax, u.currency));
        o.put("discount", discount);
        JSONObject rates = new JSONObject();
        rates.put("rate", Catalog.taxRate(u.country));
        rates.put("label", Catalog.taxLabel(u.country));
        o.put("tax_rates", rates);
        o.put("coupon", cart.coupon == null ? "" : cart.coupon.code);
        o.put("product_id", cart.product.productId);
        o.put("variation_id", cart.product.variationId);
        o.put("attributes", attributes(cart.product));
        return o;
    }

    private Reply checkout(User u, JSONObject body) throws JSONException {
        String orderId = str(body, "order_id");
        if (!orderId.isEmpty() && !"0".equals(orderId)) {
            Order o = orders.get(parseInt(orderId));
            if (o == null || o.owner != u) return checkoutFailure(404, "This order does not exist.");
            if ("cancelled".equals(o.status)) return checkoutFailure(409, "This order was cancelled.");
            return checkoutSuccess(o);
        }
        Catalog.Product p = Catalog.byVariation(body.optInt("variation_id", 0));
        if (p == null) return checkoutFailure(404, "Your cart is empty.");
        if (u.firstName.isEmpty() || u.lastName.isEmpty() || u.country.isEmpty()) {
            return checkoutFailure(409, "Please fill in your billing address.");
        }
        Cart cart = u.cart != null && u.cart.product == p ? u.cart : new Cart(p, null);
        Master m = cart.masterId == null ? null : masters.get(cart.masterId);
        if (!p.isPlan() && m == null) return checkoutFailure(409, "No master was chosen for this order.");

        double net = p.price(u.currency);
        Order o = newOrder(u, p, u.currency, net, cart.coupon == null ? 0.0 : cart.coupon.discount(net, u.currency));
        o.masterId = m == null ? null : m.id;
        o.masterName = m == null ? "" : m.name;
        u.cart = null;
        return checkoutSuccess(o);
    }

    private Reply checkoutSuccess(Order o) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("result", "success");
        j.put("status", true);
        j.put("order_id", String.valueOf(o.id));
        j.put("redirect", "pending".equals(o.status) ? payUrl(o) : receivedUrl(o));
        return reply(j);
    }

    private static Reply checkoutFailure(int code, String message) throws JSONException {
        JSONObject j = failBody("checkout_failed", message);
        j.put("result", "failure");
        return new Reply(code, j);
    }

    private Reply ordersList(User u) throws JSONException {
        JSONArray list = new JSONArray();
        List<Order> own = new ArrayList<>();
        for (Order o : orders.values()) if (o.owner == u) own.add(o);
        for (int i = own.size() - 1; i >= 0; i--) {
            Order o = own.get(i);
            JSONObject j = new JSONObject();
            j.put("order_id", String.valueOf(o.id));
            j.put("total", Catalog.money(o.total, o.currency));
            j.put("date", o.created.format(DAY));
            j.put("status", o.status);
            j.put("pay_url", "pending".equals(o.status) ? payUrl(o) : JSONObject.NULL);
            j.put("product", o.product.isPlan() ? "Subscription" : "Master");
            j.put("variation_id", o.product.variationId);
            j.put("payment_method", "Online payment");
            if (o.product.isPlan()) {
                j.put("meta", planMeta(o.product));
            } else {
                JSONArray meta = new JSONArray();
                meta.put(new JSONObject().put("key", "format").put("value", Catalog.formatLabel(o.product.format)));
                meta.put(new JSONObject().put("key", "track").put("value", o.masterName));
                j.put("meta", meta);
            }
            list.put(j);
        }
        return ok("", "orders", list);
    }

    private static JSONArray planMeta(Catalog.Product p) throws JSONException {
        JSONArray meta = new JSONArray();
        meta.put(new JSONObject().put("key", "pa_subscription-type").put("value", Catalog.capital(p.planType)));
        meta.put(new JSONObject().put("key", "pa_renewal-period").put("value", Catalog.capital(p.period)));
        return meta;
    }

    /**
     * The stand-in payment page. Its URL names the payment service it stands in for, as the app's
     * OrderWebViewClient shows the payment WebView only on a page whose URL names that service.
     */
    static String payUrl(Order o) {
        return ApiServer.BASE_URL + "/checkout/order-pay/" + o.id + "/?pay_for_order=true&key=" + o.key
                + "&stands_in_for=paypal.com";
    }

    static String receivedUrl(Order o) {
        return ApiServer.BASE_URL + "/checkout/order-received/" + o.id + "/?key=" + o.key;
    }

    /** Marks an order paid and applies it: the master goes to mastering, the plan becomes active. */
    private void pay(Order o) {
        o.status = "completed";
        User u = o.owner;
        if (!o.product.isPlan()) {
            Master m = o.masterId == null ? null : masters.get(o.masterId);
            if (m != null) {
                m.format = o.product.format;
                startMastering(m);
            }
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        if (o.renews != null) {
            Subscription s = o.renews;
            s.status = "active";
            s.lastPayment = now;
            s.nextPayment = plus(now, s.period);
            if ("pro".equals(s.type)) s.wavLeft = Catalog.PRO_WAV_MASTERS;
            return;
        }
        if (u.sub != null && !"cancelled".equals(u.sub.status) && !"expired".equals(u.sub.status)) {
            u.sub.status = "cancelled";
            u.sub.end = now;
        }
        Subscription s = new Subscription();
        s.id = nextSubscriptionId++;
        s.type = o.product.planType;
        s.period = o.product.period;
        s.status = "active";
        s.start = now;
        s.lastPayment = now;
        s.nextPayment = plus(now, s.period);
        s.lastOrderId = o.id;
        s.wavLeft = "pro".equals(s.type) ? Catalog.PRO_WAV_MASTERS : 0;
        s.currency = o.currency;
        s.price = o.net;
        u.sub = s;
        u.subs.add(s);
    }

    /** A new unpaid order of the user, taxed by the user's country (net and discount in currency). */
    private Order newOrder(User u, Catalog.Product p, String currency, double net, double discount) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.owner = u;
        o.product = p;
        o.currency = currency;
        o.key = "order_" + randomHex(6);
        o.net = net;
        o.tax = Catalog.tax(net - discount, u.country);
        o.total = Catalog.round2(net - discount + o.tax);
        o.created = LocalDateTime.now();
        orders.put(o.id, o);
        return o;
    }

    private static LocalDateTime plus(LocalDateTime t, String period) {
        return "year".equals(period) ? t.plusYears(1) : t.plusMonths(1);
    }

    // ================================================================== support and mail

    private Reply support(User u, JSONObject body) throws JSONException {
        if (str(body, "subject").trim().isEmpty() || str(body, "message").trim().isEmpty()
                || str(body, "name").trim().isEmpty()) {
            return fail(400, "empty_fields", "Please fill in all fields.");
        }
        JSONObject stored = new JSONObject(body.toString());
        stored.put("account", u.login);
        supportMessages.put(stored);
        return ok("Thank you! Your message was sent.");
    }

    /** The sign-in mail stand-in: the activation mail is only recorded (see mails()). */
    private void mailActivation(User u) throws JSONException {
        JSONObject mail = new JSONObject();
        mail.put("to", u.email);
        mail.put("subject", "Activate your account");
        mail.put("link", activationUrl(u));
        mails.put(mail);
    }

    private static String activationUrl(User u) {
        return ApiServer.BASE_URL + "/activate/?u_id=" + u.id + "&passkey=" + u.passkey;
    }

    // ================================================================== files and pages

    synchronized StoredFile file(String path) {
        return files.get(path);
    }

    /** The web pages: payment page, order received, checkout, account pages, lost password, share, activation. */
    synchronized Page page(String path, Map<String, String> query) {
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        if (seg.length == 3 && "checkout".equals(seg[0]) && "order-pay".equals(seg[1])) {
            Order o = orders.get(parseInt(seg[2]));
            if (o == null || !o.key.equals(query.get("key"))) return html(404, "Order not found", "<p>This order does not exist.</p>");
            if ("true".equals(query.get("cancel_order"))) {
                if ("pending".equals(o.status)) o.status = "cancelled";
                return html(200, "Order cancelled", "<p>Order #" + o.id + " was cancelled. You can close this page.</p>");
            }
            if ("completed".equals(o.status)) return new Page(302, "", receivedUrl(o));
            if ("cancelled".equals(o.status)) return html(200, "Order cancelled", "<p>Order #" + o.id + " was cancelled.</p>");
            return html(200, "Pay for order #" + o.id,
                    "<p>" + esc(o.product.label()) + (o.masterName.isEmpty() ? "" : " &ndash; " + esc(o.masterName)) + "</p>"
                            + "<p>Total: " + esc(Catalog.money(o.total, o.currency)) + " (tax " + esc(Catalog.money(o.tax, o.currency)) + ")</p>"
                            + "<p>This page stands in for the payment service, which is not part of this server. "
                            + "The order stays unpaid.</p>"
                            + "<p><a href=\"" + esc(payUrl(o) + "&cancel_order=true") + "\">Cancel order and return to the app</a></p>");
        }
        if (seg.length == 3 && "checkout".equals(seg[0]) && "order-received".equals(seg[1])) {
            Order o = orders.get(parseInt(seg[2]));
            if (o == null || !o.key.equals(query.get("key"))) return html(404, "Order not found", "<p>This order does not exist.</p>");
            return html(200, "Order received", "completed".equals(o.status)
                    ? "<p>Thank you. Order #" + o.id + " has been received.</p>"
                    : "<p>Order #" + o.id + " is not paid.</p>");
        }
        if (seg.length == 1 && "checkout".equals(seg[0])) {
            Catalog.Product p = Catalog.byVariation(parseInt(query.get("variation_id")));
            return html(p == null ? 404 : 200, "Checkout", p == null ? "<p>Your cart is empty.</p>"
                    : "<p>" + esc(p.label()) + ": " + esc(Catalog.money(p.price("EUR"), "EUR")) + " before tax.</p>"
                    + "<p>This page stands in for the web checkout; orders are placed from the app.</p>");
        }
        if (seg.length == 3 && "my-account".equals(seg[0])) {
            for (User u : users.values()) {
                for (Subscription s : u.subs) {
                    if (String.valueOf(s.id).equals(seg[2])) {
                        return html(200, "Subscription #" + s.id, "<p>" + esc(Catalog.capital(s.type)) + " | "
                                + esc(Catalog.capital(s.period)) + ": " + esc(s.status) + "</p>");
                    }
                }
            }
            return html(404, "Not found", "<p>This subscription does not exist.</p>");
        }
        if (seg.length == 2 && "share".equals(seg[0])) {
            for (Master m : masters.values()) {
                if (seg[1].equals(m.shareKey)) {
                    String src = "publish".equals(m.status) ? masteredPath(m) : previewPath(m);
                    return html(200, esc(m.name), "<audio controls src=\"" + esc(src) + "\"></audio>");
                }
            }
            return html(404, "Not found", "<p>This link is no longer shared.</p>");
        }
        if (seg.length == 2 && "my-account".equals(seg[0]) && "lost-password".equals(seg[1])) {
            // ForgotPassWord's page: the sign-in stand-in records the reset mail (see mails()).
            User u = byLoginOrEmail(String.valueOf(query.get("user_login")));
            if (u != null) mails.put(new JSONObject(Map.of("to", u.email, "subject", "Reset your password")));
            return html(200, "Lost password", "<p>If an account uses this address, a reset link is on its way.</p>");
        }
        if (seg.length == 1 && "activate".equals(seg[0])) {
            User u = userById(query.get("u_id"));
            if (u == null || !u.passkey.equals(query.get("passkey"))) {
                return html(403, "Activation failed", "<p>This activation link is not valid.</p>");
            }
            u.active = true;
            return html(200, "Account activated", "<p>Your account is active. Go back to the app to continue.</p>");
        }
        if (path.equals("/")) {
            return html(200, "API replacement", "<p>Stand-in for the app's web API (see apiserver.ApiServer).</p>");
        }
        return html(404, "Not found", "<p>Nothing here.</p>");
    }

    private static Page html(int code, String title, String body) {
        return new Page(code, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>", null);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String audioType(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": case "aac": case "mp4": return "audio/mp4";
            case "flac": return "audio/flac";
            case "ogg": return "audio/ogg";
            case "aif": case "aiff": return "audio/aiff";
            default: return "application/octet-stream";
        }
    }

    // ================================================================== test hooks (no HTTP path)

    /** Makes a user directly (the sign-in stand-in); returns its user id. */
    public synchronized String createUser(String login, String email, String password, boolean active) {
        if (byLogin(login) != null) throw new IllegalArgumentException("user exists: " + login);
        User u = newUser(login, email, password, login);
        u.active = active;
        return String.valueOf(u.id);
    }

    /** Issues a fresh token for an active user, as a login would. */
    public synchronized String tokenFor(String login) {
        User u = user(login);
        if (!u.active) throw new IllegalStateException("not activated: " + login);
        return issueToken(u);
    }

    public synchronized String userId(String login) {
        return String.valueOf(user(login).id);
    }

    public synchronized String passkey(String login) {
        return user(login).passkey;
    }

    /** The link the activation mail carries: https://localhost:18443/activate/?u_id=..&passkey=.. */
    public synchronized String activationLink(String login) {
        return activationUrl(user(login));
    }

    public synchronized boolean isActive(String login) {
        return user(login).active;
    }

    /** Marks an order paid (the billing stand-in): a master order starts mastering, a plan becomes active. */
    public synchronized void setPaid(int orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        if (!"completed".equals(o.status)) pay(o);
    }

    /** Gives the user an active, paid plan (type basic|pro|unlimited|studio, period month|year). */
    public synchronized int setSubscription(String login, String type, String period) {
        User u = user(login);
        Catalog.Product p = Catalog.plan(type, period);
        if (p == null) throw new IllegalArgumentException("no plan " + type + "/" + period);
        pay(newOrder(u, p, u.currency, p.price(u.currency), 0.0));
        return u.sub.id;
    }

    /**
     * Sets the status of the user's plan: active, pending-cancel, on-hold (adds an unpaid renewal
     * order, so needs_payment is true), cancelled or expired.
     */
    public synchronized void setSubscriptionStatus(String login, String status) {
        User u = user(login);
        if (u.sub == null) throw new IllegalStateException("no subscription for " + login);
        Subscription s = u.sub;
        s.status = status;
        if ("on-hold".equals(status)) {
            Order o = newOrder(u, Catalog.plan(s.type, s.period), s.currency, s.price, 0.0);
            o.renews = s;
            s.lastOrderId = o.id;
        }
        if ("pending-cancel".equals(status)) s.end = s.nextPayment;
        if ("cancelled".equals(status) || "expired".equals(status)) s.end = LocalDateTime.now();
    }

    /** The account's free master: makes m4a and mp3 free (used up by one send-delay). */
    public synchronized void setFreeMaster(String login, boolean free) {
        user(login).freeMaster = free;
    }

    /** Makes one master in this format (m4a|mp3|wav|hd) free: one more single-master credit, used by a send-delay. */
    public synchronized void setFreeFormat(String login, String format) {
        if (!Catalog.isFormat(format)) throw new IllegalArgumentException("no format " + format);
        User u = user(login);
        u.single.put(format, count(u, format) + 1);
    }

    public synchronized void setPromotion(String login, String text) {
        user(login).promotion = text == null ? "" : text;
    }

    /** Apps whose version code is below this get "update": true. */
    public synchronized void setMinVersion(int version) {
        minVersion = version;
    }

    /** Ends the stand-in mastering of a master now. */
    public synchronized void finishMastering(int masterId) {
        Master m = masters.get(masterId);
        if (m == null) throw new IllegalArgumentException("no master " + masterId);
        publish(m);
    }

    public synchronized void failMastering(int masterId, String error) {
        Master m = masters.get(masterId);
        if (m == null) throw new IllegalArgumentException("no master " + masterId);
        m.status = "error";
        m.error = error;
    }

    /** The user's masters as "get" lists them (an empty array when none). */
    public synchronized Object masters(String login) {
        try {
            return masterData(user(login));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The master object (as upload answers it), or null. */
    public synchronized JSONObject master(int masterId) {
        Master m = masters.get(masterId);
        try {
            return m == null ? null : masterJson(m);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String masterStatus(int masterId) {
        Master m = masters.get(masterId);
        return m == null ? null : m.status;
    }

    /** Ids of the user's masters, oldest first. */
    public synchronized List<Integer> masterIds(String login) {
        User u = user(login);
        List<Integer> ids = new ArrayList<>();
        for (Master m : masters.values()) if (m.owner == u) ids.add(m.id);
        return ids;
    }

    /** Ids of the user's orders, oldest first. */
    public synchronized List<Integer> orderIds(String login) {
        User u = user(login);
        List<Integer> ids = new ArrayList<>();
        for (Order o : orders.values()) if (o.owner == u) ids.add(o.id);
        return ids;
    }

    /** The user's billing address as "customer" answers it. */
    public synchronized JSONObject customer(String login) {
        try {
            return customerJson(user(login));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user_subscription object the app gets. */
    public synchronized JSONObject subscription(String login) {
        try {
            return userSubscription(user(login));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONArray supportMessages() {
        try {
            return new JSONArray(supportMessages.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mails the sign-in stand-in "sent": {to, subject, link}. */
    public synchronized JSONArray mails() {
        try {
            return new JSONArray(mails.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ================================================================== helpers

    private String issueToken(User u) {
        String t = randomHex(20);
        tokens.put(t, u);
        return t;
    }

    private User newUser(String login, String email, String password, String firstName) {
        User u = new User();
        u.id = nextUserId++;
        u.login = login;
        u.email = email;
        u.password = password;
        u.passkey = randomHex(10);
        u.firstName = firstName;
        for (String f : Catalog.FORMATS) u.single.put(f, 0);
        users.put(u.id, u);
        return u;
    }

    private User user(String login) {
        User u = byLogin(login);
        if (u == null) throw new IllegalArgumentException("no user " + login);
        return u;
    }

    private User byLogin(String login) {
        for (User u : users.values()) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byLoginOrEmail(String name) {
        User u = byLogin(name);
        return u != null ? u : byEmail(name);
    }

    private User userById(String id) {
        return users.get(parseInt(id));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double finite(double v, double fallback) {
        return Double.isNaN(v) || Double.isInfinite(v) ? fallback : v;
    }

    /** A string value, "" when missing or JSON null. */
    static String str(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return "";
        return String.valueOf(o.opt(key));
    }

    /** Copies every key of from into into (user data at the top level of an answer). */
    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) {
            String key = k.next();
            into.put(key, from.get(key));
        }
    }

    private static JSONObject put(JSONObject o, String key, Object value) throws JSONException {
        o.put(key, value);
        return o;
    }

    private static JSONObject okBody(String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("message", message);
        return o;
    }

    private static Reply ok(String message) throws JSONException {
        return new Reply(200, okBody(message));
    }

    private static Reply ok(String message, String key, Object value) throws JSONException {
        JSONObject o = okBody(message);
        o.put(key, value);
        return new Reply(200, o);
    }

    private static Reply reply(JSONObject o) {
        return new Reply(200, o);
    }

    static JSONObject failBody(String code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", false);
            o.put("code", code);
            o.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static Reply fail(int code, String errCode, String message) {
        return new Reply(code, failBody(errCode, message));
    }

    /** Ends an action early with a refusal (see ownMaster); handle answers its reply. */
    private static final class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }
}
