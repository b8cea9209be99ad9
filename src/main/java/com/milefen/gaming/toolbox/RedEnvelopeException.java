/*
 * Exception whose message is either given directly or formatted as status(code): message from an
 * ApiResponse.
 */
package com.milefen.gaming.toolbox;

public class RedEnvelopeException extends Exception {

    public RedEnvelopeException(ApiResponse response) {
        super(String.format("%s(%s): %s", response.getStatus(), response.getCode(), response.getMessage()));
    }

    public RedEnvelopeException(String message) {
        super(message);
    }
}
