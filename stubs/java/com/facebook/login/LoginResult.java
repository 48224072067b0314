// Stand-in for Facebook's LoginResult; never produced here, since a login always reports cancel.
package com.facebook.login;

public class LoginResult {
}
