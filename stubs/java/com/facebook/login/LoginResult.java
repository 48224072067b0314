// Stand-in for Facebook's LoginResult: handed to the callback when the stand-in LoginButton signs in.
package com.facebook.login;

public class LoginResult {
}
