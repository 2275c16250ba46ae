package com.syvavia.eko.Utils;

/**
 * Result of a call to the server: success, or failure with the server's error text.
 */
public abstract class CallbackWithError {
    public abstract void run(boolean success, String error);
}
