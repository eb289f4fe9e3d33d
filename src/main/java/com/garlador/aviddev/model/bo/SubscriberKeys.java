package com.garlador.aviddev.model.bo;

/**
 * PubNub publish and subscribe keys sent by the server as {"pub","sub"}.
 */
public class SubscriberKeys {

    private String pub;
    private String sub;

    public String getPub() {
        return pub;
    }

    public String getSub() {
        return sub;
    }
}
