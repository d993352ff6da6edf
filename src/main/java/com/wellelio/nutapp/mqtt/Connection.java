package com.wellelio.nutapp.mqtt;

import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of the MQTT connection: its status, the listener told of each status change (property
 * "connectionStatus") and the listeners of received messages. Status changes and messages are
 * handled on the main thread, in the order they came. Message listeners live as long as one
 * connection: any status but CONNECTED drops them, so a listener added on each CONNECTED is
 * never there twice.
 */
public class Connection {

    public enum ConnectionStatus {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IReceivedMessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private volatile PropertyChangeListener mStatusListener;
    private volatile ConnectionStatus mStatus = ConnectionStatus.NONE;

    /**
     * Replaces the listener of an earlier connect, so each status change is told once.
     */
    void setStatusListener(PropertyChangeListener listener) {
        mStatusListener = listener;
    }

    /**
     * Connected as last handled on the main thread, so a listener told CONNECTING or
     * DISCONNECTING sees false.
     */
    boolean isConnected() {
        return mStatus == ConnectionStatus.CONNECTED;
    }

    void changeStatus(ConnectionStatus status) {
        mHandler.post(() -> {
            ConnectionStatus old = mStatus;
            mStatus = status;
            if (status != ConnectionStatus.CONNECTED) {
                mMessageListeners.clear();
            }
            PropertyChangeListener listener = mStatusListener;
            if (listener != null) {
                listener.propertyChange(new PropertyChangeEvent(this, "connectionStatus", old, status));
            }
        });
    }

    /**
     * The connection is closed for good: nothing is told any more.
     */
    void close() {
        mStatusListener = null;
        mStatus = ConnectionStatus.NONE;
        mMessageListeners.clear();
    }

    void addReceivedMessageListener(IReceivedMessageListener listener) {
        mMessageListeners.add(listener);
    }

    void messageArrived(MqttMessage message) {
        mHandler.post(() -> {
            ReceivedMessage received = new ReceivedMessage(message);
            for (IReceivedMessageListener listener : mMessageListeners) {
                listener.onMessageReceived(received);
            }
        });
    }
}
