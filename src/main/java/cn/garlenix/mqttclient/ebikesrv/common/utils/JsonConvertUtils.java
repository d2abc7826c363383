/*
 * Converts objects to JSON text and back with Jackson, building a new ObjectMapper on every call.
 * A null argument returns null at once, and a Jackson failure is logged and also returns null
 * instead of being thrown.
 */
package cn.garlenix.mqttclient.ebikesrv.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonConvertUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(JsonConvertUtils.class);
	
    public static String convertToString(Object object) {  
    	if (object == null) {
    		return null;
    	}
        try {  
            return new ObjectMapper().writeValueAsString(object);  
        } catch (JsonProcessingException e) {
        	logger.error(e.getMessage(), e.fillInStackTrace());
            return null;  
        }  
    }
    
    /**
     * Callers cannot tell malformed content from a null argument, because both give null.
     */
    public static <T> T convertFromString(Class<T> valueType, String content) {  
    	if (valueType == null || content == null) {
    		return null;
    	}
    	
        try {  
            return new ObjectMapper().readValue(content, valueType);  
        } catch (IOException e) {
        	logger.error(e.getMessage(), e.fillInStackTrace());
            return null;  
        }  
    }  
}
