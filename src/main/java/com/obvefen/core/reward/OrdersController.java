/*
 * Lists reward orders and places new orders, reporting results to a manager listener that
 * implements FromOrderController. fetchOrders sends a GET, and placeOrder sends a POST whose body
 * is the OrderRequest; each is tagged with its ORDER_KINDS value. baseURL picks the path by HTTP
 * method and reads the id for the POST path from that body. onComplete decodes the reply and
 * routes by kind to onOrderFetched or onOrdered. After a successful order it also pushes the
 * returned point balances into Session and the UserController singleton.
 */
package com.obvefen.core.reward;

import android.content.Context;
import android.util.Log;

import com.obvefen.R;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.api.reward.data.order.Order;
import com.obvefen.api.reward.data.order.OrderRequest;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.base.ResultStatus;
import com.obvefen.core.identity.UserController;
import com.obvefen.core.reward.data.order.CoreOrderResponse;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;
import com.obvefen.net.s2s.URLBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p/>
 * It understands
 * {@link com.obvefen.core.reward.OrdersController#fetchOrders()} to fetch a
 * list of orders and
 * {@link com.obvefen.core.reward.OrdersController#placeOrder(com.obvefen.api.reward.data.order.OrderRequest)}
 * to notify server an order was made.
 * <p/>
 * Both methods need a callback from
 * {@link com.obvefen.core.base.BaseController.CallbackFromController}. The
 * difference is each method has their own callback listener for success cases.
 * Please implement
 *
 * {@link com.obvefen.core.reward.OrdersController.FromOrderController} if you
 * want to create an instance and use the interface.
 */
public class OrdersController extends BaseController {

    private static final String TAG = "ObveFen.OrderCtrlr";

    public enum ORDER_KINDS implements RequestProcessor.KINDS {
        FETCH_ORDER,
        /**
         * ORDER_REWARD marks placeOrder's POST and FETCH_ORDER marks fetchOrders' GET; onComplete
         * switches on these.
         */
        ORDER_REWARD
    }

    public interface FromOrderController extends CallbackFromController {

        /**
         * Placed an order successfully.
         *
         */
        void onOrdered(Order order);

        /**
         * Downloaded a list of order instances
         *
         */
        void onOrderFetched(List<Order> orders);
    }

    /**
     * Application context captured from Session at construction; it is used only to look up the
     * localized no-order-request message.
     */
    private Context _sessionContext;

    public OrdersController(BaseController.CallbackFromController manager) {
        super(manager);
        this._sessionContext = Session.getSession().getApplicationContext();
    }

    /**
     * Always returns null, so any failure of this request is reported only through the listener.
     */
    public ObveFenError fetchOrders() {
        HttpRequest request = new HttpRequestBuilder(HttpClient.Method.GET).build();
        getHttp(ORDER_KINDS.FETCH_ORDER, request);

        return null;
    }

    public ObveFenError placeOrder(OrderRequest orderRequest) {
        ObveFenError returnError = null;

        // A null request is rejected here without sending anything and is returned to the caller
        // as an Unknown-type error; a non-null request returns null, and its outcome reaches the
        // listener.
        if (orderRequest == null) {
            String noOrderRequest = "no_order_request";
            Log.e(TAG, "Failed! Please make sure to create Order Request first.");
            // The error carries the code "no_order_request" and the text from the string resource
            // of the same name.
            returnError = new ObveFenError(ObveFenError.Type.Unknown, noOrderRequest, _sessionContext.getString(R.string.no_order_request));
        } else {
            HttpRequest request = new HttpRequestBuilder(HttpClient.Method.POST).body(orderRequest).build();
            postHttp(ORDER_KINDS.ORDER_REWARD, request);
        }
        return returnError;
    }

    @Override
    public void baseURL(URLBuilder urlBuilder, Map params) {
        // Only GET and POST set a path. The POST branch casts the body to OrderRequest, which
        // holds because placeOrder is the only caller of postHttp in this class. For example, "42"
        // from getOrderID gives ":host/api/v1/apps/:appid/offers/42/orders".
        switch (urlBuilder.getMethod()) {
            case GET:
                urlBuilder.url(":host/api/v1/apps/:appid/orders");
                break;
            case POST:
                String offerID = ((OrderRequest) urlBuilder.getBody()).getOrderID();
                String orderUrl = String.format(":host/api/v1/apps/:appid/offers/%s/orders", offerID);
                urlBuilder.url(orderUrl);
                break;
        }
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        // The cast needs the manager to implement FromOrderController and runs outside the try
        // block; without a live listener the reply is ignored.
        FromOrderController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromOrderController) _managerListener.get();
        }
        if (callback != null) {
            try {
                Map map = _gson.fromJson(response.getContent(), Map.class);
                if (map == null) {  // We don't have a JSON response....
                    callback.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()), response));
                } else {
                    ResultStatus result = new ResultStatus(map);
                    if (result.checkStatus()) {
                        // A kind that is not an ORDER_KINDS value fails this cast and is reported
                        // through the catch block as "Order Response Failed".
                        switch ((ORDER_KINDS) kind) {
                            case ORDER_REWARD:
                                CoreOrderResponse orderResult = CoreOrderResponse.make(map);
                                if (orderResult != null) {
                                    Order order = orderResult.getOrder();
                                    if (order != null) {
                                        // The listener is told before the balances change, so
                                        // during onOrdered, Session and UserController still hold
                                        // the previous points.
                                        callback.onOrdered(order);
                                        if (order.getUser() != null) {
                                            int availablePoints = order.getUser().getAvailablePoints();
                                            // Only available points go to Session; test points
                                            // travel only in the delta map for UserController,
                                            // which is skipped when no instance exists.
                                            Session.getSession().updateCurrentUser(availablePoints);

                                            // also push the new point balances to the UserController
                                            if (UserController.getInstance() != null) {
                                                Map<String, Object> source = new HashMap<>();
                                                source.put("available_points", availablePoints);
                                                source.put("test_points", order.getUser()
                                                        .getTestPoints());
                                                UserController.getInstance().updateCurrentUserWithDeltas(source);
                                            }
                                        }
                                    } else {
                                        callback.onFailure(new ObveFenError(String.format("Cannot get order from result %s", response.getContent()), response));
                                    }
                                } else {
                                    callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                                }
                                break;
                            case FETCH_ORDER:
                                CoreOrderResponse orderResponse = CoreOrderResponse.make(map);
                                if (orderResponse != null) {
                                    callback.onOrderFetched(orderResponse.getOrders());
                                } else {
                                    callback.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent()), response));
                                }
                                break;
                        }
                    } else {
                        // On a server-side failure, the code, message and raw map come from
                        // Errors, whose message logic also reads per-field order errors.
                        Errors errors = new Errors(result.error, result.errors);
                        callback.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                errors.getRaw(),
                                response));
                    }
                }
            } catch (Exception e) {
                callback.onFailure(new ObveFenError("Order Response Failed", e));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError e) {
        FromOrderController callback = null;
        if (_managerListener != null && _managerListener.get() != null) {
            callback = (FromOrderController) _managerListener.get();
        }

        if (callback != null) {
            callback.onFailure(e);
        }
    }

    private static class Errors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            return errors != null && errors.get("code") != null ? (String) errors.get("code") : "Unknown code";
        }

        /**
         * Prefers a plain message; otherwise it joins the "base" and "user_id" entries of the
         * "order" map with prefixes. For base "out of stock" and user_id "is invalid" it returns
         * "Reward: out of stock" and "User: is invalid" on two lines. With only one entry present
         * no newline is added, and with neither the result is an empty string, not the fallback
         * text.
         */
        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                } else if (errors.get("order") != null) {
                    String reward = "";
                    String user = "";

                    // The order entry must be a map; any other type throws ClassCastException,
                    // which onComplete catches as a generic response failure.
                    Map<String, String> errorOrderMap = (Map<String, String>) errors.get("order");

                    if (errorOrderMap.get("base") != null) {
                        reward = errorOrderMap.get("base");
                        reward = String.format("Reward: %s", reward);
                    }

                    if (errorOrderMap.get("user_id") != null) {
                        user = errorOrderMap.get("user_id");
                        user = String.format("User: %s", user);
                    }

                    return String.format("%s%s%s", reward, (reward.length() > 0 && user.length() > 0) ? "\n" : "", user);
                }
            }

            // Reached when errors is null or has neither a message nor an order entry.
            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            // Returns the errors map when present, else the single error map, which may itself be
            // null.
            return errors != null ? errors : error;
        }
    }
}
