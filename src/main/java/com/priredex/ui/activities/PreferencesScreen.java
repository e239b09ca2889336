/*
 * Drives the preferences panel inside the main activity: connection mode, VPN protocol and port.
 * The constructor styles the views, restores the connection mode from Storage and records the
 * stored protocol and port as a baseline. It then asks the remote service for the port map; when
 * that arrives, the protocol radio group and two port spinners are built. UI handlers write each
 * choice straight to Storage, and closing the panel compares Storage with the baseline to decide
 * whether the VPN must restart. Only one port spinner is visible at a time, matching the checked
 * protocol.
 */
package com.priredex.ui.activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.priredex.Config;
import com.priredex.R;
import com.priredex.common.aidlheplers.AIDLEmitter;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.ObservableCreator;
import com.priredex.common.aidlheplers.SimpleServiceOperation;
import com.priredex.common.parcels.PortMapResult;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.Storage;
import com.priredex.service.models.VpnProtocol;
import com.priredex.ui.activities.main.MainActivity;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

// Preferences Screen
public class PreferencesScreen {

    /**
     * Host activity; it supplies views, the typeface, the service, alerts and the VPN restart.
     */
    private final MainActivity parent;
    private RadioGroup vpnMode;
    private RadioButton persistConn;
    private RadioButton modeBattery;



    public PreferencesScreen(MainActivity parent) {
        this.parent = parent;

        Typeface mediumFace = parent.mediumFace;

        ((TextView) parent.findViewById(R.id.prefered_proto_txt)).setTypeface(mediumFace);
        ((TextView) parent.findViewById(R.id.prefered_port_txt)).setTypeface(mediumFace);
        ((TextView) parent.findViewById(R.id.connection_mode_txt)).setTypeface(mediumFace);
        ((RadioButton) parent.findViewById(R.id.radioProtocolsUdp)).setTypeface(mediumFace);
        ((RadioButton) parent.findViewById(R.id.radioProtocolsTcp)).setTypeface(mediumFace);
        ((RadioButton) parent.findViewById(R.id.persistConn)).setTypeface(mediumFace);
        ((RadioButton) parent.findViewById(R.id.modeBattery)).setTypeface(mediumFace);
        ((Button)parent.findViewById(R.id.send_logs_btn)).setTypeface(mediumFace);

        vpnMode = (RadioGroup) parent.findViewById(R.id.vpnMode);
        persistConn = (RadioButton) parent.findViewById(R.id.persistConn);
        modeBattery = (RadioButton) parent.findViewById(R.id.modeBattery);

        // Battery-saving mode is shown only when the stored flag is present and true; an absent or
        // false flag both select persistent.
        boolean screenoffPause = false;
        if (Storage.screenoff.isPresent() && Storage.screenoff.get())
            screenoffPause = true;

        LogUtil.logDebug("loading screenoffPause value as " + screenoffPause);

        // Both buttons are set explicitly so exactly one mode appears checked.
        if (screenoffPause) {
            modeBattery.setChecked(true);
            persistConn.setChecked(false);
        } else {
            persistConn.setChecked(true);
            modeBattery.setChecked(false);
        }

        // All Preferences Data Init
        radioGroupProtocols = (RadioGroup) parent.findViewById(R.id.radioGroupProtocols);
        spinnerTcpPorts = (Spinner) parent.findViewById(R.id.tcpPortSpinner);
        spinnerUdpPorts = (Spinner) parent.findViewById(R.id.udpPortSpinner);

        /** Save initial Sate */
        initialProtocol = Storage.selected_protocol.get();
        initialPort = Storage.selected_port.get();

        //ASYNC call to do the rest...
        getServiceConfiguration(Config.IP_GROUP);
    }


    /**
     * Restarts the VPN when the stored protocol or port differs from the baseline. For example, a
     * baseline of UDP/1194 with TCP/1194 stored restarts on the protocol alone. A null stored
     * value never triggers a restart and never replaces the baseline. The baseline then moves to
     * the stored values, so closing again without changes does nothing. Finally the panel is
     * hidden.
     */
    public void doCloseTile() {

        boolean doRestartVPN = false;

        {
            /** Get active state */
            String selected_protocol = Storage.selected_protocol.get();
            Integer selected_port = Storage.selected_port.get();

            if (selected_protocol != null) {
                if( ! selected_protocol.equals(initialProtocol) ) {
                    doRestartVPN = true;
                }
            }

            if (selected_port != null) {
                if ( ! selected_port.equals(initialPort) ) {
                    doRestartVPN = true;
                }
            }

            if (doRestartVPN) {
                parent.restartVPN();
            }

            /**
             * Set initial settings ports/protocols
             * only if these are not NULL
             */
            if (selected_port != null)
                initialPort = selected_port;

            if (selected_protocol != null)
                initialProtocol = selected_protocol;
        }

        parent.findViewById(R.id.allPreferences).setVisibility(View.GONE);
    }

    /**
     * ALL preferences code
     */
    private RadioGroup radioGroupProtocols = null;
    private Spinner spinnerTcpPorts = null;
    private Spinner spinnerUdpPorts = null;
    private String initialProtocol;
    private Integer initialPort;
    /**
     * Click handler for the protocol radios: it switches which port spinner shows, then stores TCP
     * if that radio is checked and UDP for any other state.
     */
    public void onProtocolsButtonClicked(View view) {

        updateAvailablePorts();

        if (radioGroupProtocols.getCheckedRadioButtonId() == R.id.radioProtocolsTcp) {
            Storage.selected_protocol.set(VpnProtocol.TCP.toString());
        } else {

            Storage.selected_protocol.set(VpnProtocol.UDP.toString());
        }
    }

    /**
     * Fetches the TCP and UDP port lists for ipGroup from the service. Results are handled on the
     * main thread because they build and change views.
     */
    private void getServiceConfiguration(final String ipGroup) {
        /**
         * call to AIDL service
         */

        parent.getService().subscribe(new Action1<IPriredexService>() {
            @Override
            public void call(final IPriredexService service) {

                final ObservableCreator creator = new ObservableCreator();

                Observable<AIDLEvent> observable = creator.getEventObservable(new SimpleServiceOperation() {
                        @Override
                        public void exec(AIDLEmitter.Stub emitter) throws RemoteException
                        {
                            service.getPortMap(emitter, ipGroup);
                        }
                });
                observable = observable.observeOn(AndroidSchedulers.mainThread());
                observable.subscribe(new Action1<AIDLEvent>() {
                    @Override
                    public void call(AIDLEvent aidlEvent)
                    {
                        Parcelable data = aidlEvent.getData();
                        PortMapResult result = PortMapResult.of(data);
                        // On success the radio and spinners are built, then spinner visibility is
                        // synced to the checked protocol.
                        if (result.state == PortMapResult.State.SUCCESS) {
                            createUIControls(result.getTcpPorts(), result.getUdpPorts());
                            updateAvailablePorts();
                        } else {
                            // Any non-success state closes the panel, which restarts the VPN if
                            // settings already differ from the baseline, then alerts the user.
                            doCloseTile();
                            parent.showAlert("Error getting port configuration data");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable)
                    {
                        // A failed call or a lost service closes the tile the same way.
                        doCloseTile();
                        parent.showAlert("Error getting port configuration data");
                    }
                });
                // The remote call begins only here, after both handlers are attached.
                creator.exec();
            }
        });
    }


    /**
     * The radio check follows the baseline protocol; anything not TCP, including a missing value,
     * checks UDP. Both spinners use the baseline port as their default.
     */
    private void createUIControls(List<Integer> tcpPorts, List<Integer> udpPorts)
    {
        if (VpnProtocol.TCP.isSame(initialProtocol)) {
            radioGroupProtocols.check(R.id.radioProtocolsTcp);
        } else {
            radioGroupProtocols.check(R.id.radioProtocolsUdp);
        }
        createSpinnerItems(spinnerTcpPorts, tcpPorts, initialPort);
        createSpinnerItems(spinnerUdpPorts, udpPorts, initialPort);
    }

    private void createSpinnerItems(Spinner spinner, List<Integer> itemList,
                                    Integer defaultValue) {
        // Falls back to the first item when the default is not in the list. For example, the list
        // [443, 1194] with default 1194 selects position 1, and with default 80 selects position
        // 0.
        int defaultPosition = 0;
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).equals(defaultValue)) {
                defaultPosition = i;
                break;
            }
        }
        SpinnerAdapter adapter = new ArrayAdapter<Integer>(parent, android.R.layout.simple_spinner_item,
                itemList);
        spinner.setAdapter(adapter);
        spinner.setSelection(defaultPosition);
        // Each selection writes to the single stored port, whichever spinner it comes from;
        // doCloseTile later compares that value with the baseline.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Integer port = (Integer) parent.getItemAtPosition(position);
                Storage.selected_port.set(port);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            }
        });
    }

    /**
     * Hides both spinners, then shows one: TCP when its radio is checked, otherwise UDP, including
     * when nothing is checked.
     */
    private void updateAvailablePorts() {
        spinnerTcpPorts.setVisibility(View.GONE);
        spinnerUdpPorts.setVisibility(View.GONE);

        if (radioGroupProtocols.getCheckedRadioButtonId() ==
                R.id.radioProtocolsTcp)
            spinnerTcpPorts.setVisibility(View.VISIBLE);
        else
            spinnerUdpPorts.setVisibility(View.VISIBLE);
    }
    // All Preferences code -  end...


    public void doOpenHelpVpnMode(View view) {
        // Explains the two connection modes. The dialog is not cancelable, so only the OK button
        // closes it.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent)
                .setTitle("About VPN Modes")
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        String msg = "<b>Persistent:</b> The connection will stay active when your device is sleeping, and all background requests will go over the VPN." +
                "<br>" +
                "<br>" +
                "<b>Battery saving:</b> When your device goes to sleep, the VPN connection is dropped and all background requests will be made over your regular internet connection.";

        // The flags overload of Html.fromHtml exists from Android N; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialog.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
        } else {
            alertDialog.setMessage(Html.fromHtml(msg)); //noinspection deprecation
        }

        alertDialog.show();
    }

    /**
     * Saves screenoff as true for any checked id other than persistent, so a group with nothing
     * checked also counts as battery saving. The constructor reads this stored flag the next time
     * the panel is built.
     */
    public void vpnModeChange(View view) {
        boolean screenOff = (vpnMode.getCheckedRadioButtonId() != R.id.persistConn);

        LogUtil.logDebug("saving screenoff values as " + screenOff);
        Storage.screenoff.set(screenOff);
    }
}
