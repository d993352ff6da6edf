package com.wellelio.nutapp.mqtt;

import android.content.Context;

import com.wellelio.nutapp.util.PrefUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.beans.PropertyChangeListener;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * The logged-in user's MQTT client. The broker is the system property "nutapp.mqtt.url"
 * (default tcp://localhost:1883), the client id is the user's uuid, and once connected the client
 * subscribes to the user's topic, where the server pushes messages for this user.
 */
public class MQTTManager {
    static final String USER_TOPIC_PREFIX = "nutapp/user/";
    static final String PUB_FOUND_TOPIC = "nutapp/found";
    private static final int QOS = 1;

    private final Context mContext;
    private final String mServerUri;
    private final String mClientId;
    private final String mUserTopic;
    private final Connection mConnection = new Connection();
    private MqttAsyncClient mClient;

    public MQTTManager(Context context, String userUuid) {
        mContext = context.getApplicationContext();
        mServerUri = System.getProperty("nutapp.mqtt.url", "tcp://localhost:1883");
        mClientId = userUuid;
        mUserTopic = USER_TOPIC_PREFIX + userUuid;
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    /**
     * Connects and subscribes to the user's topic; the listener is told each status change. The
     * broker keeps the session between connections unless the token was cleaned (cleanToken).
     */
    public void connectServer(PropertyChangeListener listener) {
        mConnection.setStatusListener(listener);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(PrefUtils.getMQTTClean(mContext));
        try {
            if (mClient == null) {
                mClient = new MqttAsyncClient(mServerUri, mClientId, new MemoryPersistence());
                mClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        Timber.w(cause, "MQTT connection lost");
                        mConnection.changeStatus(Connection.ConnectionStatus.DISCONNECTED);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        mConnection.messageArrived(message);
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        // nothing to do
                    }
                });
            }
            mConnection.changeStatus(Connection.ConnectionStatus.CONNECTING);
            mClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // CONNECTED is told once the broker confirmed the subscription.
                        mClient.subscribe(mUserTopic, QOS, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                mConnection.changeStatus(Connection.ConnectionStatus.CONNECTED);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Timber.e(exception, "MQTT subscribe %s failed", mUserTopic);
                                mConnection.changeStatus(Connection.ConnectionStatus.ERROR);
                            }
                        });
                    } catch (MqttException e) {
                        Timber.e(e, "MQTT subscribe %s failed", mUserTopic);
                        mConnection.changeStatus(Connection.ConnectionStatus.ERROR);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Timber.e(exception, "MQTT connect %s failed", mServerUri);
                    mConnection.changeStatus(Connection.ConnectionStatus.ERROR);
                }
            });
        } catch (MqttException e) {
            Timber.e(e, "MQTT connect %s failed", mServerUri);
            mConnection.changeStatus(Connection.ConnectionStatus.ERROR);
        }
    }

    public void disconnectServer() {
        mConnection.changeStatus(Connection.ConnectionStatus.DISCONNECTING);
        try {
            mClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    mConnection.changeStatus(Connection.ConnectionStatus.DISCONNECTED);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    mConnection.changeStatus(Connection.ConnectionStatus.ERROR);
                }
            });
        } catch (MqttException e) {
            Timber.e(e, "MQTT disconnect failed");
            mConnection.changeStatus(Connection.ConnectionStatus.ERROR);
        }
    }

    /**
     * Ends the connection and releases the client; the manager is not used afterwards.
     */
    public void closeServer() {
        mConnection.close();
        if (mClient != null) {
            try {
                if (mClient.isConnected()) {
                    mClient.disconnectForcibly(0, 1000);
                }
                mClient.close();
            } catch (MqttException e) {
                Timber.e(e, "MQTT close failed");
            }
            mClient = null;
        }
    }

    /**
     * On logout: the session the broker keeps for this client must not carry over, so the next
     * connections start clean sessions; PrefUtils.getMQTTClean tells the app that pushes sent
     * while offline are lost and must be fetched from the server.
     */
    public void cleanToken(Context context) {
        PrefUtils.saveMQTTClean(context, true);
    }

    public void addReceivedMsgListener(IReceivedMessageListener listener) {
        mConnection.addReceivedMessageListener(listener);
    }

    public String getPubFoundTopic() {
        return PUB_FOUND_TOPIC;
    }

    public void publish(String topic, String payload) {
        try {
            mClient.publish(topic, payload.getBytes(StandardCharsets.UTF_8), QOS, false);
        } catch (MqttException e) {
            Timber.e(e, "MQTT publish to %s failed", topic);
        }
    }
}
