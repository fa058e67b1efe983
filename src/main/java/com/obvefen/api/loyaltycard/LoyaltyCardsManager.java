package com.obvefen.api.loyaltycard;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.loyaltycard.LoyaltyCardsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The loyalty card manager is used to make interaction requests to the ObveFen API.
 */
public class LoyaltyCardsManager extends BaseManager implements LoyaltyCardsController.FromCardLinkingController {

    private static final String TAG = "ObveFen.CardLiking";

    /**
     * A singleton instance of the loyalty card manager.
     */
    private static LoyaltyCardsManager instance;

    /**
     * Each list is replaced wholesale by its matching controller callback, never merged. Getters
     * clear it first whenever userIsChanged() returns true.
     */
    private List<Retailer> _latestRetailers = new ArrayList<>();
    private List<LoyaltyCard> _latestCards = new ArrayList<>();
    private List<LoyaltyCardTransaction> _latestTransactions = new ArrayList<>();

    // Manager responsible for controlling all card linking transactions
    private final LoyaltyCardsController _cardLinkingController = new LoyaltyCardsController(this);


    /**
     * Gets a singleton instance of this {@link LoyaltyCardsManager}.
     *
     * @return Instance of this {@link LoyaltyCardsManager}
     */
    public static LoyaltyCardsManager getInstance() {
        // Created on first call and then shared, so every caller uses this one instance and its
        // controller.
        if (instance == null) {
            instance = new LoyaltyCardsManager();
        }
        return instance;
    }

    /**
     * Executes an http request to retrieve from the card content provider by default location
     *
     */
    public ObveFenError fetchRetailers() {
        return fetchRetailers(null);
    }

    /**
     * Executes an http request to retrieve from the card content provider for given location
     *
     * @param zipCode A valid zip code for the location
     * @returns a {@link ObveFenError} if there is an error with the request
     */
    public ObveFenError fetchRetailers(final String zipCode) {
        // Results arrive later through the FromCardLinkingController callbacks below, not in the
        // return value.
        return _cardLinkingController.fetchRetails(zipCode);
    }

    /**
     * Returns retailers which where fetched earlier via {@link com.obvefen.api.loyaltycard.LoyaltyCardsManager#fetchRetailers}
     *
     * @return List of retailers
     */
    public List<Retailer> getRetailers() {
        if (userIsChanged()) {
            _latestRetailers.clear();
        }
        // This is a view of the current list object, not a copy. A later fetch assigns a new list,
        // so a view returned earlier keeps showing the old results, while a clear on user change
        // empties it too.
        return Collections.unmodifiableList(_latestRetailers);
    }


    /**
     * Executes an http request to retrieve a paginated list of transactions for the current user / cards
     *
     * @param limit The number of transactions per page
     * @param page The requested page of results
     * @returns a {@link ObveFenError} if there is an error with the request
     */
    public ObveFenError fetchCardTransactions(final int limit, final int page) {
        return _cardLinkingController.fetchCardTransactions(limit, page);
    }


    /**
     * Returns previously received a list of transactions for the current user / cards
     *
     * @return List of transactions
     */
    public List<LoyaltyCardTransaction> getCardTransactions() {
        if (userIsChanged()) {
            _latestTransactions.clear();
        }
        return Collections.unmodifiableList(_latestTransactions);
    }


    /**
     * Executes an http request to link user card
     * Called when a user submits the card number for their card.
     *
     * @param cardNumber The number for the card which is linked
     * @param retailerID The retailer identifier indicating the type of card retrieved from previous fetch request
     * @returns a {@link ObveFenError} if there is an error with the request
     */
    public ObveFenError linkLoyaltyCard(final String cardNumber, final String retailerID) {
        return _cardLinkingController.linkLoyaltyCard(cardNumber, retailerID);
    }



    /**
     * Executes an http request to unlink card associated for the current user
     *
     * @param cardID A valid identifier associated with the card
     * @returns a {@link ObveFenError} if there is an error with the request
     */
    public ObveFenError unlinkLoyaltyCard(final String cardID) {
        return _cardLinkingController.unlinkLoyaltyCard(cardID);
    }


    /**
     * Executes an http request to retrieve all card linked for the current user
     *
     * @returns a {@link ObveFenError} if there is an error with the request
     */
    public ObveFenError fetchLinkedCards() {
        return _cardLinkingController.fetchLinkedCards();
    }


    /**
     * Returns list of user linked cards
     *
     * @return List of linked cards
     */
    public List<LoyaltyCard> getLoyaltyCards() {
        if (userIsChanged()) {
            _latestCards.clear();
        }
        return Collections.unmodifiableList(_latestCards);
    }



    /**** FromCardLinkingController Interface */

    @Override
    public void onRetailersFetched(final List<Retailer> retailers) {
        // Null is stored as an empty list, so getters and listeners never receive null. A non-null
        // list is kept as passed, not copied.
        _latestRetailers = (retailers != null) ? retailers : new ArrayList<Retailer>();
        // Called only after a fetched list is stored. The link, unlink and failure callbacks do
        // not call it.
        updateUserID();
        // The listener runs later from the handler's queue, not inline in this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Delivery is dropped silently when no listener is set or get() returns null. The
                // result stays cached for the getter.
                if (_developerListener != null && _developerListener.get() != null) {
                    // The registered listener must implement LoyaltyCardsListener, or this cast
                    // throws ClassCastException.
                    final LoyaltyCardsListener listener = (LoyaltyCardsListener) _developerListener.get();
                    // Reads the field when the runnable runs, not when it was posted, so a newer
                    // fetch that lands in between is what the listener receives.
                    listener.onRetailersFetched(Collections.unmodifiableList(_latestRetailers));
                }
            }
        });
    }


    /**
     * Linking does not touch the cached cards. getLoyaltyCards keeps the previous list until
     * fetchLinkedCards completes again.
     */
    @Override
    public void onLoyaltyCardLinked(final String cardNumber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final LoyaltyCardsListener listener = (LoyaltyCardsListener) _developerListener.get();
                    listener.onLoyaltyCardLinked(cardNumber);
                }
            }
        });
    }

    /**
     * The cached cards are likewise left as they were until the next fetchLinkedCards completes.
     */
    @Override
    public void onLoyaltyCardUnlinked() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final LoyaltyCardsListener listener = (LoyaltyCardsListener) _developerListener.get();
                    listener.onLoyaltyCardUnlinked();
                }
            }
        });
    }

    @Override
    public void onLoyaltyCardsFetched(final List<LoyaltyCard> cards) {
        _latestCards = (cards != null) ? cards : new ArrayList<LoyaltyCard>();
        updateUserID();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final LoyaltyCardsListener listener = (LoyaltyCardsListener) _developerListener.get();
                    listener.onLoyaltyCardsFetched(Collections.unmodifiableList(_latestCards));
                }
            }
        });
    }

    @Override
    public void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> transactions) {
        _latestTransactions = (transactions != null) ? transactions : new ArrayList<LoyaltyCardTransaction>();
        updateUserID();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final LoyaltyCardsListener listener = (LoyaltyCardsListener) _developerListener.get();
                    listener.onLoyaltyCardTransactionsFetched(Collections.unmodifiableList(_latestTransactions));
                }
            }
        });
    }

    /**
     * Failures leave every cached list unchanged and do not call updateUserID.
     */
    @Override
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    final LoyaltyCardsListener listener = (LoyaltyCardsListener) _developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }

}
