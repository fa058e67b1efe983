/*
 * Holds a postal address that can be created in two ways. One way reads a raw map and removes its
 * address keys as they are read. The other uses a fluent builder whose setters each return the
 * builder for chaining. Both paths fill the same final fields.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.Address;

import java.util.Map;

public class CoreAddress implements Address {
    private final String addressee;
    private final String street1;
    private final String street2;
    private final String city;
    private final String state_province;
    private final String country;
    private final String postal_code;

    /**
     * Collects address parts one setter at a time, and unset parts stay null. Its field names
     * differ from the address keys: state_province is stored in _state and postal_code in _zip.
     */
    public static class Builder implements Address.Builder {
        private String _addressee;
        private String _street1;
        private String _street2;
        private String _city;
        private String _state;
        private String _country;
        private String _zip;

        @Override
        public Address build() {
            // Values are copied into the new address's final fields, so later setter calls on this
            // builder do not change an address that was already built.
            return new CoreAddress(this);
        }

        @Override
        public Address.Builder addressee(String addressee) {
            this._addressee = addressee;
            return this;
        }

        @Override
        public Address.Builder street1(String street) {
            this._street1 = street;
            return this;
        }

        @Override
        public Address.Builder street2(String street) {
            this._street2 = street;
            return this;
        }

        @Override
        public Address.Builder city(String city) {
            this._city = city;
            return this;
        }

        @Override
        public Address.Builder state_province(String state) {
            this._state = state;
            return this;
        }

        @Override
        public Address.Builder country(String country) {
            this._country = country;
            return this;
        }

        @Override
        public Address.Builder postal_code(String zip) {
            this._zip = zip;
            return this;
        }
    }


    public CoreAddress(CoreAddress.Builder builder) {
        this.addressee = builder._addressee;
        this.street1 = builder._street1;
        this.street2 = builder._street2;
        this.city = builder._city;
        this.state_province = builder._state;
        this.country = builder._country;
        this.postal_code = builder._zip;
    }

    /**
     * Removes the seven address keys from the map, so they are gone from it afterwards; a missing
     * key leaves that field null, and other keys are left in place.
     */
    public CoreAddress(Map raw) {
        this.addressee = (String) raw.remove("addressee");
        this.street1 = (String) raw.remove("street1");
        this.street2 = (String) raw.remove("street2");
        this.city = (String) raw.remove("city");
        this.state_province = (String) raw.remove("state_province");
        this.country = (String) raw.remove("country");
        this.postal_code = (String) raw.remove("postal_code");
    }

    /**
     * Returns null for a null map, so an order without a shipping address gets a null address.
     */
    public static Address make(Map raw) {
        return (raw == null) ? null : new CoreAddress(raw);
    }

}
