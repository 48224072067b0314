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

    static final String HELP = "commands: show | tap <id or text> | longpress <id or text> | type <id or hint> <text> | back"
            + " | button <positive|negative|neutral|text> | wait <ms> | screenshot <file.png>"
            + " | scan <text> | card <number> <mm> <yyyy> <cvv> | cancelscan | marker <zone number or name> | quit";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "127.0.0.1:8080");
        Device device = new Device().launch(server);
        System.out.println(HELP);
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
                        String[] typed = arg.split("\\s+", 2);
                        device.type(typed[0], typed.length > 1 ? typed[1] : "");
                        break;
                    }
                    case "back": device.back(); break;
                    case "button": device.dialogButton(arg); break;
                    case "wait": device.waitFor(Long.parseLong(arg)); break;
                    case "screenshot": device.screenshot(arg); System.out.println("saved " + arg); break;
                    case "scan": device.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")); break;
                    case "card": {
                        String[] card = arg.split("\\s+");
                        io.card.payment.CreditCard creditCard = new io.card.payment.CreditCard(card[0], Integer.parseInt(card[1]), Integer.parseInt(card[2]), card.length > 3 ? card[3] : null, null, null);
                        device.answer(io.card.payment.CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, creditCard));
                        break;
                    }
                    case "cancelscan": device.answer(Activity.RESULT_CANCELED, null); break;
                    case "marker": device.marker(arg); break;
                    default: System.out.println(HELP); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            for (Intent outside : device.outsideIntents()) System.out.println("(the app asked another app: " + outside + ")");
            device.outsideIntents().clear();
            System.out.println(device.screen());
        }
    }
}
