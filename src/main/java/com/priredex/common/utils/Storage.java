/*
 * Persists the app's session, account fields, VPN choices, server lists and server credentials as
 * named keys in a Tray AppPreferences store held in one static field. Each public static field is
 * a typed Value wrapper bound to one key. Subclasses convert between Java types and the store's
 * primitives or strings, while the shared base adds presence checks, deletion and null-on-absent
 * reads. init must run first, because every wrapper reads and writes through that static field.
 * The Func1 factories are pass-through mappers for rx chains that save an event and hand it on
 * unchanged, and the read methods rebuild those objects or return null when keys are missing.
 */
package com.priredex.common.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.parcels.UserData;
import com.priredex.service.rx.events.OvpnConfigFileEvent;
import com.priredex.service.rx.events.PortMap;
import com.priredex.service.rx.events.ServerCredential;

import de.blinkt.openvpn.logging.LogUtil;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.ItemNotFoundException;

import rx.functions.Func1;

public class Storage {
    /**
     * Kept as JSON text. readLocationListFromStore expects an object at the top level.
     */
    public static Value<JsonElement> location_list = new JsonElementValue("location_list");

    /**
     * Raw JSON handed as-is to the PortMap constructor by readPortMap.
     */
    public static Value<JsonElement> port_map = new JsonElementValue("port_map");

    public static StringValue username = new StringValue("username");
    /**
     * The presence of this key is what readUserData treats as being logged in.
     */
    public static StringValue session_auth_hash = new StringValue("session_auth_hash");

    // serverCredentials
    public static StringValue credentials_uname = new StringValue("credentials_uname");
    public static StringValue credentials_passw = new StringValue("credentials_passw");

    // vpn
    public static DesiredLocationValue desired_location = new DesiredLocationValue("desired_location");
    public static StringValue selected_server = new StringValue("selected_server");
    public static StringValue selected_protocol = new StringValue("selected_protocol");
    public static IntValue selected_port = new IntValue("selected_port");
    public static BooleanValue is_vpn_on = new BooleanValue("is_vpn_on");
    /**
     * Holds the config text written by saveOvpn and read back by readOvpn.
     */
    public static StringValue vpn_script = new StringValue("vpn_script");

    // userData Values
    public static IntValue billing_plan_id = new IntValue("billing_plan_id");
    public static StringValue premium_expiry_date = new StringValue("premium_expiry_date");
    public static IntValue rebill = new IntValue("rebill");
    public static LongValue reg_date = new LongValue("reg_date");
    public static IntValue status = new IntValue("status");
    public static LongValue traffic_max = new LongValue("traffic_max");
    public static LongValue traffic_used = new LongValue("traffic_used");
    public static StringValue user_id = new StringValue("user_id");
    /**
     * Stored as a boolean, but readUserData turns it into the number 1 or 0 in the JSON it builds.
     */
    public static BooleanValue is_premium = new BooleanValue("is_premium");

    // some prefs
    public static BooleanValue screenoff = new BooleanValue("screenoff");

    public static BooleanValue needRefreshPortMap = new BooleanValue("needRefreshPortMap");
    public static BooleanValue needRefreshServerCredentials = new BooleanValue("needRefreshServerCredentials");

    public static StringValue mySKUs = new StringValue("mySKUs");

    /**
     * Set once by init and shared by every Value wrapper. deleteAll clears the whole store, not
     * only the user fields.
     */
    private static AppPreferences preferences;

    /**
     * In merge mode, each non-null field of newData overwrites its key, and a null field falls
     * back to the stored value, or null if that key is absent. The result is a fresh UserData that
     * combines both. Example: stored username "a", newData with a null username and status 2
     * writes only status, then returns username "a" with status 2. In replace mode, every field of
     * newData is written and newData itself is returned.
     */
    public static UserData storeUserData(UserData newData, boolean augmentLastData) {

        // The hash is masked, so the log shows "<hidden>" when a hash is given and null otherwise.
        LogUtil.logInfo("storing user[" + newData.username + "] with session:["
                + (newData.session_auth_hash != null ? "<hidden>" : null) + "] as extend:" + augmentLastData);

        if (augmentLastData) {
            String session_auth_hash_local;
            if (newData.session_auth_hash != null) {
                Storage.session_auth_hash.set(newData.session_auth_hash);
                session_auth_hash_local = newData.session_auth_hash;
            } else
                session_auth_hash_local = Storage.session_auth_hash.getNullable();

            String username_local;
            if (newData.username != null) {
                Storage.username.set(newData.username);
                username_local = newData.username;
            } else
                username_local = Storage.username.getNullable();

            Integer billing_plan_id_local;
            if (newData.billing_plan_id != null) {
                Storage.billing_plan_id.set(newData.billing_plan_id);
                billing_plan_id_local = newData.billing_plan_id;
            } else
                billing_plan_id_local = Storage.billing_plan_id.getNullable();

            Boolean is_premium_local;
            if (newData.is_premium != null) {
                Storage.is_premium.set(newData.is_premium);
                is_premium_local = newData.is_premium;
            } else
                is_premium_local = Storage.is_premium.getNullable();

            String premium_expiry_date_local;
            if (newData.premium_expiry_date != null) {
                Storage.premium_expiry_date.set(newData.premium_expiry_date);
                premium_expiry_date_local = newData.premium_expiry_date;
            } else
                premium_expiry_date_local = Storage.premium_expiry_date.getNullable();

            Integer rebill_local;
            if (newData.rebill != null) {
                Storage.rebill.set(newData.rebill);
                rebill_local = newData.rebill;
            } else
                rebill_local = Storage.rebill.getNullable();

            Long reg_date_local;
            if (newData.reg_date != null) {
                Storage.reg_date.set(newData.reg_date);
                reg_date_local = newData.reg_date;
            } else
                reg_date_local = Storage.reg_date.getNullable();

            Integer status_local;
            if (newData.status != null) {
                Storage.status.set(newData.status);
                status_local = newData.status;
            } else
                status_local = Storage.status.getNullable();

            Long traffic_max_local;
            if (newData.traffic_max != null) {
                Storage.traffic_max.set(newData.traffic_max);
                traffic_max_local = newData.traffic_max;
            } else
                traffic_max_local = Storage.traffic_max.getNullable();

            Long traffic_used_local;
            if (newData.traffic_used != null) {
                Storage.traffic_used.set(newData.traffic_used);
                traffic_used_local = newData.traffic_used;
            } else
                traffic_used_local = Storage.traffic_used.getNullable();

            String user_id_local;
            if (newData.user_id != null) {
                Storage.user_id.set(newData.user_id);
                user_id_local = newData.user_id;
            } else
                user_id_local = Storage.user_id.getNullable();


            // Arguments are positional and several are Strings, so a misordered argument still
            // compiles. Here billing_plan_id comes before username, which differs from the order
            // the fields were processed above.
            return new UserData(session_auth_hash_local, billing_plan_id_local, username_local, is_premium_local,
                    premium_expiry_date_local, rebill_local, reg_date_local, status_local,
                    traffic_max_local, traffic_used_local, user_id_local);

        } else {

            // Replace mode. Every field is written from newData, a null one as absent, and the
            // returned object is newData itself.
            session_auth_hash.set(newData.session_auth_hash);
            username.set(newData.username);
            billing_plan_id.set(newData.billing_plan_id);
            is_premium.set(newData.is_premium);
            premium_expiry_date.set(newData.premium_expiry_date);
            if (newData.rebill != null)
                rebill.set(newData.rebill);
            else
                rebill.delete();
            reg_date.set(newData.reg_date);
            status.set(newData.status);
            traffic_max.set(newData.traffic_max);
            traffic_used.set(newData.traffic_used);
            user_id.set(newData.user_id);

            return newData;

        }
    }

    /**
     * Returns null unless a session hash is stored. Otherwise it builds a JsonObject holding only
     * the keys that are present, so missing fields stay absent in the JSON rather than being
     * written as defaults. It then hands the object to the UserData JSON constructor.
     */
    public static UserData readUserData() {

        if (!session_auth_hash.isPresent()) //user is not logged in
            return null;

        JsonObject jsonData = new JsonObject();

        LogUtil.logInfo("read stored session_auth_hash");
        jsonData.addProperty("session_auth_hash", session_auth_hash.get());

        if (username.isPresent())
            jsonData.addProperty("username", username.get());

        if (billing_plan_id.isPresent())
            jsonData.addProperty("billing_plan_id", billing_plan_id.get());

        // Written as a JSON number, 1 or 0, rather than a JSON boolean.
        if (is_premium.isPresent())
            jsonData.addProperty("is_premium", is_premium.get() ? 1 : 0);

        if (premium_expiry_date.isPresent())
            jsonData.addProperty("premium_expiry_date", premium_expiry_date.get());

        if (rebill.isPresent())
            jsonData.addProperty("rebill", rebill.get());

        if (reg_date.isPresent())
            jsonData.addProperty("reg_date", reg_date.get());

        if (status.isPresent())
            jsonData.addProperty("status", status.get());

        if (traffic_max.isPresent())
            jsonData.addProperty("traffic_max", traffic_max.get());

        if (traffic_used.isPresent())
            jsonData.addProperty("traffic_used", traffic_used.get());

        if (user_id.isPresent())
            jsonData.addProperty("user_id", user_id.get());

        return new UserData(jsonData);
    }

    /**
     * getAsJsonObject throws if the stored element is not a JSON object. Absent data gives null.
     */
    public static ServerLocation readLocationListFromStore() {
        if (location_list.isPresent())
            return new ServerLocation(location_list.get().getAsJsonObject());
        return null;
    }

    /**
     * Only a successful response is persisted. A failed one passes through and leaves the previous
     * list in place, so later reads still return the last good list.
     */
    public static Func1<ServerLocation, ServerLocation> storeLocationList() {
        return new Func1<ServerLocation, ServerLocation>() {
            @Override
            public ServerLocation call(ServerLocation serverLocation) {
                if (serverLocation.isSuccess())
                    location_list.set(serverLocation.getSource());
                return serverLocation;
            }
        };
    }

    /**
     * Stores the event's data every time, with no success check, then passes the same event on.
     */
    public static Func1<OvpnConfigFileEvent, OvpnConfigFileEvent> saveOvpn() {
        return new Func1<OvpnConfigFileEvent, OvpnConfigFileEvent>() {
            @Override
            public OvpnConfigFileEvent call(OvpnConfigFileEvent ovpnConfigFileEvent) {
                vpn_script.set(ovpnConfigFileEvent.getData());
                return ovpnConfigFileEvent;
            }
        };
    }

    /**
     * Unlike the location list, the map is saved whatever the event's state.
     */
    public static Func1<PortMap, PortMap> savePortMap() {
        return new Func1<PortMap, PortMap>() {
            @Override
            public PortMap call(PortMap portMap) {
                port_map.set(portMap.getSource());
                return portMap;
            }
        };
    }

    public static PortMap readPortMap() {
        if (port_map.isPresent())
            return new PortMap(port_map.get());
        else return null;
    }

    /**
     * Rebuilds the event from the stored config text, or returns null when none is saved.
     */
    public static OvpnConfigFileEvent readOvpn() {
        if (vpn_script.isPresent())
            return new OvpnConfigFileEvent(vpn_script.get(), true);
        else return null;
    }

    /**
     * There are three outcomes. Success overwrites both values. A failure that ErrorResolver says
     * will not recover by itself deletes both. A recoverable failure leaves the old pair
     * untouched, so readCredentials keeps returning it.
     */
    public static Func1<ServerCredential, ServerCredential> storeCredentils() {
        return new Func1<ServerCredential, ServerCredential>() {
            @Override
            public ServerCredential call(ServerCredential serverCredential) {
                if (serverCredential.isSuccess()) {
                    // on success we just store the new values of passw/uname
                    credentials_uname.set(serverCredential.getUsername());
                    credentials_passw.set(serverCredential.getPassword());
                } else if (!ErrorResolver.isErrorRecoverableByItself("serverCredential", serverCredential)) {
                    // on a failure that won't recover by itself the old values are cleared
                    credentials_uname.delete();
                    credentials_passw.delete();
                }

                return serverCredential;
            }
        };
    }

    /**
     * Both keys are required. If only one is present, the result is null.
     */
    public static ServerCredential readCredentials() {
        if (credentials_passw.isPresent() && credentials_uname.isPresent())
            return new ServerCredential(credentials_uname.get(), credentials_passw.get());
        else
            return null;
    }

    /**
     * Only the first call creates the store, so later calls with another context keep the original
     * instance.
     */
    public static void init(Context appContext) {
        if (preferences == null)
            preferences = new AppPreferences(appContext);
    }

    public static void deleteAll() {
        LogUtil.logInfo("DELETING all userdata");
        preferences.clear();
    }

    /**
     * Base for one store key. The name field is that key, and subclasses only decide how a value
     * is encoded and decoded.
     */
    public abstract static class Value<T> {
        protected String name;

        public Value(String name) {
            this.name = name;
        }

        public abstract void set(T val);

        public abstract T get();

        public void delete() {
            preferences.remove(name);
        }

        public boolean isPresent() {
            return preferences.contains(name);
        }

        /**
         * Checks isPresent before get, so subclass overrides of isPresent also decide what counts
         * as absent here.
         */
        public T getNullable() {
            if (isPresent())
                return get();
            return null;
        }
    }

    public static class IntValue extends Value<Integer> {
        public IntValue(String name) {
            super(name);
        }

        @Override
        public void set(Integer val) {
            // A null value removes the key, so it reads back as absent.
            if (val == null) {
                delete();
                return;
            }
            preferences.put(name, val.intValue());
        }

        /**
         * A missing key yields null, because ItemNotFoundException is swallowed.
         */
        @Override
        public Integer get() {
            Integer ret = null;
            try {
                ret = preferences.getInt(name);
            } catch (ItemNotFoundException ignored) {
            }
            return ret;
        }
    }

    /**
     * The location is kept as the Gson JSON of a DesiredLocation.
     */
    public static class DesiredLocationValue extends Value<DesiredLocation> {
        DesiredLocationValue(String name) {
            super(name);
        }

        @Override
        public void set(DesiredLocation val) {
            final String write = DesiredLocation.write(val);
            preferences.put(name, write);
        }

        /**
         * Stricter than the base check: the key must exist and its text must parse as a
         * DesiredLocation. Malformed JSON therefore reports absent instead of throwing, and
         * getNullable returns null for it.
         */
        @Override
        public boolean isPresent() {
            boolean ret = false;
            if (super.isPresent()) {
                try {
                    String s = preferences.getString(name);
                    Gson gson = new Gson();
                    gson.fromJson(s, DesiredLocation.class);
                    ret = true;
                } catch (ItemNotFoundException ignored) {
                } catch (JsonSyntaxException ignored) {
                }
            }
            return ret;
        }

        /**
         * Only a missing key is caught here. A JsonSyntaxException from parsing is not, so callers
         * should check isPresent first when the stored text may be bad.
         */
        @Override
        public DesiredLocation get() {
            DesiredLocation ret = null;
            try {
                String val = preferences.getString(name);
                ret = DesiredLocation.read(val);

            } catch (ItemNotFoundException ignored) {
            }
            return ret;
        }

        /**
         * Precondition: a location must be stored, because the result of get is dereferenced
         * directly.
         */
        public String getCode() {
            final DesiredLocation desiredLocation = get();
            return desiredLocation.shortName;
        }
    }

    public static class LongValue extends Value<Long> {
        public LongValue(String name) {
            super(name);
        }

        @Override
        public void set(Long val) {
            // A null value removes the key, so it reads back as absent.
            if (val == null) {
                delete();
                return;
            }
            // Stored as a primitive long. get reads it back with getLong and turns a missing key
            // into null.
            preferences.put(name, val.longValue());
        }

        @Override
        public Long get() {
            Long ret = null;
            try {
                ret = preferences.getLong(name);
            } catch (ItemNotFoundException ignored) {
            }
            return ret;
        }
    }

    /**
     * Both set and get log the key name and value at debug level on every call.
     */
    public static class BooleanValue extends Value<Boolean> {
        public BooleanValue(String name) {
            super(name);
        }

        @Override
        public void set(Boolean val) {
            LogUtil.logDebug("saving " + name + " as " + val);
            // A null value removes the key, so it reads back as absent.
            if (val == null) {
                delete();
                return;
            }
            preferences.put(name, val.booleanValue());
        }

        @Override
        public Boolean get() {
            Boolean ret = null;
            try {
                ret = preferences.getBoolean(name);
            } catch (ItemNotFoundException ignored) {
            }
            LogUtil.logDebug("reading  " + name + " as " + ret);
            return ret;
        }
    }

    // stores the location list and the port map
    public static class JsonElementValue extends Value<JsonElement> {
        public JsonElementValue(String name) {
            super(name);
        }

        /**
         * Serialized with toString into JSON text. There is no null branch here, and the value is
         * dereferenced.
         */
        @Override
        public void set(JsonElement val) {
            preferences.put(name, val.toString());
        }

        /**
         * Re-parses the stored text on every call. Only a missing key is caught and turned into
         * null, so a parse error is left to the caller.
         */
        @Override
        public JsonElement get() {
            JsonElement ret = null;
            try {
                JsonParser parser = new JsonParser();
                ret = parser.parse(preferences.getString(name));
            } catch (ItemNotFoundException ignored) {
            }
            return ret;
        }
    }

    public static class StringValue extends Value<String> {
        public StringValue(String name) {
            super(name);
        }

        /**
         * Unlike the numeric and boolean wrappers, there is no null branch here. A null is passed
         * straight to the store instead of going through delete.
         */
        @Override
        public void set(String val) {
            preferences.put(name, val);
        }

        @Override
        public String get() {
            String ret = null;
            try {
                ret = preferences.getString(name);
            } catch (ItemNotFoundException ignored) {
            }
            return ret;
        }
    }

    /**
     * An immutable value whose three field names become the JSON keys that Gson reads and writes.
     */
    public static class DesiredLocation {
        public final String countryCode;
        public final String name;
        public final String shortName;

        public DesiredLocation(String countryCode, String name, String shortName) {
            this.countryCode = countryCode;
            this.name = name;
            this.shortName = shortName;
        }

        /**
         * Builds a new Gson on each call and maps the JSON keys countryCode, name and shortName
         * onto the fields.
         */
        public static DesiredLocation read(String in) {
            Gson gson = new Gson();
            return gson.fromJson(in, DesiredLocation.class);
        }

        /**
         * The inverse of read. The output is the text that DesiredLocationValue.isPresent later
         * checks by parsing.
         */
        public static String write(DesiredLocation in) {
            Gson gson = new Gson();
            return gson.toJson(in);
        }
    }
}
