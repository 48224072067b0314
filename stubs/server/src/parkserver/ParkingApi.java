// Replacement for the app's backend (stand-in): zones, map search, rates, parking sessions, vehicles and history.
package parkserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static parkserver.Json.arr;
import static parkserver.Json.map;
import static parkserver.Json.num;
import static parkserver.Json.obj;
import static parkserver.Json.str;
import static parkserver.Store.err;
import static parkserver.Store.item;
import static parkserver.Store.notLoggedIn;
import static parkserver.Store.ok;

final class ParkingApi {
    private final ParkServer s;
    private final Store st;

    ParkingApi(ParkServer s) { this.s = s; this.st = s.store; }

    void register() {
        s.route("zoneexists", this::zoneExists);
        s.route("spaceexists", this::spaceExists);
        s.route("getzonefromparentandspace", this::zoneFromParentAndSpace);
        s.route("getnearzoneswithoccupancy", this::nearZones);
        s.route("getparkopediaspaceinfo", this::parkopediaInfo);
        s.route("getzoneinfowebviewcontent", this::zoneInfoPage);
        s.route("getvalidationsiteswebviewcontent", this::validationSitesPage);
        s.route("mapfilters", r -> ok(Json.copy(st.mapFilters)));
        s.route("googleplacesautocomplete", this::placesAutocomplete);
        s.route("googleplacesdetail", this::placesDetail);
        s.route("lpnexists", this::lpnExists);
        s.route("getrateshortcuts", this::rateShortcuts);
        s.route("calculaterate2", this::calculateRate);
        s.route("calculateratebydatetime2", this::calculateRate);
        s.route("calculateextensionrate2", this::calculateExtension);
        s.route("calculateextensionratebydatetime", this::calculateExtension);
        s.route("startparking3", this::startParking);
        s.route("startparkingbydatetime2", this::startParking);
        s.route("extendparking4", this::extendParking);
        s.route("extendparkingbydatetime3", this::extendParking);
        s.route("stopparking", this::stopParking);
        s.route("validate2", this::validate);
        s.route("getparkerhistory", this::history);
        s.route("sendreceipt", this::sendReceipt);
        s.route("parkerdispute", this::dispute);
        s.route("saveparkervehicle", this::saveVehicle);
        s.route("updateparkervehicle", this::updateVehicle);
        s.route("deleteparkervehicle", this::deleteVehicle);
        s.route("fastpass/entry", this::fastPassEntry);
        s.route("fastpass/exit", this::fastPassExit);
    }

    // ----- zones -----

    private Object zoneExists(ParkServer.Req r) {
        Map<String, Object> z = null;
        if (r.has("zonenumber")) z = st.zone(r.get("zonenumber"));
        else if (r.has("zoneid")) z = st.zoneById(r.get("zoneid"));
        else for (Map.Entry<String, String> e : r.p.entrySet())
            if (z == null && e.getKey().startsWith("zoneid[")) z = st.zoneById(e.getValue());
        if (z == null) return err(404, 404, "That zone does not exist.");
        return ok(st.zoneJson(z, r.base));
    }

    /** Whether a space number lies in the zone (or one of its child zones). */
    private boolean validSpace(Map<String, Object> z, String space) {
        if (space == null || space.isEmpty()) return false;
        if (num(z.get("alphanumeric_spaces"), 0) != 0 && z.get("spacefrom") == null) return space.matches("[A-Za-z0-9]{1,8}");
        if (!space.matches("\\d+")) return false;
        long n = Long.parseLong(space);
        if (z.get("spacefrom") != null) return n >= num(z.get("spacefrom"), 0) && n <= num(z.get("spaceto"), 0);
        for (Map<String, Object> c : st.children(z)) if (validSpace(c, space)) return true;
        return false;
    }

    private String duplicate(Map<String, Object> z, String space) {
        for (Store.Park p : st.activeParks())
            if (str(p.zone.get("id"), "").equals(str(z.get("id"), "")) && space.equals(p.space)) return "1";
        return "0";
    }

    private List<Object> spaceLockouts(Map<String, Object> z, String space) {
        List<Object> l = Json.copy(arr(z.get("lockouts")));
        if (arr(z.get("lockedspaces")).contains(space))
            l.add(obj("lockout_title", "Space unavailable", "lockout_message", "Space " + space + " is closed right now. Please choose another space."));
        return l;
    }

    private Object spaceExists(ParkServer.Req r) {
        Map<String, Object> z = st.zone(r.get("zonenumber"));
        String space = r.get("spacenumber", "").replaceAll("^0+", "");
        if (z == null || !validSpace(z, space)) return err(404, 301, "That space does not exist in this zone.");
        return ok(obj("currentlockouts", spaceLockouts(z, space), "currentnotifications", Json.copy(arr(z.get("notifications"))),
                "duplicatesession", duplicate(z, space)));
    }

    private Object zoneFromParentAndSpace(ParkServer.Req r) {
        Map<String, Object> parent = st.zoneById(r.get("parentid"));
        String space = r.get("spacenumber", "").replaceAll("^0+", "");
        if (parent != null)
            for (Map<String, Object> c : st.children(parent))
                if (validSpace(c, space)) {
                    Map<String, Object> m = st.zoneJson(c, r.base);
                    m.put("duplicatesession", duplicate(c, space));
                    m.put("currentlockouts", spaceLockouts(c, space));
                    return ok(m);
                }
        return err(404, 301, "That space does not exist in this zone.");
    }

    static double feet(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 20_902_231.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double dbl(Object o) {
        try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return Double.NaN; }
    }

    /** A zone as a map/list item, with its availability as one "space" entry. */
    private Map<String, Object> zoneItem(Map<String, Object> z, double lat, double lng, String base) {
        Map<String, Object> full = st.zoneJson(z, base);
        double zl = dbl(z.get("latitude")), zg = dbl(z.get("longitude"));
        boolean paid = arr(z.get("tags")).contains("paid");
        Map<String, Object> m = obj("id", full.get("id"), "zone_id", full.get("id"), "zoneid", full.get("id"), "name", z.get("name"),
                "number", z.get("number"), "latitude", z.get("latitude"), "longitude", z.get("longitude"),
                "distanceinfeet", Double.isNaN(lat) ? 0 : (int) Math.round(feet(lat, lng, zl, zg)),
                "occupancy_inputmethod_id", str(z.get("occupancy_inputmethod_id"), "0"), "parkopedia_id", str(z.get("parkopedia_id"), ""),
                "rate", full.get("rate"), "available_spaces", full.get("available_spaces"), "occupied_spaces", full.get("occupied_spaces"),
                "total_spaces", full.get("total_spaces"), "zonetypename", z.get("zonetypename"), "city", z.get("city"));
        m.put("spaces", Json.list(obj("zone_id", full.get("id"), "name", z.get("name"), "number", z.get("number"), "parkopedia_id", str(z.get("parkopedia_id"), ""),
                "latitude", z.get("latitude"), "longitude", z.get("longitude"), "distanceinfeet", m.get("distanceinfeet"), "available_spaces", full.get("available_spaces"),
                "total_spaces", full.get("total_spaces"), "occupied_spaces", full.get("occupied_spaces"), "paid", paid ? 1 : 0,
                "icon", str(z.get("icon"), ""))));
        return m;
    }

    private Object nearZones(ParkServer.Req r) {
        double lat = dbl(r.get("latitude")), lng = dbl(r.get("longitude"));
        double radius = dbl(r.get("searchradiusinfeet"));
        if (Double.isNaN(radius) || radius <= 0) radius = 5 * 5280;
        List<String> off = new ArrayList<>();
        for (Object g : st.mapFilters)
            for (Object o : arr(map(g).get("options"))) {
                String name = str(map(o).get("name"), "");
                if ("0".equals(r.get(name))) off.add(name);
            }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object o : st.zones) {
            Map<String, Object> z = map(o);
            if (z.get("parent") != null || Double.isNaN(dbl(z.get("latitude")))) continue;
            if (!Double.isNaN(lat) && feet(lat, lng, dbl(z.get("latitude")), dbl(z.get("longitude"))) > radius) continue;
            boolean hidden = false;
            for (Object t : arr(z.get("tags"))) if (off.contains(str(t, ""))) hidden = true;
            if (!hidden) items.add(zoneItem(z, lat, lng, r.base));
        }
        items.sort(Comparator.comparingInt(m -> num(m.get("distanceinfeet"), 0)));
        if (items.isEmpty()) return err(404, 404, "No zones near this place.");
        return ok(new ArrayList<Object>(items));
    }

    private Object parkopediaInfo(ParkServer.Req r) {
        List<String> ids = new ArrayList<>();
        for (String id : r.get("parkopedia_id", "").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
        List<Object> items = new ArrayList<>();
        for (Object o : st.zones)
            if (ids.contains(str(map(o).get("parkopedia_id"), ""))) items.add(zoneItem(map(o), Double.NaN, Double.NaN, r.base));
        if ("true".equals(r.get("return_json"))) return new ParkServer.Raw(200, "application/json; charset=utf-8",
                Json.write(items).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (items.isEmpty()) return ParkServer.Raw.html("<html><body><p>No information for this place.</p></body></html>");
        return zoneInfoHtml(st.zoneById(str(map(items.get(0)).get("id"), "")), r.base);
    }

    private Object zoneInfoPage(ParkServer.Req r) {
        Map<String, Object> z = st.zoneById(r.get("zoneid"));
        if (z == null) return ParkServer.Raw.html("<html><body><p>Zone not found.</p></body></html>");
        return zoneInfoHtml(z, r.base);
    }

    private ParkServer.Raw zoneInfoHtml(Map<String, Object> z, String base) {
        Map<String, Object> full = st.zoneJson(z, base), rate = map(z.get("rate"));
        return ParkServer.Raw.html("<html><body style='font-family:sans-serif'><h3>Zone " + esc(z.get("number")) + " - " + esc(z.get("name"))
                + "</h3><p>" + esc(rate.get("externaldescription")) + "</p><p>" + esc(z.get("freeform_info")) + "</p><p>Spaces: "
                + full.get("available_spaces") + " of " + full.get("total_spaces") + " free</p><p>" + esc(z.get("city")) + ", "
                + esc(z.get("stateabbreviation")) + "</p></body></html>");
    }

    private Object validationSitesPage(ParkServer.Req r) {
        StringBuilder b = new StringBuilder("<html><body style='font-family:sans-serif'><h3>Validating merchants</h3><ul>");
        for (Object o : st.merchants) {
            Map<String, Object> m = map(o);
            if (arr(m.get("zones")).contains(r.get("zoneid", "")) || arr(m.get("zones")).isEmpty())
                b.append("<li><b>").append(esc(m.get("name"))).append("</b> - ").append(esc(m.get("address"))).append("<br>")
                        .append(esc(m.get("parking_deal"))).append("</li>");
        }
        return ParkServer.Raw.html(b.append("</ul></body></html>").toString());
    }

    static String esc(Object o) {
        return str(o, "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private Object placesAutocomplete(ParkServer.Req r) {
        String q = r.get("input", "").trim().toLowerCase(Locale.US);
        double lat = dbl(r.get("latitude")), lng = dbl(r.get("longitude"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : st.places) {
            Map<String, Object> p = map(o);
            if (!q.isEmpty() && str(p.get("description"), "").toLowerCase(Locale.US).contains(q)) hits.add(p);
        }
        if (!Double.isNaN(lat)) hits.sort(Comparator.comparingDouble(p -> feet(lat, lng, dbl(p.get("lat")), dbl(p.get("lng")))));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> p : hits) data.add(obj("place_id", p.get("place_id"), "description", p.get("description")));
        return ok(data);
    }

    private Object placesDetail(ParkServer.Req r) {
        for (Object o : st.places) {
            Map<String, Object> p = map(o);
            if (str(p.get("place_id"), "").equals(r.get("placeId")))
                return ok(obj("place_id", p.get("place_id"), "name", p.get("description"), "formatted_address", p.get("description"),
                        "geometry", obj("location", obj("lat", p.get("lat"), "lng", p.get("lng")))));
        }
        return err(404, 404, "Place not found.");
    }

    private Object lpnExists(ParkServer.Req r) {
        String lpn = plate(r.get("lpn")), state = r.get("stateabbreviation", "");
        Map<String, Object> z = st.zone(r.get("zonenumber"));
        int dup = 0;
        for (Store.Park p : st.activeParks())
            if (lpn.equals(p.lpn) && (state.isEmpty() || state.equalsIgnoreCase(p.plateState))
                    && (z == null || str(p.zone.get("id"), "").equals(str(z.get("id"), "")))) dup = 1;
        return ok(obj("duplicatesession", dup));
    }

    static String plate(String s) { return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US); }

    // ----- rates -----

    private Map<String, Object> rate(Map<String, Object> z) { return map(z.get("rate")); }

    private int minSecs(Map<String, Object> z) { return num(rate(z).get("minmins"), 0) * 60; }

    private int maxSecs(Map<String, Object> z) { return num(rate(z).get("maxmins"), 1440) * 60; }

    /** The zone's hourly rate for the time asked, with the day cap and the parker's active deal. */
    int fee(Map<String, Object> z, long secs, Store.Parker p) {
        Map<String, Object> rt = rate(z);
        long cents = Math.round(num(rt.get("perhourincents"), 0) * secs / 3600.0);
        int cap = num(rt.get("dailymaxincents"), 0);
        if (cap > 0) cents = Math.min(cents, cap * ((secs + 86399) / 86400));
        int off = discountPercent(p);
        if (off > 0) cents = Math.round(cents * (100 - off) / 100.0);
        return (int) cents;
    }

    int conv(Map<String, Object> z) { return num(rate(z).get("conveniencefeeincents"), 0); }

    int discountPercent(Store.Parker p) {
        if (p == null || p.defaultDeal == null) return 0;
        String vt = p.identifiers.get(p.defaultDeal);
        for (Object o : st.deals) {
            Map<String, Object> d = map(o);
            if (str(d.get("verification_id"), "").equals(vt) && "percent".equals(str(map(d.get("discount_details")).get("type_name"), "")))
                return num(map(d.get("discount_details")).get("rate"), 0);
        }
        return 0;
    }

    private Store.Park ownActive(Store.Parker p, String entryId) {
        for (Store.Park s : st.activeParks()) if (s.parker == p.id && String.valueOf(s.id).equals(entryId)) return s;
        return null;
    }

    private Object rateShortcuts(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park cur = r.has("parkerentryid") ? ownActive(p, r.get("parkerentryid")) : null;
        if (r.has("parkerentryid") && cur == null) return err(404, 303, "That parking session has ended.");
        Map<String, Object> z = cur != null ? cur.zone : st.zoneById(r.get("zoneid"));
        if (z == null) return err(404, 404, "That zone does not exist.");
        long now = st.now(), from = cur == null ? now : cur.exit;
        int inc = Math.max(1, num(rate(z).get("incrementmins"), 15)), min = cur == null ? minSecs(z) : inc * 60;
        long room = cur == null ? maxSecs(z) : maxSecs(z) - (cur.exit - cur.entry) / 1000;
        if (cur != null && (room < inc * 60 || num(z.get("extensions_enabled"), 1) != 1)) return err(400, 305, "The maximum parking time is reached.");
        List<Object> list = new ArrayList<>();
        for (Object o : arr(z.get("shortcuts"))) {
            Map<String, Object> sc = map(o);
            int type = num(sc.get("type"), 1);
            Map<String, Object> m = obj("type", type, "quotedlocaltime", Store.local(now), "convfeebreakbasedonthreshold", false,
                    "incrementalMinutes", inc, "defaulttimeInMinutes", Math.max(num(sc.get("defaultminutes"), 60), min / 60),
                    "mintimeInSeconds", min, "maxtimeInSeconds", (int) room);
            if (type == 1) {
                long secs = num(sc.get("minutes"), 60) * 60L;
                if (secs > room || secs < min) continue;
                m.put("value", String.valueOf(secs));
                m.put("valueinseconds", String.valueOf(secs));
                m.put("fulldisplaydetails", Store.duration(secs) + " - " + st.money(fee(z, secs, p) + conv(z)));
            } else if (type == 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(from);
                c.set(Calendar.HOUR_OF_DAY, num(sc.get("hour"), 18));
                c.set(Calendar.MINUTE, num(sc.get("minute"), 0));
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long secs = (c.getTimeInMillis() - from) / 1000;
                if (secs > room || secs < Math.max(min, 60)) continue;
                m.put("value", Store.local(c.getTimeInMillis()));
                m.put("valueinseconds", String.valueOf(secs));
                m.put("fulldisplaydetails", "Until " + Store.fmt("h:mm a", java.util.TimeZone.getDefault(), c.getTimeInMillis())
                        + " - " + st.money(fee(z, secs, p) + conv(z)));
            } else {
                if (room < min) continue;
                m.put("value", "");
                m.put("fulldisplaydetails", str(sc.get("label"), "Choose a duration"));
            }
            list.add(m);
        }
        if (list.isEmpty()) return err(404, 404, "No rates can be offered right now.");
        return ok(list);
    }

    private long entryTime(ParkServer.Req r) {
        long now = st.now(), t = r.has("entrytime") ? Store.parseLocal(r.get("entrytime")) : -1;
        return t < 0 || Math.abs(t - now) > 86_400_000L ? now : t;
    }

    private List<Object> quoteItems(Map<String, Object> z, ParkServer.Req r, long entry, long secs, int fee, int conv, Store.Parker p) {
        List<Object> l = new ArrayList<>();
        Map<String, Object> parent = st.parentOf(z), top = parent != null ? parent : z;
        l.add(item("Zone", top.get("number") + " - " + top.get("name")));
        if (r.has("spacenumber")) l.add(item("Space", r.get("spacenumber")));
        else if (r.has("licenseplatenumber")) l.add(item("Vehicle", plate(r.get("licenseplatenumber"))
                + (r.has("stateabbreviation") ? " (" + r.get("stateabbreviation") + ")" : "")));
        l.add(item("Start", Store.friendly(entry)));
        l.add(item("End", Store.friendly(entry + secs * 1000)));
        l.add(item("Duration", Store.duration(secs)));
        int off = discountPercent(p);
        l.add(item("Parking fee", st.money(fee) + (off > 0 ? " (" + off + "% off)" : "")));
        if (conv > 0) l.add(item("Convenience fee", st.money(conv)));
        l.add(item("Total", st.money(fee + conv)));
        return l;
    }

    /** Whether the chosen payment leaves ZoneCash short (1) and whether a validation code falls short ("1"). */
    private Object[] quoteChecks(Store.Parker p, ParkServer.Req r, int total) {
        String bt = r.get("billingtype_id", "");
        String insufficient = "0";
        int recharge = 0;
        if (bt.equals("3")) {
            Integer left = st.validationLeft.get(r.get("validationcode", "").toUpperCase(Locale.US));
            if (left == null || (left >= 0 && left < total)) insufficient = "1";
        } else if (bt.equals("2")) {
            Store.Zc z = st.zc(p, r.get("zonecashid", ""));
            if (z == null && r.has("familyAccountId")) {
                Store.Family f = st.families.get(num(r.get("familyAccountId"), -1));
                if (f != null) z = st.zcAny(f.walletId);
            }
            if (z != null && z.balance < total) recharge = 1;
        }
        return new Object[]{insufficient, recharge};
    }

    private Object calculateRate(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> z = st.zoneById(r.get("zoneid"));
        if (z == null) return err(404, 404, "That zone does not exist.");
        long entry = entryTime(r);
        long secs = r.has("durationinsecs") ? r.num("durationinsecs", 0) : (Store.parseLocal(r.get("exittime", "")) - entry) / 1000;
        if (secs <= 0) return err(400, 306, "The end time must be after the start time.");
        int fee = fee(z, secs, p), conv = conv(z);
        Object[] checks = quoteChecks(p, r, fee + conv);
        return ok(obj("entrytime", Store.local(entry), "exittime", Store.local(entry + secs * 1000), "durationinsecs", secs,
                "rateincents", fee, "conveniencefeeincents", conv, "totalincents", fee + conv,
                "confirmationitems", quoteItems(z, r, entry, secs, fee, conv, p),
                "insufficientvalidationfunds", checks[0], "zonecashrechargerequired", checks[1]));
    }

    private Object calculateExtension(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park cur = ownActive(p, r.get("parkerentryid"));
        if (cur == null) return err(400, 303, "That parking session has ended.");
        long secs = r.has("durationinseconds") ? r.num("durationinseconds", 0) : (Store.parseLocal(r.get("exittime", "")) - cur.exit) / 1000;
        if (secs <= 0 || (cur.exit - cur.entry) / 1000 + secs > maxSecs(cur.zone) || num(cur.zone.get("extensions_enabled"), 1) != 1)
            return err(400, 700, "The session cannot be extended that far.");
        int fee = fee(cur.zone, secs, p), conv = conv(cur.zone);
        List<Object> items = new ArrayList<>();
        items.add(item("Extend until", Store.friendly(cur.exit + secs * 1000)));
        items.add(item("Added time", Store.duration(secs)));
        items.add(item("Parking fee", st.money(fee)));
        if (conv > 0) items.add(item("Convenience fee", st.money(conv)));
        items.add(item("Total", st.money(fee + conv)));
        items.add(item("Payment", cur.payText));
        int recharge = cur.charge != null && cur.charge.zc != null && cur.charge.zc.balance < fee + conv ? 1 : 0;
        Map<String, Object> d = obj("rateincents", fee, "conveniencefeeincents", conv, "exittime", Store.local(cur.exit + secs * 1000),
                "confirmationitems", items, "zonecashrechargerequired", recharge);
        Map<String, Object> m = ok(d);
        m.put("confirmationitems", items);
        m.put("zonecashrechargerequired", recharge);
        return m;
    }

    // ----- sessions -----

    private Object startParking(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        String txn = r.get("transactionuuid", "");
        for (Store.Park x : st.parks.values())
            if (!txn.isEmpty() && x.parker == p.id && txn.equals(x.txn))
                return ok(st.parkJson(x, r.base));
        Map<String, Object> z = r.has("zoneid") ? st.zoneById(r.get("zoneid")) : st.zone(r.get("zonenumber"));
        if (z == null) return err(301, "That zone does not exist.", obj());
        String space = r.has("spacenumber") ? r.get("spacenumber").replaceAll("^0+", "") : null;
        String lpn = r.has("licenseplatenumber") ? plate(r.get("licenseplatenumber")) : null;
        if (space == null && (lpn == null || lpn.isEmpty())) return err(301, "Please choose a space or a vehicle.", obj());
        if (space != null && !validSpace(z, space)) return err(301, "That space does not exist in this zone.", obj());
        if (!arr(z.get("lockouts")).isEmpty()) {
            Map<String, Object> lo = map(arr(z.get("lockouts")).get(0));
            return err(310, "The zone is closed.", obj("lockouttitle", lo.get("lockout_title"), "lockoutmessage", lo.get("lockout_message")));
        }
        if (space != null && arr(z.get("lockedspaces")).contains(space))
            return err(311, "The space is closed.", obj("lockouttitle", "Space unavailable", "lockoutmessage", "Space " + space + " is closed right now."));
        if (arr(st.server.get("blacklisted")).contains(p.phone) || arr(st.server.get("blacklisted")).contains(p.email))
            return err(815, "This account may not start parking sessions.", obj());
        long now = st.now(), entry = entryTime(r);
        if (entry < now - 15 * 60_000L) return err(813, "The quoted price has expired.", obj());
        long secs = r.has("exittime") ? (Store.parseLocal(r.get("exittime")) - entry) / 1000 : r.num("logofftimeinseconds", 0);
        if (secs < Math.max(minSecs(z), 60)) return err(306, "The time is too short.", obj("minparkingtimeinmins", Math.max(minSecs(z), 60) / 60));
        if (secs > maxSecs(z)) return err(307, "The time is too long.", obj("maxparkingtimeinsecs", maxSecs(z)));
        int repark = num(z.get("reparkmins"), 0);
        if (repark > 0)
            for (Store.Park x : st.parks.values()) {
                boolean same = space != null ? space.equals(x.space) : lpn.equals(x.lpn);
                long ended = x.status.equals("active") ? Math.min(x.exit, now) : x.stopped;
                if (same && str(x.zone.get("id"), "").equals(str(z.get("id"), "")) && now - ended < repark * 60_000L) {
                    long wait = (repark * 60_000L - (now - ended)) / 1000;
                    return err(space != null ? 308 : 313, "You must wait before parking here again.", obj("reparktime", wait));
                }
            }
        int fee = fee(z, secs, p), conv = conv(z);
        Map<String, Object> parent = st.parentOf(z), top = parent != null ? parent : z;
        Store.Charge ch = st.charge(p, r.get("paymentoptions"), fee + conv, "parking in zone " + top.get("number"));
        if (ch.errorcode != 0) return err(ch.errorcode, ch.reason, obj());
        Store.Park s = new Store.Park();
        s.id = st.id();
        s.parker = p.id;
        s.zone = z;
        s.parent = parent;
        s.space = space;
        s.lpn = lpn;
        s.plateState = r.get("stateabbreviation", "");
        s.entry = entry;
        s.exit = entry + secs * 1000;
        s.fee = fee;
        s.conv = conv;
        s.charge = ch;
        s.pay = ch.option;
        s.payText = ch.text;
        if (ch.validationCode != null) s.validated = fee + conv;
        s.txn = txn;
        s.entryInfo = r.get("entryinfo");
        st.parks.put(s.id, s);
        p.recent.remove(str(top.get("number"), ""));
        Map<String, String> keep = new java.util.LinkedHashMap<>(p.recent);
        p.recent.clear();
        p.recent.put(str(top.get("number"), ""), str(top.get("name"), ""));
        p.recent.putAll(keep);
        ParkServer.log("[parking] #" + s.id + " started by parker " + p.id + " in zone " + z.get("number")
                + (space != null ? " space " + space : " plate " + lpn) + " until " + Store.local(s.exit) + ", " + st.money(fee + conv) + " by " + ch.text);
        return ok(st.parkJson(s, r.base));
    }

    private Object extendParking(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park cur = ownActive(p, r.get("parkerentryid"));
        if (cur == null) return err(303, "That parking session has ended.", obj());
        long secs = r.has("extensiontimeinseconds") ? r.num("extensiontimeinseconds", 0) : (Store.parseLocal(r.get("exittime", "")) - cur.exit) / 1000;
        if (secs <= 0 || (cur.exit - cur.entry) / 1000 + secs > maxSecs(cur.zone) || num(cur.zone.get("extensions_enabled"), 1) != 1)
            return err(307, "The session cannot be extended that far.", obj("maxparkingtimeinsecs", maxSecs(cur.zone)));
        if (!arr(cur.zone.get("lockouts")).isEmpty())
            return err(310, "The zone is closed.", obj("entrytime", Store.local(cur.entry), "exittime", Store.local(cur.exit)));
        int fee = fee(cur.zone, secs, p), conv = conv(cur.zone);
        Map<String, Object> option = cur.pay;
        if (r.has("paymentoptions")) {
            List<Object> opts = arr(Store.safeParse(r.get("paymentoptions")));
            if (!opts.isEmpty()) option = map(opts.get(0));
        }
        Store.Charge ch = st.charge(p, option == null ? obj() : option, fee + conv, "extending parking #" + cur.id);
        if (ch.errorcode != 0) {
            int code = ch.errorcode == 105 || ch.errorcode == 507 || ch.errorcode == 106 ? 812
                    : ch.validationCode == null && "3".equals(str(option == null ? null : option.get("billingtypeid"), "")) ? 863 : ch.errorcode;
            return err(code, ch.reason, obj());
        }
        cur.extensions.add(obj("name", "Extension " + (cur.extensions.size() + 1), "items", Json.list(
                item("Added time", Store.duration(secs)), item("New end", Store.friendly(cur.exit + secs * 1000)),
                item("Charged", st.money(fee + conv)), item("Payment", ch.text))));
        cur.exit += secs * 1000;
        cur.fee += fee;
        cur.conv += conv;
        if (ch.validationCode != null) cur.validated += fee + conv;
        ParkServer.log("[parking] #" + cur.id + " extended until " + Store.local(cur.exit) + ", " + st.money(fee + conv) + " by " + ch.text);
        return ok(st.parkJson(cur, r.base));
    }

    private Object stopParking(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park cur = ownActive(p, r.get("parkerentryid"));
        if (cur == null) return err(303, "That parking session has already ended.", obj());
        if (num(cur.zone.get("enablestopparking"), 1) != 1) return err(854, "Sessions in this zone cannot be stopped early.", obj());
        long now = st.now();
        cur.stopped = now;
        String command;
        if (now - cur.entry < num(cur.zone.get("gracesecs"), 0) * 1000L) {
            st.refund(cur.charge, cur.fee + cur.conv - cur.validated, "cancelled parking #" + cur.id);
            cur.status = "cancelled";
            command = "CANCEL";
        } else {
            cur.status = "stopped";
            command = "STOP";
        }
        cur.exit = Math.min(cur.exit, now);
        ParkServer.log("[parking] #" + cur.id + " " + cur.status + " at " + Store.local(now));
        return ok(obj("command", command, "parkerentryid", cur.id, "confirmationitems", st.parkItems(cur)));
    }

    private Object validate(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park cur = ownActive(p, r.get("parkerentryid"));
        String code = r.get("validationcode", "").trim().toUpperCase(Locale.US);
        Integer left = st.validationLeft.get(code);
        if (cur == null && left != null && left != 0) {
            // a transit ride is validated by its ticketspurchase_id
            for (Store.Ride x : st.activeRides(p)) {
                if (!x.id.equals(r.get("parkerentryid"))) continue;
                int due = x.fee + x.conv - x.validated, used = left < 0 ? due : Math.min(left, due);
                if (left >= 0) st.validationLeft.put(code, left - used);
                x.validated += used;
                st.refund(x.charge, used, "validation " + code + " on ride " + x.id);
                return ok(obj("validatedamountincents", String.valueOf(x.validated), "parkerentryid", x.id));
            }
        }
        if (cur == null || left == null || left == 0 || num(cur.zone.get("enablevalidation"), 1) != 1)
            return err(404, 404, "The validation code is not valid.");
        int due = cur.fee + cur.conv - cur.validated, used = left < 0 ? due : Math.min(left, due);
        if (left >= 0) st.validationLeft.put(code, left - used);
        cur.validated += used;
        st.refund(cur.charge, used, "validation " + code + " on parking #" + cur.id);
        return ok(obj("validatedamountincents", String.valueOf(cur.validated), "parkerentryid", cur.id));
    }

    // ----- Fast Pass: the garage's plate camera (not the app) starts and ends the session -----

    /** The camera at a zone's entry sees a plate enrolled for Fast Pass (lpn, zone): a session counting up from now. */
    private Object fastPassEntry(ParkServer.Req r) {
        Map<String, Object> z = st.zone(r.get("zone"));
        if (z == null) return err(301, "That zone does not exist.", obj());
        String lpn = plate(r.get("lpn"));
        for (Store.Parker p : st.parkers.values())
            for (Store.Vehicle v : p.vehicles) {
                if (!v.fastpass || !plate(v.lpn).equals(lpn)) continue;
                Store.Park s = new Store.Park();
                s.id = st.id();
                s.parker = p.id;
                s.zone = z;
                s.parent = st.parentOf(z);
                s.lpn = lpn;
                s.plateState = v.state;
                s.entryType = "fastpass";
                s.entry = st.now();
                s.exit = s.entry + maxSecs(z) * 1000L;
                s.payText = "Fast Pass";
                st.parks.put(s.id, s);
                ParkServer.log("[fastpass] #" + s.id + " started for plate " + lpn + " of parker " + p.id + " in zone " + z.get("number"));
                return ok(st.parkJson(s, r.base));
            }
        return err(404, 404, "No vehicle with that plate is enrolled for Fast Pass.");
    }

    /** The camera at the exit sees the plate (lpn): its Fast Pass session ends, paid from the parker's wallet. */
    private Object fastPassExit(ParkServer.Req r) {
        String lpn = plate(r.get("lpn"));
        for (Store.Park s : st.activeParks()) {
            if (!"fastpass".equals(s.entryType) || !lpn.equals(s.lpn)) continue;
            Store.Parker p = st.parkers.get(s.parker);
            long now = st.now();
            s.fee = fee(s.zone, (now - s.entry) / 1000, p);
            Store.Charge ch = st.charge(p, obj("billingtypeid", "2", "zonecashid", p.zonecash.isEmpty() ? "" : String.valueOf(p.zonecash.get(0).id)),
                    s.fee, "Fast Pass parking #" + s.id);
            s.charge = ch;
            s.payText = ch.errorcode == 0 ? ch.text : "Fast Pass: " + ch.reason;
            s.status = "stopped";
            s.stopped = now;
            s.exit = now;
            ParkServer.log("[fastpass] #" + s.id + " ended, " + st.money(s.fee) + " by " + s.payText);
            return ok(obj("parkerentryid", s.id, "confirmationitems", st.parkItems(s)));
        }
        return err(303, "No Fast Pass session is active for that plate.", obj());
    }

    // ----- history -----

    private Object history(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        int limit = r.num("upperlimit", 20);
        List<Object[]> rows = new ArrayList<>();
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        if ("1".equals(r.get("istransit"))) {
            for (Store.Ride x : st.rides.values()) {
                if (x.parker != p.id) continue;
                rows.add(new Object[]{x.bought, obj("parkerentryid", x.id, "zonename", x.fare.get("name"), "zonenumber", str(x.fare.get("id"), ""),
                        "formatted_entrytime", Store.fmt("MM/dd/yyyy h:mm a", tz, x.bought), "formatted_totalfeeincents", st.money(x.fee + x.conv - x.validated),
                        "record_type", "transit", "operator_settings", st.settings(r.base), "historydetailitems", st.rideItems(x),
                        "historysubitems", Json.list())});
            }
        } else {
            for (Store.Park x : st.parks.values()) {
                if (x.parker != p.id) continue;
                Map<String, Object> m = obj("parkerentryid", String.valueOf(x.id), "zonename", x.zone.get("name"),
                        "zonenumber", str(x.zone.get("number"), ""), "formatted_entrytime", Store.fmt("MM/dd/yyyy h:mm a", tz, x.entry),
                        "formatted_totalfeeincents", st.money(x.status.equals("cancelled") ? 0 : x.fee + x.conv - x.validated), "record_type", "parking",
                        "status", x.status, "entrytime", Store.local(x.entry), "exittime", Store.local(x.exit),
                        "operator_settings", st.settings(r.base), "historydetailitems", st.parkItems(x), "historysubitems", Json.copy(x.extensions));
                if (x.parent != null) { m.put("parentzonename", x.parent.get("name")); m.put("parentzonenumber", x.parent.get("number")); }
                rows.add(new Object[]{x.entry, m});
            }
        }
        rows.sort(Comparator.comparingLong(o -> -(long) o[0]));
        List<Object> data = new ArrayList<>();
        for (Object[] o : rows) if (data.size() < limit) data.add(o[1]);
        return ok(data);
    }

    private Object sendReceipt(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park x = st.parks.get(num(r.get("entryid"), -1));
        if (x == null || x.parker != p.id) return err(404, 404, "That session was not found.");
        if (p.email.isEmpty()) return err(400, 706, "There is no e-mail address on the account.");
        StringBuilder b = new StringBuilder();
        for (Object o : st.parkItems(x)) b.append("\n    ").append(map(o).get("namelabel")).append(": ").append(map(o).get("namevalue"));
        ParkServer.log("[e-mail to " + p.email + "] Parking receipt #" + x.id + b);
        Map<String, Object> m = ok();
        m.put("email", p.email);
        return m;
    }

    private Object dispute(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Park x = st.parks.get(num(r.get("parkerentryid"), -1));
        if (x == null || x.parker != p.id) return err(404, 404, "That session was not found.");
        for (Map<String, Object> old : st.disputes)
            if (String.valueOf(x.id).equals(String.valueOf(old.get("parkerentryid")))) return err(400, 400, "A dispute for this session was already submitted.");
        Map<String, Object> d = obj("id", st.id(), "parkerentryid", x.id, "citation", r.get("citation", ""),
                "comment", r.get("parkercomment", ""), "emailaddress", r.get("emailaddress", p.email), "filed", Store.local(st.now()));
        st.disputes.add(d);
        ParkServer.log("[dispute] " + Json.write(d));
        return ok(obj("disputeid", d.get("id")));
    }

    // ----- vehicles -----

    private List<Object> vehicles(Store.Parker p) {
        List<Object> l = new ArrayList<>();
        for (Store.Vehicle v : p.vehicles) l.add(st.vehicleJson(v));
        return l;
    }

    private Object saveVehicle(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        String lpn = plate(r.get("lpn"));
        if (lpn.isEmpty() || lpn.length() > 10) return err(400, 400, "Please enter a valid license plate.");
        String state = r.get("state", "");
        Store.Vehicle v = null;
        for (Store.Vehicle x : p.vehicles) if (x.lpn.equals(lpn) && x.state.equalsIgnoreCase(state)) v = x;
        if (v == null) {
            v = new Store.Vehicle();
            v.id = st.id();
            v.lpn = lpn;
            v.state = state;
            p.vehicles.add(v);
        }
        v.name = r.get("friendlyname", "");
        if (r.p.containsKey("fastpass_enabled")) v.fastpass = AccountApi.yes(r.get("fastpass_enabled"));
        return ok(obj("vehicleid", String.valueOf(v.id), "vehicles", vehicles(p)));
    }

    private Object updateVehicle(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        for (Store.Vehicle v : p.vehicles)
            if (String.valueOf(v.id).equals(r.get("vehicleid"))) {
                if (r.p.containsKey("friendlyname")) v.name = r.get("friendlyname");
                if (r.p.containsKey("fastpass_enabled")) v.fastpass = AccountApi.yes(r.get("fastpass_enabled"));
                return ok(obj("vehicles", vehicles(p)));
            }
        return err(404, 404, "That vehicle was not found.");
    }

    private Object deleteVehicle(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        boolean gone = p.vehicles.removeIf(v -> String.valueOf(v.id).equals(r.get("vehicleid")));
        return gone ? ok(obj("vehicles", vehicles(p))) : err(404, 404, "That vehicle was not found.");
    }
}
