/*
 * Declares byte and text overloads for publishing a typed message to a device by id.
 */
package cn.garlenix.mqttclient.ebikesrv.mqttclient.service;

public interface EBikeTestingService {
    boolean publish2device(String deviceId, byte[] payload, String type);
    boolean publish2device(String deviceId, String message, String type);
}
