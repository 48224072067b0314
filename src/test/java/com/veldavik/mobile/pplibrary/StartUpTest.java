package com.veldavik.mobile.pplibrary;

import org.junit.Test;

public class StartUpTest extends AppTest {

    @Test
    public void firstRunGoesToCountrySelection() {
        launch();
        assertScreen("CountrySelectionActivity");
    }

    @Test
    public void signInWithPhoneAndPin() {
        signIn();
        assertScreen("FlowSelectionActivity");
    }
}
