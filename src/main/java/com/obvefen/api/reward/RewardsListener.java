package com.obvefen.api.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * Interface to implement for getting callbacks from RewardsManager
 * @see RewardsManager
 */
public interface RewardsListener extends BaseManager.CallbackFromManager {

    /**
     * Called when new list of offers was fetched from server.
     * @param offers Fetched offers list
     */
    void onOffersFetched(List<Offer> offers);

    /**
     * Called when order was placed.
     * @param order Placed order instance
     * @see RewardsManager#placeOrder(com.obvefen.api.reward.data.order.OrderRequest)
     */
    void onOrderPlaced(Order order);

    /**
     * Called when new list of orders was fetched from server.
     * @param orders Fetched orders list
     */
    void onOrdersFetched(List<Order> orders);

    /**
     * Called when skill question was successfully retrieved.
     * @param question Instance containing skill question
     */
    void onSkillQuestionFetched(SkillQuestion question);

    /**
     * Called when result of skill question was returned from server.
     * @param challenge Instance containing answered skill question details
     */
    void onSkillQuestionAnswered(SkillChallenge challenge);

    /**
     * Receives failures from every reward action: offers, orders and skill questions. The manager
     * posts it through its handler just like the success callbacks, so one listener sees all
     * reward errors.
     */
    @Override
    void onFailure(ObveFenError error);
}
