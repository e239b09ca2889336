package com.priredex.service.rx.events;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.common.Event;
import com.priredex.service.models.VpnProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortMap extends Event {
    private final JsonArray data;
    private final JsonElement source;

    /**
     * Expects response.data.portmap to be an array. A missing or mistyped member throws from the
     * constructor instead of marking an error.
     */
    public PortMap(JsonElement response) {
        this.source = response;

        if (response.isJsonObject()) {
            data = response.getAsJsonObject().get("data").getAsJsonObject().get("portmap").getAsJsonArray();
        } else {
            // A non-object response keeps source but leaves data null, so the lookups below return
            // empty results.
            this.markThisAsError("portmap response should be jsonObject");
            data = null;
        }


    }

    /**
     * Constructs event in case of error.
     */
    public PortMap(Throwable throwable) {
        super(throwable);
        this.data = null;
        this.source = null;
    }


    /**
     * Find all ports for given:
     * - protocol
     * - ip group
     * <p>
     * group is provided by server location in group field and stored by ovpn config builder
     * <p>
     * protocol are set by user in settings.
     *
     * @param ipGroup this is provided by server location in group field and stored by ovpn config builder
     */
    @NonNull
    public List<Integer> findPortsByProtoAndIpGroup(VpnProtocol proto, String ipGroup) {
        // Never null. The result is empty when data is null or nothing matches.
        List<Integer> res = new ArrayList<>();

        if (this.data != null) {
            for (JsonElement el : data) {
                if (el.isJsonObject()) {
                    JsonObject jsonObject = el.getAsJsonObject();
                    // Every object entry needs "use" and "protocol", and a matching one also needs
                    // "ports", or a runtime exception is thrown. Group matching ignores case.
                    // Non-object entries are skipped.
                    boolean isOurGroup = ipGroup.equalsIgnoreCase(jsonObject.get("use").getAsString());
                    boolean isOurProto = proto.isSame(jsonObject.get("protocol").getAsString());
                    if (isOurGroup && isOurProto) {
                        JsonArray ports = jsonObject.get("ports").getAsJsonArray();
                        for (JsonElement el2 : ports) {
                            // Only string ports are parsed. For example, ["443","abc",80] yields
                            // [443]: the bare number 80 and "abc" are skipped.
                            if (el2.isJsonPrimitive() && el2.getAsJsonPrimitive().isString()) {
                                try {
                                    Integer parseInt = Integer.valueOf(el2.getAsString());
                                    res.add(parseInt);
                                } catch (NumberFormatException ignored) {
// notihg, only handling unexpecte data exeption
                                }
                            }
                        }


                    }
                }
            }
        }
        return res;
    }


    /**
     * Return ports map for specific ip group.
     *
     * @param ipGroup ip group provided bz serverLocation
     */
    public Map<String, List<Integer>> getPortsByIpGroup(String ipGroup) {
        // Keys are protocol strings exactly as sent, matched with case. Entries repeating a
        // protocol append to its list.
        Map<String, List<Integer>> res = new HashMap<>();
        if (this.data != null) {
            for (JsonElement el : data) {
                if (el.isJsonObject()) {
                    JsonObject jsonObject = el.getAsJsonObject();
                    boolean isOurGroup = ipGroup.equalsIgnoreCase(jsonObject.get("use").getAsString());
                    if (isOurGroup) {
                        String protocol = jsonObject.get("protocol").getAsString();
                        JsonArray ports = jsonObject.get("ports").getAsJsonArray();
                        for (JsonElement el2 : ports) {
                            if (el2.isJsonPrimitive() && el2.getAsJsonPrimitive().isString()) {
                                try {
                                    // The key is created before parsing, so ["abc"] yields an
                                    // empty list under that protocol, while [] adds no key.
                                    if (!res.containsKey(protocol)) {
                                        res.put(protocol, new ArrayList<Integer>());
                                    }
                                    Integer parseInt = Integer.valueOf(el2.getAsString());
                                    res.get(protocol).add(parseInt);
                                } catch (NumberFormatException ignored) {
// notihg, only handling unexpecte data exeption
                                }
                            }
                        }


                    }
                }
            }
        }
        return res;
    }

    public JsonElement getSource() {
        return source;
    }

}
