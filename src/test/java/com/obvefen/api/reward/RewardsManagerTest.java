/*
 * Runs the rewards manager end to end against the test backend. A shared Rewards listener stores
 * whatever each asynchronous callback delivers. Each test calls a manager method, checks that it
 * returns null for an accepted request, and then awaits the matching listener field. Tests
 * register the listener before signing up. The first test follows one order through offer listing,
 * placement, order history and the transaction ledger. The others cover an order beyond the
 * balance and an order gated by a skill question.
 */
package com.obvefen.api.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvefen.SdkTestBase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.api.transaction.TransactionsListener;
import com.obvefen.api.transaction.TransactionsManager;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.UserImpl;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class RewardsManagerTest extends SdkTestBase {

    /**
     * Serves as both the rewards and the transactions listener, and each callback only stores its
     * argument. The fields are volatile so that values written by callback threads are seen by the
     * test thread polling them in await.
     */
    static class Rewards implements RewardsListener, TransactionsListener {
        volatile List<Offer> offers;
        volatile Order placed;
        volatile List<Order> orders;
        volatile SkillQuestion question;
        volatile SkillChallenge challenge;
        volatile ObveFenError failure;
        volatile List<Transaction> transactions;

        @Override
        public void onOffersFetched(List<Offer> offers) {
            this.offers = offers;
        }

        @Override
        public void onOrderPlaced(Order order) {
            placed = order;
        }

        @Override
        public void onOrdersFetched(List<Order> orders) {
            this.orders = orders;
        }

        @Override
        public void onSkillQuestionFetched(SkillQuestion question) {
            this.question = question;
        }

        @Override
        public void onSkillQuestionAnswered(SkillChallenge challenge) {
            this.challenge = challenge;
        }

        @Override
        public void onTransactionsFetched(List<Transaction> transactions, boolean hasMore) {
            this.transactions = transactions;
        }

        @Override
        public void onFailure(ObveFenError error) {
            failure = error;
        }
    }

    private final Rewards rewards = new Rewards();
    private RewardsManager manager;

    /** After the SDK's start, as an app gets its managers. */
    @Before
    public void getManager() {
        manager = RewardsManager.getInstance();
    }

    /**
     * Looks up an offer by ID in the last fetched list. rewards.offers must already be non-null,
     * and get() throws NoSuchElementException if the ID is absent, which fails the test.
     */
    private Offer offer(String id) {
        return rewards.offers.stream().filter(o -> o.getID().equals(id)).findFirst().get();
    }

    @Test
    public void orderAnOfferWithPoints() throws Exception {
        manager.setListener(rewards);
        signUp();
        earnFiftyPoints();
        // A null return only means the request was accepted. The offers themselves arrive later
        // through onOffersFetched.
        assertNull(manager.fetchOffers());
        await(() -> rewards.offers != null);
        assertEquals(Offer.OfferStatus.AVAILABLE, offer("701").getStatus());
        assertEquals(Offer.OfferStatus.INSUFFICIENT_POINTS, offer("703").getStatus());

        assertNull(manager.placeOrder(RewardsManager.orderRequestBuilder("701", 1).build()));
        await(() -> rewards.placed != null);
        assertEquals(Order.OrderStatus.APPROVED, rewards.placed.getStatus());
        // Worked balance: the 50 points earned minus this order's 40-point debit leaves 10. The
        // user attached to the order reports it at once, while the SDK's current user is awaited
        // because it updates asynchronously.
        assertEquals(10, rewards.placed.getUser().getAvailablePoints());
        await(() -> ((UserImpl) ObveFen.getInstance().getUser()).getAvailablePoints() == 10);

        manager.fetchOrders();
        await(() -> rewards.orders != null);
        // The order just placed is the first entry of the fetched history.
        assertEquals(rewards.placed.getID(), rewards.orders.get(0).getID());

        TransactionsManager.getInstance().setListener(rewards);
        TransactionsManager.getInstance().fetchTransactions();
        await(() -> rewards.transactions != null);
        // The first ledger entry is this order's debit, not the earlier earning: 40 points out,
        // leaving a balance of 10.
        final Transaction debit = rewards.transactions.get(0);
        assertEquals(Transaction.TransactionKind.DEBIT, debit.getTransaction());
        assertEquals(40, debit.getPoints());
        assertEquals(10, debit.getBalance());

        // A null request is refused directly: the error is returned instead of null, and its text
        // names no_order_request.
        assertTrue(manager.placeOrder(null).toString().contains("no_order_request"));
    }

    @Test
    public void orderBeyondTheBalanceFails() throws Exception {
        manager.setListener(rewards);
        signUp();
        // No points are earned in this test, so the refusal is awaited through onFailure rather
        // than read from the return value.
        manager.placeOrder(RewardsManager.orderRequestBuilder("703", 1).build());
        await(() -> rewards.failure != null);
        assertTrue(rewards.failure.toString().contains("insufficient_points"));
    }

    @Test
    public void answerTheSkillQuestionThenOrder() throws Exception {
        manager.setListener(rewards);
        signUp();
        earnFiftyPoints();
        assertNull(manager.fetchSkillQuestion());
        await(() -> rewards.question != null);
        assertTrue(rewards.question.getQuestion().endsWith("?"));

        // The answer is submitted for offer 702 against the fetched question's ID, and the
        // resulting challenge must report passed.
        assertNull(manager.answerSkillQuestion("702", rewards.question.getID(), "42"));
        await(() -> rewards.challenge != null);
        assertEquals("passed", rewards.challenge.getStatus());

        // challengeID ties the passed challenge to the order for the same offer 702, which then
        // costs 20 points.
        manager.placeOrder(RewardsManager.orderRequestBuilder("702", 1).challengeID(rewards.challenge.getID()).build());
        await(() -> rewards.placed != null);
        assertEquals(20, rewards.placed.getPoints());
        // A null offer ID is refused directly, with invalid_offer_id in the returned error.
        assertTrue(manager.answerSkillQuestion(null, "801", "42").toString().contains("invalid_offer_id"));
    }
}
