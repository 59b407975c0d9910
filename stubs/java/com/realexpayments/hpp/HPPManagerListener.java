// Stand-in for the Realex hosted payment page library (rxp-hpp-android 1.x, not served by the
// registry): the listener the hosting activity implements. Only the members the app calls.
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {

    void hppManagerCompletedWithResult(T t);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}
