package com.garlador.aviddev.channel;

/**
 * Interface for Subscribing the Group
 */
public interface SubscribeGroupHandler {

    /**
     * Success case of Subscribing group.
     *
     * @param groupChannelList
     * @param message
     */
    void handleSuccessGroupSubscribe(String groupChannelList, Object message);

    /**
     * Error occurs during Group Subscribing.
     *
     * @param groupChannelList
     * @param errorString
     */
    void handleErrorGroupSubscribe(String groupChannelList, String errorString);
}
