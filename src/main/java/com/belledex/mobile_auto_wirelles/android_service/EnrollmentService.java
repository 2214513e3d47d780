/*
 * Bound service that runs two independent jobs for an in-process client: an enrollment
 * ControlServer in ENROLL mode and a ConnectionManager that serves one DeviceProfile. Clients
 * bind, take the instance from LocalBinder and call startEnrollment or startFirmwareUpdate. Each
 * start method builds its worker from the logger, network and JSON helpers that onCreate fetched
 * from ServiceLocator, so starts depend on onCreate having run. The stop methods stop the current
 * worker and clear its field, and onDestroy calls both before the superclass teardown.
 */
package com.belledex.mobile_auto_wirelles.android_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belledex.mobile_auto_wirelles.ConnectionManager;
import com.belledex.mobile_auto_wirelles.ServiceLocator;
import com.belledex.mobile_auto_wirelles.connection.DeviceInfo;
import com.belledex.mobile_auto_wirelles.connection.DeviceProfile;
import com.belledex.mobile_auto_wirelles.connection2.ControlServer;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EnrollmentService extends Service {


    private final IBinder binder = new LocalBinder();

    private Logger logger;
    private NetworkHelper networkHelper;
    private JsonHelper jsonConverter;

    private ControlServer enrollmentTask;
    /**
     * Result of the last successful start(), or null after a start that threw IOException.
     */
    private DeviceInfo enrollmentResult;
    private ConnectionManager firmwareUpdater;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, EnrollmentService.class);
    }

    /**
     * Builds a new ControlServer in ENROLL mode with a null second argument and returns the result
     * of its start(). On IOException the trace is printed, both enrollment fields are cleared and
     * null is returned, so callers must handle a null result.
     */
    public DeviceInfo startEnrollment(ControlServer.RequestHandler requestHandler) {
        enrollmentTask = new ControlServer(getApplicationContext(), null, ControlServer.ServerMode.ENROLL, logger, jsonConverter, networkHelper, requestHandler);

        try {
            enrollmentResult = enrollmentTask.start();
        } catch (IOException e) {
            e.printStackTrace();
            enrollmentTask = null;
            enrollmentResult = null;
        }

        return enrollmentResult;
    }

    public void startFirmwareUpdate(DeviceProfile deviceProfile, ControlServer.RequestHandler requestHandler) {
        // An update already running serves the earlier profile: it is replaced.
        stopFirmwareUpdate();
        List<DeviceProfile> list = new ArrayList<>();
        list.add(deviceProfile);
        // The one-element list means startAll covers only the profile passed in.
        firmwareUpdater = new ConnectionManager(list, logger, jsonConverter, networkHelper);
        firmwareUpdater.startAll(getApplicationContext(), requestHandler);


    }

    /**
     * Does nothing when no enrollment is running; enrollmentResult keeps its last value.
     */
    public void stopEnrollment() {
        if (enrollmentTask != null) {
            enrollmentTask.stop();
            enrollmentTask = null;
        }
    }

    /**
     * Does nothing when no update is running, so startFirmwareUpdate can call it unconditionally.
     */
    public void stopFirmwareUpdate() {
        if(firmwareUpdater != null) {
            firmwareUpdater.stopAll();
            firmwareUpdater = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = ServiceLocator.getInstance().getLogger();
        networkHelper = ServiceLocator.getInstance().getNetworkHelper();
        jsonConverter = ServiceLocator.getInstance().getJsonConverter();
    }

    @Override
    public void onDestroy() {
        // Both workers are stopped before super.onDestroy so they are released while the service
        // is still in its normal state.
        stopEnrollment();
        stopFirmwareUpdate();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Hands bound clients the service object itself, so they call its public methods directly
     * instead of through messages.
     */
    public class LocalBinder extends Binder {
        public EnrollmentService getService() {
            return EnrollmentService.this;
        }
    }
}
