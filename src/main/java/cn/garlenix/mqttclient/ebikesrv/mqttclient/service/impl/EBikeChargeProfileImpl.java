/*
 * Holds MQTT broker connection settings, plus the server's client id and subscription topic, as
 * plain mutable string fields. These are exposed read-only through EBikeChargeProfile. Since every
 * field is a String, instances serialize without extra handling.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.service.impl;

import cn.garlenix.mqttclient.ebikesrv.mqttclient.service.EBikeChargeProfile;

public class EBikeChargeProfileImpl implements EBikeChargeProfile {

    private String brokerHostIp;

    /**
     * The port is kept as a string; no getter or setter converts or validates any value.
     */
    private String brokerHostPort;

    private String brokerUsername;

    private String brokerPassword;

    private String serverClientId;

    private String serverSubTopic;

    @Override
    public String getBrokerHostIp() {
        return brokerHostIp;
    }

    /**
     * Setters exist only on this class, not on the interface, so code that holds an
     * EBikeChargeProfile can only read the values.
     */
    public void setBrokerHostIp(String brokerHostIp) {
        this.brokerHostIp = brokerHostIp;
    }

    @Override
    public String getBrokerHostPort() {
        return brokerHostPort;
    }

    public void setBrokerHostPort(String brokerHostPort) {
        this.brokerHostPort = brokerHostPort;
    }

    @Override
    public String getBrokerUsername() {
        return brokerUsername;
    }

    public void setBrokerUsername(String brokerUsername) {
        this.brokerUsername = brokerUsername;
    }

    @Override
    public String getBrokerPassword() {
        return brokerPassword;
    }

    public void setBrokerPassword(String brokerPassword) {
        this.brokerPassword = brokerPassword;
    }

    @Override
    public String getServerClientId() {
        return serverClientId;
    }

    public void setServerClientId(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    @Override
    public String getServerSubTopic() {
        return serverSubTopic;
    }

    public void setServerSubTopic(String serverSubTopic) {
        this.serverSubTopic = serverSubTopic;
    }

    /**
     * Renders all six fields in declaration order, each quoted; an unset field prints as 'null'
     * through string concatenation.
     */
    @Override
    public String toString() {
        return "EBikeChargeProfileImpl{" +
                "brokerHostIp='" + brokerHostIp + '\'' +
                ", brokerHostPort='" + brokerHostPort + '\'' +
                ", brokerUsername='" + brokerUsername + '\'' +
                ", brokerPassword='" + brokerPassword + '\'' +
                ", serverClientId='" + serverClientId + '\'' +
                ", serverSubTopic='" + serverSubTopic + '\'' +
                '}';
    }
}
