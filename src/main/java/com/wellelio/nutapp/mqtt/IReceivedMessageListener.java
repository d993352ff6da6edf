package com.wellelio.nutapp.mqtt;

/**
 * Receives the messages of the topics a connection subscribed to, on the main thread.
 */
public interface IReceivedMessageListener {
    void onMessageReceived(ReceivedMessage message);
}
