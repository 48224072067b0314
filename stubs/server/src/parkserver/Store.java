// Replacement for the app's backend (stand-in): in-memory state, seed data and the JSON shapes the app reads.
package parkserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static parkserver.Json.arr;
import static parkserver.Json.map;
import static parkserver.Json.num;
import static parkserver.Json.obj;
import static parkserver.Json.str;

/** Everything the server knows. Handlers run one at a time under this object's lock. */
final class Store {

    // ----- entities -----

    static final class Parker {
        int id;
        String phone = "", prefix = "", email = "", pin, first = "", last = "", addr = "", addr2 = "", city = "",
                state = "", zip = "", country = "", fbId = "", partnerId = "", bypassId, defaultDeal;
        boolean sendReminder = true, reminderSound = true, receipts = true, smsOffers, paypal, terms = true, resetAllowed;
        final List<Card> cards = new ArrayList<>();
        final List<Vehicle> vehicles = new ArrayList<>();
        final List<Zc> zonecash = new ArrayList<>();
        final LinkedHashMap<String, String> recent = new LinkedHashMap<>();
        final Map<String, String> identifiers = new LinkedHashMap<>();
        final List<String> pushIds = new ArrayList<>();

        String name() { return (first + " " + last).trim(); }
        String contact() { return !email.isEmpty() ? email : phone; }
    }

    static final class Card { int id; String hash, tail, type, name, expMonth, expYear, zip = ""; boolean useOnce; }

    static final class Vehicle { int id; String lpn, state, name; boolean fastpass; }

    static final class Zc {
        int id, owner, balance, refill;
        Map<String, Object> offer;
        boolean autorefill, paypal;
        Integer cardId;
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    static final class Park {
        int id, parker, fee, conv, validated;
        Map<String, Object> zone, parent, pay;
        String space, lpn, plateState, payText = "", status = "active", entryInfo, entryType = "normal", txn;
        long entry, exit, stopped;
        final List<Map<String, Object>> extensions = new ArrayList<>();
        Charge charge;
    }

    static final class Ride {
        String id, appUuid, payText = "";
        int parker, fee, conv, transfers, validated;
        Map<String, Object> fare;
        final List<Map<String, Object>> tickets = new ArrayList<>();
        long bought, start, end;
        Charge charge;
    }

    static final class Family {
        int id, owner, walletId;
        String name, email;
        boolean deleted;
        final List<Member> members = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();
    }

    static final class Member { int id, parker; String status = "active"; boolean alertShown; }

    static final class Invite { int id; String name, contact, prefix = "", code; }

    /** The outcome of a payment: errorcode 0 means paid. */
    static final class Charge {
        int errorcode, amount;
        String reason = "", text = "";
        Map<String, Object> option;
        Card card;
        Zc zc;
        String validationCode;
        Family family;
    }

    // ----- seed data -----

    final File dataDir, stringsXml;
    final Map<String, Object> operatorSettings, appSettings, server, citations, states;
    final List<Object> zones, countries, offers, fares, mapFilters, merchants, deals, places;

    // ----- state -----

    final Map<Integer, Parker> parkers = new LinkedHashMap<>();
    final Map<String, Integer> sessionKeys = new LinkedHashMap<>(), verifyTokens = new LinkedHashMap<>(),
            pciTokens = new LinkedHashMap<>(), paypalTokens = new LinkedHashMap<>();
    final Map<String, String[]> codes = new LinkedHashMap<>();
    final Map<String, String> inviteCodes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> vault = new LinkedHashMap<>();
    final Map<Integer, Park> parks = new LinkedHashMap<>();
    final Map<String, Ride> rides = new LinkedHashMap<>();
    final Map<Integer, Family> families = new LinkedHashMap<>();
    final Map<String, Integer> validationLeft = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> tickets = new LinkedHashMap<>();
    final List<Map<String, Object>> disputes = new ArrayList<>(), logs = new ArrayList<>(), messages = new ArrayList<>();
    final Map<String, Map<String, Object>> chats = new LinkedHashMap<>();
    int seq;
    /** How far the start's `wait` has moved this server's clock past the host's, in ms. */
    long clock;
    private int nextId = 1000;

    Store(File dataDir, File stringsXml) throws IOException {
        this.dataDir = dataDir;
        this.stringsXml = stringsXml;
        operatorSettings = map(load("operator_settings.json"));
        appSettings = map(load("app_settings.json"));
        server = map(load("server.json"));
        citations = map(load("citations.json"));
        states = map(load("states.json"));
        zones = arr(load("zones.json"));
        countries = arr(load("countries.json"));
        offers = arr(load("offers.json"));
        fares = arr(load("fares.json"));
        mapFilters = arr(load("mapfilters.json"));
        merchants = arr(load("merchants.json"));
        deals = arr(load("deals.json"));
        places = arr(load("places.json"));
        for (Map.Entry<String, Object> e : map(server.get("validationcodes")).entrySet())
            validationLeft.put(e.getKey().toUpperCase(Locale.US), num(e.getValue(), 0));
        for (Object t : arr(server.get("tickets"))) tickets.put(str(map(t).get("number"), ""), Json.copy(map(t)));
        for (Object o : arr(load("parkers.json"))) seedParker(map(o));
        for (Object o : arr(load("families.json"))) seedFamily(map(o));
    }

    /** A family account of seeded parkers (named by phone): the owner's first wallet funds it. */
    private void seedFamily(Map<String, Object> s) {
        Family f = new Family();
        f.id = id();
        Parker owner = byPhone(str(s.get("owner"), ""));
        f.owner = owner.id;
        f.walletId = owner.zonecash.get(0).id;
        f.name = str(s.get("name"), "");
        f.email = owner.contact();
        f.deleted = Boolean.TRUE.equals(s.get("deleted"));
        for (Object m : arr(s.get("members"))) {
            Member mb = new Member();
            mb.id = id();
            mb.parker = byPhone(str(m, "")).id;
            f.members.add(mb);
        }
        for (Object i : arr(s.get("invites"))) {
            Map<String, Object> im = map(i);
            Invite in = new Invite();
            in.id = id();
            in.name = str(im.get("name"), "");
            in.contact = phoneDigits(str(im.get("contact"), ""));
            in.prefix = str(im.get("prefix"), "");
            in.code = ParkServer.digits(10);
            f.invites.add(in);
            inviteCodes.put(in.contact, in.code);
        }
        families.put(f.id, f);
        ParkServer.log("seed family " + f.id + ": '" + f.name + "' of parker " + f.owner + (f.deleted ? " (deleted)" : ""));
    }

    private Object load(String name) throws IOException {
        File f = new File(dataDir, name);
        return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    int id() { return ++nextId; }

    private void seedParker(Map<String, Object> s) {
        Parker p = newParker();
        p.phone = str(s.get("phone"), "");
        p.prefix = str(s.get("prefix"), "");
        p.email = str(s.get("email"), "").toLowerCase(Locale.US);
        p.pin = (String) s.get("pin");
        p.first = str(s.get("firstname"), "");
        p.last = str(s.get("lastname"), "");
        p.terms = !Boolean.FALSE.equals(s.get("termsaccepted"));
        p.paypal = Boolean.TRUE.equals(s.get("paypalapproved"));
        for (Object c : arr(s.get("cards"))) {
            Map<String, Object> cm = map(c);
            Map<String, Object> v = vaultCard(str(cm.get("number"), ""), str(cm.get("expmonth"), "12"), str(cm.get("expyear"), "2030"), "", "");
            if (v.containsKey("cardhash")) addCard(p, (String) v.get("cardhash"), str(cm.get("name"), ""), false, false);
        }
        for (Object v : arr(s.get("vehicles"))) {
            Map<String, Object> vm = map(v);
            Vehicle ve = new Vehicle();
            ve.id = id();
            ve.lpn = str(vm.get("lpn"), "");
            ve.state = str(vm.get("state"), "");
            ve.name = str(vm.get("name"), "");
            p.vehicles.add(ve);
        }
        for (Object z : arr(s.get("zonecash"))) {
            Map<String, Object> zm = map(z);
            Zc zc = newZc(p, offer(str(zm.get("offerid"), "")));
            if (zc == null) continue;
            credit(zc, num(zm.get("balanceincents"), 0), 0, "Opening balance");
            if (!p.cards.isEmpty()) zc.cardId = p.cards.get(0).id;
        }
        ParkServer.log("seed parker " + p.id + ": " + p.prefix + " " + p.phone + " " + p.email + " (PIN set: " + (p.pin != null) + ")");
    }

    Parker newParker() {
        Parker p = new Parker();
        p.id = id();
        parkers.put(p.id, p);
        return p;
    }

    // ----- lookups -----

    static String phoneDigits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    Parker byPhone(String phone) {
        String d = phoneDigits(phone);
        if (d.isEmpty()) return null;
        for (Parker p : parkers.values()) if (p.phone.equals(d) || (!p.phone.isEmpty() && d.endsWith(p.phone) && d.length() - p.phone.length() <= 3)) return p;
        return null;
    }

    Parker byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Parker p : parkers.values()) if (p.email.equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    /** The logged-in parker: the session key (ppsessiondata) names them. */
    Parker bySession(ParkServer.Req r) {
        Integer id = sessionKeys.get(r.get("ppsessiondata", ""));
        return id == null ? null : parkers.get(id);
    }

    /** A parker known from a verified phone or e-mail (ppverifiedparker), logged in or not. */
    Parker byVerified(ParkServer.Req r) {
        Parker p = bySession(r);
        if (p != null) return p;
        Integer id = verifyTokens.get(r.get("ppverifiedparker", ""));
        if (id == null) return null;
        String claimed = r.get("parker_id", r.get("parkerid", ""));
        return claimed.isEmpty() || claimed.equals(String.valueOf(id)) ? parkers.get(id) : null;
    }

    String lastCode(String contact) {
        String[] c = codes.get(contact.contains("@") ? contact.toLowerCase(Locale.US) : phoneDigits(contact));
        return c == null ? null : c[0];
    }

    String lastInviteCode(String contact) {
        return inviteCodes.get(contact.contains("@") ? contact.toLowerCase(Locale.US) : phoneDigits(contact));
    }

    Map<String, Object> zone(String number) {
        for (Object z : zones) if (str(map(z).get("number"), "").equalsIgnoreCase(number == null ? "" : number.trim())) return map(z);
        return null;
    }

    Map<String, Object> zoneById(String id) {
        for (Object z : zones) if (str(map(z).get("id"), "").equals(id == null ? "" : id.trim())) return map(z);
        return null;
    }

    Map<String, Object> parentOf(Map<String, Object> z) {
        return z.get("parent") == null ? null : zone(str(z.get("parent"), ""));
    }

    Map<String, Object> offer(String id) {
        for (Object o : offers) if (str(map(o).get("id"), "").equals(id)) return map(o);
        return null;
    }

    Map<String, Object> fare(String id) {
        for (Object o : fares) if (str(map(o).get("id"), "").equals(id)) return map(o);
        return null;
    }

    List<Park> activeParks() {
        List<Park> l = new ArrayList<>();
        long now = now();
        for (Park s : parks.values()) if (s.status.equals("active") && s.exit > now) l.add(s);
        return l;
    }

    List<Ride> activeRides(Parker p) {
        List<Ride> l = new ArrayList<>();
        long now = now();
        for (Ride r : rides.values()) if (r.parker == p.id && (r.start == 0 || r.end > now)) l.add(r);
        return l;
    }

    Zc zc(Parker p, String id) {
        for (Zc z : p.zonecash) if (String.valueOf(z.id).equals(id)) return z;
        return null;
    }

    Zc zcAny(int id) {
        for (Parker p : parkers.values()) for (Zc z : p.zonecash) if (z.id == id) return z;
        return null;
    }

    Card card(Parker p, String id) {
        for (Card c : p.cards) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    // ----- formats -----

    /** The server's clock: the host's, moved on by the start's `wait`. */
    long now() { return System.currentTimeMillis() + clock; }

    static String local(long t) { return fmt("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), t); }

    static String utc(long t) { return fmt("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"), t); }

    static String fmt(String pattern, TimeZone tz, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(t));
    }

    static String friendly(long t) { return fmt("MMM d, h:mm a", TimeZone.getDefault(), t); }

    /** Parses a device-local "yyyy-MM-dd HH:mm:ss"; the device and this server share the clock and zone. */
    static long parseLocal(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setLenient(false);
            return f.parse(s.trim()).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    String money(int cents) {
        return str(operatorSettings.get("currency_symbol"), "$") + String.format(Locale.US, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    static String duration(long secs) {
        long m = Math.round(secs / 60.0), h = m / 60;
        m %= 60;
        if (h == 0) return m + " min";
        return h + (h == 1 ? " hr" : " hrs") + (m > 0 ? " " + m + " min" : "");
    }

    static Map<String, Object> item(String label, String value) { return obj("namelabel", label, "namevalue", value); }

    // ----- responses -----

    static Map<String, Object> ok(Object data) { return obj("status", 200, "errorcode", 0, "data", data); }

    static Map<String, Object> ok() { return ok(obj()); }

    static Map<String, Object> err(int status, int errorcode, String reason) {
        return obj("status", status, "errorcode", errorcode, "reasonclient", reason, "reasonclienttitle", "",
                "reasonclientmsg", reason, "data", obj());
    }

    /** An answer with an error code whose data carries extra fields the app reads. */
    static Map<String, Object> err(int errorcode, String reason, Map<String, Object> data) {
        Map<String, Object> m = err(400, errorcode, reason);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> notLoggedIn() { return err(403, 403, "Please log in again."); }

    // ----- operator settings -----

    /** The flat settings map with "{base}" in URLs replaced by this server's address. */
    Map<String, Object> settings(String base) {
        return withBase(Json.copy(operatorSettings), base);
    }

    @SuppressWarnings("unchecked")
    static <T> T withBase(T o, String base) {
        if (o instanceof String) return (T) ((String) o).replace("{base}", base);
        if (o instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) e.setValue(withBase(e.getValue(), base));
        if (o instanceof List) {
            List<Object> l = (List<Object>) o;
            for (int i = 0; i < l.size(); i++) l.set(i, withBase(l.get(i), base));
        }
        return o;
    }

    // ----- strings.xml -----

    /**
     * Texts of strings.xml keyed by resource name, plus the &lt;string&gt; entries of the other XML
     * files beside it (values/strings_*.xml), with a locale overlay (values-xx) when one exists.
     */
    Map<String, Object> strings(String locale) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        readFolder(stringsXml, m);
        String lang = locale == null ? "" : locale.split("[_-]")[0].toLowerCase(Locale.US);
        File res = stringsXml.getAbsoluteFile().getParentFile().getParentFile();
        if (!lang.isEmpty() && !lang.equals("en") && res != null) {
            File over = new File(new File(res, "values-" + lang), stringsXml.getName());
            if (over.isFile()) readFolder(over, m);
        }
        m.put("0_version", "1." + Integer.toHexString(m.hashCode() & 0x7fffffff) + (lang.isEmpty() ? "" : "." + lang));
        return m;
    }

    private static void readFolder(File main, Map<String, Object> into) throws Exception {
        readStrings(main, into);
        File[] others = main.getAbsoluteFile().getParentFile().listFiles((d, n) -> n.endsWith(".xml") && !n.equals(main.getName()));
        if (others == null) return;
        java.util.Arrays.sort(others);
        for (File f : others) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (text.contains("<string ")) readStrings(f, into);
        }
    }

    private static void readStrings(File f, Map<String, Object> into) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        NodeList nl = dbf.newDocumentBuilder().parse(f).getElementsByTagName("string");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String text = e.getTextContent();
            if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
            into.put(e.getAttribute("name"), text);
        }
    }

    // ----- cards -----

    static boolean luhn(String n) {
        int sum = 0;
        boolean dbl = false;
        for (int i = n.length() - 1; i >= 0; i--) {
            int d = n.charAt(i) - '0';
            if (dbl && (d *= 2) > 9) d -= 9;
            sum += d;
            dbl = !dbl;
        }
        return n.length() >= 12 && sum % 10 == 0;
    }

    static String cardType(String n) {
        if (n.startsWith("4")) return "Visa";
        if (n.matches("^(5[1-5]|2[2-7]).*")) return "Mastercard";
        if (n.matches("^3[47].*")) return "AmericanExpress";
        if (n.matches("^(6011|65|64[4-9]).*")) return "Discover";
        return null;
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The card store: keeps the number behind a hash. Gives {cardhash, cardtype} or {error}. */
    Map<String, Object> vaultCard(String number, String month, String year, String cvv, String zip) {
        String n = number.replaceAll("[^0-9]", "");
        String type = cardType(n);
        if (!luhn(n) || type == null) return obj("error", "The card number is not valid.");
        int m = num(month, 0), y = num(year, 0);
        if (y < 100) y += 2000;
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.setTimeInMillis(now());
        if (m < 1 || m > 12 || y * 12 + m < now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1)
            return obj("error", "The card has expired.");
        if (!cvv.isEmpty() && !cvv.matches(type.equals("AmericanExpress") ? "\\d{4}" : "\\d{3}"))
            return obj("error", "The security code is not valid.");
        String hash = sha256("card|" + n);
        vault.put(hash, obj("tail", n.substring(n.length() - 4), "type", type, "expmonth", String.format("%02d", m),
                "expyear", String.valueOf(y), "zip", zip, "declined", arr(server.get("declinedcards")).contains(n)));
        return obj("cardhash", hash, "cardtype", type);
    }

    Card addCard(Parker p, String hash, String name, boolean useOnce, boolean replace) {
        Map<String, Object> v = vault.get(hash);
        if (v == null) return null;
        if (replace) p.cards.clear();
        for (Card c : p.cards)
            if (c.hash.equals(hash)) {
                c.name = name.isEmpty() ? c.name : name;
                c.expMonth = (String) v.get("expmonth");
                c.expYear = (String) v.get("expyear");
                return c;
            }
        Card c = new Card();
        c.id = id();
        c.hash = hash;
        c.tail = (String) v.get("tail");
        c.type = (String) v.get("type");
        c.expMonth = (String) v.get("expmonth");
        c.expYear = (String) v.get("expyear");
        c.zip = str(v.get("zip"), "");
        c.name = name.isEmpty() ? c.type + "-" + c.tail : name;
        c.useOnce = useOnce;
        p.cards.add(c);
        return c;
    }

    boolean cardAccepted(String type) {
        for (String t : str(operatorSettings.get("acceptedcardtypes"), "").split(",")) if (t.trim().equalsIgnoreCase(type)) return true;
        return false;
    }

    // ----- ZoneCash -----

    Zc newZc(Parker p, Map<String, Object> offer) {
        if (offer == null) return null;
        Zc z = new Zc();
        z.id = id();
        z.owner = p.id;
        z.offer = offer;
        z.autorefill = num(offer.get("forcedautorecharge"), 0) == 1;
        z.refill = num(offer.get("refillamountincents"), num(offer.get("minamountincents"), 1000));
        p.zonecash.add(z);
        return z;
    }

    void credit(Zc z, int credit, int charged, String what) {
        z.balance += credit;
        z.history.add(0, obj("transactiondate", local(now()), "type", "purchase", "description", what,
                "amountincents", credit, "chargeamountincents", charged, "creditamountincents", credit, "newbalance", z.balance));
    }

    void debit(Zc z, int amount, String what) {
        z.balance -= amount;
        z.history.add(0, obj("transactiondate", local(now()), "type", "usage", "description", what,
                "amountincents", amount, "chargeamountincents", amount, "creditamountincents", 0, "newbalance", z.balance));
    }

    /** Charges a saved card; declines come from the card store's list of declining test numbers. */
    Charge chargeCard(Parker p, Card c, int amount, String what) {
        Charge ch = new Charge();
        ch.amount = amount;
        ch.card = c;
        if (c == null) { ch.errorcode = 101; ch.reason = "There is no payment card on file."; return ch; }
        if (!cardAccepted(c.type)) { ch.errorcode = 851; ch.reason = c.type + " cards are not accepted."; return ch; }
        if (Boolean.TRUE.equals(vault.getOrDefault(c.hash, obj()).get("declined"))) {
            ch.errorcode = 104;
            ch.reason = "Your card ending in " + c.tail + " was declined.";
            ParkServer.log("[card] DECLINED " + c.type + "-" + c.tail + " " + money(amount) + " for " + what);
            return ch;
        }
        ch.text = c.type + "-" + c.tail;
        ParkServer.log("[card] charged " + ch.text + " " + money(amount) + " for " + what + " (parker " + p.id + ")");
        if (c.useOnce) p.cards.remove(c);
        return ch;
    }

    /** Tops a ZoneCash account up from its funding source until it covers the amount. */
    boolean recharge(Zc z, int needed, String what) {
        Parker owner = parkers.get(z.owner);
        int guard = 0;
        while (z.balance < needed && z.autorefill && guard++ < 20) {
            int amount = Math.max(z.refill, 100);
            if (z.cardId != null) {
                Charge c = chargeCard(owner, card(owner, String.valueOf(z.cardId)), amount, "ZoneCash recharge");
                if (c.errorcode != 0) return false;
            } else if (z.paypal && owner.paypal) {
                ParkServer.log("[paypal] charged " + money(amount) + " for ZoneCash recharge (parker " + owner.id + ")");
            } else return false;
            credit(z, amount, amount, "Automatic recharge for " + what);
        }
        return z.balance >= needed;
    }

    /**
     * Pays an amount with the first entry of a "paymentoptions" JSON array (billingtypeid 1 card,
     * 2 ZoneCash or family wallet, 3 validation code, 4 account billing, 5 PayPal).
     */
    Charge charge(Parker p, String paymentOptions, int amount, String what) {
        List<Object> opts = paymentOptions == null ? new ArrayList<>() : arr(safeParse(paymentOptions));
        Map<String, Object> o = opts.isEmpty() ? obj() : map(opts.get(0));
        return charge(p, o, amount, what);
    }

    static Object safeParse(String s) {
        try { return Json.parse(s); } catch (RuntimeException e) { return null; }
    }

    Charge charge(Parker p, Map<String, Object> o, int amount, String what) {
        Charge ch = new Charge();
        ch.option = o;
        ch.amount = amount;
        String type = str(o.get("billingtypeid"), str(o.get("billingtype_id"), ""));
        if (amount <= 0) { ch.text = "No charge"; return ch; }
        switch (type) {
            case "1": {
                // the card whose id is given; without a cardid the card on file pays
                Card on = o.containsKey("cardid") || p.cards.isEmpty() ? card(p, str(o.get("cardid"), "")) : p.cards.get(0);
                Charge c = chargeCard(p, on, amount, what);
                c.option = o;
                return c;
            }
            case "2": {
                Zc z;
                if ("true".equals(str(o.get("familywallet"), ""))) {
                    Family f = families.get(num(o.get("familyaccountid"), -1));
                    if (f == null || f.deleted || !(f.owner == p.id || activeMember(f, p.id))) {
                        ch.errorcode = 106;
                        ch.reason = "You are not a member of this family account.";
                        return ch;
                    }
                    ch.family = f;
                    z = zcAny(f.walletId);
                    if (z == null || !recharge(z, amount, what)) {
                        ch.errorcode = 106;
                        ch.reason = "The family wallet does not have enough funds.";
                        return ch;
                    }
                } else {
                    z = zc(p, str(o.get("zonecashid"), ""));
                    if (z == null) { ch.errorcode = 105; ch.reason = "ZoneCash account not found."; return ch; }
                    if (z.balance < amount && !z.autorefill) {
                        ch.errorcode = 507;
                        ch.reason = "Your ZoneCash balance is too low and automatic recharge is off.";
                        return ch;
                    }
                    if (!recharge(z, amount, what)) { ch.errorcode = 105; ch.reason = "The ZoneCash recharge failed."; return ch; }
                }
                debit(z, amount, what);
                ch.zc = z;
                ch.text = "ZoneCash (" + money(z.balance) + " left)";
                ParkServer.log("[zonecash] account " + z.id + " paid " + money(amount) + " for " + what + ", balance " + money(z.balance));
                return ch;
            }
            case "3": {
                String code = str(o.get("validationcode"), "").toUpperCase(Locale.US);
                Integer left = validationLeft.get(code);
                if (left == null || (left >= 0 && left < amount)) {
                    ch.errorcode = 100;
                    ch.reason = left == null ? "The validation code is not valid." : "The validation code does not cover this amount.";
                    return ch;
                }
                if (left >= 0) validationLeft.put(code, left - amount);
                ch.validationCode = code;
                ch.text = "Validation " + code;
                return ch;
            }
            case "4":
                ch.text = "Billed to account";
                return ch;
            case "5":
                if (!p.paypal) { ch.errorcode = 100; ch.reason = "Your PayPal account is not linked."; return ch; }
                ch.text = "PayPal";
                ParkServer.log("[paypal] charged " + money(amount) + " for " + what + " (parker " + p.id + ")");
                return ch;
            default:
                ch.errorcode = 101;
                ch.reason = "Please choose a payment method.";
                return ch;
        }
    }

    /** Gives a paid amount back to where it came from. */
    void refund(Charge ch, int amount, String what) {
        if (ch == null || amount <= 0) return;
        if (ch.zc != null) credit(ch.zc, amount, 0, "Refund: " + what);
        else if (ch.validationCode != null && validationLeft.get(ch.validationCode) >= 0)
            validationLeft.put(ch.validationCode, validationLeft.get(ch.validationCode) + amount);
        ParkServer.log("[refund] " + money(amount) + " to " + ch.text + " for " + what);
    }

    boolean activeMember(Family f, int parkerId) {
        for (Member m : f.members) if (m.parker == parkerId && m.status.equals("active")) return true;
        return false;
    }

    // ----- JSON shapes -----

    Map<String, Object> cardJson(Card c) {
        return obj("cardid", String.valueOf(c.id), "expmonth", c.expMonth, "expyear", c.expYear, "tail", c.tail,
                "cardtype", c.type, "name", c.name);
    }

    Map<String, Object> vehicleJson(Vehicle v) {
        return obj("id", String.valueOf(v.id), "lpn", v.lpn, "state", v.state, "stateabbreviation", v.state,
                "name", v.name, "fastpass_enabled", v.fastpass ? 1 : 0);
    }

    Map<String, Object> offerJson(Map<String, Object> offer) {
        Map<String, Object> o = Json.copy(offer);
        o.put("id", str(offer.get("id"), ""));
        return o;
    }

    /** A ZoneCash account; the offer's fields also sit at the top level. */
    Map<String, Object> zcJson(Zc z) {
        Map<String, Object> m = obj("id", String.valueOf(z.id), "zonecashid", String.valueOf(z.id));
        Map<String, Object> offer = offerJson(z.offer);
        for (Map.Entry<String, Object> e : offer.entrySet()) if (!e.getKey().equals("id")) m.put(e.getKey(), e.getValue());
        m.put("offerid", offer.get("id"));
        m.put("balanceincents", String.valueOf(z.balance));
        m.put("autorefill", z.autorefill ? 1 : 0);
        m.put("refillamountincents", z.refill);
        Parker owner = parkers.get(z.owner);
        Card c = z.cardId == null || owner == null ? null : card(owner, String.valueOf(z.cardId));
        if (c != null) m.put("card", cardJson(c));
        if (z.paypal) m.put("parkerpaypal_id", String.valueOf(z.owner));
        m.put("offer", offer);
        return m;
    }

    List<Object> paymentMethods(Parker p, Map<String, Object> into) {
        List<Object> cards = new ArrayList<>(), zcs = new ArrayList<>();
        for (Card c : p.cards) cards.add(cardJson(c));
        for (Zc z : p.zonecash) zcs.add(zcJson(z));
        into.put("paymentmethods", obj("cards", cards, "zonecash", zcs));
        return cards;
    }

    /** A zone as the app's PZone reads it, with its live occupancy, settings and offers. */
    Map<String, Object> zoneJson(Map<String, Object> z, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : z.entrySet())
            if (!e.getKey().matches("shortcuts|tags|spacefrom|spaceto|parent|reparkmins|questions|lockouts|notifications|lockedspaces|offers|rate|gracesecs"))
                m.put(e.getKey(), Json.copy(e.getValue()));
        String id = str(z.get("id"), "");
        m.put("zoneid", id);
        m.put("id", id);
        m.put("zone_id", id);
        int total = num(z.get("total_spaces"), 0), used = 0;
        for (Park s : activeParks()) if (str(s.zone.get("id"), "").equals(id) || (s.parent != null && str(s.parent.get("id"), "").equals(id))) used++;
        m.put("total_spaces", total);
        m.put("occupied_spaces", Math.min(used, total));
        m.put("available_spaces", Math.max(total - used, 0));
        Map<String, Object> rate = map(z.get("rate"));
        m.put("rate", Json.copy(rate));
        m.put("mobileusefeeincents", num(rate.get("conveniencefeeincents"), 0));
        m.put("maxparkingtimeinsecs", num(rate.get("maxmins"), 1440) * 60);
        m.put("zonegracetimeinsecs", num(z.get("gracesecs"), 0));
        m.put("haschildren", children(z).isEmpty() ? 0 : 1);
        m.put("currentlockouts", Json.copy(arr(z.get("lockouts"))));
        m.put("currentnotifications", Json.copy(arr(z.get("notifications"))));
        m.put("sessionflowquestions", Json.copy(arr(z.get("questions"))));
        List<Object> zoffers = new ArrayList<>();
        for (Object o : arr(z.get("offers"))) { Map<String, Object> of = offer(str(o, "")); if (of != null) zoffers.add(offerJson(of)); }
        m.put("zonecashoffers", zoffers);
        m.put("operatorname", str(operatorSettings.get("operatorname"), ""));
        m.put("parkerhelpnumber", str(operatorSettings.get("helpnumber"), ""));
        m.put("operator_settings", settings(base));
        Map<String, Object> parent = parentOf(z);
        if (parent != null) {
            m.put("parentzonename", parent.get("name"));
            m.put("parentzonenumber", parent.get("number"));
        }
        return m;
    }

    List<Map<String, Object>> children(Map<String, Object> z) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : zones) if (str(z.get("number"), "").equals(str(map(o).get("parent"), null))) l.add(map(o));
        return l;
    }

    Map<String, Object> parkJson(Park s, String base) {
        long now = now();
        Map<String, Object> zone = zoneJson(s.zone, base);
        Map<String, Object> top = s.parent != null ? s.parent : s.zone;
        Map<String, Object> m = obj("parkerentryid", s.id, "zoneid", num(s.zone.get("id"), 0),
                "zonenumber", s.zone.get("number"), "zonename", s.zone.get("name"),
                "zoneparentname", top.get("name"), "zoneparentnumber", top.get("number"),
                "city", s.zone.get("city"), "stateabbreviation", s.zone.get("stateabbreviation"),
                "entrytime", local(s.entry), "exittime", local(s.exit), "entrytime_utc", utc(s.entry), "exittime_utc", utc(s.exit),
                "timetologoffinsecs", Math.max(0, (s.exit - now) / 1000), "entryexittype", s.entryType,
                "parkingdurationinsecs", (Math.min(now, s.exit) - s.entry) / 1000, "zonegracetimeinsecs", num(s.zone.get("gracesecs"), 0),
                "maxparkingtimeinsecs", String.valueOf(num(map(s.zone.get("rate")).get("maxmins"), 1440) * 60),
                "currentfeeincents", s.fee + s.conv, "enablereminders", "1",
                "licenseplatenumber", s.lpn == null ? "" : s.lpn, "licenseplatestate", s.plateState == null ? "" : s.plateState,
                "spacenumber", s.space == null ? "" : s.space,
                "validation", obj("validatedamountincents", String.valueOf(s.validated)),
                "confirmationitems", parkItems(s), "operator_settings", settings(base), "zone_data", zone);
        return m;
    }

    List<Object> parkItems(Park s) {
        List<Object> l = new ArrayList<>();
        Map<String, Object> top = s.parent != null ? s.parent : s.zone;
        l.add(item("Zone", top.get("number") + " - " + top.get("name")));
        if (s.space != null && !s.space.isEmpty()) l.add(item("Space", s.space));
        if (s.lpn != null && !s.lpn.isEmpty()) l.add(item("Vehicle", s.lpn + (s.plateState == null || s.plateState.isEmpty() ? "" : " (" + s.plateState + ")")));
        l.add(item("Start", friendly(s.entry)));
        l.add(item(s.status.equals("active") ? "Expires" : "Ended", friendly(s.status.equals("active") ? s.exit : s.stopped)));
        l.add(item("Duration", duration(((s.status.equals("active") ? s.exit : s.stopped) - s.entry) / 1000)));
        l.add(item("Parking fee", money(s.fee)));
        if (s.conv > 0) l.add(item("Convenience fee", money(s.conv)));
        if (s.validated > 0) l.add(item("Validated", "-" + money(s.validated)));
        l.add(item("Total", money(s.fee + s.conv)));
        l.add(item("Payment", s.payText));
        if (s.status.equals("cancelled")) l.add(item("Status", "Cancelled and refunded"));
        return l;
    }

    Map<String, Object> rideJson(Ride r) {
        List<Object> t = new ArrayList<>();
        for (Map<String, Object> x : r.tickets) t.add(Json.copy(x));
        String plain = r.id + "|" + r.fare.get("id") + "|" + (r.start == 0 ? "" : utc(r.start)) + "|" + (r.start == 0 ? "" : utc(r.end)) + "|" + r.appUuid;
        return obj("ticketspurchase_id", r.id, "fare_id", str(r.fare.get("id"), ""), "farename", r.fare.get("name"),
                "starttime", r.start == 0 ? "" : local(r.start), "endtime", r.start == 0 ? "" : local(r.end),
                "starttime_utc", r.start == 0 ? "" : utc(r.start), "endtime_utc", r.start == 0 ? "" : utc(r.end),
                "app_uuid", r.appUuid, "tickets", t, "totaltransitfeeincents", r.fee + r.conv,
                "confirmationitems", rideItems(r), "unencryptedsession", plain, "encryptedsession", ParkServer.encrypt(plain));
    }

    List<Object> rideItems(Ride r) {
        List<Object> l = new ArrayList<>();
        l.add(item("Fare", str(r.fare.get("name"), "")));
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> t : r.tickets) b.append(b.length() > 0 ? ", " : "").append(t.get("numberoftickets")).append("x ").append(t.get("name"));
        l.add(item("Tickets", b.toString()));
        if (r.start != 0) {
            l.add(item("Valid from", friendly(r.start)));
            l.add(item("Valid until", friendly(r.end)));
        } else l.add(item("Status", "Not activated"));
        if (r.conv > 0) l.add(item("Convenience fee", money(r.conv)));
        if (r.validated > 0) l.add(item("Validated", "-" + money(r.validated)));
        l.add(item("Total", money(r.fee + r.conv)));
        l.add(item("Payment", r.payText));
        return l;
    }

    Map<String, Object> memberJson(Member m) {
        Parker p = parkers.get(m.parker);
        return obj("id", String.valueOf(m.id), "memberid", String.valueOf(m.id), "parker_id", String.valueOf(m.parker),
                "name", p.name().isEmpty() ? p.contact() : p.name(), "first_name", p.first, "last_name", p.last,
                "emailaddress", p.email, "phonenumber", p.phone, "contact_info", p.contact(), "status", m.status);
    }

    Map<String, Object> familyJson(Family f) {
        List<Object> active = new ArrayList<>(), removed = new ArrayList<>(), pending = new ArrayList<>();
        for (Member m : f.members) (m.status.equals("active") ? active : removed).add(memberJson(m));
        for (Invite i : f.invites)
            pending.add(obj("id", String.valueOf(i.id), "invite_id", String.valueOf(i.id), "name", i.name, "invite_name", i.name,
                    "contact_info", i.contact, "invite_contact_info", i.contact));
        Parker owner = parkers.get(f.owner);
        Zc wallet = zcAny(f.walletId);
        Map<String, Object> m = obj("id", String.valueOf(f.id), "familyaccount_id", String.valueOf(f.id), "name", f.name,
                "familyaccount_name", f.name, "owner_id", String.valueOf(f.owner), "ownerid", String.valueOf(f.owner),
                "owner_name", owner.name(), "wallet_id", String.valueOf(f.walletId), "contact_email", f.email,
                "members", obj("active", active, "removed", removed), "invites", obj("pending", pending));
        if (wallet != null) m.put("wallet", zcJson(wallet));
        return m;
    }

    /** Owned accounts, and the accounts the parker belongs to, left or lost. */
    Map<String, Object> familyAccounts(Parker p) {
        List<Object> owned = new ArrayList<>(), active = new ArrayList<>(), deleted = new ArrayList<>(), removed = new ArrayList<>();
        for (Family f : families.values()) {
            if (f.owner == p.id && !f.deleted) owned.add(familyJson(f));
            for (Member m : f.members) {
                if (m.parker != p.id) continue;
                if (f.deleted) { if (!m.alertShown) deleted.add(familyJson(f)); }
                else if (m.status.equals("active")) active.add(familyJson(f));
                else if (m.status.equals("removed") && !m.alertShown) removed.add(familyJson(f));
            }
        }
        return obj("owned", owned, "member", obj("active", active, "deleted", deleted, "removed", removed));
    }

    /** The parkerstatus2 body: account, payment methods, vehicles, family accounts and live sessions. */
    Map<String, Object> parkerStatus(Parker p, String base) {
        Map<String, Object> d = obj("parkerid", String.valueOf(p.id), "firstname", p.first, "lastname", p.last,
                "emailaddress", p.email, "phonenumber", p.phone);
        paymentMethods(p, d);
        List<Object> recent = new ArrayList<>();
        for (Map.Entry<String, String> e : p.recent.entrySet()) recent.add(obj("zonenumber", e.getKey(), "zonename", e.getValue()));
        d.put("recent_zones", recent);
        d.put("paypalapproved", p.paypal);
        d.put("hasphonenumber", !p.phone.isEmpty());
        d.put("sendreminder", p.sendReminder);
        d.put("remindersound", p.reminderSound);
        d.put("enablereceipt", p.receipts);
        d.put("smsoffersenabled", p.smsOffers);
        d.put("familyaccounts", familyAccounts(p));
        List<Object> vs = new ArrayList<>();
        for (Vehicle v : p.vehicles) vs.add(vehicleJson(v));
        d.put("vehicles", vs);
        List<Object> ss = new ArrayList<>(), ts = new ArrayList<>();
        for (Park s : activeParks()) if (s.parker == p.id) ss.add(parkJson(s, base));
        for (Ride r : activeRides(p)) ts.add(rideJson(r));
        d.put("sessions", ss);
        d.put("transit", ts);
        return d;
    }
}
