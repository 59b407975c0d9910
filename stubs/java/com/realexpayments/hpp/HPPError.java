// Stand-in for the Realex hosted payment page library (rxp-hpp-android 1.x, not served by the
// registry): the error handed to the listener's failure. Only the members the app calls.
package com.realexpayments.hpp;

public class HPPError extends RuntimeException {

    public HPPError(String message) {
        super(message);
    }
}
