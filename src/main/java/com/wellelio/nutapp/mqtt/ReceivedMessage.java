package com.wellelio.nutapp.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message that arrived on a subscribed topic.
 */
public class ReceivedMessage {
    private final MqttMessage message;

    public ReceivedMessage(MqttMessage message) {
        this.message = message;
    }

    public MqttMessage getMessage() {
        return message;
    }
}
