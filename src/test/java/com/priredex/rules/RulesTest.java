/*
 * Each test builds the parsed objects directly from JSON text or constructors, under Robolectric
 * and with no network, and checks one rule by the values returned. The shared LOCATIONS text holds
 * a single location x with three nodes: a marked pro_only, b marked force_disconnect, and c with
 * neither.
 */
package com.priredex.rules;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.parcels.UserData;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.ErrorType;
import com.priredex.common.utils.Storage;
import com.priredex.service.models.ServerAccesData;
import com.priredex.service.models.VpnProtocol;
import com.priredex.service.rx.events.PortMap;

import org.javatuples.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules that the jobs rest on: which server a location gives, when a location change stops or
 * moves the VPN, which ports a port map gives, how server errors are read, and what a user data
 * change means.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String LOCATIONS = "{\"data\":[{\"short_name\":\"x\",\"country_code\":\"X\",\"name\":\"X\","
            + "\"nodes\":[{\"ip\":\"a\",\"pro_only\":1},{\"ip\":\"b\",\"force_disconnect\":1},{\"ip\":\"c\"}]}]}";

    private static ServerLocation locations(String json) {
        return new ServerLocation(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Validates a connection to server on location x over UDP port 1194 and returns only the
     * result type.
     */
    private static ServerLocation.ValidationResult.Type validate(ServerLocation location, String server) {
        return location.validate(new ServerAccesData(server, 1194, VpnProtocol.UDP,
                new Storage.DesiredLocation("X", "X", "x"))).type;
    }

    @Test
    public void aFreeUserGetsNoProOrClosedNode() {
        // Twenty picks with the flag false must all give c, because a is pro only and b is closed.
        // A single other answer on any try fails the test.
        for (int i = 0; i < 20; i++) {
            assertEquals("c", locations(LOCATIONS).findServerPerLocation("x", false, "ip").get());
        }
        // Asking for a location that is not in the data gives an empty result, even with the flag
        // true.
        assertFalse(locations(LOCATIONS).findServerPerLocation("y", true, "ip").isPresent());
    }

    @Test
    public void aLocationChangeKeepsMovesOrStopsTheConnection() {
        ServerLocation location = locations(LOCATIONS);
        // The worked cases are as follows. c is open, so FINE. b is closed but c remains, so
        // RECOVERABLE. With no locations at all the location is gone, so UNRECOVERABLE. A location
        // whose only node b is closed leaves nowhere to move, so UNRECOVERABLE too.
        assertEquals(ServerLocation.ValidationResult.Type.FINE, validate(location, "c"));
        assertEquals(ServerLocation.ValidationResult.Type.RECOVERABLE, validate(location, "b"));
        assertEquals(ServerLocation.ValidationResult.Type.UNRECOVERABLE, validate(locations("{\"data\":[]}"), "c"));
        assertEquals(ServerLocation.ValidationResult.Type.UNRECOVERABLE,
                validate(locations("{\"data\":[{\"short_name\":\"x\",\"nodes\":[{\"ip\":\"b\",\"force_disconnect\":1}]}]}"), "b"));
    }

    @Test
    public void portsComeFromStringEntriesOfTheProtocolAndGroup() {
        // Of the three entries, only the first matches tcp and group ip, since the group matches
        // regardless of case (IP). Of its ports only the string 443 counts, because abc is not a
        // number and 80 is not a string. The udp entry gives 1194, and the other group with 8080
        // never matches.
        PortMap map = new PortMap(JsonParser.parseString("{\"data\":{\"portmap\":["
                + "{\"use\":\"IP\",\"protocol\":\"tcp\",\"ports\":[\"443\",\"abc\",80]},"
                + "{\"use\":\"other\",\"protocol\":\"tcp\",\"ports\":[\"8080\"]},"
                + "{\"use\":\"ip\",\"protocol\":\"udp\",\"ports\":[\"1194\"]}]}}"));
        assertEquals(Arrays.asList(443), map.findPortsByProtoAndIpGroup(VpnProtocol.TCP, "ip"));
        assertEquals(Arrays.asList(1194), map.findPortsByProtoAndIpGroup(VpnProtocol.UDP, "ip"));
    }

    private static HttpException error(int status, String body) {
        // Builds the retrofit exception for a failed call, with the given HTTP status and JSON
        // body.
        return new HttpException(Response.error(status, ResponseBody.create(MediaType.get("application/json"), body)));
    }

    @Test
    public void serverErrorsAreReadByTheirCode() {
        // Codes 701, 702 and 706 are the ones the API server stub sends for a bad session, a wrong
        // password and a banned user. Code 502 counts as a bad session only when a validation
        // failure names session_auth_hash. A 403 stays CUSTOM. A socket timeout, which has no
        // body, maps to SPECIAL_CASE_BROKEN_CLIENT_ROUTING.
        assertEquals(ErrorType.INVALID_SESSION_AUTH_HASH, ErrorResolver.resolve(error(400, "{\"errorCode\":701}")));
        assertEquals(ErrorType.INVALID_SESSION_AUTH_HASH,
                ErrorResolver.resolve(error(400, "{\"errorCode\":502,\"validationFailuresArray\":{\"f\":{\"session_auth_hash\":1}}}")));
        assertEquals(ErrorType.INVALID_CREDENTIALS, ErrorResolver.resolve(error(400, "{\"errorCode\":702}")));
        assertEquals(ErrorType.USER_BANNED, ErrorResolver.resolve(error(400, "{\"errorCode\":706}")));
        assertEquals(ErrorType.CUSTOM, ErrorResolver.resolve(error(403, "{\"errorCode\":403}")));
        assertEquals(ErrorType.SPECIAL_CASE_BROKEN_CLIENT_ROUTING, ErrorResolver.resolve(new SocketTimeoutException()));
    }

    /**
     * Minimal user data holding only a status and is_premium as 1 or 0.
     */
    private static UserData user(int status, boolean premium) {
        JsonObject fields = new JsonObject();
        fields.addProperty("status", status);
        fields.addProperty("is_premium", premium ? 1 : 0);
        return new UserData(fields);
    }

    @Test
    public void userDataChangesAreNamedWithPaymentFirst() {
        // Here the status also moves from 2 to 1, yet paid is reported, because payment is named
        // first. The next lines give 1 to 3 as banned, 1 to 2 as expired and 3 to 1 as traffic
        // again, and no old data gives none.
        assertEquals(UserData.ChangeKind.isChangedToPaid, UserData.getChangeKind(new Pair<>(user(2, false), user(1, true))));
        assertEquals(UserData.ChangeKind.isChangedToBanned, UserData.getChangeKind(new Pair<>(user(1, false), user(3, false))));
        assertEquals(UserData.ChangeKind.isChangedToExpired, UserData.getChangeKind(new Pair<>(user(1, false), user(2, false))));
        assertEquals(UserData.ChangeKind.isChangedToTrafficAppearAgain, UserData.getChangeKind(new Pair<>(user(3, false), user(1, false))));
        assertEquals(UserData.ChangeKind.none, UserData.getChangeKind(new Pair<>(null, user(3, false))));
        // The same object stands on both sides with its fourth argument, the premium flag, null,
        // and the result must still be none.
        UserData noPremiumFlag = new UserData("h", 1, "u", null, null, 0, 0L, 1, 1000L, 0L, "1");
        assertEquals(UserData.ChangeKind.none, UserData.getChangeKind(new Pair<>(noPremiumFlag, noPremiumFlag)));
    }

    @Test
    public void replacedUserDataLeavesOutWhatItLacks() {
        // The second record has null in every field but the first, third and last. After it is
        // stored, is_premium and traffic_max must read as absent, so storing replaces the earlier
        // values rather than keeping them.
        Storage.storeUserData(new UserData("h", 1, "u", true, null, 0, 0L, 1, 1000L, 0L, "1"), false);
        Storage.storeUserData(new UserData("h", null, "u", null, null, null, null, null, null, null, "1"), false);
        assertEquals("u", Storage.readUserData().username);
        assertFalse(Storage.is_premium.isPresent());
        assertFalse(Storage.traffic_max.isPresent());
    }
}
