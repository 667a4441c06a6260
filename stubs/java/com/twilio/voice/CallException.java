// Stand-in for com.twilio.voice.CallException (Twilio Voice Android SDK, served only with its
// native libraries): an error with Twilio's error code in its message.
package com.twilio.voice;

public class CallException extends Exception {

    CallException(int errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
