package com.obvefen.api.loyaltycard;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * The listener interface for loyalty card fetching interactions.
 */
public interface LoyaltyCardsListener extends BaseManager.CallbackFromManager {

    /**
     * Notifies the listener that it has received lists of cards supported by the server.
     *
     * @param retailers List of loyalty card retailers
     */
    void onRetailersFetched(final List<Retailer> retailers);


    /**
     * Notifies the listener that it has received a card was linked.
     *
     * @param cardNumber A card number which was linked
     */
    void onLoyaltyCardLinked(final String cardNumber);


    /**
     * Notifies the listener that it has received cards was unlinked.
     */
    void onLoyaltyCardUnlinked();


    /**
     * Notifies the listener that it has received user linked cards.
     *
     * @param cards loyalty cards
     */
    void onLoyaltyCardsFetched(final List<LoyaltyCard> cards);

    /**
     * Notifies the listener that it has received user cards transactions.
     *
     * @param transactions loyalty card transactions
     */
    void onLoyaltyCardTransactionsFetched(final List<LoyaltyCardTransaction> transactions);

    /**
     * Notifies the listener that it has received a error while
     * attempting to perform interactions with the loyalty cards system.
     *
     * @param error The current {@link ObveFenError}.
     */
    void onFailure(final ObveFenError error);
}
