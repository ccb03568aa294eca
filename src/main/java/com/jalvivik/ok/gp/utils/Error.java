package com.jalvivik.ok.gp.utils;

/**
 * A show failure: a code and a message for the game.
 */
public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
