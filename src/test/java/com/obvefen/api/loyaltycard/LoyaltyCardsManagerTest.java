/*
 * Drives the loyalty-card flow in order. It looks up retailers by zip code, links a card to the
 * single retailer returned, lists linked cards and their purchases, unlinks the card and logs out,
 * waiting on the Cards listener field for each step. Later steps depend on earlier ones: the link
 * uses the retailer's ID, and the unlink uses the fetched card's ID. Two short tests check a
 * refused link through its returned error and a card built with CoreLoyaltyCard.make.
 */
package com.obvefen.api.loyaltycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.loyaltycard.data.CoreLoyaltyCard;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

public class LoyaltyCardsManagerTest extends SdkTestBase {

    /**
     * Each callback writes its own volatile field, and unlinked is a flag because its callback
     * carries no value.
     */
    static class Cards implements LoyaltyCardsListener {
        volatile List<Retailer> retailers;
        volatile String linked;
        volatile boolean unlinked;
        volatile List<LoyaltyCard> cards;
        volatile List<LoyaltyCardTransaction> purchases;

        @Override
        public void onRetailersFetched(List<Retailer> retailers) {
            this.retailers = retailers;
        }

        @Override
        public void onLoyaltyCardLinked(String cardNumber) {
            linked = cardNumber;
        }

        @Override
        public void onLoyaltyCardUnlinked() {
            unlinked = true;
        }

        @Override
        public void onLoyaltyCardsFetched(List<LoyaltyCard> cards) {
            this.cards = cards;
        }

        @Override
        public void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> transactions) {
            purchases = transactions;
        }

        @Override
        public void onFailure(ObveFenError error) {
        }
    }

    private final Cards cards = new Cards();

    @Test
    public void linkACardAndSeeItsPurchases() throws Exception {
        final LoyaltyCardsManager manager = LoyaltyCardsManager.getInstance();
        manager.setListener(cards);
        signUp();
        // The zip code "12" is refused at once with invalid_zip_code, while "10001" is accepted
        // and answered later through onRetailersFetched.
        assertTrue(manager.fetchRetailers("12").toString().contains("invalid_zip_code"));
        assertNull(manager.fetchRetailers("10001"));
        await(() -> cards.retailers != null);
        assertEquals(1, cards.retailers.size());
        final Retailer market = cards.retailers.get(0);
        assertEquals("Corner Market", market.getName());

        assertNull(manager.linkLoyaltyCard("4000 1234", market.getId()));
        await(() -> cards.linked != null);
        assertNull(manager.fetchLinkedCards());
        await(() -> cards.cards != null);
        assertEquals(1, cards.cards.size());
        assertEquals("Market Club", cards.cards.get(0).getRetailer().getCard());

        // The server answers with two purchases; the first is priced 54.2, and the delta of 0
        // demands an exact match.
        assertNull(manager.fetchCardTransactions(10, 1));
        await(() -> cards.purchases != null);
        assertEquals(2, cards.purchases.size());
        assertEquals(54.2, cards.purchases.get(0).getPrice(), 0);

        assertNull(manager.unlinkLoyaltyCard(cards.cards.get(0).getID()));
        await(() -> cards.unlinked);
        // The unlink is also checked on the server side: a DELETE to loyalty_links with the card's
        // ID must have been received.
        assertTrue(received("DELETE /api/v1/apps/demo-app/loyalty_links/" + cards.cards.get(0).getID()));

        // Another user: the purchases kept for the last one are gone.
        IdentityManager.getInstance().logOutUser();
        // The LoggedOut state is awaited before checking, and by then the transactions kept for
        // the previous user are empty.
        await(() -> identity.states.contains(IdentityManager.AuthState.LoggedOut));
        assertTrue(manager.getCardTransactions().isEmpty());
    }

    @Test
    public void linkWithoutRetailerSaysSo() {
        // An empty retailer ID is refused before any callback, with the user-facing message
        // asserted here.
        final ObveFenError error = LoyaltyCardsManager.getInstance().linkLoyaltyCard("4000 1234", "");
        assertEquals("Please provide a valid retailer ID.", error.getMessage());
    }

    @Test
    public void aCardWithoutRetailerIsNotLinked() {
        // A card made from an empty map has no retailer, so isLinked reports false.
        assertFalse(CoreLoyaltyCard.make(new HashMap<>()).isLinked());
    }
}
