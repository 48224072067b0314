/*
 * Tests the side menu: opening and closing it with the menu button or Back, opening item screens,
 * hiding items whose operator settings are 0, and logging out. menuItems reads every adapter item,
 * not just visible rows, so items scrolled out of view still count. scrollMenuTo selects the
 * matching position so its row exists before a tap by text.
 */
package com.veldavik.mobile.pplibrary;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu: opening and closing, the items the operator settings allow, their screens and log-out. */
public class SideMenuTest extends AppTest {

    private String menuItems() {
        ListView list = (ListView) device.find("slideMenuList");
        StringBuilder items = new StringBuilder();
        // Labels are joined by newlines; a contains check also matches any label that merely
        // includes the text.
        for (int i = 0; i < list.getCount(); i++) items.append(list.getItemAtPosition(i)).append("\n");
        return items.toString();
    }

    /** Scrolls the menu list to an item, as a finger would. */
    private void scrollMenuTo(String label) {
        ListView list = (ListView) device.find("slideMenuList");
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) list.setSelection(i);
        }
        device.settle();
    }

    @Test
    public void menuOpensClosesAndOpensTheScreenOfAnItem() {
        signIn();
        device.tap("menuImageView");
        scrollMenuTo("Vehicles");
        assertShows("Vehicles");
        device.tap("menuImageView");
        assertFalse(device.screen().contains("Vehicles"));
        device.tap("menuImageView");
        scrollMenuTo("FAQ");
        device.tap("FAQ");
        assertScreen("FAQActivity");
        // The FAQ screen shows its page path followed by its content.
        assertShows("/pages/faq\n    Frequently Asked Questions\n    How do I start parking?");
    }

    @Test
    public void backClosesTheMenuAndHelpIsTheRowNotTheSectionHeader() {
        signIn();
        device.tap("Park").tap("menuImageView");
        device.back();
        assertScreen("ZoneActivity");
        assertFalse(device.screen().contains("Vehicles"));
        // The tap must reach the Help row; landing on HelpActivity confirms it was not the section
        // header.
        device.tap("menuImageView").tap("Help");
        assertScreen("HelpActivity");
    }

    @Test
    public void menuLeavesOutWhatTheOperatorTurnedOffAndLogsOut() {
        // Each setting is zeroed before sign-in, and each feature's item must then be absent from
        // the menu.
        server.setOperatorSetting("vehicles_enabled", 0);
        server.setOperatorSetting("transit_enabled", 0);
        server.setOperatorSetting("zonecashenabled", 0);
        signIn();
        device.tap("menuImageView");
        assertFalse(menuItems().contains("Wallet"));
        assertFalse(menuItems().contains("Buy Ticket"));
        assertFalse(menuItems().contains("Vehicles"));
        assertTrue(menuItems().contains("Profile"));
        scrollMenuTo("Log Out");
        device.tap("Log Out");
        assertScreen("LoginActivity");
    }
}
