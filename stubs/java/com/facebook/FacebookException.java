// Stand-in for Facebook's FacebookException (the error a Facebook login callback can receive).
package com.facebook;

public class FacebookException extends RuntimeException {
}
