package cn.garlenix.mqttclient.ebikesrv;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts ebikesrv: opens the Spring context (both MQTT services and the background tasks start
 * with it) and runs until the JVM is stopped, closing the context on the way out.
 */
public class EBikeSrvApplication {

	public static void main(String[] args) throws InterruptedException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		context.registerShutdownHook();
		Thread.currentThread().join();
	}
}
