// Stand-in for the ad SDK: the exception that its calls and requests fail with.
package com.playhaven.android;

public class PlayHavenException extends Exception {

    public PlayHavenException(String message) {
        super(message);
    }
}
