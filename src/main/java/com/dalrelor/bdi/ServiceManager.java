package com.dalrelor.bdi;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;


/**
 * Manages starting, binding and stopping of a service.
 */
public class ServiceManager<TService extends Service> {
    private static final String TAG = "ServiceManager";

    //region Properties

    protected TService service;
    /**
     * True only after onServiceConnected receives a ServiceBinder.
     */
    private boolean serviceBound;
    /**
     * True from bindService until unbindService. It guards the unbindService call in stopService,
     * since the binding stays registered whether or not the connection arrived.
     */
    private boolean bindRequested;
    private final Context context;

    /**
     * Defines callback for service binding, passed to bindService().
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceClass, IBinder ibService) {
            // Cast the IBinder and get the service instance
            Log.d(getLogTAG(), "Service connected");

            // Check that the object provided is a ServiceBinder
            if (ibService instanceof ServiceBinder<?>) {
                // Because of type erasure, this cast cannot check TService. A binder for a
                // different service only fails later, where the returned instance is used as
                // TService.
                @SuppressWarnings("unchecked")
                ServiceBinder<TService> serviceBinder = (ServiceBinder<TService>) ibService;
                // This replaces the instance passed to the constructor with the running service.
                service = serviceBinder.getService();
                serviceBound = true;
            } else {
                Log.e(getLogTAG(), "ibService is not of type ServiceBinder. Unable to bind.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            Log.d(getLogTAG(), "Service disconnected");
            // The service field keeps the last instance after disconnection. Only the flag
            // changes.
            serviceBound = false;
        }
    };

    private String getLogTAG() {
        return TAG;
    }

    //endregion

    //region Constructor
    public ServiceManager(Context context, TService service) {
        this.context = context;
        // Until binding succeeds, this instance is used only for its class when building start and
        // stop intents.
        this.service = service;
        serviceBound = false;
    }
    //endregion

    /**
     * Starts the service.
     */
    public void startService() {
        Log.d(getLogTAG(), "Starting service");
        Intent serviceIntent = new Intent(context, service.getClass());

        // Bind and start the service.
        context.startService(serviceIntent);
        // Starting before binding means the service keeps running after unbind, until stopService
        // is called.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    /**
     * Stops the service.
     */
    public void stopService() {
        Log.d(getLogTAG(), "Stopping service");
        Intent serviceIntent = new Intent(context, service.getClass());

        // Stop the service and unbind if bound.
        context.stopService(serviceIntent);
        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only while a binding is held.
        if (bindRequested) {
            context.unbindService(serviceConnection);
            bindRequested = false;
            serviceBound = false;
        }
    }

    /**
     * Indicates if the service is bound.
     *
     * @return True if the service is bound, otherwise false.
     */
    public boolean isBound() {
        return serviceBound;
    }
}
