package com.obvefen.api.identity.data;

import java.util.List;
import java.util.Map;

/**
 * An object that represents a ObveFen User model.
 */
public interface SMPUser {

    /**
     * State of the account and if the associated user has an
     * account reported for suspicious activity.
     */
    public enum AccountStatus {
        /**
         * Nested in an interface, so the enum is implicitly public and static. Declaration order
         * sets each ordinal, and inserting a constant shifts the ordinal of every one after it.
         */
        GOOD,
        MULTIPLE_ACCOUNTS_VIOLATION,
        REPORTED_VIOLATION,
        REQUESTED_SUSPENSION,
        REVIEWED_REPORT,
        TOS_VIOLATION,
        UNVERIFIED,
        WARNED,
        UNKNOWN
    }

    /**
     * The users assigned identifier.
     */
    public static final String userIDKey = "id";

    /**
     * The proxy IDs associated to the account.
     */
    public static final String userProxyIDsKey = "proxy_ids";

    /**
     * An ID from the application to map the user to a different application.
     */
    public static final String userExternalIDKey = "external_id";

    /**
     * The account status for the user.
     */
    public static final String userAccountStatusKey = "account_status";

    /**
     * Email address of the user.
     */
    public static final String userEmailKey = "email";

    /**
     * Zip code for the user.
     */
    public static final String userZipKey = "zip";

    /**
     * Gender of the user.
     */
    public static final String userGenderKey = "gender";

    /**
     * User's date of birth.
     */
    public static final String userDateOfBirthKey = "dob";

    /**
     * The user's designated market area code from the zip registered
     */
    public static final String userDMAKey = "dma";

    /**
     * The user's city.
     */
    public static final String userCityKey = "city";

    /**
     * The user's state.
     */
    public static final String userStateKey = "state";

    /**
     * The user's country.
     */
    public static final String userCountryKey = "country";

    /**
     * The user's first name.
     */
    public static final String userFirstNameKey = "first_name";

    /**
     * The user's last name.
     */
    public static final String userLastNameKey = "last_name";

    /**
     * The user's latitude.
     */
    public static final String userLatitudeKey = "latitude";

    /**
     * The user's longitude.
     */
    public static final String userLongitudeKey = "longitude";

    /**
     * The date the user registered with our system.
     */
    public static final String userRegisteredTimeKey = "registered_at";

    /**
     * The date the user was first created with our system.
     */
    public static final String userCreatedTimeKey = "created_at";

    /**
     * The date the user was last updated with our system.
     */
    public static final String userUpdatedTimeKey = "updated_at";

    /**
     * A mapping of user keys and values from the application.
     */
    public static final String userUserProfileKey = "user_profile";

    /**
     * The user's currently designated market area code from the location
     */
    public static final String userCurrentDMAKey = "current_dma";

    /**
     * Whether the user's account is suspended.
     */
    public static final String userSuspendedKey = "suspended";

    /**
     * Whether the user is new.
     */
    public static final String userNewUserKey = "new_user_key";

    /**
     * The user's available points.
     */
    public static final String userAvailablePointsKey = "available_points";

    /**
     * Whether the account is a test account.
     */
    public static final String userTestAccountKey = "test_account";

    /**
     * The test points of a test account.
     */
    public static final String userTestPointsKey = "test_points";

    /**
     * The current zip code of the user.
     */
    public static final String userCurrentZipKey = "current_zip";

    /**
     * The current state of the user.
     */
    public static final String userCurrentStateKey = "current_state";

    /**
     * The current country of the user.
     */
    public static final String userCurrentCountryKey = "current_country";

    /**
     * The current city of the user.
     */
    public static final String userCurrentCityKey = "current_city";

    /**
     * The number of unclaimed achievements for the user.
     */
    public static final String userUnclaimedAchievementCountKey = "unclaimed_achievement_count";

    /**
     * The % value of points remaining in the user's tier until
     * the next tier is reached.
     */
    public static final String userNextTierPercentageKey = "next_tier_percentage";

    /**
     * The ObveFen user identifier for the signed in user.
     */
    String getID();

    /**
     * A list of identifiers to which the user is represented as with
     * other ObveFen accounts.
     */
    List<String> getProxyIDs();

    /**
     * User identifier from the application side of the ObveFen SDK.
     *
     * @return the external user ID provided by the application.
     */
    String getExternalID();

    /**
     * Gets the current account status for the user.
     *
     * @return the account status
     */
    AccountStatus getAccountStatus();

    /**
     * The email associated with the signed in user.
     */
    String getEmail();

    /**
     * The user profile gender.
     */
    String getGender();

    /**
     * The user's date of birth.
     */
    String getDateOfBirth();

    /**
     * The user profile zip / postal code.
     */
    String getZipCode();

    /**
     * The user profile DMA.
     */
    String getDMA();

    /**
     * The user profile city.
     */
    String getCity();

    /**
     * The user profile state.
     */
    String getState();

    /**
     * The user profile country.
     */
    String getCountry();

    /**
     * Associated first name of the user.
     */
    String getFirstName();

    /**
     * Associated last name of the user.
     */
    String getLastName();

    /**
     * User profile recorded latitude.
     */
    double getLatitude();

    /**
     * User profile recorded longitude.
     */
    double getLongitude();

    /**
     * Creation time of the user.
     */
    String getCreatedTime();

    /**
     * Last update time of the user.
     */
    String getUpdatedTime();

    /**
     * The % value of points remaining in the user's current tier
     * until the next tier is reached.
     */
    double getNextTierPercentage();

    /**
     * Update timestamp for the user's latest data refresh.
     *
     * @return the timestamp.
     */
    long getTimestamp();


    /**
     * The number of achievements that the user has not claimed yet.
     */
    int getUnclaimedAchievementCount();

    /**
     * Gets a map of user values that are associated.
     *
     * @return the user profile
     */
    Map getUserProfile();

    /**
     * Determines if the user is currently suspended.
     *
     * @return true if they are suspended, otherwise false.
     */
    boolean isSuspended();

    /**
     * Returns the amount of available points the user has.
     */
    int getAvailablePoints();

    /**
     * Determines if the user's account is a test account.
     */
    boolean isTestAccount();

    /**
     * Gets the test points associated with a test account.
     */
    int getTestPoints();

    /**
     * The current zip code of the user.
     *
     * @return the current zip code of the user.
     */
    String getCurrentZipCode();

    /**
     * The current state of the user.
     *
     * @return the current state of the user.
     */
    String getCurrentState();

    /**
     * The current country of the user.
     *
     * @return the current country of the user.
     */
    String getCurrentCountry();

    /**
     * The current city of the user.
     *
     * @return the current city of the user.
     */
    String getCurrentCity();

    /**
     * The current designated market area (DMA) of the user.
     *
     * @return the current DMA of the user.
     */
    String getCurrentDMA();

    /**
     * Returns the string representation of the ObveFen User.
     *
     * @return the string representation of values in the ObveFen User.
     */
    @Override
    String toString();
}
