// The start: runs the app under Robolectric (its host here) and does the device's part, reading
// typed commands from standard input and printing what the app shows after each.
package host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    static final String HELP = "commands: show | tap <id or text>[#n] | longpress <id or text>[#n] | type <id or hint>[#n] <text>"
            + " | pick <spinner>[#n] <item> | back | reopen | button <positive|negative|neutral|text> | web <link or button text>"
            + " | wait <ms> | screenshot <file.png> | scan <text> | card <number> <mm> <yyyy> <cvv> | cancelscan"
            + " | push <key=value&...> | home | open | notification <n> | facebook <id> <name> <email>"
            + " | marker <zone number or name> | quit";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    /** A push message's data, as the backend sends it: key=value pairs joined by '&', URL-encoded. */
    static android.os.Bundle pushData(String query) {
        android.os.Bundle data = new android.os.Bundle();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] keyValue = pair.split("=", 2);
            data.putString(java.net.URLDecoder.decode(keyValue[0], java.nio.charset.StandardCharsets.UTF_8), keyValue.length > 1 ? java.net.URLDecoder.decode(keyValue[1], java.nio.charset.StandardCharsets.UTF_8) : "");
        }
        return data;
    }

    private final java.util.Set<android.app.Notification> notified = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Prints the notifications that the app posted since the last command, numbered as `notification <n>` takes them. */
    private void printNewNotifications(Device device) {
        java.util.List<android.app.Notification> all = device.notifications();
        for (int i = 0; i < all.size(); i++) {
            if (!notified.add(all.get(i))) continue;
            android.os.Bundle extras = all.get(i).extras;
            System.out.println("(notification " + (i + 1) + ") " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + ": " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "127.0.0.1:8080");
        Device device = new Device().launch(server);
        System.out.println(HELP);
        for (String notice : device.notices()) System.out.println(notice);
        System.out.println(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    case "quit": return;
                    case "show": break;
                    case "tap": device.tap(arg); break;
                    case "longpress": device.longPress(arg); break;
                    case "type": {
                        // the field's name is the fewest words that name a field (a hint has spaces)
                        String[] words = arg.split("\\s+");
                        int named = 1;
                        while (named < words.length && !device.showsField(String.join(" ", java.util.Arrays.copyOf(words, named)))) named++;
                        if (named == words.length) named = 1;
                        device.type(String.join(" ", java.util.Arrays.copyOf(words, named)), String.join(" ", java.util.Arrays.copyOfRange(words, named, words.length)));
                        break;
                    }
                    case "pick": {
                        String[] picked = arg.split("\\s+", 2);
                        device.pick(picked[0], picked.length > 1 ? picked[1] : "");
                        break;
                    }
                    case "back": device.back(); break;
                    case "reopen": device.reopen(); break;
                    case "button": device.dialogButton(arg); break;
                    case "web": device.webTap(arg); break;
                    case "wait": device.waitFor(Long.parseLong(arg)); break;
                    case "screenshot": device.screenshot(arg); System.out.println("saved " + arg); break;
                    // The scan result always reports the QR_CODE format, whatever text is given. A
                    // real scanner app reports the format of the code it actually read.
                    case "scan": device.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")); break;
                    case "card": {
                        String[] card = arg.split("\\s+");
                        io.card.payment.CreditCard creditCard = new io.card.payment.CreditCard(card[0], Integer.parseInt(card[1]), Integer.parseInt(card[2]), card.length > 3 ? card[3] : null, null, null);
                        device.answer(io.card.payment.CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, creditCard));
                        break;
                    }
                    case "cancelscan": device.answer(Activity.RESULT_CANCELED, null); break;
                    case "push": device.push(pushData(arg)); break;
                    case "home": device.home(); break;
                    case "open": device.open(); break;
                    case "notification": device.tapNotification(Integer.parseInt(arg)); break;
                    case "facebook": {
                        String[] fb = arg.split("\\s+");
                        if (fb.length < 3) throw new IllegalArgumentException("facebook <id> <name> <email>");
                        device.facebookAccount(fb[0], String.join(" ", java.util.Arrays.copyOfRange(fb, 1, fb.length - 1)), fb[fb.length - 1]);
                        break;
                    }
                    case "marker": device.marker(arg); break;
                    default: System.out.println(HELP); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            for (Intent outside : device.outsideIntents()) System.out.println("(the app asked another app: " + outside + ")");
            device.outsideIntents().clear();
            for (String notice : device.notices()) System.out.println(notice);
            printNewNotifications(device);
            if (device.inBackground()) System.out.println("(the app is in the background: `open` brings it back)");
            System.out.println(device.screen());
        }
    }
}
