package com.obvefen.api.identity.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An object that contains the information that can be utilized to update a user in the ObveFen system.
 */
public class SMPUserUpdate {
    /**
     * Created at declaration so the constructor can assign its fields directly. It is an inner,
     * non-static class, so it also holds a reference to this SMPUserUpdate.
     */
    private UserRequest user = new UserRequest();

    /**
     * The constructor that is available for generating a {@link SMPUserUpdate}
     * object.
     *
     * @param builder the Builder with which the object should be constructed.
     */
    public SMPUserUpdate(Builder builder) {
        // Every builder field is copied once here, and later builder changes do not reach this
        // object. The exception is userProfile: the same map object is shared, so later
        // userProfile calls on the builder change it here too. Fields never set stay null.
        user.external_id = builder.externalId;
        user.email = builder.email;
        user.gender = builder.gender;
        user.dob = builder.dob;
        user.zip = builder.zip;
        user.dma = builder.dma;
        user.city = builder.city;
        user.state = builder.state;
        user.country = builder.country;
        user.locale = builder.locale;
        user.first_name = builder.firstName;
        user.last_name = builder.lastName;
        // Boxed Double values, so null means not set and stays distinct from 0.0.
        user.latitude = builder.latitude;
        user.longitude = builder.longitude;
        user.ip_address = builder.ipAddress;
        user.user_profile = builder.userProfile;
    }

    /**
     * The {@link SMPUserUpdate} builder that collects the values to update
     * for the user within the ObveFen service.
     */
    public static class Builder {

        /**
         * The city associated with the user.
         */
        public String city;

        /**
         * The ID to associate an external user ID to the existing
         * ObveFen user identifier for the user.
         */
        private String externalId;

        /**
         * The email address of the user.
         */
        private String email;

        /**
         * The gender associated to the user.
         */
        private String gender;

        /**
         * The date of birth of the user.
         */
        private String dob;

        /**
         * Zip code associated to the user.
         */
        private String zip;

        /**
         * The designated market area associated with the user.
         */
        private String dma;

        /**
         * The country associated with the user.
         */
        private String country;

        /**
         * The state associated with the user.
         */
        private String state;

        /**
         * A map of key values that are being associated with the user profile model
         * on the ObveFen server.
         */
        private Map userProfile;

        /**
         * The locale associated with the user.
         */
        private String locale;

        /**
         * The first name associated with the user.
         */
        private String firstName;

        /**
         * The last name associated with the user.
         */
        private String lastName;

        /**
         * The users current latitude.
         */
        private Double latitude;

        /**
         * The users current longitude.
         */
        private Double longitude;

        /**
         * The IP address associated with the user.
         */
        private String ipAddress;

        /**
         * Adds a Map value to associate with the app user's corresponding ObveFen
         * profile.
         *
         * @param userProfile the user profile to associate with the active account.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder userProfile(Map userProfile) {
            // A null map is ignored and leaves earlier entries in place.
            if (userProfile != null) {
                if (this.userProfile == null) {
                    // The first call copies the map, so later changes to the caller's map do not
                    // show up here.
                    this.userProfile = new HashMap(userProfile);
                } else {
                    // Later calls merge, and a repeated key takes the newest value. For example,
                    // {a=1} and then {a=2, b=3} gives {a=2, b=3}.
                    this.userProfile.putAll(userProfile);
                }
            }
            return this;
        }

        /**
         * Adds an ID from the application to map the user to a different application.
         *
         * @param externalID an external ID to associate to the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder externalID(String externalID) {
            // This setter and the plain setters below overwrite the earlier value, so the last
            // call wins, and passing null clears it.
            this.externalId = externalID;
            return this;
        }

        /**
         * Adds an email address to associate to the user account.
         *
         * @param email the email to associate to the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder email(String email) {
            this.email = email;
            return this;
        }

        /**
         * Adds the gender value associated to the user.
         *
         * @param gender the gender to associate to the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Adds the date of birth value associated to the user.
         *
         * @param dateOfBirth the date of birth associated to the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder dateOfBirth(String dateOfBirth) {
            this.dob = dateOfBirth;
            return this;
        }

        /**
         * Adds the zip code associated to the user.
         *
         * @param zipCode the user zip code to add.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder zipCode(String zipCode) {
            this.zip = zipCode;
            return this;
        }

        /**
         * Adds the DMA associated to the user
         *
         * @param DMA the user DMA to associate to the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder DMA(String DMA) {
            this.dma = DMA;
            return this;
        }

        /**
         * Adds a city value to associate to the user record.
         *
         * @param city the new city value to associate to the
         *             user record.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder city(String city) {
            this.city = city;
            return this;
        }


        /**
         * Adds a state value to associate to the user record.
         *
         * @param state the new state value to associate to the
         *              user record.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder state(String state) {
            this.state = state;
            return this;
        }

        /**
         * Adds a country value to associate to the user record.
         *
         * @param country the new country value to associate to the
         *                user record.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder country(String country) {
            this.country = country;
            return this;
        }

        /**
         * Adds a locale value to associate with the user record.
         *
         * @param locale locale value for the user to add
         * @return the builder for the new SMPUserUpdate
         */
        public Builder locale(Locale locale) {
            // Stored as Locale.toString(); for example, Locale.US becomes "en_US". Unlike the
            // other setters, passing null throws NullPointerException.
            this.locale = locale.toString();
            return this;
        }

        /**
         * Adds a first name for the user.
         *
         * @param firstName first name of the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        /**
         * Adds a last name for the user.
         *
         * @param lastName last name of the user
         * @return the builder for the new SMPUserUpdate
         */
        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * Adds the latitude value for the user.
         *
         * @param latitude last known latitude of the user.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder latitude(Double latitude) {
            // Takes a boxed Double so callers can pass null to clear an earlier value.
            this.latitude = latitude;
            return this;
        }

        /**
         * Adds the longitude value for the user.
         *
         * @param longitude last known longitude of the user.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * Adds a ipAddress value to associate to the user.
         *
         * @param ipAddress the IP address associated to the user.
         * @return the builder for the new SMPUserUpdate
         */
        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }


        /**
         * Creates the {@link SMPUserUpdate} object based off of the
         * values set on the builder.
         *
         * @return the SMPUserUpdate object associated to the builder.
         */
        public SMPUserUpdate build() {
            // Can be called more than once. Each result is a new object, but all results share
            // this builder's userProfile map.
            return new SMPUserUpdate(this);
        }
    }


    /**
     * The object model associated with the user update request
     * that is sent to the ObveFen service.
     */
    private class UserRequest {

        /**
         * External identifier associated with the user from
         * the client application.
         */
        private String external_id;

        /**
         * The email address of the user.
         */
        private String email;

        /**
         * The user's gender.
         */
        private String gender;

        /**
         * The user's zip code.
         */
        private String zip;

        /**
         * The user's designated market area code.
         */
        private String dma;

        /**
         * The user's city.
         */
        public String city;

        /**
         * The user's state.
         */
        private String state;

        /**
         * The user's country.
         */
        private String country;

        /**
         * The user's first name.
         */
        private String first_name;

        /**
         * The user's last name.
         */
        private String last_name;

        /**
         * The user's ip address.
         */
        private String ip_address;

        /**
         * The user's latitude.
         */
        private Double latitude;

        /**
         * The user's longitude.
         */
        private Double longitude;

        /**
         * The user's date of birth.
         */
        private String dob;

        /**
         * A map of key values that are being associated with the user profile model
         * on the ObveFen server.
         */
        private Map user_profile;

        /**
         * The locale that should be associated with the user.
         */
        private String locale;
    }
}
