/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: the
 * engine service. The tunnel itself is a device and is not built: a start walks VpnStatus through
 * the connecting levels to LEVEL_CONNECTED, keeping the status notification, and a stop ends at
 * LEVEL_NOTCONNECTED and tells the supervisor.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.priredex.common.aidlheplers.OpenVPNSupervisor;
import com.priredex.common.parcels.EndReason;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.NotificationHelper;
import com.priredex.service.PriredexService;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

/**
 * This extends Service, not VpnService as the real engine service does, so it has no way to build
 * a tunnel interface.
 */
public class OpenVPNService extends Service {
    /**
     * Time between two connecting levels of a start, in ms.
     */
    static final long STEP_DELAY = 500;

    private final Handler guiHandler = new Handler(Looper.getMainLooper());
    private OpenVPNSupervisor supervisor;
    private VpnProfile pendingProfile;
    private VpnProfile profile;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void setSupervisorWR(OpenVPNSupervisor openVPNSupervisor) {
            supervisor = openVPNSupervisor;
        }

        @Override
        public void controlledStart(boolean doStart, int startId) {
            if (doStart && pendingProfile != null) {
                connect(pendingProfile);
            }
            pendingProfile = null;
        }

        @Override
        public void stopVPN(boolean replaceConnection, boolean isLogout) throws RemoteException {
            disconnect(isLogout);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A start for a profile first asks the supervisor, which answers with controlledStart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        pendingProfile = uuid == null ? null : ProfileManager.get(this, uuid);
        final boolean dataExist = pendingProfile != null;
        bindService(new Intent(this, PriredexService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IPriredexService.Stub.asInterface(service).supervisedStarted(dataExist, startId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }

    private void connect(final VpnProfile vpnProfile) {
        profile = vpnProfile;
        final ConnectionStatus[] steps = {ConnectionStatus.LEVEL_START,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_CONNECTED};
        final String[] states = {"START", "WAIT", "AUTH", "CONNECTED"};
        for (int i = 0; i < steps.length; i++) {
            final int step = i;
            guiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (profile == vpnProfile) {
                        setState(states[step], vpnProfile.mServerName, steps[step]);
                    }
                }
            }, STEP_DELAY * i);
        }
    }

    private void disconnect(boolean isLogout) throws RemoteException {
        profile = null;
        setState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        if (supervisor != null) {
            supervisor.onEndVpn(EndReason.USER_STOP_IT);
            supervisor.onDestroy();
            if (isLogout) {
                supervisor.terminate(true);
            }
        }
        stopSelf();
    }

    /**
     * The engine's own state changes, with its status notification.
     */
    private void setState(String state, String message, ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
        String text = state + (message.isEmpty() ? "" : ": " + message);
        NotificationHelper.updateConnectionStatus(this, text, text, level, true);
    }

    public Handler getGuiHandler() {
        return guiHandler;
    }
}
