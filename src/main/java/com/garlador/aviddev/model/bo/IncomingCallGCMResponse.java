package com.garlador.aviddev.model.bo;

/**
 * Call start push payload {"cid"}: the call session id to ask the caller's details with.
 */
public class IncomingCallGCMResponse {

    public String cid;

    public String getCid() {
        return cid;
    }
}
