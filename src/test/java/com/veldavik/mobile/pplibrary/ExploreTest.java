package com.veldavik.mobile.pplibrary;

import org.junit.Test;

public class ExploreTest extends AppTest {
    void step(String what, Runnable r) {
        try { r.run(); } catch (RuntimeException e) { System.out.println("FAIL " + what + ": " + e); }
        System.out.println("SCREEN after " + what + "\n" + device.screen());
    }
    void signInHere() {
        launch();
        device.waitFor(2000);
        device.tap("Continue").tap("Sign in or register").tap("btnOk").tap("Use my email address");
        device.type("emailTextBox", "alex@example.com").tap("Send Code").tap("btnOk");
        device.type("codeTextBox", server.lastVerificationCode("alex@example.com")).tap("Verify").tap("btnOk");
        device.type("pinTextBox", "1234").tap("Sign In");
    }
    @Test
    public void explore() {
        signInHere();
        step("transit", () -> device.tap("Ride transit"));
        step("skip", () -> device.tap("Skip scan"));
        step("fare", () -> device.tap("Local Bus"));
        step("plus", () -> device.tap("incrementButton").tap("incrementButton"));
        step("continue", () -> device.tap("Continue"));
        step("card", () -> device.tap("cardPaymentButton"));
        step("pickcard", () -> { android.widget.ListView l = (android.widget.ListView) device.find("cardList"); System.out.println("children " + l.getChildCount() + " items " + l.getCount()); l.performItemClick(null, 0, 0); device.settle(); });
        step("confirm", () -> device.tap("btnOk"));
        step("wait", () -> device.waitFor(3000));
    }
}
