package com.feed.parser;

/**
 * Stand-in for the feed parser library the app was built with (not available from any registry):
 * thrown when a feed is not well-formed XML.
 */
public class ParseException extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
