/*
 * Holds either a location list parsed from JSON or an error, and answers questions about it. The
 * list has a "data" array of locations keyed by "short_name", and each location has a "nodes"
 * array of server entries. findServerPerLocation picks a usable server for a location. validate
 * checks whether a saved server address is still usable. generateLocationForUi builds a display
 * entry. Parceling sends an error flag followed by either the error message or the JSON text.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priredex.Config;
import com.priredex.common.Event;
import com.priredex.common.utils.StochasticUniversalSampling;
import com.priredex.common.utils.Storage;
import com.priredex.service.models.ServerAccesData;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.List;

public class ServerLocation extends Event implements android.os.Parcelable {
  public static final Parcelable.Creator<ServerLocation> CREATOR = new Parcelable.Creator<ServerLocation>() {
    @Override
    public ServerLocation createFromParcel(Parcel in) {
      return new ServerLocation(in);
    }

    @Override
    public ServerLocation[] newArray(int size) {
      return new ServerLocation[size];
    }
  };
  /**
   * Nodes whose force_disconnect field equals 1 are excluded from selection and counted as
   * inaccessible in validation.
   */
  private static final String FORCE_DISCONNECT = "force_disconnect";
  private static final int FORCE_DISCONNECT_DO_DISCONNECT = 1;
  /**
   * First int of the parcel; it decides whether the string that follows is an error message or
   * JSON.
   */
  public static final int IS_ERROR = 1;
  public static final int NOT_ERROR = 0;
  /**
   * Null for error instances, so the lookup methods work only on successful ones.
   */
  private final JsonObject locationList;

  /**
   * The public constructors pass null for whichever of the two arguments they do not take.
   */
  private ServerLocation(JsonObject locationList, Throwable e) {
    super(e);
    this.locationList = locationList;
  }

  public ServerLocation(Throwable e) {
    this(null, e);
  }

  public ServerLocation(JsonObject locationList) {
    this(locationList, null);
  }

  protected ServerLocation(Parcel in) {
    int errorFlag = in.readInt();
    // With IS_ERROR the string is handed to markThisAsError; any other flag value makes it parse
    // as a JSON object.
    final String json = in.readString();
    if (errorFlag == IS_ERROR) {
      markThisAsError(json);
      this.locationList = null;
    } else
      this.locationList = new JsonParser().parse(json).getAsJsonObject();
  }

  public JsonObject findLocation(String desiredLocation) {
    JsonObject target = null;
    for (JsonElement e : locationList.get("data").getAsJsonArray())
      if (e.isJsonObject()) {
        JsonObject obj = e.getAsJsonObject();
        // The loop does not stop at a match, so when several entries share a short_name the last
        // one is returned. Non-object entries are skipped, and null means no match.
        if (Objects.equal(desiredLocation, obj.get("short_name").getAsString()))
          target = obj;
      }
    return target;
  }

  /**
   * Picks a server of the given location ("short_name") for the given ip group.
   * Returns Optional.absent if the location is not in the location list, has no nodes,
   * or has no node usable by this user.
   *
   * @param desiredLocation short name of the location
   * @param isUserPremium   whether pro-only nodes may be used
   * @param ipGroup         key of the node field holding the server
   * @return the chosen server, if any
   */
  public Optional<String> findServerPerLocation(String desiredLocation, boolean isUserPremium,
                                                String ipGroup) {
    LogUtil.logDebug("looking for " + desiredLocation + " for " + (isUserPremium ? "" : "NOT") +
        " premium user in our location list");
    JsonObject location = findLocation(desiredLocation);
    if (location == null) {
      LogUtil.logDebug("we ware unable to find location " + desiredLocation +
          " in our recent list");
      return Optional.absent();
    }
    if (!isNodeAccessible(location)) {
      LogUtil.logInfo("location node is not accessible(no 'nodes' for location entry)");
      return Optional.absent();
    }
    List<JsonObject> applicableSubLocations = findApplicableSubLocations(location, isUserPremium);
    if (applicableSubLocations.isEmpty()) {
      LogUtil.logDebug("applicableSubLocations is not present");
      return Optional.absent();
    }
    // Picks one node from the filtered list through the sampling helper, then reads the node's
    // ipGroup field as the server.
    JsonObject randomNode = StochasticUniversalSampling.getStochasticallyAccepted(applicableSubLocations);
    String serverByIpGroup = randomNode.get(ipGroup).getAsString();
    if (serverByIpGroup == null)
      LogUtil.logDebug("serverByIpGroup is null");
    return Optional.fromNullable(serverByIpGroup);
  }

  /**
   * Keeps object nodes not marked force_disconnect, and for non-premium users also drops pro_only
   * nodes. Example: nodes with force_disconnect 1, with pro_only 1, and with neither give two
   * results for premium and one for non-premium users.
   */
  private static List<JsonObject> findApplicableSubLocations(JsonObject location,
                                                             boolean isUserPremium) {
    LogUtil.logDebug("looking for applicable sublocation in:" + location + ", where user is premium:"
        + isUserPremium);
    List<JsonObject> res = Lists.newArrayList();
    for (JsonElement e : location.get("nodes").getAsJsonArray())
      if (e.isJsonObject()) {
        JsonObject el = e.getAsJsonObject();
        if (!markedAsDisconnect(el)) {
          if (isUserPremium)
            res.add(el);
          else if (!markedAsProOnly(el))
            res.add(el);
        }
      }
    return res;
  }

  private static boolean markedAsProOnly(JsonObject el) {
    return el.has("pro_only") && el.get("pro_only").getAsInt() == 1;
  }

  private static boolean markedAsDisconnect(JsonObject el) {
    return el.has(FORCE_DISCONNECT) && el.get(FORCE_DISCONNECT).getAsInt() ==
        FORCE_DISCONNECT_DO_DISCONNECT;
  }

  /**
   * Only checks that the key exists; an empty "nodes" array passes here and is caught by the
   * empty-list check in findServerPerLocation.
   */
  private static boolean isNodeAccessible(JsonObject location) {
    return location.has("nodes");
  }

  /**
   * Returns null when the list has no "data" key, logging the event's success status.
   */
  public JsonArray getData() {
    JsonArray res;
    if (locationList.has("data"))
      res = locationList.get("data").getAsJsonArray();
    else {
      LogUtil.logInfo("locationList has no data, but event is successful: " + isSuccess());
      res = null;
    }
    return res;
  }

  public static ServerLocation of(Parcelable data) {
    android.os.Parcel dest = android.os.Parcel.obtain();
    data.writeToParcel(dest, 0);
    dest.setDataPosition(0);
    ServerLocation res = ServerLocation.CREATOR.createFromParcel(dest);
    dest.recycle();
    return res;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Error instances send getError()'s message and successful ones the JSON text, matching what
    // the parcel constructor reads after the flag.
    boolean isError = !isSuccess();
    if (isError) {
      dest.writeInt(IS_ERROR);
      dest.writeString(getError().getMessage());
    } else {
      dest.writeInt(NOT_ERROR);
      dest.writeString(locationList.toString());
    }
  }

  /**
   * A missing location, a missing "nodes" key or an empty nodes array each give UNRECOVERABLE.
   * Otherwise every object node is scanned to find the one whose IP_GROUP field equals the saved
   * address, and the nodes not marked for disconnect are counted.
   */
  public ValidationResult validate(ServerAccesData serverAccessData) {
    final String IP_GROUP = Config.IP_GROUP;
    final JsonObject locationNode =
        findLocation(serverAccessData.getLocationToSave().shortName);
    final ValidationResult result;
    if (locationNode == null) {
      result = new ValidationResult(ValidationResult.Type.UNRECOVERABLE,
          "You are not allowed to access this location");
    } else if (!locationNode.has("nodes")) {
      result = new ValidationResult(ValidationResult.Type.UNRECOVERABLE,
          "You are not allowed to access this location");
    } else if (locationNode.get("nodes").getAsJsonArray().size() == 0) {
      result = new ValidationResult(ValidationResult.Type.UNRECOVERABLE,
          "You are not allowed to access this location");
    } else {
      Optional<Boolean> isValid = Optional.absent();
      int accessibleServersCount = 0;
      for (JsonElement node : locationNode.get("nodes").getAsJsonArray()) {
        if (node.isJsonObject()) {
          final JsonObject nodeObj = node.getAsJsonObject();
          final boolean needDisconnectFromLocation = needDisconnectFromLocation(nodeObj);
          // The loop does not stop here, so when several nodes carry the address the last one
          // decides isValid.
          if (serverAccessData.getAddress().equals(nodeObj.get(IP_GROUP).getAsString())) {
            isValid = Optional.of(!needDisconnectFromLocation);
          }
          if (!needDisconnectFromLocation) {
            accessibleServersCount++;
          }
        }
      }
      // FINE when the saved address sits on a node not marked for disconnect. Example: the address
      // is on a node marked force_disconnect 1 and one other node is unmarked, which gives
      // accessibleServersCount 1 and so RECOVERABLE. With no unmarked node the result is
      // UNRECOVERABLE.
      if (isValid.isPresent() && isValid.get()) {
        result = new ValidationResult(ValidationResult.Type.FINE, "");
      } else if (accessibleServersCount > 0) {
        result = new ValidationResult(ValidationResult.Type.RECOVERABLE, "");
      } else {
        result = new ValidationResult(ValidationResult.Type.UNRECOVERABLE,
            "Selected location has no accessible servers");
      }
    }
    return result;
  }

  /**
   * Same test as markedAsDisconnect: true only when the field exists and equals 1.
   */
  private static boolean needDisconnectFromLocation(JsonObject nodeObj) {
    if (nodeObj.has(FORCE_DISCONNECT)) {
      return nodeObj.get(FORCE_DISCONNECT).getAsInt() == FORCE_DISCONNECT_DO_DISCONNECT;
    } else {
      return false;
    }
  }

  public JsonObject getSource() {
    return locationList;
  }

  /**
   * Returns the first "data" entry whose short_name equals location, built from its country_code
   * and name, or null if none matches. Each entry is read as a JSON object carrying these three
   * fields.
   */
  public Storage.DesiredLocation generateLocationForUi(String location) {
    final Storage.DesiredLocation result;
    for (JsonElement locationJson : locationList.get("data").getAsJsonArray()) {
      JsonObject locationObj = locationJson.getAsJsonObject();
      String shortNameFromObject = locationObj.get("short_name").getAsString();
      if (!location.equals(shortNameFromObject)) {
        continue;
      }
      String countryCode = locationObj.get("country_code").getAsString();
      String name = locationObj.get("name").getAsString();
      String shortName = location;
      result = new Storage.DesiredLocation(countryCode, name, shortName);
      return result;
    }
    result = null;
    return result;
  }

  /**
   * FINE and RECOVERABLE results carry an empty message; UNRECOVERABLE ones carry the text to
   * show.
   */
  public static class ValidationResult {
    public enum Type {
      FINE, UNRECOVERABLE, RECOVERABLE
    }

    public final ValidationResult.Type type;
    private String message;

    public ValidationResult(Type type, String message) {
      this.type = type;
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
