/*
 * Read-only view of the broker address, credentials, server client id and subscription topic, all
 * held as strings and serializable.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.service;

import java.io.Serializable;

public interface EBikeChargeProfile extends Serializable {
    String getBrokerHostIp();
    String getBrokerHostPort();
    String getBrokerUsername();
    String getBrokerPassword();
    String getServerClientId();
    String getServerSubTopic();
}
