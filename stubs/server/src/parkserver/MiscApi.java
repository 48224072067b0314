// Replacement for the app's backend (stand-in): deals, merchants, citations and tickets, transit, chat relay, log upload and pages.
package parkserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static parkserver.Json.arr;
import static parkserver.Json.map;
import static parkserver.Json.num;
import static parkserver.Json.obj;
import static parkserver.Json.str;
import static parkserver.ParkingApi.esc;
import static parkserver.Store.err;
import static parkserver.Store.item;
import static parkserver.Store.notLoggedIn;
import static parkserver.Store.ok;

final class MiscApi {
    private final ParkServer s;
    private final Store st;

    MiscApi(ParkServer s) { this.s = s; this.st = s.store; }

    void register() {
        s.route("getidentifiers", this::identifiers);
        s.route("getallavailabledeals", this::availableDeals);
        s.route("getassociates", this::associates);
        s.route("setdefaultdeal", this::setDefaultDeal);
        s.route("getnearbymerchants", this::merchants);
        s.route("rmc/getstrings", r -> ok(Json.copy(map(st.citations.get("strings")))));
        s.route("rmc/getstates", r -> ok(Json.copy(arr(st.citations.get("states")))));
        s.route("rmc/searchviolation", this::searchViolation);
        s.route("rmcclient/*", this::portal);
        s.route("queryticket", this::queryTicket);
        s.route("payticket", this::payTicket);
        s.route("transit/getfares", this::fares);
        s.route("calculatetransitrate", this::transitRate);
        s.route("startriding", this::startRiding);
        s.route("startdelayedriding", this::startDelayed);
        s.route("updatecurrentsessionstolastappinstall", this::moveRide);
        s.route("sendridingreceipt", this::rideReceipt);
        s.route("emailsupport", this::emailSupport);
        s.route("pubsub/publish", this::publish);
        s.route("pubsub/poll", this::poll);
        s.route("pubsub/agent", r -> agentMessage(st, r.get("channel"), r.get("message", ""), "1".equals(r.get("end"))));
        s.route("plogback/*", this::plogback);
        s.route("pages/*", this::page);
        // Every path under static/ gets the same fixed PNG, whatever image the path names.
        s.route("static/*", r -> new ParkServer.Raw(200, "image/png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")));
    }

    // ----- eligibility deals -----

    private Map<String, Object> deal(String vt) {
        for (Object o : st.deals) if (str(map(o).get("verification_id"), "").equals(vt)) return map(o);
        return null;
    }

    private Map<String, Object> dealJson(Map<String, Object> d, String identifier, boolean isDefault, String base) {
        Map<String, Object> m = Store.withBase(Json.copy(d), base);
        m.remove("associates");
        m.remove("pattern");
        m.put("identifier", identifier);
        m.put("default", isDefault ? "1" : "0");
        return m;
    }

    private Object identifiers(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String> e : p.identifiers.entrySet()) {
            Map<String, Object> d = deal(e.getValue());
            if (d != null) l.add(dealJson(d, e.getKey(), e.getKey().equals(p.defaultDeal), r.base));
        }
        // a parker in no program gets an empty list: the app loads the available deals only after a 200
        return ok(l);
    }

    private Object availableDeals(ParkServer.Req r) {
        List<Object> l = new ArrayList<>();
        for (Object o : st.deals) l.add(dealJson(map(o), "", false, r.base));
        return l.isEmpty() ? err(404, 404, "No programs.") : ok(l);
    }

    private Object associates(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> d = deal(r.get("verification_type_id", ""));
        String id = r.get("eligibility_identifier", "").trim().toUpperCase(Locale.US);
        if (d == null || !(arr(d.get("associates")).contains(id) || (d.get("pattern") != null && id.matches(str(d.get("pattern"), "")))))
            return err(404, 404, "That identifier is not eligible.");
        p.identifiers.put(id, str(d.get("verification_id"), ""));
        ParkServer.log("[deals] parker " + p.id + " enrolled " + id + " in " + d.get("verification_description"));
        return ok(dealJson(d, id, id.equals(p.defaultDeal), r.base));
    }

    private Object setDefaultDeal(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        String id = r.get("identifier", "").trim().toUpperCase(Locale.US);
        if (!p.identifiers.containsKey(id)) return err(404, 404, "That identifier is not enrolled.");
        p.defaultDeal = id;
        Map<String, Object> m = ok();
        m.put("message", "The program for " + id + " is now active.");
        return m;
    }

    // ----- merchants -----

    private Object merchants(ParkServer.Req r) {
        Map<String, Object> z = st.zoneById(r.get("zone_id"));
        double lat = dbl(r.get("latitude"), z == null ? Double.NaN : dbl(z.get("latitude"), Double.NaN));
        double lng = dbl(r.get("longitude"), z == null ? Double.NaN : dbl(z.get("longitude"), Double.NaN));
        List<Object> l = new ArrayList<>();
        for (Object o : st.merchants) {
            Map<String, Object> m = map(o);
            if (!arr(m.get("zones")).isEmpty() && !arr(m.get("zones")).contains(r.get("zone_id", ""))) continue;
            Map<String, Object> out = Store.withBase(Json.copy(m), r.base);
            out.remove("zones");
            if (!Double.isNaN(lat))
                out.put("distance_miles", String.format(Locale.US, "%.1f",
                        ParkingApi.feet(lat, lng, dbl(m.get("latitude"), lat), dbl(m.get("longitude"), lng)) / 5280));
            l.add(out);
        }
        return ok(l);
    }

    static double dbl(Object o, double def) {
        try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return def; }
    }

    // ----- citations (pay-citation portal) and tickets -----

    private List<Map<String, Object>> findViolations(String number, String lpn, String stateId, String vin) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : arr(st.citations.get("violations"))) {
            Map<String, Object> v = map(o);
            boolean hit = !number.isEmpty() ? number.equalsIgnoreCase(str(v.get("violationnumber"), ""))
                    : !lpn.isEmpty() ? ParkingApi.plate(lpn).equals(ParkingApi.plate(str(v.get("lpn"), "")))
                    && (stateId.isEmpty() || stateId.equals(str(v.get("stateid"), "")))
                    : !vin.isEmpty() && vin.equalsIgnoreCase(str(v.get("vin"), ""));
            if (hit) l.add(v);
        }
        return l;
    }

    private Object searchViolation(ParkServer.Req r) {
        List<Map<String, Object>> l = findViolations(r.get("violationnumber", "").trim(), r.get("lpn", "").trim(), r.get("stateid", "").trim(), r.get("vin", "").trim());
        return l.isEmpty() ? err(404, 404, "No violations found.") : ok(Json.copy(new ArrayList<Object>(l)));
    }

    /** The citation portal the app's web view opens at BASE#results?...; its script reads the fragment. */
    private Object portal(ParkServer.Req r) {
        String[] seg = r.route.split("/");
        String action = seg.length > 1 ? seg[1] : "";
        if (action.equals("results"))
            return ok(Json.copy(new ArrayList<Object>(findViolations(r.get("violationid", ""), r.get("lpn", ""), r.get("stateid", ""), r.get("vin", "")))));
        if (action.equals("pay")) {
            Store.Parker p = st.bySession(r);
            if (p == null) return notLoggedIn();
            for (Map<String, Object> v : findViolations(r.get("violationnumber", ""), "", "", "")) {
                if ("paid".equals(v.get("status"))) return err(400, 1104, "This violation is already paid.");
                Store.Charge ch = st.chargeCard(p, p.cards.isEmpty() ? null : p.cards.get(0), num(v.get("amountincents"), 0), "violation " + v.get("violationnumber"));
                if (ch.errorcode != 0) return err(400, ch.errorcode, ch.reason);
                v.put("status", "paid");
                return ok(obj("violationnumber", v.get("violationnumber"), "payment", ch.text));
            }
            return err(404, 1101, "Violation not found.");
        }
        return ParkServer.Raw.html("<html><head><meta name='viewport' content='width=device-width'></head><body style='font-family:sans-serif'>"
                + "<h3 id='h'>Violations</h3><div id='list'>Loading...</div><script>"
                + "var q={};(location.hash.split('?')[1]||'').split('&').forEach(function(p){var kv=p.split('=');if(kv[0])q[kv[0]]=decodeURIComponent(kv[1]||'');});"
                + "if(window.PPInApp&&PPInApp.setHeading)PPInApp.setHeading('Violations');"
                + "function get(u,cb){var x=new XMLHttpRequest();x.open('GET',u);x.onload=function(){cb(JSON.parse(x.responseText));};x.send();}"
                + "function pay(n){var x=new XMLHttpRequest();x.open('POST','" + r.base + "rmcclient/pay');x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "var c=(document.cookie.match(/ppsessiondata=([^;]*)/)||[])[1]||'';x.onload=function(){var j=JSON.parse(x.responseText);"
                + "alert(j.status==200?'Paid':j.reasonclient);if(j.status==200&&window.PPInApp&&PPInApp.doneWithTicketing)PPInApp.doneWithTicketing();};"
                + "x.send('violationnumber='+encodeURIComponent(n)+'&ppsessiondata='+encodeURIComponent(c));}"
                + "get('" + r.base + "rmcclient/results?violationid='+encodeURIComponent(q.violationid||'')+'&lpn='+encodeURIComponent(q.lpn||'')"
                + "+'&stateid='+encodeURIComponent(q.stateid||'')+'&vin='+encodeURIComponent(q.vin||''),function(j){var h='';(j.data||[]).forEach(function(v){"
                + "h+='<p><b>'+v.violationnumber+'</b> '+v.description+' - $'+(v.amountincents/100).toFixed(2)+' ('+v.status+') '"
                + "+(v.status=='open'?'<button onclick=\"pay(\\''+v.violationnumber+'\\')\">Pay</button>':'')+'</p>';});"
                + "document.getElementById('list').innerHTML=h||'No violations found.';});</script></body></html>");
    }

    private Object ticketCheck(Map<String, Object> t) {
        if (t == null) return err(400, 1101, "Ticket not found.");
        switch (str(t.get("status"), "open")) {
            case "notpayable": return err(400, 1102, "This ticket cannot be paid here.");
            case "expired": return err(400, 1103, "This ticket has expired.");
            case "paid": return err(400, 1104, "This ticket is already paid.");
            default: return null;
        }
    }

    private Object queryTicket(ParkServer.Req r) {
        Map<String, Object> t = st.tickets.get(r.get("citationnumber", r.get("ticketnumber", "")).trim());
        Object bad = ticketCheck(t);
        return bad != null ? bad : ok(Json.write(obj("citationnumber", t.get("number"), "amountincents", t.get("amountincents"),
                "description", t.get("description"))));
    }

    private Object payTicket(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> t = st.tickets.get(r.get("citationnumber", r.get("ticketnumber", "")).trim());
        Object bad = ticketCheck(t);
        if (bad != null) return bad;
        Store.Charge ch = r.has("paymentoptions") ? st.charge(p, r.get("paymentoptions"), num(t.get("amountincents"), 0), "ticket " + t.get("number"))
                : st.chargeCard(p, p.cards.isEmpty() ? null : p.cards.get(0), num(t.get("amountincents"), 0), "ticket " + t.get("number"));
        if (ch.errorcode != 0) return err(400, ch.errorcode, ch.reason);
        t.put("status", "paid");
        t.put("paidby", p.id);
        return ok(obj("citationnumber", t.get("number"), "amountincents", t.get("amountincents"), "payment", ch.text));
    }

    // ----- transit -----

    private Object fares(ParkServer.Req r) {
        List<Object> l = new ArrayList<>();
        for (Object o : st.fares) {
            Map<String, Object> f = Json.copy(map(o));
            f.put("id", str(f.get("id"), ""));
            f.put("fare_id", f.get("id"));
            for (Object t : arr(f.get("tickets"))) {
                Map<String, Object> tm = map(t);
                tm.put("id", str(tm.get("id"), ""));
                tm.put("totaltransitfeeincents", str(tm.get("priceincents"), "0"));
            }
            List<Object> offers = new ArrayList<>();
            for (Object id : arr(f.get("offers"))) { Map<String, Object> of = st.offer(str(id, "")); if (of != null) offers.add(st.offerJson(of)); }
            f.put("zonecashoffers", offers);
            l.add(f);
        }
        return ok(l);
    }

    /** Reads the request text the app builds for the transit calls: fare, ticket counts and payment. */
    private static Map<String, Object> params(ParkServer.Req r) {
        Object o = Store.safeParse(r.get("jsonParams", "{}"));
        return map(o);
    }

    private Store.Ride quote(Map<String, Object> jp, Store.Parker p) {
        Map<String, Object> fare = st.fare(str(jp.get("fare_id"), str(jp.get("fareId"), "")));
        if (fare == null) return null;
        Store.Ride ride = new Store.Ride();
        ride.fare = fare;
        ride.parker = p.id;
        for (Object o : arr(jp.get("tickets"))) {
            Map<String, Object> want = map(o);
            int n = num(want.get("numberoftickets"), 1);
            for (Object t : arr(fare.get("tickets"))) {
                Map<String, Object> tm = map(t);
                if (n > 0 && str(tm.get("id"), "").equals(str(want.get("ticket_id"), str(want.get("id"), "")))) {
                    int price = num(tm.get("priceincents"), 0);
                    ride.tickets.add(obj("id", str(tm.get("id"), ""), "ticket_id", str(tm.get("id"), ""), "name", tm.get("name"),
                            "abbreviation", tm.get("abbreviation"), "numberoftickets", n, "backgroundcolor", tm.get("backgroundcolor"),
                            "textcolor", tm.get("textcolor"), "totaltransitfeeincents", String.valueOf(price * n)));
                    ride.fee += price * n;
                }
            }
        }
        if (ride.tickets.isEmpty()) return null;
        ride.conv = num(fare.get("conveniencefeeincents"), 0);
        return ride;
    }

    private Object transitRate(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> jp = params(r);
        Store.Ride q = quote(jp, p);
        if (q == null) return err(400, 400, "Please choose at least one ticket.");
        long now = st.now(), end = now + num(q.fare.get("durationinminutes"), 90) * 60_000L;
        boolean delayed = "1".equals(str(jp.get("delaySession"), "0"));
        List<Object> items = new ArrayList<>();
        items.add(item("Fare", str(q.fare.get("name"), "")));
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> t : q.tickets) b.append(b.length() > 0 ? ", " : "").append(t.get("numberoftickets")).append("x ").append(t.get("name"));
        items.add(item("Tickets", b.toString()));
        items.add(item(delayed ? "Valid for" : "Valid until", delayed ? Store.duration((end - now) / 1000) + " after activation" : Store.friendly(end)));
        if (q.conv > 0) items.add(item("Convenience fee", st.money(q.conv)));
        items.add(item("Total", st.money(q.fee + q.conv)));
        String insufficient = "0";
        if ("3".equals(str(jp.get("billingtype_id"), ""))) {
            Integer left = st.validationLeft.get(str(jp.get("validationcode"), "").toUpperCase(Locale.US));
            if (left == null || (left >= 0 && left < q.fee + q.conv)) insufficient = "1";
        }
        return ok(obj("insufficientvalidationfunds", insufficient, "starttime", delayed ? "" : Store.local(now), "endtime", delayed ? "" : Store.local(end),
                "rateincents", q.fee, "conveniencefeeincents", q.conv, "confirmationitems", items));
    }

    private Object startRiding(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> jp = params(r);
        Store.Ride ride = quote(jp, p);
        if (ride == null) return err(400, 400, "Please choose at least one ticket.");
        Map<String, Object> pay = arr(jp.get("paymentoptions")).isEmpty() ? obj() : map(arr(jp.get("paymentoptions")).get(0));
        Store.Charge ch = st.charge(p, pay, ride.fee + ride.conv, "transit fare " + ride.fare.get("name"));
        if (ch.errorcode != 0) return err(ch.errorcode == 105 || ch.errorcode == 507 || ch.errorcode == 106 ? 100 : ch.errorcode, ch.reason, obj());
        ride.id = String.valueOf(st.id());
        ride.charge = ch;
        ride.payText = ch.text;
        ride.bought = st.now();
        ride.appUuid = str(map(jp.get("phonedetailjson")).get("app_uuid"), r.get("app_uuid", ""));
        if (!"1".equals(str(jp.get("delaySession"), "0"))) activate(ride);
        st.rides.put(ride.id, ride);
        ParkServer.log("[transit] ride " + ride.id + " bought by parker " + p.id + ": " + ride.fare.get("name") + ", " + st.money(ride.fee + ride.conv)
                + (ride.start == 0 ? " (delayed)" : " valid until " + Store.local(ride.end)));
        return ok(st.rideJson(ride));
    }

    private void activate(Store.Ride ride) {
        ride.start = st.now();
        ride.end = ride.start + num(ride.fare.get("durationinminutes"), 90) * 60_000L;
    }

    private Store.Ride ownRide(Store.Parker p, String id) {
        Store.Ride x = st.rides.get(id);
        return x != null && x.parker == p.id ? x : null;
    }

    private Object startDelayed(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Ride x = ownRide(p, str(map(params(r).get("tickets")).get("ticketspurchase_id"), ""));
        if (x == null) return err(404, 404, "That ticket was not found.");
        if (x.start == 0) activate(x);
        ParkServer.log("[transit] ride " + x.id + " activated until " + Store.local(x.end));
        return ok(st.rideJson(x));
    }

    private Object moveRide(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Ride x = ownRide(p, r.get("tickets_purchase_ptticket_id", ""));
        if (x == null) return err(404, 404, "That ticket was not found.");
        String here = r.get("app_uuid", "");
        if (!here.equals(x.appUuid)) {
            if (x.transfers >= num(st.server.get("transittransfers"), 1)) return err(400, 1006, "This ticket cannot be moved again.");
            x.transfers++;
            x.appUuid = here;
            ParkServer.log("[transit] ride " + x.id + " moved to install " + here);
        }
        return ok(st.rideJson(x));
    }

    private Object rideReceipt(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Ride x = ownRide(p, r.get("entryid", ""));
        if (x == null) return err(404, 404, "That ticket was not found.");
        if (p.email.isEmpty()) return err(400, 706, "There is no e-mail address on the account.");
        StringBuilder b = new StringBuilder();
        for (Object o : st.rideItems(x)) b.append("\n    ").append(map(o).get("namelabel")).append(": ").append(map(o).get("namevalue"));
        // The receipt is only written to the log. No e-mail goes to the address given back in the
        // answer.
        ParkServer.log("[e-mail to " + p.email + "] Transit receipt #" + x.id + b);
        Map<String, Object> m = ok();
        m.put("email", p.email);
        return m;
    }

    // ----- support: e-mail and the chat relay -----

    private Object emailSupport(ParkServer.Req r) {
        // The support message is only written to the log and is not sent anywhere.
        ParkServer.log("[e-mail to support] " + r.get("msg", ""));
        return ok();
    }

    static void post(Store st, String channel, Object message) {
        st.messages.add(obj("seq", ++st.seq, "channel", channel, "message", message));
        while (st.messages.size() > 2000) st.messages.remove(0);
        st.notifyAll();
    }

    /**
     * pubsub/publish (channel, message = JSON text): stores the message for the channel's pollers.
     * A chat request is accepted at once on its private channel, as the support desk would.
     */
    private Object publish(ParkServer.Req r) {
        String channel = r.get("channel", "");
        if (channel.isEmpty()) return err(400, 400, "No channel.");
        Object msg = Store.safeParse(r.get("message", ""));
        if (msg == null) msg = r.get("message", "");
        post(st, channel, msg);
        Map<String, Object> m = map(msg);
        String type = str(m.get("publish_type"), "");
        if (type.equals("chat_request")) {
            Map<String, Object> info = obj();
            try { info = map(Json.parseObject(ParkServer.decrypt(str(m.get("chloe"), "")))); } catch (Exception ignored) { }
            String priv = str(info.get("channel_name"), "");
            if (!priv.isEmpty()) {
                st.chats.remove(priv);
                st.chats.put(priv, obj("user", str(m.get("from_user_id"), ""), "name", (str(info.get("first_name"), "") + " " + str(info.get("last_name"), "")).trim(),
                        "email", info.get("email"), "phone", info.get("phone")));
                ParkServer.log("[chat] request from " + st.chats.get(priv).get("name") + " (" + m.get("from_user_id") + ") on channel " + priv);
                post(st, priv, obj("publish_type", "chat_accepted", "to_user_type", "user", "to_user_id", m.get("from_user_id"),
                        "from_user_type", "opsman_user", "from_user_id", "support", "message", ""));
                String hello = str(st.server.get("chatgreeting"), "");
                if (!hello.isEmpty()) agentMessage(st, priv, hello, false);
            }
        } else if (type.equals("chat_message")) {
            ParkServer.log("[chat] " + channel + " user: " + m.get("message"));
        } else if (type.equals("chat_end")) {
            ParkServer.log("[chat] user " + m.get("from_user_id") + " left");
        }
        return ok(obj("timetoken", st.seq));
    }

    /**
     * pubsub/poll (channel = comma list, since = last seen sequence, timeout = ms to wait): the
     * messages after "since"; without "since" it only gives the current position.
     */
    private Object poll(ParkServer.Req r) throws InterruptedException {
        List<String> chans = new ArrayList<>();
        for (String c : r.get("channel", "").split(",")) if (!c.trim().isEmpty()) chans.add(c.trim());
        if (!r.has("since")) return obj("status", 200, "errorcode", 0, "since", st.seq, "data", new ArrayList<>());
        int since = r.num("since", 0);
        long until = System.currentTimeMillis() + Math.min(Math.max(r.num("timeout", 0), 0), 25_000);
        List<Object> out = new ArrayList<>();
        while (true) {
            for (Map<String, Object> m : st.messages)
                if (num(m.get("seq"), 0) > since && chans.contains(str(m.get("channel"), ""))) out.add(m);
            long left = until - System.currentTimeMillis();
            if (!out.isEmpty() || left <= 0) break;
            st.wait(left);
        }
        return obj("status", 200, "errorcode", 0, "since", st.seq, "data", Json.copy(out));
    }

    /** Sends a support agent's message (or the end of the chat) to a chat; a null channel means the latest chat. */
    static Object agentMessage(Store st, String channel, String text, boolean end) {
        if (channel == null || channel.isEmpty()) {
            for (String c : st.chats.keySet()) channel = c;
        }
        Map<String, Object> chat = channel == null ? null : st.chats.get(channel);
        if (chat == null) return err(404, 404, "No open chat.");
        post(st, channel, obj("publish_type", end ? "chat_end" : "chat_message", "to_user_type", "user", "to_user_id", chat.get("user"),
                "from_user_type", "opsman_user", "from_user_id", "support", "message", text));
        ParkServer.log("[chat] " + channel + " agent: " + (end ? "(ended the chat)" : text));
        if (end) st.chats.remove(channel);
        return ok(obj("channel", channel));
    }

    // ----- log upload and pages -----

    private Object plogback(ParkServer.Req r) {
        Map<String, Object> entry = obj("received", Store.local(st.now()));
        for (Map.Entry<String, String> e : r.p.entrySet()) entry.put(e.getKey(), e.getValue());
        st.logs.add(entry);
        int size = Json.write(entry).length();
        ParkServer.log("[plogback] log report #" + st.logs.size() + " stored (" + size + " chars) from parker " + r.get("parker_id", r.get("parkerid", "-")));
        return obj("status", 200, "errorcode", 0, "data", obj("id", st.logs.size()));
    }

    private Object page(ParkServer.Req r) {
        String name = r.route.substring(r.route.indexOf('/') + 1);
        Map<String, Object> pg = map(map(st.server.get("pages")).get(name));
        if (pg.isEmpty()) return new ParkServer.Raw(404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder("<html><head><meta name='viewport' content='width=device-width'><title>")
                .append(esc(pg.get("title"))).append("</title></head><body style='font-family:sans-serif'><h2>").append(esc(pg.get("title"))).append("</h2>");
        for (Object para : arr(pg.get("paragraphs"))) b.append("<p>").append(esc(Store.withBase(str(para, ""), r.base))).append("</p>");
        return ParkServer.Raw.html(b.append("</body></html>").toString());
    }
}
