/*
 * A mutable holder for the identity and token data of one account or device, plus device entries,
 * nested attribute maps, an extra JSON array, an optional profile and an optional error holder.
 * Every constructor except the accountId one ends in a private twelve-argument constructor that
 * fills a subset of fields and leaves the rest null or zero. Remaining fields are filled
 * afterwards through setters. Device entries can only be appended and are exposed read-only.
 * Attributes are replaced wholesale and returned as a shallow copy. The extra JSON and device info
 * are shared by reference.
 */
package com.amazon.identity.kcpsdk.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AuthorizationData
{
    private static final String TAG = AuthorizationData.class.getName();
    private String clientId;
    private String clientSecret;
    private String refreshToken;
    private String customerId;
    private String deviceId;
    private String accessToken;
    private int expiresIn;
    private String deviceName;
    private String realm;
    private String accountId;
    private List<UrlValue> deviceEntries;
    private Map<String, Map<String, String>> attributes;
    private String userName;
    private String userAlias;
    private String scope;
    private String sessionId;
    private String directedId;
    private String appId;
    /**
     * Starts as an empty array, never null unless setExtraJson is given null; getExtraJson returns
     * this same instance, so callers appending to it change this object.
     */
    private JSONArray extraJson = new JSONArray();
    private AuthProfile profile;
    private Map<String, String> deviceInfo;
    private String tokenType;
    private DeviceRegistrationError errorHolder;

    // Create an AuthorizationData object with only an accountId.
    public AuthorizationData(final String accountId)
    {
        // Every other field keeps its default (strings and profile null, expiresIn 0), while both
        // collections start empty so the add and replace methods work.
        this.accountId = accountId;
        this.deviceEntries = new ArrayList<UrlValue>();
        this.attributes = new HashMap<String, Map<String, String>>();
    }

    /**
     * Each collection gets a fresh empty instance and deviceInfo starts null; client id, secret,
     * refresh token, session id, app id, token type and account id are not parameters and stay
     * null until their setters run.
     */
    private AuthorizationData(final String customerId, final String deviceId, final String accessToken,
                              final int expiresIn,
                              final String deviceName, final String realm, final String userName,
                              final String userAlias, final String scope, final String directedId,
                              final AuthProfile profile, final DeviceRegistrationError errorHolder)
    {
        this.customerId = customerId;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.deviceName = deviceName;
        this.realm = realm;
        this.userName = userName;
        this.userAlias = userAlias;
        this.deviceEntries = new ArrayList<UrlValue>();
        this.attributes = new HashMap<String, Map<String, String>>();
        this.scope = scope;
        this.directedId = directedId;
        this.deviceInfo = null;
        this.profile = profile;
        this.errorHolder = errorHolder;
    }


    public AuthorizationData(final DeviceRegistrationError errorHolder)
    {
        // A bare null can only match the AuthProfile overload, since a byte cannot be null, so
        // this yields an object with no profile, holding just the error.
        this(null,errorHolder);
    }

    public AuthorizationData(final String customerId, final String deviceName, final String realm,
                             final String userName, final String userAlias, final String scope)
    {
        // deviceId and accessToken stay null and expiresIn is 0 until the package-private setters
        // fill them.
        this(customerId, null, null, 0, deviceName, realm, userName, userAlias, scope, null, null, null);
    }

    public AuthorizationData(final String customerId, final String deviceId, final String accessToken,
                             final int expiresIn, final String realm,
                             final String directedId, final DeviceRegistrationError errorHolder)
    {
        // deviceName, userName, userAlias and scope stay null here.
        this(customerId, deviceId, accessToken, expiresIn, null, realm, null, null, null, directedId, null, errorHolder);
    }


    public AuthorizationData(final AuthProfile profile, final DeviceRegistrationError errorHolder)
    {
        this(null, null, null, 0 , null, null, null, null, null, null, profile, errorHolder);    
    }

    // The byte argument is ignored.
    public AuthorizationData(final DeviceRegistrationError errorHolder, final byte unused)
    {
        // Ends in the same state as the single-argument error constructor; the extra parameter
        // only gives it a distinct signature.
        this(null, null, null, 0, null, null, null, null, null, null, null, errorHolder);
    }

    /**
     * Setters without a modifier are package-private, so only this package can change these
     * fields; the session id, app id and token type setters are public.
     */
    void setDeviceId(final String deviceId)
    {
        this.deviceId = deviceId;
    }

    void setAccessToken(final String accessToken)
    {
        this.accessToken = accessToken;
    }

    void setExpiresIn(final int expiresIn)
    {
        this.expiresIn = expiresIn;
    }


    void setDeviceName(final String deviceName)
    {
        this.deviceName = deviceName;
    }

    void setUserName(final String userName)
    {
        this.userName = userName;
    }

    void setUserAlias(final String userAlias)
    {
        this.userAlias = userAlias;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    void setScope(final String scope)
    {
        this.scope = scope;
    }

    void setDirectedId(final String directedId)
    {
        this.directedId = directedId;
    }

    public void setAppId(final String appId) { this.appId = appId; }

    void setClientId(final String clientId) { this.clientId = clientId; }

    void setClientSecret(final String clientSecret) { this.clientSecret = clientSecret; }

    void setRefreshToken(final String refreshToken) { this.refreshToken = refreshToken; }

    public void setTokenType(final String tokenType) { this.tokenType = tokenType; }

    public String getCustomerId()
    {
        return customerId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public int getExpiresIn()
    {
        return expiresIn;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getRealm()
    {
        return realm;
    }

    public List<UrlValue> getDeviceEntries()
    {
        // A read-only view, not a copy: later addDeviceEntries calls show through it, while add or
        // remove on the view throws UnsupportedOperationException.
        return Collections.unmodifiableList(deviceEntries);
    }

    public String getUserName()
    {
        return userName;
    }

    public String getUserAlias()
    {
        return userAlias;
    }

    public String getScope()
    {
        return scope;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDirectedId()
    {
        return directedId;
    }

    public DeviceRegistrationError getErrorHolder()
    {
        return errorHolder;
    }
    public String getAppId() {return appId;}

    public String getClientId() {return clientId;}

    public String getClientSecret() {return clientSecret;}

    public String getRefreshToken() {return refreshToken;}

    public String getTokenType() { return tokenType; }

    public Map<String, Map<String, String>> getAttributes()
    {
        // Shallow copy: callers may add or remove outer keys without effect here, but the inner
        // maps are the same instances this object holds.
        Map<String, Map<String, String>> attributesCopy = new HashMap<String, Map<String, String>>();
        attributesCopy.putAll(attributes);
        return attributesCopy;
    }

    public void addDeviceEntries(List<UrlValue> deviceEntries)
    {
        // Appends in order and keeps duplicates; no method removes entries once added.
        this.deviceEntries.addAll(deviceEntries);
    }

    public void replaceAttributes(Map<String, Map<String, String>> attributes)
    {
        // Clearing first makes this a full replacement, so keys absent from the new map disappear;
        // a null argument throws from putAll after the clear, leaving the map empty.
        this.attributes.clear();
        this.attributes.putAll(attributes);
    }

    public JSONArray getExtraJson()
    {
        return extraJson;
    }

    public void setExtraJson(JSONArray extraJson)
    {
        this.extraJson = extraJson;
    }

    public AuthProfile getProfile() { return profile; }

    public Map<String, String> getDeviceInfo() { return deviceInfo; }

    /**
     * Stores the caller's map itself, null allowed; getDeviceInfo hands back that same reference.
     */
    public void setDeviceInfo(Map<String, String> deviceInfo) { this.deviceInfo = deviceInfo; }

    public String getAccountId() { return accountId; }
}
