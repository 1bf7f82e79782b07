/*
 * Wraps an object and calls its sendMessage method by reflection to pass back a chosen id, a
 * multiple selection or a cancel. The method is looked up with getDeclaredMethod on the object's
 * runtime class, so a sendMessage declared only by a superclass is not found. Every reflection
 * failure is logged and swallowed, so callers cannot tell whether a message was delivered.
 */
package welrenex;

import android.util.SparseBooleanArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewCoreProxy {

	private static final Logger logger = LoggerFactory.getLogger(WebViewCoreProxy.class);
	private final Object target;
	private final Class<? extends Object> targetClass;

	public WebViewCoreProxy(Object webviewCore){
		target = webviewCore;
		targetClass = webviewCore.getClass();
	}

	public void sendCancel() {
		try {
			Method sendMessage = targetClass.getDeclaredMethod("sendMessage", int.class, int.class, int.class);
			sendMessage.setAccessible(true);
			// Sends the same message code as sendMessageWithId, with -2 in place of an item id.
			sendMessage.invoke(target, 124, -2, 0);
		} catch (NoSuchMethodException e) {
			logger.error("ERROR:", e);
		} catch (SecurityException e) {
			logger.error("ERROR", e);
		} catch (IllegalAccessException e) {
			logger.error("ERROR", e);
		} catch (IllegalArgumentException e) {
			logger.error("ERROR", e);
		} catch (InvocationTargetException e) {
			logger.error("ERROR", e);
		}
	}


	public void sendMessageWithId(int id) {

		logger.debug("send ok " + targetClass.getName());

		// Each declared method name is logged at debug level before the call.
		Method[] methods = targetClass.getDeclaredMethods();

		for(Method m : methods){
			logger.debug( "method " + m.getName());
		}

		try {
			Method sendMessage = targetClass.getDeclaredMethod("sendMessage", int.class, int.class, int.class);
			sendMessage.setAccessible(true);
			sendMessage.invoke(target, 124, id, 0);
		} catch (NoSuchMethodException e) {
			logger.error("ERROR:", e);
		} catch (SecurityException e) {
			logger.error("ERROR", e);
		} catch (IllegalAccessException e) {
			logger.error("ERROR", e);
		} catch (IllegalArgumentException e) {
			logger.error("ERROR", e);
		} catch (InvocationTargetException e) {
			logger.error("ERROR", e);
		}
	}

	public void sendSelection(int count, SparseBooleanArray selection) {
		try {
			Method sendMessage = targetClass.getDeclaredMethod("sendMessage", int.class, int.class, int.class, Object.class);
			sendMessage.setAccessible(true);
			// Uses the four-argument sendMessage overload, passing the row count and the selection
			// array as the object argument.
			sendMessage.invoke(target, 123, count, 0, selection);
		} catch (NoSuchMethodException e) {
			logger.error("ERROR:", e);
		} catch (SecurityException e) {
			logger.error("ERROR", e);
		} catch (IllegalAccessException e) {
			logger.error("ERROR", e);
		} catch (IllegalArgumentException e) {
			logger.error("ERROR", e);
		} catch (InvocationTargetException e) {
			logger.error("ERROR", e);
		}
	}

}
