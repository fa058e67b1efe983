package com.obvefen.api.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Address;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.order.OrderRequest;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.reward.OffersController;
import com.obvefen.core.reward.OrdersController;
import com.obvefen.core.reward.SkillsController;
import com.obvefen.core.reward.data.order.CoreAddress;
import com.obvefen.core.reward.data.order.CoreOrderRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Master class for interaction with reward services:
 * Listing offers, placing and listing orders, fetching and answering skill questions.
 *
 * After executing one of the action methods, manager will return callback to
 * provided {@link RewardsListener} with processed data from server.
 * Callbacks are posted through the manager's handler.
 *
 * Convenience builder methods for address and order request instances are also present
 * for cascading calls.<br>
 * Call build() on a builder to create the final instance.
 *
 * @see #fetchOffers()
 * @see #getOffers()
 * @see #fetchOrders()
 * @see #getOrders()
 * @see #placeOrder(OrderRequest)
 * @see #fetchSkillQuestion()
 * @see #answerSkillQuestion(String, String, String)
 */
public class RewardsManager extends BaseManager {

    private static final String TAG = "ObveFen.Reward";

    /**
     * Created on the first getInstance() call and never reset, so every caller shares one manager
     * and its cached lists.
     */
    private static RewardsManager instance = null;

    /**
     * Replaced as a whole by each successful fetch callback, and cleared by
     * getOffers()/getOrders() when userIsChanged() is true. Failures leave it untouched.
     */
    private List<Offer> _latestOffers = new ArrayList<Offer>();
    private List<Order> _latestOrders = new ArrayList<Order>();

    /**
     * Receives results from the offer controller and stores them before the listener is notified.
     */
    private final OffersController.FromOfferController _fromOfferListener = new OffersController.FromOfferController() {
        @Override
        public void onOfferFetched(final List<Offer> offers) {
            // Stored on the calling thread before the post, so a getOffers() call made inside
            // onOffersFetched already returns the new list.
            _latestOffers = offers;
            updateUserID();

            // Delivered through the manager's handler, so the listener runs on the handler's
            // thread rather than the thread the controller called back on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // There may be no listener reference at all, or its get() may return null. In
                    // either case the result is dropped without any callback.
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        // The cast assumes the registered listener is a RewardsListener; any other
                        // CallbackFromManager here throws ClassCastException.
                        RewardsListener listen = (RewardsListener) RewardsManager.this._developerListener.get();
                        // The listener gets a read-only view of the same list now cached, so it
                        // cannot alter what getOffers() returns.
                        listen.onOffersFetched(Collections.unmodifiableList(offers));
                    }
                }
            });
        }

        @Override
        public void onFailure(final ObveFenError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listener = (RewardsListener) RewardsManager.this._developerListener.get();
                        listener.onFailure(error);
                    }
                }
            });
        }
    };

    private final OrdersController.FromOrderController _fromOrderListener = new OrdersController.FromOrderController() {
        // A placed order is not added to the cached orders. getOrders() changes only after
        // fetchOrders() completes.
        @Override
        public void onOrdered(final Order order) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listen = (RewardsListener) RewardsManager.this._developerListener.get();
                        listen.onOrderPlaced(order);
                    }
                }
            });
        }

        @Override
        public void onOrderFetched(final List<Order> orders) {
            // Stored before posting, for the same reason as offers: getOrders() inside the
            // callback already sees this list.
            _latestOrders = orders;
            updateUserID();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listen = (RewardsListener) RewardsManager.this._developerListener.get();
                        listen.onOrdersFetched(Collections.unmodifiableList(orders));
                    }
                }
            });
        }

        @Override
        public void onFailure(final ObveFenError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listener = (RewardsListener) RewardsManager.this._developerListener.get();
                        listener.onFailure(error);
                    }
                }
            });
        }
    };

    /**
     * Skill results are not cached, so they reach the app only through these callbacks.
     */
    private final SkillsController.FromSkillsController _fromSkillsListener = new SkillsController.FromSkillsController() {
        @Override
        public void onSkillsFetched(final SkillQuestion question) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listen = (RewardsListener) RewardsManager.this._developerListener.get();
                        listen.onSkillQuestionFetched(question);
                    }
                }
            });
        }

        @Override
        public void onQuestionAnswered(final SkillChallenge challenge) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listen = (RewardsListener) RewardsManager.this._developerListener.get();
                        listen.onSkillQuestionAnswered(challenge);
                    }
                }
            });
        }

        @Override
        public void onFailure(final ObveFenError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (RewardsManager.this._developerListener != null
                            && RewardsManager.this._developerListener.get() != null) {
                        RewardsListener listener = (RewardsListener) RewardsManager.this._developerListener.get();
                        listener.onFailure(error);
                    }
                }
            });
        }
    };

    /**
     * Field initializers run in declaration order. The listener fields above must stay declared
     * before these lines, or the controllers would be built with null callbacks.
     */
    private final OffersController _offerController = new OffersController(this._fromOfferListener);
    private final OrdersController _orderController = new OrdersController(this._fromOrderListener);
    private final SkillsController _skillController = new SkillsController(this._fromSkillsListener);

    /**
     * Retrieves instance of manager.
     * @return Current manager instance.
     */
    public static RewardsManager getInstance() {
        if (instance == null) {
            instance = new RewardsManager();
        }

        return instance;
    }

    /**
     * Retrieves offers without an explicit locale.
     *
     * Retrieved data replaces content in list returned from
     * getOffers() method. ({@link #getOffers()})
     *
     * Retrieval is asynchronous and returns to {@link RewardsListener#onOffersFetched(List)}
     * when successfully retrieved.
     *
     * @return       Request errors if occured, otherwise null
     * @see #getOffers()
     * @see #fetchOffers(Locale)
     * @see RewardsListener#onOffersFetched(List)
     */
    public ObveFenError fetchOffers() {
        // A null locale means the request carries no explicit locale.
        return this.fetchOffers(null);
    }

    /**
     * Retrieves offers for given locale.
     *
     * Passing null as locale is a valid call.
     *
     * Retrieved data replaces content in list returned from
     * getOffers() method.
     *
     * Retrieval is asynchronous and returns to {@link RewardsListener#onOffersFetched(List)}
     * when successfully retrieved.
     *
     * @param locale Locale of offers
     * @return       Request errors if occured, otherwise null
     * @see #getOffers()
     * @see #fetchOffers()
     * @see RewardsListener#onOffersFetched(List)
     */
    public ObveFenError fetchOffers(Locale locale) {
        // The returned error covers only starting the request. Server results and server failures
        // arrive later through the listener.
        return this._offerController.fetchOffers(locale);
    }

    /**
     * Returns unmodifiable list of latest fetched offers ({@link Offer}).
     * The list is cleared if the user has changed.
     * @return List of {@link Offer}
     * @see Offer
     * @see #fetchOffers()
     * @see #fetchOffers(Locale)
     */
    public List<Offer> getOffers() {
        // Clearing happens before the view is built, so a new user never sees the previous user's
        // offers. The result is a view, not a copy: clearing also empties earlier returned views
        // that wrap the same list.
        if (this.userIsChanged()) {
            this._latestOffers.clear();
        }

        return Collections.unmodifiableList(this._latestOffers);
    }

    /**
     * Retrieves list of user's orders from server.
     *
     * Retrieval is asynchronous and returns to {@link RewardsListener#onOrdersFetched(List)}
     * when successfully retrieved.
     *
     * @return Request errors if occured, otherwise null
     * @see #getOrders()
     * @see RewardsListener#onOrdersFetched(List)
     */
    public ObveFenError fetchOrders() {
        return this._orderController.fetchOrders();
    }

    /**
     * Returns unmodifiable list of user's latest fetched orders.
     * The list is cleared if the user has changed.
     *
     * @return Unmodifiable list of {@link Order}
     * @see com.obvefen.api.reward.data.order.Order.OrderStatus
     * @see #fetchOrders()
     */
    public List<Order> getOrders() {
        if (this.userIsChanged()) {
            this._latestOrders.clear();
        }

        return Collections.unmodifiableList(this._latestOrders);
    }

    /**
     * Creates and returns builder instance for creating {@link Address} instances.
     *
     * @return Builder instance
     * @see com.obvefen.api.reward.data.order.Address.Builder
     */
    public static Address.Builder addressBuilder() {
        // Returns the core implementation behind the public builder type, so callers depend only
        // on Address.Builder.
        return new CoreAddress.Builder();
    }

    /**
     * Creates and returns builder instance for creating {@link OrderRequest} instances.
     *
     * @param offer_id Identification string of offer
     * @param quantity Order quantity from given offer
     * @return Builder instance
     * @see #placeOrder(OrderRequest)
     * @see Offer
     */
    public static OrderRequest.Builder orderRequestBuilder(String offer_id, int quantity) {
        // offer_id and quantity are passed on as given, with no checks here.
        return new CoreOrderRequest.Builder(offer_id, quantity);
    }

    /**
     * Places an order on server.
     *
     * Action is asynchronous and returns to
     * {@link RewardsListener#onOrderPlaced(Order)}
     * if order was successfully placed.
     *
     * @param order Order details
     * @return Request errors if occured, otherwise null
     * @see RewardsListener#onOrderPlaced(Order)
     */
    public ObveFenError placeOrder(OrderRequest order) {
        // On success the order arrives through onOrderPlaced. It is not added to getOrders(); call
        // fetchOrders() to refresh that list.
        return this._orderController.placeOrder(order);
    }

    /**
     * Retrieves skill challenge question from server.
     *
     * Action is asynchronous and result is returned to
     * {@link RewardsListener#onSkillQuestionFetched(SkillQuestion)}
     * when successfully retrieved.
     *
     * @return Request errors if occured, otherwise null
     * @see Offer#isSkillChallengeRequired()
     * @see RewardsListener#onSkillQuestionFetched(SkillQuestion)
     */
    public ObveFenError fetchSkillQuestion() {
        return this._skillController.fetchSkillQuestion();
    }

    /**
     * Submits given answer to a skill challenge question to the server.
     *
     * Action is asynchronous and result is returned to
     * {@link RewardsListener#onSkillQuestionAnswered(SkillChallenge)}
     * when successfully retrieved.
     *
     * @param offerID String which identifies offer
     * @param questionID String which identifies skill question
     * @param answer Answer string
     * @return Request errors if occured, otherwise null
     * @see #fetchSkillQuestion()
     * @see RewardsListener#onSkillQuestionAnswered(SkillChallenge)
     */
    public ObveFenError answerSkillQuestion(String offerID, String questionID, String answer) {
        // The challenge returned to onSkillQuestionAnswered carries the ID that
        // OrderRequest.Builder.challengeID() expects.
        return this._skillController.answerSkillQuestion(offerID, questionID, answer);
    }

    /**
     * Failures reported at manager level go to the same listener callback, posted through the
     * handler like every other result.
     */
    @Override
    public void onFailure(final ObveFenError error) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (RewardsManager.this._developerListener != null
                        && RewardsManager.this._developerListener.get() != null) {
                    RewardsListener listener = (RewardsListener) RewardsManager.this._developerListener.get();
                    listener.onFailure(error);
                }
            }
        });
    }
}
