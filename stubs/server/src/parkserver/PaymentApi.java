// Replacement for the app's backend (stand-in): cards and the card store, PayPal linking, ZoneCash and family accounts.
package parkserver;

import java.util.ArrayList;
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
import static parkserver.Store.notLoggedIn;
import static parkserver.Store.ok;

final class PaymentApi {
    private final ParkServer s;
    private final Store st;

    PaymentApi(ParkServer s) { this.s = s; this.st = s.store; }

    void register() {
        s.route("getpcitokens", this::pciTokens);
        s.route("savepaymentcard2", this::storeCard);
        s.route("savepaymentcard3", this::saveCard);
        s.route("deleteparkercreditcard", this::deleteCard);
        s.route("authorizepaypaluser", this::authorizePaypal);
        s.route("deactivatepaypaluser", this::deactivatePaypal);
        s.route("paypal/*", this::paypalPage);
        s.route("getzonecashoffers", this::zoneCashOffers);
        s.route("acceptzonecashoffer", this::acceptOffer);
        s.route("changezonecashfundingsource", this::changeFunding);
        s.route("updatezonecashsettings", this::updateZoneCash);
        s.route("getzonecashdebitcredithistory", this::zoneCashHistory);
        s.route("getfamilyaccounts", this::familyAccounts);
        s.route("createfamilyaccount", this::createFamily);
        s.route("deletefamilyaccount", this::deleteFamily);
        s.route("sendfamilyaccountinvite", this::invite);
        s.route("deletependingfamilyaccountinvite", this::deleteInvite);
        s.route("getfamilyaccountownerdetails", this::ownerDetails);
        s.route("leavefamilyaccount", this::leaveFamily);
        s.route("deletefamilyaccountmember", this::removeMember);
        s.route("joinfamilyaccount", this::joinFamily);
        s.route("setparkerfamilyalertshown", this::alertShown);
    }

    private Map<String, Object> methods(Store.Parker p, Map<String, Object> into) {
        st.paymentMethods(p, into);
        return into;
    }

    // ----- cards -----

    private Object pciTokens(ParkServer.Req r) {
        Store.Parker p = st.byVerified(r);
        if (p == null) return notLoggedIn();
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < Math.max(1, Math.min(r.num("count", 1), 5)); i++) {
            String t = ParkServer.token(12);
            st.pciTokens.put(t, p.id);
            tokens.add(t);
        }
        return ok(obj("tokens", tokens));
    }

    /** The card store: takes the raw number, answers with a hash (as JSON text in "data"). */
    private Object storeCard(ParkServer.Req r) {
        Integer id = st.pciTokens.remove(r.get("accesstoken", ""));
        if (id == null) return obj("status", 401, "errorcode", 401, "reasonclienttitle", "Card not saved",
                "reasonclientmsg", "The card session has expired. Please try again.");
        Map<String, Object> v = st.vaultCard(r.get("cardnumber", ""), r.get("expmonth", ""), r.get("expyear", ""), r.get("cvv", ""), r.get("zipcode", ""));
        if (v.containsKey("error")) return obj("status", 400, "errorcode", 103, "reasonclienttitle", "Invalid card", "reasonclientmsg", v.get("error"));
        return obj("status", 200, "errorcode", 0, "data", Json.write(v));
    }

    private Object saveCard(ParkServer.Req r) {
        boolean reset = "1".equals(r.get("resetpin"));
        Store.Parker p = st.bySession(r);
        if (p == null && reset) p = st.byVerified(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> v = st.vault.get(r.get("cardhash", ""));
        if (v == null) return err(400, 103, "The card was not stored.");
        if (!st.cardAccepted(str(v.get("type"), ""))) return err(400, 104, str(v.get("type"), "") + " cards are not accepted.");
        if (reset) {
            boolean matches = p.cards.isEmpty();
            for (Store.Card c : p.cards) if (c.hash.equals(r.get("cardhash"))) matches = true;
            if (!matches) return err(400, 103, "This is not the card on file.");
            p.resetAllowed = true;
        }
        boolean replace = "0".equals(r.get("multiplecardsupport"));
        if (replace)
            for (Store.Park x : st.activeParks())
                if (x.parker == p.id && x.charge != null && x.charge.card != null && !x.charge.card.hash.equals(r.get("cardhash")))
                    return err(400, 205, "The card cannot be changed while a session paid with it is active.");
        Store.Card c = st.addCard(p, r.get("cardhash"), r.get("cardName", ""), "1".equals(r.get("useOnce")), replace);
        ParkServer.log("parker " + p.id + " saved card " + c.type + "-" + c.tail + (reset ? " (PIN reset confirmed)" : ""));
        return ok(methods(p, obj("cardid", String.valueOf(c.id))));
    }

    private Object deleteCard(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Card c = st.card(p, r.get("cardid"));
        if (c == null) return err(404, 404, "That card was not found.");
        p.cards.remove(c);
        for (Store.Zc z : p.zonecash) if (z.cardId != null && z.cardId == c.id) z.cardId = null;
        return ok(methods(p, obj()));
    }

    // ----- PayPal -----

    private Object authorizePaypal(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        String token = "EC-" + ParkServer.token(8).toUpperCase(Locale.US);
        st.paypalTokens.put(token, p.id);
        return ok(obj("token", token));
    }

    private Object deactivatePaypal(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        if (!p.paypal) return err(404, 404, "PayPal is not linked.");
        for (Store.Park x : st.activeParks())
            if (x.parker == p.id && "5".equals(str(x.pay == null ? null : x.pay.get("billingtypeid"), "")))
                return err(404, 853, "PayPal pays for an active session.");
        p.paypal = false;
        for (Store.Zc z : p.zonecash) z.paypal = false;
        return ok();
    }

    /** The PayPal approval pages the app's web view opens (PAYPAL_URL + token). */
    private Object paypalPage(ParkServer.Req r) {
        // This stub serves the PayPal approval page itself, and "Agree and continue" links PayPal
        // with no PayPal sign-in. PayPal instead has the buyer log in on its own pages before a
        // billing agreement is approved.
        String[] seg = r.route.split("/");
        String action = seg.length > 1 ? seg[1] : "";
        String token = r.has("token") ? r.get("token") : seg[seg.length - 1];
        if (action.equals("done"))
            return ParkServer.Raw.html("<html><body style='font-family:sans-serif'><p>" + ("1".equals(r.get("paypal_success"))
                    ? "PayPal is linked." : "PayPal was not linked.") + "</p></body></html>");
        Integer id = st.paypalTokens.get(token);
        if (action.equals("approve") || action.equals("cancel")) {
            st.paypalTokens.remove(token);
            boolean approve = action.equals("approve") && id != null;
            if (approve) {
                st.parkers.get(id).paypal = true;
                ParkServer.log("[paypal] parker " + id + " approved billing agreement " + token);
            }
            return ParkServer.Raw.redirect(r.base + "paypal/done?" + (approve ? "paypal_success=1" : "paypal_canceled=1"));
        }
        if (id == null) return ParkServer.Raw.redirect(r.base + "paypal/done?paypal_canceled=1");
        Store.Parker p = st.parkers.get(id);
        return ParkServer.Raw.html("<html><body style='font-family:sans-serif'><h3>PayPal</h3><p>Link PayPal to "
                + esc(p.contact()) + " for payments to " + esc(st.operatorSettings.get("operatorname")) + "?</p>"
                + "<p><a id='approve' href='" + r.base + "paypal/approve?token=" + token + "'>Agree and continue</a></p>"
                + "<p><a id='cancel' href='" + r.base + "paypal/cancel?token=" + token + "'>Cancel</a></p></body></html>");
    }

    // ----- ZoneCash -----

    private Object zoneCashOffers(ParkServer.Req r) {
        List<Object> ids = new ArrayList<>();
        if (r.has("zoneId") && st.zoneById(r.get("zoneId")) != null) ids = arr(st.zoneById(r.get("zoneId")).get("offers"));
        else if (r.has("fareId") && st.fare(r.get("fareId")) != null) ids = arr(st.fare(r.get("fareId")).get("offers"));
        else for (Object o : st.offers) ids.add(map(o).get("id"));
        List<Object> list = new ArrayList<>();
        for (Object id : ids) { Map<String, Object> o = st.offer(str(id, "")); if (o != null) list.add(st.offerJson(o)); }
        return obj("status", list.isEmpty() ? 404 : 200, "errorcode", 0, "data", list);
    }

    private Object acceptOffer(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Map<String, Object> offer = st.offer(r.get("offerid", ""));
        if (offer == null) return err(404, 404, "That offer does not exist.");
        int held = 0;
        for (Store.Zc z : p.zonecash) if (z.offer == offer) held++;
        if (num(offer.get("max_buyable"), 0) > 0 && held >= num(offer.get("max_buyable"), 0)) return ok(obj("duplicate", true));
        int pay, credit, price = num(offer.get("buyamountincents"), 0);
        boolean fixed = num(offer.get("offertype_id"), 1) == 1;
        if (fixed && !r.has("buyamountincents")) {
            pay = price;
            credit = num(offer.get("valueincents"), pay);
        } else {
            int min = num(offer.get("minamountincents"), 0), max = num(offer.get("maxamountincents"), Integer.MAX_VALUE),
                    step = Math.max(1, num(offer.get("incrementamountincents"), 1));
            pay = credit = r.num("buyamountincents", min);
            if (pay < min || pay > max || (pay - min) % step != 0) return err(400, 400, "Please choose an amount between " + st.money(min) + " and " + st.money(max) + ".");
            // a type-1 offer credits the chosen amount at its value-to-price rate
            if (fixed && price > 0) credit = (int) ((long) pay * num(offer.get("valueincents"), price) / price);
        }
        String billing = r.get("billingtypeid", "1");
        Store.Card card = null;
        if (billing.equals("1")) {
            card = st.card(p, r.get("cardid", ""));
            if (card == null) return err(404, 404, "That card was not found.");
            String accepted = str(offer.get("acceptedcardtypes"), "");
            if (!accepted.isEmpty() && !(("," + accepted + ",").toLowerCase(Locale.US).contains("," + card.type.toLowerCase(Locale.US) + ",")))
                return err(851, 851, card.type + " cards are not accepted for this offer.");
            Store.Charge ch = st.chargeCard(p, card, pay, "ZoneCash offer " + offer.get("name"));
            // the app reads this path's refusals (851, 104, 103) from the status itself
            if (ch.errorcode != 0) return err(ch.errorcode, ch.errorcode, ch.reason);
        } else if (billing.equals("5")) {
            if (!p.paypal) return err(404, 404, "PayPal is not linked.");
            // The PayPal branch only writes a log line and moves no money. PayPal would charge the
            // buyer's account under the billing agreement.
            ParkServer.log("[paypal] charged " + st.money(pay) + " for ZoneCash offer " + offer.get("name") + " (parker " + p.id + ")");
        } else return err(400, 101, "Please choose a card or PayPal.");
        Store.Zc z = st.newZc(p, offer);
        st.credit(z, credit, pay, "Bought " + offer.get("name"));
        if (card != null) z.cardId = card.id; else z.paypal = true;
        if (r.has("rechargeamount") && r.num("rechargeamount", 0) > 0) { z.autorefill = true; z.refill = r.num("rechargeamount", z.refill); }
        ParkServer.log("[zonecash] parker " + p.id + " bought " + offer.get("name") + ": account " + z.id + " balance " + st.money(z.balance));
        return ok(methods(p, obj("duplicate", false, "zonecashid", String.valueOf(z.id))));
    }

    private Object changeFunding(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Zc z = st.zc(p, r.get("zonecashid"));
        if (z == null) return err(404, 404, "That ZoneCash account was not found.");
        if ("5".equals(r.get("billingtypeid"))) {
            if (!p.paypal) return err(404, 404, "PayPal is not linked.");
            z.paypal = true;
            z.cardId = null;
        } else {
            Store.Card c = st.card(p, r.get("cardid"));
            if (c == null) return err(404, 404, "That card was not found.");
            z.cardId = c.id;
            z.paypal = false;
        }
        return ok(methods(p, obj("zonecash", st.zcJson(z))));
    }

    private Object updateZoneCash(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Zc z = st.zc(p, r.get("zonecashid"));
        if (z == null) return err(404, 404, "That ZoneCash account was not found.");
        boolean auto = AccountApi.yes(r.get("autorefill"));
        if (!auto && num(z.offer.get("forcedautorecharge"), 0) == 1) return err(400, 217, "Automatic recharge cannot be turned off for this offer.");
        z.autorefill = auto;
        if (r.num("refillamountincents", 0) > 0) z.refill = r.num("refillamountincents", z.refill);
        return ok(st.zcJson(z));
    }

    private Object zoneCashHistory(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Zc z = st.zc(p, r.get("zonecashid"));
        if (z == null) return err(404, 404, "That ZoneCash account was not found.");
        return ok(Json.copy(new ArrayList<Object>(z.history)));
    }

    // ----- family accounts -----

    private Store.Family owned(Store.Parker p, String id) {
        Store.Family f = st.families.get(num(id, -1));
        return f != null && f.owner == p.id && !f.deleted ? f : null;
    }

    private Object familyAccounts(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        return ok(st.familyAccounts(p));
    }

    private Object createFamily(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        String name = r.get("familyaccount_name", "").trim();
        Store.Zc wallet = st.zc(p, r.get("wallet_id"));
        if (name.isEmpty()) return err(400, 400, "Please name the family account.");
        if (wallet == null) return err(404, 404, "That ZoneCash account was not found.");
        for (Store.Family f : st.families.values())
            if (f.owner == p.id && !f.deleted && f.name.equalsIgnoreCase(name)) return err(400, 409, "You already have a family account with this name.");
        Store.Family f = new Store.Family();
        f.id = st.id();
        f.owner = p.id;
        f.walletId = wallet.id;
        f.name = name;
        f.email = r.get("contactEmail", p.email);
        st.families.put(f.id, f);
        ParkServer.log("[family] parker " + p.id + " created family account " + f.id + " '" + name + "' on wallet " + wallet.id);
        return ok(st.familyJson(f));
    }

    private Object deleteFamily(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Family f = owned(p, r.get("familyAccountId"));
        if (f == null) return err(404, 404, "That family account was not found.");
        f.deleted = true;
        f.invites.clear();
        return ok();
    }

    private Object invite(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Family f = owned(p, r.get("familyaccount_id"));
        if (f == null) return err(404, 404, "That family account was not found.");
        String raw = r.get("invite_contact_info", "").trim();
        boolean email = raw.contains("@");
        String contact = email ? raw.toLowerCase(Locale.US) : Store.phoneDigits(raw);
        if (email ? !contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : contact.length() < 7)
            return err(400, 860, "Please enter a valid phone number or e-mail address.");
        if (contact.equals(p.email) || contact.equals(p.phone)) return err(400, 861, "You own this family account.");
        for (Store.Member m : f.members) {
            Store.Parker mp = st.parkers.get(m.parker);
            if (m.status.equals("active") && (contact.equals(mp.email) || contact.equals(mp.phone))) return err(400, 858, "This person is already a member.");
        }
        for (Store.Invite i : f.invites) if (i.contact.equals(contact)) return err(400, 859, "This person is already invited.");
        Store.Invite i = new Store.Invite();
        i.id = st.id();
        i.name = r.get("invite_name", "").trim();
        i.contact = contact;
        i.prefix = Store.phoneDigits(r.get("prefix", ""));
        i.code = ParkServer.digits(10);
        f.invites.add(i);
        st.inviteCodes.put(contact, i.code);
        ParkServer.log("[" + (email ? "e-mail to " + contact : "SMS to +" + i.prefix + " " + contact) + "] " + (p.name().isEmpty() ? p.contact() : p.name())
                + " invited you to the family account '" + f.name + "'. Your invite code is " + i.code);
        return ok(st.familyAccounts(p));
    }

    private Object deleteInvite(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        for (Store.Family f : st.families.values())
            if (f.owner == p.id && f.invites.removeIf(i -> String.valueOf(i.id).equals(r.get("invite_id")))) return ok(st.familyAccounts(p));
        return err(404, 404, "That invite was not found.");
    }

    private Object ownerDetails(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Parker o = st.parkers.get(num(r.get("ownerid"), -1));
        if (o == null) return err(404, 404, "That owner was not found.");
        return ok(obj("first_name", o.first, "last_name", o.last, "contact_info", o.contact()));
    }

    private Object leaveFamily(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Family f = st.families.get(num(r.get("familyaccount_id"), -1));
        if (f != null) for (Store.Member m : f.members) if (m.parker == p.id && m.status.equals("active")) { m.status = "left"; return ok(); }
        return err(404, 404, "You are not a member of that family account.");
    }

    private Object removeMember(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        for (Store.Family f : st.families.values())
            if (f.owner == p.id)
                for (Store.Member m : f.members)
                    if (String.valueOf(m.id).equals(r.get("memberid")) && m.status.equals("active")) {
                        m.status = "removed";
                        m.alertShown = false;
                        return ok(st.familyAccounts(p));
                    }
        return err(404, 404, "That member was not found.");
    }

    private Object joinFamily(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        String code = r.get("invite_code", "").trim();
        for (Store.Family f : st.families.values()) {
            if (f.deleted) continue;
            for (Store.Invite i : f.invites) {
                if (!i.code.equals(code)) continue;
                if (f.owner == p.id) return err(400, 861, "You own this family account.");
                f.invites.remove(i);
                Store.Member m = null;
                for (Store.Member x : f.members) if (x.parker == p.id) m = x;
                if (m == null) { m = new Store.Member(); m.id = st.id(); m.parker = p.id; f.members.add(m); }
                m.status = "active";
                m.alertShown = false;
                ParkServer.log("[family] parker " + p.id + " joined family account " + f.id);
                return ok(st.familyJson(f));
            }
        }
        return err(404, 404, "That invite code is not valid.");
    }

    private Object alertShown(ParkServer.Req r) {
        Store.Parker p = st.bySession(r);
        if (p == null) return notLoggedIn();
        Store.Family f = st.families.get(num(r.get("family_id"), -1));
        if (f != null) for (Store.Member m : f.members) if (m.parker == p.id) m.alertShown = true;
        return ok();
    }
}
