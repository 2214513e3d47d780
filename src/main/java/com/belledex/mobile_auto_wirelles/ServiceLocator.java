/*
 * Lazily creates one process-wide holder of four helpers, which are built together with it. Each
 * getter returns the same object on every call.
 */
package com.belledex.mobile_auto_wirelles;

import com.belledex.mobile_auto_wirelles.connection.AndroidAutoStatus;
import com.belledex.mobile_auto_wirelles.connection.DeviceProfile;
import com.belledex.mobile_auto_wirelles.connection.DeviceStatus;
import com.belledex.mobile_auto_wirelles.connection.WifiCredentials;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;
import com.belledex.mobile_auto_wirelles.flutter.BackgroundFlutterManager;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

/**
 * One instance of each helper, shared by the activity, the services and the receivers. Gson reads
 * the abstract Gateway and AaStatus of Dart's JSON as WifiCredentials and AndroidAutoStatus.
 */
public class ServiceLocator {
    /**
     * Null until the first getInstance call.
     */
    private static ServiceLocator instance;

    private final BackgroundFlutterManager manager = new BackgroundFlutterManager();
    /**
     * Gson cannot instantiate abstract types, so each deserializer redirects parsing to the
     * concrete class. For example, JSON for a Gateway field is parsed as WifiCredentials, with all
     * of that class's fields.
     */
    private final JsonHelper jsonConverter = new JsonHelper(new GsonBuilder()
            .registerTypeAdapter(DeviceProfile.Gateway.class,
                    (JsonDeserializer<DeviceProfile.Gateway>) (json, type, context) -> context.deserialize(json, WifiCredentials.class))
            .registerTypeAdapter(DeviceStatus.AaStatus.class,
                    (JsonDeserializer<DeviceStatus.AaStatus>) (json, type, context) -> context.deserialize(json, AndroidAutoStatus.class))
            .create());
    private final Logger logger = new Logger();
    private final NetworkHelper networkHelper = new NetworkHelper();

    /**
     * Synchronized, so that two threads making the first call concurrently still end up with one
     * shared instance.
     */
    public static synchronized ServiceLocator getInstance() {
        if (instance == null) instance = new ServiceLocator();
        return instance;
    }

    public BackgroundFlutterManager getManager() {
        return manager;
    }

    public JsonHelper getJsonConverter() {
        return jsonConverter;
    }

    public Logger getLogger() {
        return logger;
    }

    public NetworkHelper getNetworkHelper() {
        return networkHelper;
    }
}
