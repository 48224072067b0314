/*
 * Walks the family-account screens as different seeded parkers, each signed in with its own phone
 * and PIN. The tests cover a new owner creating, inviting, cancelling an invite and deleting; the
 * seeded owner's refused invites, removing a member and a delete that fails; a member joining by
 * code, dropping an old family and leaving; and paying for parking from the family wallet. Each
 * test reaches the family list through openFamilies and checks results by screen text and by the
 * activity on top.
 */
package com.veldavik.mobile.pplibrary;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/**
 * Family accounts. Seeds: Casey (7045550122) owns "Kim family" on her wallet, with Robin
 * (7045550133) a member and Jordan (7045550111) invited; Jordan was in Casey's deleted "Old carpool".
 */
public class FamilyAccountTest extends AppTest {

    private void openFamilies() {
        // The family list is opened from the side menu, not from a screen button.
        device.tap("menuImageView");
        device.tap("Family Account");
    }

    @Test
    public void createWithAWalletInviteCancelAndDelete() {
        signIn();
        openFamilies();
        assertScreen("FamilyAccountStartActivity");
        device.tap("createFamilyBtn");
        device.type("createFamilyNameTextBox", "Riveras");
        device.tap("createFamilyWalletAddBtn");
        assertShows("Fund Family Account");
        // Funds the new family from the ZoneCash Starter wallet, chosen on the Fund Family Account
        // screen.
        device.tap("ZoneCash Starter");
        assertShows("ZoneCash Starter");
        device.tap("Create");
        assertShows("Your family account has been created.");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountSelectActivity");
        assertShows("Riveras");

        device.tap("createFamilyBtn");
        // The same name in lower case must be refused, so the duplicate check is expected to
        // ignore case.
        device.type("createFamilyNameTextBox", "riveras");
        device.tap("createFamilyWalletAddBtn");
        device.tap("ZoneCash Starter");
        device.tap("Create");
        assertShows("A family account with this name already exists.");
        device.dialogButton("btnOk");
        // Back leaves the refused create form without saving anything.
        device.tap("backButton");

        device.tap("Riveras");
        // A new family starts with no members, showing the card behind its wallet as Visa-1111.
        assertShows("Members: 0");
        assertShows("Visa-1111");
        device.tap("Add Member");
        device.type("inviteMemberNameBox", "Sam");
        device.type("emailBox", "sam@example.com");
        device.tap("Send Invite");
        assertShows("Your invite has been sent.");
        device.dialogButton("btnOk");
        assertShows("sam@example.com");
        // Tapping a pending invite and confirming cancels it, so the address leaves the list.
        device.tap("sam@example.com");
        device.dialogButton("btnOk");
        assertFalse(device.screen().contains("sam@example.com"));

        device.tap("backButton");
        device.tap("Riveras");
        device.tap("Edit Family Account");
        device.tap("Delete Family Account");
        // Deleting needs a confirmation before the result dialog appears.
        device.dialogButton("btnOk");
        assertShows("The family account has been deleted.");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountSelectActivity");
        assertFalse(device.screen().contains("Riveras"));
    }

    @Test
    public void ownerIsRefusedBadInvitesAndRemovesAMember() {
        signIn("7045550122", "2222");
        openFamilies();
        device.tap("Kim family");
        assertShows("Members: 1");
        assertShows("Pending invites: 1");
        assertShows("Mastercard-4444");

        device.tap("Add Member");
        // Each pair is a contact to invite and the text expected in the refusal: an existing
        // member, an already invited parker, the owner's own number, and a number too short to be
        // a contact.
        String[][] refused = {{"7045550133", "already a member"}, {"7045550111", "already been sent"},
                {"7045550122", "cannot invite the owner"}, {"70455", "Invalid Contact Info"}};
        for (String[] invite : refused) {
            device.type("emailBox", invite[0]);
            device.tap("Send Invite");
            assertShows(invite[1]);
            device.dialogButton("btnOk");
        }
        device.tap("backButton");

        device.tap("Kim family");
        device.tap("Robin Kim");
        assertShows("Robin Kim");
        // Removing Robin drops the member count from 1 to 0.
        device.tap("Remove Member");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountManageActivity");
        assertShows("Members: 0");

        device.tap("Edit Family Account");
        device.tap("Delete Family Account");
        // The server is stopped before the delete is confirmed, so the request fails and the app
        // must show Delete Failed.
        server.stop();
        device.dialogButton("btnOk");
        assertShows("Delete Failed");
    }

    @Test
    public void joinWithTheCodeSeeTheOwnerAndLeave() {
        signIn("7045550111", "1111");
        openFamilies();
        device.tap("joinFamilyBtn");
        // A five-digit code gets the invalid-code message, a ten-digit code not issued to Jordan
        // gets the join failure, and only the code the server last issued for his phone succeeds.
        device.type("joinFamilyTextBox", "12345");
        device.tap("Join");
        assertShows("The invite code is not valid.");
        device.dialogButton("btnOk");
        device.type("joinFamilyTextBox", "1234567890");
        device.tap("Join");
        assertShows("We could not join you to the family account.");
        device.dialogButton("btnOk");
        device.type("joinFamilyTextBox", server.lastInviteCode("7045550111"));
        device.tap("Join");
        assertScreen("JoinFamilyAccountSuccessActivity");
        device.tap("Continue");

        // Jordan still sees Casey's deleted Old carpool; tapping and confirming removes it from
        // his list.
        assertShows("Old carpool");
        device.tap("Old carpool");
        device.dialogButton("btnOk");
        assertFalse(device.screen().contains("Old carpool"));

        device.tap("Kim family");
        assertScreen("FamilyAccountDetailsActivity");
        assertShows("Casey Kim");
        assertShows("casey@example.com");
        // Leaving takes a confirmation and returns to the list without Kim family.
        device.tap("Leave");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountSelectActivity");
        assertFalse(device.screen().contains("Kim family"));
    }

    @Test
    public void parkOnTheFamilyWallet() {
        // Robin, a member of Kim family, pays from the family wallet instead of his own.
        signIn("7045550133", "3333");
        device.tap("Park");
        device.type("zoneTextBox", "1001");
        device.tap("Continue");
        device.tap("Robin's car - KIM333 (NC)");
        device.tap("1 hr - $2.35");
        device.tap("familyAccountPaymentButton");
        assertScreen("FamilyAccountSelectActivity");
        device.tap("Kim family");
        assertShows("Total: $2.35");
        device.dialogButton("btnOk");
        assertScreen("SessionActivity");
        // The session is paid from the family's ZoneCash: 40.00 before, minus the 2.35 hour,
        // leaves 37.65.
        assertShows("ZoneCash ($37.65 left)");
    }
}
