/*
 * Holds one user's account record as immutable fields together with the JSON object they came
 * from, and passes it between Android components by parcelling that JSON as a single string. A
 * record is built either from individual values, which also assembles the JSON, or from a server
 * JSON object, which is kept as the source. Static helpers compare an old and a new record to
 * classify the transition, checking paid, banned, expired and back-to-fine in that fixed order.
 */
package com.priredex.common.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.javatuples.Pair;

public class UserData implements Parcelable {

  /**
   * The isStatusFine, isExpired and isBanned helpers compare status against these values with
   * equals, so a null status matches none of them.
   */
  public static final Integer STATUS_FINE = 1;
  public static final Integer STATUS_EXPIRED = 2;

  /**
   * Banned user
   */
  public static final Integer STATUS_BANNED = 3;

  /**
   * JSON form of the record. writeToParcel sends only this object, so a field that is not present
   * here is lost on a parcel round trip.
   */
  private final JsonObject source;
  public final String session_auth_hash;
  public final Integer billing_plan_id;
  public final String username;
  public final Boolean is_premium;
  public final String premium_expiry_date;
  public final Integer rebill;
  public final Long reg_date;
  public final Integer status;
  public final Long traffic_max;
  public final Long traffic_used;
  public final String user_id;

  /**
   * Builds the JSON source alongside the fields and adds a key only for a non-null argument, so a
   * null value is left out of the JSON rather than written as JSON null. is_premium is stored as 1
   * or 0 to match the numeric form that the JSON constructor reads back.
   */
  public UserData(String session_auth_hash, Integer billing_plan_id, String username, Boolean is_premium, String premium_expiry_date, Integer rebill, Long reg_date, Integer status, Long traffic_max, Long traffic_used, String user_id) {
    JsonObject obj = new JsonObject();
    if (session_auth_hash != null) {
      obj.add("session_auth_hash", new JsonPrimitive(session_auth_hash));
    }
    this.session_auth_hash = session_auth_hash;
    if (billing_plan_id != null) {
      obj.add("billing_plan_id", new JsonPrimitive(billing_plan_id));
    }
    this.billing_plan_id = billing_plan_id;
    if (username != null) {
      obj.add("username", new JsonPrimitive(username));
    }
    this.username = username;
    if (is_premium != null) {
      obj.add("is_premium", is_premium ? new JsonPrimitive(1) : new JsonPrimitive(0));
    }
    this.is_premium = is_premium;
    if (premium_expiry_date != null) {
      obj.add("premium_expiry_date", new JsonPrimitive(premium_expiry_date));
    }
    this.premium_expiry_date = premium_expiry_date;
    if (rebill != null) {
      obj.add("rebill", new JsonPrimitive(rebill));
    }
    this.rebill = rebill;
    if (reg_date != null) {
      obj.add("reg_date", new JsonPrimitive(reg_date));
    }
    this.reg_date = reg_date;
    if (status != null) {
      obj.add("status", new JsonPrimitive(status));
    }
    this.status = status;
    if (traffic_max != null) {
      obj.add("traffic_max", new JsonPrimitive(traffic_max));
    }
    this.traffic_max = traffic_max;
    if (traffic_used != null) {
      obj.add("traffic_used", new JsonPrimitive(traffic_used));
    }
    this.traffic_used = traffic_used;
    if (user_id != null) {
      obj.add("user_id", new JsonPrimitive(user_id));
    }
    this.user_id = user_id;
    this.source = obj;
  }

  /**
   * Reads each field only when its key is present. A missing key gives null, except is_premium,
   * which becomes false. Only the four fields checked with isJsonNull accept an explicit JSON
   * null; for the other fields the getAs call throws on a JSON null. is_premium is true only for
   * the number 1, so a value of 2 gives false.
   */
  public UserData(JsonObject it) {
    source = it;
    if (it.has("session_auth_hash")) {
      session_auth_hash = it.get("session_auth_hash").getAsString();
    } else session_auth_hash = null;
    if (it.has("billing_plan_id")) {
      billing_plan_id = it.get("billing_plan_id").getAsInt();
    } else billing_plan_id = null;
    if (it.has("username")) {
      username = it.get("username").getAsString();
    } else username = null;
    if (it.has("is_premium")) {
      int i = it.get("is_premium").getAsInt();
      is_premium = i == 1;
    } else is_premium = false;
    if (it.has("premium_expiry_date") && !it.get("premium_expiry_date").isJsonNull()) {
      premium_expiry_date = it.get("premium_expiry_date").getAsString();
    } else premium_expiry_date = null;
    if (it.has("rebill") && !it.get("rebill").isJsonNull()) {
      rebill = it.get("rebill").getAsInt();
    } else rebill = null;
    if (it.has("reg_date")) {
      reg_date = it.get("reg_date").getAsLong();
    } else reg_date = null;
    if (it.has("status")) {
      status = it.get("status").getAsInt();
    } else status = null;
    if (it.has("traffic_max") && !it.get("traffic_max").isJsonNull()) {
      traffic_max = it.get("traffic_max").getAsLong();
    } else traffic_max = null;
    if (it.has("traffic_used") && !it.get("traffic_used").isJsonNull()) {
      traffic_used = it.get("traffic_used").getAsLong();
    } else traffic_used = null;
    if (it.has("user_id")) {
      user_id = it.get("user_id").getAsString();
    } else user_id = null;
  }

  /**
   * Reverse of writeToParcel: reads one string and parses it as a JSON object. It throws if the
   * parcel does not start with the text of a JSON object.
   */
  protected UserData(Parcel in) {
    this(new JsonParser().parse(in.readString()).getAsJsonObject());
  }

  public static final Creator<UserData> CREATOR = new Creator<UserData>() {
    @Override
    public UserData createFromParcel(Parcel in) {
      return new UserData(in);
    }

    @Override
    public UserData[] newArray(int size) {
      return new UserData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writing only the JSON text gives the same parcel layout whichever constructor built the
    // record.
    dest.writeString(source.toString());
  }

  public JsonObject getSource() {
    return source;
  }

  /**
   * Turns any Parcelable into a UserData by writing it into a fresh parcel, rewinding to position
   * 0 so that reading starts at the beginning, and reading it back through CREATOR. This works
   * only when the source writes a JSON object string first, as UserData itself does. The parcel is
   * recycled once the result is built.
   */
  public static UserData of(Parcelable data) {
    Parcel p = Parcel.obtain();
    data.writeToParcel(p, 0);
    p.setDataPosition(0);
    UserData res = CREATOR.createFromParcel(p);
    p.recycle();
    return res;
  }

  @Override
  public String toString() {
    return "UserData{" +
            "session_auth_hash='" + session_auth_hash + '\'' +
            ", username='" + username + '\'' +
            ", billing_plan_id=" + billing_plan_id +
            ", is_premium=" + is_premium +
            ", premium_expiry_date='" + premium_expiry_date + '\'' +
            ", rebill=" + rebill +
            ", reg_date=" + reg_date +
            ", status=" + status +
            ", traffic_max=" + traffic_max +
            ", traffic_used=" + traffic_used +
            ", user_id='" + user_id + '\'' +
            '}';
  }

  /**
   * Result of getChangeKind. Only one kind is reported per update, even when several transitions
   * happen at once.
   */
  public enum ChangeKind {
    none, isChangedToPaid, isChangedToBanned, isChangedToExpired, isChangedToTrafficAppearAgain
  }

  /**
   * Takes an (old, new) pair of records. The checks run in the order paid, banned, expired,
   * fine-again, and the first one that holds wins. For example, a user who goes from not premium
   * to premium and also becomes banned yields isChangedToPaid.
   */
  public static ChangeKind getChangeKind(Pair<UserData, UserData> update) {
    return isChangedToPaid(update) ? ChangeKind.isChangedToPaid :
            isChangedToBanned(update) ? ChangeKind.isChangedToBanned :
                    isChangedToExpired(update) ? ChangeKind.isChangedToExpired :
                            isChangedToTrafficAppearAgain(update) ? ChangeKind.isChangedToTrafficAppearAgain :
                                    ChangeKind.none;
  }

  public static boolean isChangedToPaid(Pair<UserData, UserData> update) {
    UserData old = update.getValue0();
    UserData actual = update.getValue1();
    // A null record on either side means there is no transition. A null is_premium counts as not
    // premium.
    if (old == null || actual == null) return false;
    return !Boolean.TRUE.equals(old.is_premium) && Boolean.TRUE.equals(actual.is_premium);
  }

  public static boolean isBanned(UserData actual) {
    if (actual == null) return false;
    return UserData.STATUS_BANNED.equals(actual.status);
  }

  public static boolean isChangedToBanned(Pair<UserData, UserData> update) {
    // A null old record means there is no transition. A null new record is never banned, so that
    // case also gives false.
    if (update.getValue0() != null) {
      return !isBanned(update.getValue0()) && isBanned(update.getValue1());
    } else return false;
  }

  public static boolean isExpired(UserData actual) {
    if (actual == null) return false;
    return UserData.STATUS_EXPIRED.equals(actual.status);
  }

  public static boolean isChangedToExpired(Pair<UserData, UserData> update) {
    if (update.getValue0() != null) {
      return !isExpired(update.getValue0()) && isExpired(update.getValue1());
    } else return false;
  }

  public static boolean isStatusFine(UserData actual) {
    if (actual == null) return false;
    return UserData.STATUS_FINE.equals(actual.status);
  }

  private static boolean isChangedToTrafficAppearAgain(Pair<UserData, UserData> update) {
    if (update.getValue0() != null) {
      // True when status moves from anything other than 1, including null, to exactly 1. For
      // example, status 2 to status 1 gives true, while 1 to 1 gives false.
      return !isStatusFine(update.getValue0()) && isStatusFine(update.getValue1());
    } else return false;
  }

}
