/*
 * Builds a user record from a raw server map by copying known keys into one backing map with fixed
 * value types, and keeps the remaining keys as a read-only extras view. Every getter reads and
 * casts from that backing map, so they rely on the types the constructor chose (String, Integer,
 * Double, Boolean, List, Map). The setters and updateUserWithDeltas write into the same map and
 * refresh the timestamp. getUserMap hands out the map itself, so writes through it reach every
 * getter but leave the timestamp alone.
 */
package com.obvefen.core.identity.data;

import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.core.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CoreSMPUser
        implements SMPUser {
    /**
     * Time when user was obtained/updated/refreshed.
     */
    private long                      timestamp;
    /**
     * Backing store for every profile getter, keyed by the server's field names; the constructor
     * puts an entry for each known key even when the raw value is absent, so a lookup here finds
     * the key, though its value may be null.
     */
    private Map<String, Object>       userMap = new HashMap<>();
    /*
     * Extras from the received map.
     */
    private final Map                 extras;

    /**
     * Each known key is removed from raw as it is copied, so the caller's map is changed and ends
     * up holding only unknown keys. Numeric and boolean entries pass through Util with fallback
     * arguments 0, 0.0 and false, and the rest are stored as received. A null raw fails on the
     * first remove, which is why make checks for null.
     */
    public CoreSMPUser(Map raw) {
        this.userMap.put("id", Util.makeID(raw.remove("id")));
        this.userMap.put("external_id", Util.makeID(raw.remove("external_id")));
        this.userMap.put("available_points", Util.intValue(raw.remove("available_points"), 0));
        this.userMap.put("test_points", Util.intValue(raw.remove("test_points"), 0));
        this.userMap.put("unclaimed_achievement_count", Util.intValue(raw.remove("unclaimed_achievement_count"), 0));
        this.userMap.put("email", raw.remove("email"));
        this.userMap.put("gender", raw.remove("gender"));
        this.userMap.put("dob", raw.remove("dob"));
        this.userMap.put("created_at", raw.remove("created_at"));
        this.userMap.put("updated_at", raw.remove("updated_at"));
        this.userMap.put("registered_at", raw.remove("registered_at"));
        this.userMap.put("dma", raw.remove("dma"));
        this.userMap.put("city", raw.remove("city"));
        this.userMap.put("state", raw.remove("state"));
        this.userMap.put("zip", raw.remove("zip"));
        this.userMap.put("country", raw.remove("country"));
        this.userMap.put("suspended", Util.booleanValue(raw.remove("suspended"), false));
        this.userMap.put("last_name", raw.remove("last_name"));
        this.userMap.put("first_name", raw.remove("first_name"));
        this.userMap.put("latitude", Util.doubleValue(raw.remove("latitude"), 0.0));
        this.userMap.put("longitude", Util.doubleValue(raw.remove("longitude"), 0.0));
        this.userMap.put("next_tier_percentage", Util.doubleValue(raw.remove("next_tier_percentage"), 0.0));
        this.userMap.put("account_status", raw.remove("account_status"));
        this.userMap.put("current_dma", raw.remove("current_dma"));
        this.userMap.put("current_city", raw.remove("current_city"));
        this.userMap.put("current_state", raw.remove("current_state"));
        this.userMap.put("current_zip", raw.remove("current_zip"));
        this.userMap.put("current_country", raw.remove("current_country"));
        this.userMap.put("proxy_ids", (List<String>) raw.remove("proxy_ids"));
        this.userMap.put("user_profile", (Map) raw.remove("user_profile"));
        this.userMap.put("test_account", Util.booleanValue(raw.remove("test_account"), false));
        this.updateTimestamp();
        // unmodifiableMap wraps the caller's map rather than copying it, so later changes the
        // caller makes to that map appear in extras.
        this.extras = Collections.unmodifiableMap(raw);
    }

    @Override
    public String getID() {
        return (String) this.userMap.get("id");
    }

    @Override
    public String getExternalID() {
        return (String) this.userMap.get("external_id");
    }

    @Override
    public int getAvailablePoints() {
        // Unboxes the stored Integer; a null stored under this key through updateUserWithDeltas or
        // getUserMap makes this throw NullPointerException, and the same holds for the other int,
        // double and boolean getters.
        return (Integer) this.userMap.get("available_points");
    }

    @Override
    public int getTestPoints() {
        return (Integer) this.userMap.get("test_points");
    }

    @Override
    public int getUnclaimedAchievementCount() {
        return (Integer) this.userMap.get("unclaimed_achievement_count");
    }

    @Override
    public List<String> getProxyIDs() {
        return (List<String>) this.userMap.get("proxy_ids");
    }

    @Override
    public Map getUserProfile() {
        return (Map) this.userMap.get("user_profile");
    }

    @Override
    public String getEmail() {
        return (String) this.userMap.get("email");
    }

    @Override
    public String getFirstName() {
        return (String) this.userMap.get("first_name");
    }

    @Override
    public double getLatitude() {
        return (Double) this.userMap.get("latitude");
    }

    @Override
    public double getLongitude() {
        return (Double) this.userMap.get("longitude");
    }

    @Override
    public double getNextTierPercentage() {
        return (Double) this.userMap.get("next_tier_percentage");
    }

    @Override
    public String getLastName() {
        return (String) this.userMap.get("last_name");
    }

    @Override
    public String getGender() {
        return (String) this.userMap.get("gender");
    }

    @Override
    public String getDateOfBirth() {
        return (String) this.userMap.get("dob");
    }

    @Override
    public String getCreatedTime() {
        return (String) this.userMap.get("created_at");
    }

    @Override
    public String getUpdatedTime() {
        return (String) this.userMap.get("updated_at");
    }

    @Override
    public String getZipCode() {
        return (String) this.userMap.get("zip");
    }

    @Override
    public String getDMA() {
        return (String) this.userMap.get("dma");
    }

    /**
     * Converts the stored string on each call. Matching is exact and case-sensitive, so "Good" or
     * any unlisted value falls to UNKNOWN, as do null and "invalid"; "warned", for example, gives
     * WARNED.
     */
    @Override
    public AccountStatus getAccountStatus() {
        AccountStatus userState;

        String state = (String) this.userMap.get("account_status");
        if (state == null) {
            userState = AccountStatus.UNKNOWN;
        } else {
            switch (state) {
                case "good":
                    userState = AccountStatus.GOOD;
                    break;
                case "multiple_accounts_violation":
                    userState = AccountStatus.MULTIPLE_ACCOUNTS_VIOLATION;
                    break;
                case "reported_violation":
                    userState = AccountStatus.REPORTED_VIOLATION;
                    break;
                case "requested_suspension":
                    userState = AccountStatus.REQUESTED_SUSPENSION;
                    break;
                case "reviewed_report":
                    userState = AccountStatus.REVIEWED_REPORT;
                    break;
                case "tos_violation":
                    userState = AccountStatus.TOS_VIOLATION;
                    break;
                case "unverified":
                    userState = AccountStatus.UNVERIFIED;
                    break;
                case "warned":
                    userState = AccountStatus.WARNED;
                    break;
                case "invalid":
                default:
                    userState = AccountStatus.UNKNOWN;
                    break;
            }

        }
        return userState;
    }

    @Override
    public String getCurrentDMA() {
        return (String) this.userMap.get("current_dma");
    }

    @Override
    public String getCurrentCity() {
        return (String) this.userMap.get("current_city");
    }

    @Override
    public String getCurrentState() {
        return (String) this.userMap.get("current_state");
    }

    @Override
    public String getCurrentZipCode() {
        return (String) this.userMap.get("current_zip");
    }

    @Override
    public String getCurrentCountry() {
        return (String) this.userMap.get("current_country");
    }

    @Override
    public String getCity() {
        return (String) this.userMap.get("city");
    }

    @Override
    public String getState() {
        return (String) this.userMap.get("state");
    }

    @Override
    public String getCountry() {
        return (String) this.userMap.get("country");
    }

    @Override
    public boolean isSuspended() {
        return (Boolean) this.userMap.get("suspended");
    }

    @Override
    public boolean isTestAccount() {
        return (Boolean) this.userMap.get("test_account");
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        // %d takes the unboxed points, so this throws if available_points holds null; null names
        // print as "null".
        return String.format(
                Locale.US,
                "Email: %s, First Name: %s, Last Name: %s, Points: %d",
                getEmail(), getFirstName(), getLastName(), getAvailablePoints()
        );
    }

    /**
     * Returns null for a null map instead of letting the constructor throw; a non-null map is
     * consumed as the constructor describes.
     */
    public static CoreSMPUser make(Map raw) {
        return (raw == null) ? null : new CoreSMPUser(raw);
    }

    /**
     * Stores the boxed value and refreshes the timestamp, which a write through getUserMap does
     * not do.
     */
    public void setAvailablePoints(int availablePoints) {
        this.userMap.put("available_points", availablePoints);
        this.updateTimestamp();
    }

    public void setTestPoints(int testPoints) {
        this.userMap.put("test_points", testPoints);
        this.updateTimestamp();
    }

    /**
     * Returns the live backing map, not a copy; storing a value of another type under a known key
     * breaks the matching getter's cast.
     */
    public Map<String, Object> getUserMap() {
        return this.userMap;
    }

    /**
     * Merges newUserMap into the backing map and returns the keys whose values changed; keys
     * missing from newUserMap are kept and new keys are added. The timestamp is refreshed even
     * when nothing changes. Example: with available_points 10 and email null stored, the delta
     * {available_points: 10, email: "x"} returns {"email"} and only email is replaced.
     */
    public Set<String> updateUserWithDeltas(Map<String, Object> newUserMap) {
        Set<String> changedKeys = new HashSet<>();

        this.updateTimestamp();

        // A null delta changes no value and returns the single marker key "new_user_key".
        if (newUserMap == null) {
            changedKeys.add("new_user_key");
        } else {
            for (Map.Entry<String, Object> entry : newUserMap.entrySet()) {
                String key = entry.getKey();
                Object object = entry.getValue();
                Object oldObject = this.userMap.get(key);

                // A key is unchanged only if the values are the same reference or equal, so null
                // over null is unchanged while null over a value is a change that stores null.
                // Because equals is used, an Integer 10 and a Double 10.0 count as different.
                if (object != oldObject && (object == null || !object.equals(oldObject))) {
                    changedKeys.add(key);
                    this.userMap.put(key, object);
                }
            }
        }

        return changedKeys;
    }

    private void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }
}
