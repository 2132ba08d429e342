/*
 * Static logging entry points whose bodies output nothing, alongside a start timestamp and public
 * level and enabled switches that these methods never read.
 */
package com.leo.privacyshare.utils;

import java.sql.Timestamp;

/**
 * Logging entry points; in this build every call is a no-op.
 */
public final class AppLog {
	/**
	 * Taken once, from the wall-clock time at which the class is first loaded.
	 */
	private static final Timestamp startTime = new Timestamp(System.currentTimeMillis());

    /**
     * Public and mutable, so any caller may change it; none of the methods here consult either
     * this or the enabled flag.
     */
    public static int logLevel = 2;
    public static boolean enabled = true;

    public static void verbose(String tag, String msg) {
    }

    public static void verbose(String tag, String msg, Throwable tr) {
    }
    
    public static void debug(String tag, String msg) {
    }
    
    public static void info(String tag, String msg) {
    }
    
    public static void warn(String tag, String msg) {
    }
    
    public static void error(String tag, String msg) {
    }
    
    public static void debug(String tag, String msg, Throwable tr) {
    }
    
    public static void info(String tag, String msg, Throwable tr) {
    }
    
    public static void verbose(String tag, String... msg){
    	StringBuilder builder = new StringBuilder();
		for(int index=0; index<msg.length; index++){
			builder.append(msg[index]);
		}
    }
    
    public static void debug(String tag, String... msg){
    	StringBuilder builder = new StringBuilder();
		for(int index=0; index<msg.length; index++){
			builder.append(msg[index]);
		}
    }
}
