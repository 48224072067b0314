package com.veldavik.mobile.pplibrary;

import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;

/**
 * Family accounts. Seeds: Casey (7045550122) owns "Kim family" on her wallet, with Robin
 * (7045550133) a member and Jordan (7045550111) invited; Jordan was in Casey's deleted "Old carpool".
 */
@Config(qualifiers = "w400dp-h2000dp")
public class FamilyAccountTest extends AppTest {

    private void openFamilies() {
        device.tap("menuImageView");
        device.tap("Family Account");
    }

    private void tapRow(String list, int position) {
        AdapterView<?> view = (AdapterView<?>) device.find(list);
        view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
        device.settle();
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
        tapRow("parker_zonecash_list", 0);
        assertShows("ZoneCash Starter");
        device.tap("Create");
        assertShows("Your family account has been created.");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountSelectActivity");
        assertShows("Riveras");

        device.tap("createFamilyBtn");
        device.type("createFamilyNameTextBox", "riveras");
        device.tap("createFamilyWalletAddBtn");
        tapRow("parker_zonecash_list", 0);
        device.tap("Create");
        assertShows("A family account with this name already exists.");
        device.dialogButton("btnOk");
        device.tap("backButton");

        tapRow("parker_family_account_owned_list", 0);
        assertShows("Members: 0");
        assertShows("Visa-1111");
        device.tap("Add Member");
        device.type("inviteMemberNameBox", "Sam");
        device.type("emailBox", "sam@example.com");
        device.tap("Send Invite");
        assertShows("Your invite has been sent.");
        device.dialogButton("btnOk");
        assertShows("sam@example.com");
        tapRow("pendingFamilyInviteList", 0);
        device.dialogButton("btnOk");
        assertFalse(device.screen().contains("sam@example.com"));

        device.tap("backButton");
        tapRow("parker_family_account_owned_list", 0);
        device.tap("Edit Family Account");
        device.tap("Delete Family Account");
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
        tapRow("parker_family_account_owned_list", 0);
        assertShows("Members: 1");
        assertShows("Pending invites: 1");
        assertShows("Mastercard-4444");

        device.tap("Add Member");
        String[][] refused = {{"7045550133", "already a member"}, {"7045550111", "already been sent"},
                {"7045550122", "cannot invite the owner"}, {"70455", "Invalid Contact Info"}};
        for (String[] invite : refused) {
            device.type("emailBox", invite[0]);
            device.tap("Send Invite");
            assertShows(invite[1]);
            device.dialogButton("btnOk");
        }
        device.tap("backButton");

        tapRow("parker_family_account_owned_list", 0);
        tapRow("manageFamilyMemberList", 0);
        assertShows("Robin Kim");
        device.tap("Remove Member");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountManageActivity");
        assertShows("Members: 0");
    }

    @Test
    public void joinWithTheCodeSeeTheOwnerAndLeave() {
        signIn("7045550111", "1111");
        openFamilies();
        device.tap("joinFamilyBtn");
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

        assertShows("Old carpool");
        tapRow("deleted_family_account_list", 0);
        device.dialogButton("btnOk");
        assertFalse(device.screen().contains("Old carpool"));

        tapRow("parker_family_account_list", 0);
        assertScreen("FamilyAccountDetailsActivity");
        assertShows("Casey Kim");
        assertShows("casey@example.com");
        device.tap("Leave");
        device.dialogButton("btnOk");
        assertScreen("FamilyAccountSelectActivity");
        assertFalse(device.screen().contains("Kim family"));
    }

    @Test
    public void parkOnTheFamilyWallet() {
        signIn("7045550133", "3333");
        device.tap("Park");
        device.type("zoneTextBox", "1001");
        device.tap("Continue");
        device.tap("Robin's car - KIM333 (NC)");
        device.tap("1 hr - $2.35");
        device.tap("familyAccountPaymentButton");
        assertScreen("FamilyAccountSelectActivity");
        tapRow("parker_family_account_list", 0);
        assertShows("Total: $2.35");
        device.dialogButton("btnOk");
        assertScreen("SessionActivity");
        assertShows("ZoneCash ($37.65 left)");
    }
}
