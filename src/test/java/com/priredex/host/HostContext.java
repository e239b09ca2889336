/*
 * Hooks Robolectric's shadow of every context so Host sees each bind, unbind and service start
 * alongside the normal shadow behaviour. Host runs before a bind and after an unbind, so it knows
 * a connection for the whole time the binding exists.
 */
package com.priredex.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Every context's service calls, handed to Host, which plays Android's service manager.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Host learns of the connection before the binding is made, so it already knows it if the
        // connection is called back during super.bindService.
        Host.beforeBind(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Host hears of the unbind only after the shadow has dropped the connection.
        super.unbindService(connection);
        Host.afterUnbind(connection);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        // Host starts the service after the shadow has recorded the start, and the caller still
        // gets the shadow's component name.
        Host.start(intent);
        return name;
    }
}
