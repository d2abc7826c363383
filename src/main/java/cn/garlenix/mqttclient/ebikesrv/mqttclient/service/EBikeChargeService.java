/*
 * Declares publishing a byte or text payload to a device by id and type, and closing a plug's
 * charge record or fitconn debugging.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.service;

public interface EBikeChargeService {
    boolean publish2device(String deviceId, byte[] payload, String type);
    boolean publish2device(String deviceId, String message, String type);
    void finishChargeRecord(String deviceId, String plugId, int openFlag, int reason);
    void finishFitconnDebugging(String deviceId, String plugId);
}
