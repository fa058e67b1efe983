package com.obvefen.api.reward.data.offer;

import java.util.List;
import java.util.Map;

/**
 * Interface containing representation of offer data.
 * Implements only bare instance data and information, no retrieval methods are defined.
 */
@SuppressWarnings("unused")
public interface Offer {

    /**
     * Enumeration containing values for offer status.
     */
    enum OfferStatus {

        /** User should be allowed to place order */
        AVAILABLE,

        /** User is required to perform verification */
        VERIFICATION_REQUIRED,

        /** User must complete registration to get this offer */
        REGISTRATION_REQUIRED,

        /** User does not qualify for this offer */
        NOT_QUALIFIED,

        /** Offer is not available to user because of insufficient points */
        INSUFFICIENT_POINTS,

        /** A user is required for this offer */
        USER_REQUIRED,

        /** Unknown status */
        UNKNOWN
    }

    /**
     * Returns unique string that identifies offer on server.
     * @return String containing unique offer ID
     */
    String getID();

    /**
     * Returns long textual description from current offer.
     * @return String containing displayable details about offer
     */
    String getDescription();

    /**
     * Returns nested list of Offer instances (child options of this offer).
     *
     * @return List of child objects
     */
    List<Offer> getOptions();

    /**
     * Returns a source URL of displayable logo for current offer.
     * @return String containing URL to logo image
     */
    String getLogoURL();

    /**
     * Returns start date from current offer.
     * @return String containing time of availability start
     * @see #getEndTime()
     */
    String getStartTime();

    /**
     * Returns end date for current offer.
     * @return String containing time of availability end
     * @see #getStartTime()
     */
    String getEndTime();

    /**
     * Returns short name of offer.
     * @return String containing offer name
     */
    String getName();

    /**
     * Obtains price required for this offer in points.
     * @return Offer cost in points to place an order
     */
    int getPoints();

    /**
     * Specifies whether or not user needs to complete
     * the related skill challenge for this offer.
     *
     * @return True or false depending if challenge is required or not
     * @see #getStatus()
     */
    boolean isSkillChallengeRequired();

    /**
     * Returns string value describing type of the offer.
     *
     * @return Type of offer
     * @see #getStatus()
     */
    String getType();

    /**
     * Terms and conditions of the offer.
     * @return String containing terms details
     */
    String getTerms();

    /**
     * Whether the offer is featured.
     */
    boolean isFeatured();

    /**
     * Weight of the offer.
     */
    int getWeight();

    /**
     * Additional data of the offer.
     * @return Map containing offer details
     */
    Map<String, Object> getData();

    /**
     * Status of the offer.
     * @see OfferStatus
     */
    OfferStatus getStatus();

    /**
     * Offer tier level.
     */
    String getTier();
}
