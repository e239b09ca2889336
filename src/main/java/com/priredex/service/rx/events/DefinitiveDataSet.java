/*
 * Combines the latest ovpn config, credentials, server location and port map into one snapshot
 * used to start the VPN. Each of these four parts takes the new value when it succeeded, otherwise
 * reuses the previous snapshot's value when ErrorResolver judges the error recoverable by itself,
 * and otherwise becomes null with a recorded problem. Any recorded problem marks the whole
 * snapshot as an error, while the usable parts stay readable.
 */
package com.priredex.service.rx.events;

import android.util.Pair;

import com.priredex.common.Event;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.parcels.UserData;
import com.priredex.common.utils.ErrorResolver;

import java.util.ArrayList;
import java.util.List;

public class DefinitiveDataSet extends Event {

  private final ServerLocation serverLocationData;
  private final String vpnUsername;
  private final String password;
  private final OvpnConfigFileEvent oVpnConfig;
  private final PortMap portMap;
  private final UserData userData;

  public ServerLocation getServerLocationData() {
    return serverLocationData;
  }

  public OvpnConfigFileEvent getoVpnConfig() {
    return oVpnConfig;
  }

  public String getVpnUsername() {
    return vpnUsername;
  }

  public String getPassword() {
    return password;
  }

  public PortMap getPortMap() {
    return portMap;
  }

  public DefinitiveDataSet(
    DefinitiveDataSet old,
    OvpnConfigFileEvent ovpnConfigFileEvent,
    ServerCredential serverCredential,
    ServerLocation serverLocation,
    PortMap portMap,
    UserData userData) {

    // Problems are added in order: config, credentials, location, port map; the first one supplies
    // the cause of the final error.
    List<Pair<String, Throwable>> problems = new ArrayList<>();

//    First handle ovpnConfigFileEvent erasing old values if are needed

    if (ovpnConfigFileEvent.isSuccess()) {
      oVpnConfig = ovpnConfigFileEvent;
    } else if (canUseOldValue(old, "ovpnConfigFileEvent", ovpnConfigFileEvent)) {
      oVpnConfig = old.oVpnConfig;
    } else {
      oVpnConfig = null;
      problems.add(new Pair("error getting ovpn config file", ovpnConfigFileEvent.getError()));
    }

//    Second handle credentials,  erasing old values if are needed

    if (serverCredential.isSuccess()) {
      password = serverCredential.getPassword();
      vpnUsername = serverCredential.getUsername();
    } else if (canUseOldValue(old, "serverCredential", serverCredential)) {
      password = old.password;
      vpnUsername = old.vpnUsername;
    } else {
      password = null;
      vpnUsername = null;
      problems.add(new Pair("error credentials", serverCredential.getError()));
    }

//    Third handle serverLocation, erasing old values if are needed

    if (serverLocation.isSuccess()) {
      serverLocationData = serverLocation;
    } else if (canUseOldValue(old, "serverLocationData", serverLocation)) {
      serverLocationData = old.serverLocationData;
    } else {
      serverLocationData = null;
      problems.add(new Pair("error serverLocationData", serverLocation.getError()));
    }

//    Also handle portMap, erasing old values if are needed

    if (portMap.isSuccess()) {
      this.portMap = portMap;
    } else if (canUseOldValue(old, "portMap", portMap)) {
      this.portMap = old.portMap;
    } else {
      this.portMap = null;
      problems.add(new Pair("error portmap", portMap.getError()));
    }

    // userData is taken as given, with no success check or fallback.
    this.userData = userData;

//    finally if there are any problems - mark this event as error
    if (!problems.isEmpty()) {
      StringBuilder sb = new StringBuilder("got an error on fulfilling DefinitiveDataSet with some data, so the object is not" +
        " usable for main goal - start VPN,but this object still contain a lot of useful data, more details:");
      for (Pair<String, Throwable> problem : problems) {
        sb.append(problem.first + ";");
      }
      // For example, if credentials and the port map both fail without fallback, the message ends
      // with "error credentials;error portmap;" and the credentials error is the cause.
      markThisAsError(new RuntimeException(sb.toString(), problems.get(0).second));
    }

  }

  /**
   * Constructs event in case of error.
   */
  public DefinitiveDataSet(Exception some) {
    super(some);

    serverLocationData = null;
    vpnUsername = null;
    password = null;
    oVpnConfig = null;
    portMap = null;
    userData = null;
  }

  /**
   * resourceName is only passed on as the label ErrorResolver uses to decide whether the event's
   * error recovers by itself.
   */
  private static boolean canUseOldValue(DefinitiveDataSet old, String resourceName, Event event) {
    return old != null && ErrorResolver.isErrorRecoverableByItself(resourceName, event);
  }


  public UserData getUserData() {
    return userData;
  }
}
