/*
 * Keeps one shared, string-keyed map of arbitrary objects for the whole process. Callers get it
 * through getInstance and then put, get and remove entries by key.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Cache {

    /**
     * Being volatile lets the double-checked locking in getInstance hand a fully built instance to
     * other threads.
     */
    private static volatile Cache instance = null;
    static final Logger logger =  Logger.getLogger(Cache.class
            .getSimpleName());

    private Map<String,Object> data = null;


    public static Cache getInstance() {
        if (instance == null) {
            synchronized (Cache.class) {
                if (instance == null) {
                    instance = new Cache();
                }
            }
        }
        return instance;
    }
    private Cache() {
        this.data = new HashMap<>();
    }

    public void put(String key, Object value){
        //put data into map
        this.data.put(key, value);
    }
    public void remove(String mqttPubIntent) {
        this.data.remove(mqttPubIntent);
    }
    /**
     * Returns null both for an absent key and for a key stored with a null value, because HashMap
     * accepts null values.
     */
    public Object get(String mqttPubIntent) {
       return this.data.get(mqttPubIntent);
    }
}
