// Replacement for the app's backend (stand-in): start-up configuration, verification, login, PIN and profile paths.
package parkserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static parkserver.Json.arr;
import static parkserver.Json.map;
import static parkserver.Json.obj;
import static parkserver.Json.str;
import static parkserver.Store.err;
import static parkserver.Store.notLoggedIn;
import static parkserver.Store.ok;

final class AccountApi {
    private final ParkServer s;
    private final Store st;

    AccountApi(ParkServer s) { this.s = s; this.st = s.store; }

    void register() {
        s.route("getstrings", this::getStrings);
        s.route("getwhitelabelappsettings", r -> ok(Store.withBase(Json.copy(st.appSettings), r.base)));
        s.route("getoperatorsettings", this::operatorSettings);
        s.route("servertime", r -> obj("status", 200, "errorcode", 0, "servertime", Store.utc(st.now()),
                "data", obj("servertime", Store.utc(st.now()))));
        s.route("clock", r -> { st.clock += Long.parseLong(r.get("advance", "0")); return ok(obj("servertime", Store.utc(st.now()))); });
        s.route("getcountries", r -> ok(Json.copy(st.countries)));
        s.route("getstates", this::getStates);
        s.route("registerforpush", this::registerForPush);
        s.route("requestverificationcode3", this::requestCode);
        s.route("verifyemail2", this::verifyCode);
        s.route("verifyphonenumber3", this::verifyCode);
        s.route("saveparker", this::saveParker);
        s.route("verifypin", this::verifyPin);
        s.route("accepttermsandconditions", this::acceptTerms);
        s.route("beginpinreset", this::beginPinReset);
        s.route("updateaccountinfo", this::updateAccountInfo);
        s.route("getaccountinfo", this::getAccountInfo);
        s.route("linkfbtoparker", this::linkFacebook);
        s.route("parkerstatus2", this::parkerStatus);
    }

    private Object getStrings(ParkServer.Req r) {
        Map<String, Object> strings;
        try {
            strings = st.strings(r.get("locale"));
        } catch (Exception e) {
            ParkServer.log("strings file " + st.stringsXml + " could not be read: " + e);
            return err(500, 500, "Texts are not available.");
        }
        if (r.get("version", "").equals(strings.get("0_version"))) return obj("status", 204, "errorcode", 0, "data", obj());
        return ok(strings);
    }

    private Object operatorSettings(ParkServer.Req r) {
        Map<String, Object> d = st.settings(r.base);
        d.put("encrypted_parameter_param_name", "chloe");
        d.put("operator_details", obj("id", r.get("operatorid", str(st.operatorSettings.get("operator_id"), "538")),
                "name", st.operatorSettings.get("operatorname"), "domainname", st.operatorSettings.get("domainname")));
        return ok(d);
    }

    private Object getStates(ParkServer.Req r) {
        List<Object> abbr = new ArrayList<>(), full = new ArrayList<>();
        for (String iso : r.get("iso_code", "US").split(",")) {
            for (Object o : arr(st.states.get(iso.trim().toUpperCase(Locale.US)))) {
                Map<String, Object> m = map(o);
                abbr.add(m.get("abbreviation"));
                full.add(obj("abbreviation", m.get("abbreviation"), "name", m.get("name"), "country", iso.trim().toUpperCase(Locale.US)));
            }
        }
        if (abbr.isEmpty()) return err(404, 404, "No states for " + r.get("iso_code"));
        return ok(obj("stateabbreviation", abbr, "states", full));
    }

    private Object registerForPush(ParkServer.Req r) {
        Store.Parker p = st.byVerified(r);
        String id = r.get("registrationid", "");
        if (p != null && !id.isEmpty() && !p.pushIds.contains(id)) p.pushIds.add(id);
        ParkServer.log("[push] registered " + r.get("devicetype", "") + " device " + id + " for parker " + (p == null ? "-" : p.id));
        return ok();
    }

    private Object requestCode(ParkServer.Req r) {
        String type = r.get("type", "SMS").toUpperCase(Locale.US);
        String key, to;
        if (r.has("email")) {
            key = r.get("email").trim().toLowerCase(Locale.US);
            if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(400, 400, "Please enter a valid e-mail address.");
            to = "e-mail to " + key;
        } else {
            key = Store.phoneDigits(r.get("phonenumber"));
            if (key.length() < 7) return err(400, 400, "Please enter a valid phone number.");
            to = (type.equals("VOICE") ? "voice call to +" : "SMS to +") + Store.phoneDigits(r.get("prefix", "")) + " " + key;
        }
        String code = String.valueOf(100 + ParkServer.RANDOM.nextInt(900));
        st.codes.put(key, new String[]{code, String.valueOf(st.now() + 15 * 60_000L), Store.phoneDigits(r.get("prefix", ""))});
        // The code is only written to this server's log. It is not sent by SMS, voice call or
        // e-mail, even when the type and address ask for one.
        ParkServer.log("[" + to + "] Your verification code is " + code);
        return ok();
    }

    private Object verifyCode(ParkServer.Req r) {
        boolean email = r.route.equals("verifyemail2") || r.has("email");
        String key = email ? r.get("email", "").trim().toLowerCase(Locale.US) : Store.phoneDigits(r.get("phonenumber"));
        String[] c = st.codes.get(key);
        if (c == null || !c[0].equals(r.get("code", "").trim()) || Long.parseLong(c[1]) < st.now())
            return err(404, 404, "The code is not valid.");
        st.codes.remove(key);
        Store.Parker p = email ? st.byEmail(key) : st.byPhone(key);
        if (p == null) {
            p = st.newParker();
            if (email) p.email = key;
            else { p.phone = key; p.prefix = c[2]; }
            ParkServer.log("new parker " + p.id + " for " + key);
        }
        String token = ParkServer.token(16);
        st.verifyTokens.put(token, p.id);
        return ok(obj("ppverifiedparker", token, "haspin", p.pin != null, "parkerid", String.valueOf(p.id)));
    }

    private Object saveParker(ParkServer.Req r) {
        if (r.has("facebookid")) return saveFacebookParker(r);
        Store.Parker p = st.byVerified(r);
        if (p == null) return err(403, 403, "Please verify your phone number or e-mail address first.");
        String pin = r.get("pincode", "");
        if (!pin.matches("\\d{4,8}")) return err(400, 400, "The PIN must be 4 to 8 digits.");
        if (r.has("emailaddress") && p.email.isEmpty()) p.email = r.get("emailaddress").trim().toLowerCase(Locale.US);
        if (r.has("phone") && p.phone.isEmpty()) { p.phone = Store.phoneDigits(r.get("phone")); p.prefix = Store.phoneDigits(r.get("prefix", "")); }
        p.pin = pin;
        p.terms = true;
        ParkServer.log("parker " + p.id + " set a PIN");
        return ok(obj("parkerid", String.valueOf(p.id)));
    }

    private Object saveFacebookParker(ParkServer.Req r) {
        Store.Parker p = null;
        for (Store.Parker x : st.parkers.values()) if (x.fbId.equals(r.get("facebookid"))) p = x;
        if (p == null) p = st.byEmail(r.get("emailaddress"));
        if (p == null) p = st.newParker();
        p.fbId = r.get("facebookid");
        if (p.email.isEmpty()) p.email = r.get("emailaddress", "").toLowerCase(Locale.US);
        if (p.first.isEmpty()) p.first = r.get("firstname", "");
        if (p.last.isEmpty()) p.last = r.get("lastname", "");
        String session = ParkServer.token(16), token = ParkServer.token(16);
        st.sessionKeys.put(session, p.id);
        st.verifyTokens.put(token, p.id);
        return ok(obj("parkerid", String.valueOf(p.id), "ppsessiondata", session, "ppverifiedparker", token));
    }

    private Object verifyPin(ParkServer.Req r) {
        Integer id = st.verifyTokens.get(r.get("ppverifiedparker", ""));
        Store.Parker p = id == null ? null : st.parkers.get(id);
        if (p == null) return err(403, 403, "This device is not verified.");
        if (p.pin == null || p.pin.equals("LOCK")) return err(403, 423, "The account is locked. Please reset your PIN.");
        if (!p.pin.equals(r.get("pincode", ""))) return err(403, 403, "The PIN is not correct.");
        String session = ParkServer.token(16);
        st.sessionKeys.put(session, p.id);
        p.resetAllowed = false;
        p.bypassId = null;
        List<Object> terms = new ArrayList<>();
        if (!p.terms) terms.add(obj("term_url", r.base + "pages/terms", "condition_url", r.base + "pages/privacy"));
        ParkServer.log("parker " + p.id + " logged in");
        return ok(obj("ppsessiondata", session, "parkerid", String.valueOf(p.id), "term", terms));
    }

    private Object acceptTerms(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        p.terms = true;
        return ok();
    }

    private Object beginPinReset(ParkServer.Req r) {
        Store.Parker p = st.byVerified(r);
        if (p == null) return err(403, 403, "This device is not verified.");
        if (p.cards.isEmpty()) {
            p.bypassId = ParkServer.token(8);
            return ok(obj("bypassid", p.bypassId));
        }
        Store.Card c = p.cards.get(0);
        return ok(obj("newCardOk", false, "cardDetails", obj("tail", c.tail, "cardtype", c.type)));
    }

    private Object updateAccountInfo(ParkServer.Req r) {
        if (r.p.containsKey("pincode")) {
            String pin = r.get("pincode", "");
            Store.Parker p = st.bySession(r);
            if (pin.equals("LOCK")) {
                p = st.byVerified(r);
                if (p == null) return err(403, 403, "This device is not verified.");
                p.pin = "LOCK";
                ParkServer.log("parker " + p.id + " locked after failed PIN attempts");
                return ok();
            }
            if (p == null) {
                p = st.byVerified(r);
                boolean bypass = p != null && p.bypassId != null && p.bypassId.equals(r.get("pinresetbypassid"));
                if (p == null || !(p.resetAllowed || bypass)) return err(403, 403, "The PIN reset was not confirmed.");
            }
            if (!pin.matches("\\d{4,8}")) return err(400, 400, "The PIN must be 4 to 8 digits.");
            p.pin = pin;
            p.resetAllowed = false;
            p.bypassId = null;
            ParkServer.log("parker " + p.id + " changed the PIN");
            return ok();
        }
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        if (r.p.containsKey("emailaddress")) {
            String e = r.get("emailaddress", "").trim().toLowerCase(Locale.US);
            if (!e.isEmpty() && !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(400, 400, "Please enter a valid e-mail address.");
            Store.Parker other = st.byEmail(e);
            if (other != null && other != p) return err(400, 400, "This e-mail address belongs to another account.");
            p.email = e;
        }
        if (r.p.containsKey("phonenumber")) p.phone = Store.phoneDigits(r.get("phonenumber"));
        if (r.p.containsKey("firstname")) p.first = r.get("firstname", "");
        if (r.p.containsKey("lastname")) p.last = r.get("lastname", "");
        if (r.p.containsKey("paddress")) p.addr = r.get("paddress", "");
        if (r.p.containsKey("paddress2")) p.addr2 = r.get("paddress2", "");
        if (r.p.containsKey("paddresscity")) p.city = r.get("paddresscity", "");
        if (r.p.containsKey("paddressstateabbreviation")) p.state = r.get("paddressstateabbreviation", "");
        if (r.p.containsKey("paddresscountry")) p.country = r.get("paddresscountry", "");
        if (r.p.containsKey("paddresszip")) p.zip = r.get("paddresszip", "");
        if (r.p.containsKey("sendreminder")) p.sendReminder = yes(r.get("sendreminder"));
        if (r.p.containsKey("remindersound")) p.reminderSound = yes(r.get("remindersound"));
        if (r.p.containsKey("emailreceipts")) p.receipts = yes(r.get("emailreceipts"));
        if (r.p.containsKey("setsmsoffers")) p.smsOffers = yes(r.get("setsmsoffers"));
        if (r.p.containsKey("partnervalidationuserid")) p.partnerId = r.get("partnervalidationuserid", "");
        return ok(accountInfo(p));
    }

    static boolean yes(String v) { return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")); }

    private Map<String, Object> accountInfo(Store.Parker p) {
        return obj("parkerid", String.valueOf(p.id), "firstname", p.first, "lastname", p.last, "phonenumber", p.phone,
                "emailaddress", p.email, "address", p.addr, "address2", p.addr2, "city", p.city,
                "stateabbreviation", p.state, "zipcode", p.zip, "country_abbreviation", p.country,
                "emailtype_id", p.email.isEmpty() ? "0" : "1", "phonetype_id", p.phone.isEmpty() ? "0" : "1",
                "fb_id", p.fbId, "partnervalidationuserid", p.partnerId);
    }

    private Object getAccountInfo(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        return p == null ? notLoggedIn() : ok(accountInfo(p));
    }

    private Object linkFacebook(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        p.fbId = r.get("facebookid", "");
        if (p.first.isEmpty()) p.first = r.get("firstname", "");
        if (p.last.isEmpty()) p.last = r.get("lastname", "");
        if (p.email.isEmpty()) p.email = r.get("emailaddress", "").toLowerCase(Locale.US);
        return ok(accountInfo(p));
    }

    private Object parkerStatus(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> d = st.parkerStatus(p, r.base);
        boolean live = !arr(d.get("sessions")).isEmpty() || !arr(d.get("transit")).isEmpty();
        return obj("status", live ? 200 : 302, "errorcode", 0, "data", d);
    }
}
