package cn.garlenix.mqttclient.ebikesrv.mqttclient.service;

/**
 * Each publish overload takes the payload as raw bytes or as text.
 */
public interface EBikeChargeService {
    boolean publish2device(String deviceId, byte[] message, String topic);
    boolean publish2device(String deviceId, String message, String topic);
    void finishChargeRecord(String deviceId, String plugId, int finishReason, int finishPower);
    void finishFitconnDebugging(String deviceId, String plugId);
}
