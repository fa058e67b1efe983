/*
 * Builds an offer from a raw key-value map by removing each known key into a typed field, so the
 * map is consumed as it is read. Nested option maps become offers through the same make factory,
 * and the keys that remain are kept as a read-only view. getStatus maps the status text onto the
 * offer status enum, and getOptions returns a fresh list.
 */
package com.obvefen.core.reward.data.offer;

import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.core.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CoreOffer implements Offer {
    private String id;
    private String name;
    private String type;
    private String description;
    private int points;
    private String start_time;
    private String end_time;
    private int weight;
    private boolean featured;
    private String tier;
    private String status;
    private boolean requires_skills_test;
    private String logo;
    private String terms;
    // Starts empty, so an offer without options yields an empty list rather than null.
    private List<Offer> options = new LinkedList<>();
    private Map<String, Object> data;
    // Read-only view of the keys left after construction; because it is a view, it reflects any
    // later changes the caller makes to the same map.
    private final Map extras;

    @SuppressWarnings("unchecked")
    public CoreOffer(Map offer) {
        this.id = Util.makeID(offer.remove("id"));
        this.name = (String) offer.remove("name");
        this.type = (String) offer.remove("type");
        this.description = (String) offer.remove("description");
        // Numeric fields go through Util.intValue with 0 passed as the default.
        this.points = Util.intValue(offer.remove("points"), 0);
        this.start_time = (String) offer.remove("start_time");
        this.end_time = (String) offer.remove("end_time");
        this.weight = Util.intValue(offer.remove("weight"), 0);
        this.featured = (Boolean) offer.remove("featured");
        this.tier = (String) offer.remove("tier");
        this.status = (String) offer.remove("status");
        this.requires_skills_test = (Boolean) offer.remove("requires_skills_test");
        this.logo = (String) offer.remove("logo");
        this.terms = (String) offer.remove("terms");
        this.data = (Map<String, Object>) offer.remove("data");

        // Each option map is built recursively through make, so options can carry their own
        // options; a null entry in the list adds a null option.
        if (offer.containsKey("options"))
            for (Map o : (List<Map>) offer.get("options"))
                this.options.add(make(o));

        this.extras = Collections.unmodifiableMap(offer);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public String getLogoURL() {
        return logo;
    }

    @Override
    public String getTerms() {
        return terms;
    }


    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public List<Offer> getOptions() {
        // Returns a copy, so callers cannot add or remove options on this offer.
        return (options != null) ? new ArrayList<>(options) : new ArrayList<Offer>();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getStartTime() {
        return start_time;
    }

    @Override
    public String getEndTime() {
        return end_time;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public boolean isFeatured() {
        return featured;
    }

    @Override
    public OfferStatus getStatus() {
        // A missing status is reported as unknown
        if (this.status == null) {
            return OfferStatus.UNKNOWN;
        }
        OfferStatus status;
        // The null check above is needed because switching on a null String throws
        // NullPointerException. For example, "insufficient_points" gives INSUFFICIENT_POINTS,
        // while unlisted text such as "expired" falls to UNKNOWN.
        switch (this.status) {
            case "available":
                status = OfferStatus.AVAILABLE;
                break;

            case "verification_required":
                status = OfferStatus.VERIFICATION_REQUIRED;
                break;

            case "not_qualified":
                status = OfferStatus.NOT_QUALIFIED;
                break;

            case "insufficient_points":
                status = OfferStatus.INSUFFICIENT_POINTS;
                break;

            case "user_required":
                status = OfferStatus.USER_REQUIRED;
                break;

            case "registration_required":
                status = OfferStatus.REGISTRATION_REQUIRED;
                break;

            default:
                status = OfferStatus.UNKNOWN;
        }
        return status;
    }

    @Override
    public boolean isSkillChallengeRequired() {
        return requires_skills_test;
    }

    @Override
    public String getTier() {
        return tier;
    }

    // Lets callers pass an absent nested map straight through: null in, null out.
    public static CoreOffer make(Map offer) {
        return (offer == null) ? null : new CoreOffer(offer);
    }
}
