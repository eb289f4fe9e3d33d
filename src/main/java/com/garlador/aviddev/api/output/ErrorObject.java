package com.garlador.aviddev.api.output;

/**
 * Error sent by the server ({"errorCode","errorMessage"}) or made by the client when it could not
 * reach the server (code "cncws").
 */
public class ErrorObject {

    private String errorCode;
    private String errorMessage;

    /**
     * Both fields stay null unless set, so callers must allow a null code and message.
     */
    public ErrorObject() {
    }

    public ErrorObject(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
