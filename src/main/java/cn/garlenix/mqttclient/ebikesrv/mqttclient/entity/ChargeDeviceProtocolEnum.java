/*
 * Pairs each protocol constant with a type string and a version string. A version alone does not
 * identify a constant: "201804" appears under both mqtt.ebike and mqtt.yjm2m, and UNKNOWN returns
 * null from both getters.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.entity;

import java.io.Serializable;

public enum ChargeDeviceProtocolEnum implements Serializable {
    MQTT_EBIKE_201804("mqtt.ebike", "201804"),
    MQTT_EBIKE_201805("mqtt.ebike", "201805"),
    MQTT_YJM2M_201710("mqtt.yjm2m", "201710"),
    MQTT_YJM2M_201712("mqtt.yjm2m", "201712"),
    MQTT_YJM2M_201801("mqtt.yjm2m", "201801"),
    MQTT_YJM2M_201804("mqtt.yjm2m", "201804"),
    UNKNOWN(null, null);

    private final String type;
    private final String version;

    ChargeDeviceProtocolEnum(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
