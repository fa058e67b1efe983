/*
 * Parses offers and orders from Gson maps and checks how their status strings map to the
 * OfferStatus and OrderStatus enums. It also checks the UNKNOWN fallback for unrecognized or
 * missing values.
 */
package com.obvefen.core.reward;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.core.reward.data.offer.CoreOffer;
import com.obvefen.core.reward.data.order.CoreOrder;

import org.junit.Test;

import java.util.Map;

public class RewardStatusTest {

    private static Offer offer(String status) {
        // Both boolean flags are set explicitly, so only the status varies between cases.
        return CoreOffer.make(new Gson().fromJson("{\"featured\":false,\"requires_skills_test\":false,\"status\":" + status + "}", Map.class));
    }

    private static Order order(String status) {
        return CoreOrder.make(new Gson().fromJson("{\"status\":" + status + "}", Map.class));
    }

    @Test
    public void offerStatuses() {
        assertEquals(Offer.OfferStatus.AVAILABLE, offer("\"available\"").getStatus());
        assertEquals(Offer.OfferStatus.VERIFICATION_REQUIRED, offer("\"verification_required\"").getStatus());
        assertEquals(Offer.OfferStatus.NOT_QUALIFIED, offer("\"not_qualified\"").getStatus());
        assertEquals(Offer.OfferStatus.INSUFFICIENT_POINTS, offer("\"insufficient_points\"").getStatus());
        assertEquals(Offer.OfferStatus.USER_REQUIRED, offer("\"user_required\"").getStatus());
        assertEquals(Offer.OfferStatus.REGISTRATION_REQUIRED, offer("\"registration_required\"").getStatus());
        // An unlisted status and a null status both give UNKNOWN.
        assertEquals(Offer.OfferStatus.UNKNOWN, offer("\"sold_out\"").getStatus());
        assertEquals(Offer.OfferStatus.UNKNOWN, offer("null").getStatus());
    }

    @Test
    public void orderStatuses() {
        assertEquals(Order.OrderStatus.APPROVED, order("\"approved\"").getStatus());
        assertEquals(Order.OrderStatus.REJECTED, order("\"rejected\"").getStatus());
        assertEquals(Order.OrderStatus.REDEMPTION_ERROR, order("\"redemption_error\"").getStatus());
        // The server word pending_approval maps to PENDING.
        assertEquals(Order.OrderStatus.PENDING, order("\"pending_approval\"").getStatus());
        // Matching is case-sensitive: Approved with a capital letter is not recognized and gives
        // UNKNOWN.
        assertEquals(Order.OrderStatus.UNKNOWN, order("\"Approved\"").getStatus());
    }
}
