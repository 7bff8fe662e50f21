// Stand-in for Facebook SDK 3's FacebookRequestError: the failure a Response carries.
package com.facebook;

public class FacebookRequestError {
    private final Exception exception;

    FacebookRequestError(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + exception + "}";
    }
}
