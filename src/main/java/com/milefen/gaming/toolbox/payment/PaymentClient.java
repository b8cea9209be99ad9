/*
 * Runs the product-list, order-creation and order-query API calls off the calling thread and
 * reports each result on the main looper. Each public method queues a task on a one-thread
 * executor, so requests run one at a time in submission order. The task calls PaymentHttpClient
 * and treats response code 0 as success and any other code as a RedEnvelopeException failure. It
 * then posts the outcome through mainHandler, and a thrown exception reaches onFailure unchanged.
 */
package com.milefen.gaming.toolbox.payment;

import android.content.Context;
import android.os.Handler;

import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.OrderResult;
import com.milefen.gaming.toolbox.RedEnvelopeException;
import com.milefen.gaming.utils.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Api server client.
 */
public class PaymentClient {

    private static PaymentClient instance;

    /**
     * PayTools compares an order's resultCode with this value to decide whether the order was
     * placed.
     */
    public static String successCode = "A001";

    // The minimum and maximum number of threads to keep in the pool.
    private static final int POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    /**
     * With the core and maximum sizes both at 1, this keep-alive never takes effect.
     */
    private static final int TIMEOUT = 1;
    /**
     * Unbounded, so tasks from all three methods wait behind one another rather than being
     * rejected.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            POOL_SIZE,
            MAX_POOL_SIZE,
            TIMEOUT,
            TimeUnit.SECONDS,
            taskQueue);

    private static Logger logger = new Logger(PaymentClient.class.getSimpleName());

    final private PaymentHttpClient api;
    /**
     * Bound to the main looper of the given context, so every callback runs on the main thread
     * whatever thread made the request.
     */
    final private Handler mainHandler;

    /**
     * Synchronized so that concurrent first calls build one instance; the context matters only on
     * that first call.
     */
    public static synchronized PaymentClient getInstance(Context context)
    {
        if (instance == null) {
            instance = new PaymentClient(context);
        }

        return instance;
    }

    /**
     * Public, so callers can also build separate instances, each with its own executor, handler
     * and HTTP client.
     */
    public PaymentClient(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        api = new PaymentHttpClient(context);
    }


    public void getProductList(ProductListCallback callback) {
        executor.execute(new ProductListTask(callback));
    }

    public void createOrder(Integer productId, String payChannel, CreateOrderCallback callback) {
        executor.execute(new CreateOrderTask(productId, payChannel, callback));
    }

    public void queryOrder(String orderNo, QueryOrderCallback callback) {
        executor.execute(new QueryOrderTask(orderNo, callback));
    }

    public class ProductListTask implements Runnable {
        public ProductListCallback callback;

        public ProductListTask(ProductListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The blocking network call runs here on the worker thread; only the callback dispatch
            // is posted to the main looper.
            try {
                ApiResponse apiResp = api.fetchProductList();
                if (apiResp.getCode() == 0) {
                    // apiResp is effectively final, so the lambda can capture it for the later
                    // main-thread run.
                    mainHandler.post(() -> notifySuccess(apiResp));
                } else {
                    mainHandler.post(() -> notifyFailure(apiResp));
                }
            } catch (Exception ex) {
                mainHandler.post(() -> notifyError(ex));
            }
        }

        private void notifySuccess(ApiResponse apiResponse)
        {
            // Passes on the product list taken from the response's data object.
            callback.onSuccess(apiResponse.getData().getProducts());
        }

        private void notifyError(Exception ex)
        {
            callback.onFailure(ex);
        }

        private void notifyFailure(ApiResponse apiResponse)
        {
            callback.onFailure(new RedEnvelopeException(apiResponse));
        }
    }

    public interface ProductListCallback {
        public void onSuccess(List<CommonResponseDataProduct> data);
        public void onFailure(Exception ex);
    }

    public interface CreateOrderCallback {
        public void onSuccess(OrderResult data);
        public void onFailure(Exception ex);
    }

    public class CreateOrderTask implements Runnable {
        private Integer productId;
        private String payChannel;
        public CreateOrderCallback callback;

        public CreateOrderTask(Integer productId, String payChannel, CreateOrderCallback callback) {
            this.callback = callback;
            this.productId = productId;
            this.payChannel = payChannel;
        }

        @Override
        public void run() {
            try {
                // payChannel is the code chosen by PayTools; PaymentHttpClient sends this request
                // as a POST, while the other two tasks use GET.
                ApiResponse apiResp = api.createOrder(productId, payChannel);
                if (apiResp.getCode() == 0) {
                    mainHandler.post(() -> notifySuccess(apiResp));
                } else {
                    mainHandler.post(() -> notifyFailure(apiResp));
                }
            } catch (Exception ex) {
                mainHandler.post(() -> notifyError(ex));
            }
        }

        private void notifySuccess(ApiResponse apiResponse)
        {
            callback.onSuccess(apiResponse.getData());
        }

        private void notifyError(Exception ex)
        {
            callback.onFailure(ex);
        }

        private void notifyFailure(ApiResponse apiResponse)
        {
            callback.onFailure(new RedEnvelopeException(apiResponse));
        }
    }

    public interface QueryOrderCallback {
        public void onSuccess(OrderResult data);
        public void onFailure(Exception ex);
    }

    public class QueryOrderTask implements Runnable {
        private QueryOrderCallback callback;
        private String orderNo;

        public QueryOrderTask(String orderNo, QueryOrderCallback callback) {
            this.callback = callback;
            this.orderNo = orderNo;
        }

        @Override
        public void run() {
            try {
                ApiResponse<OrderResult> apiResp = api.queryOrder(orderNo);
                // Any non-zero code goes to notifyFailure, including the -100 that
                // PaymentHttpClient builds for non-200 HTTP statuses.
                if (apiResp.getCode() == 0) {
                    mainHandler.post(() -> notifySuccess(apiResp));
                } else {
                    mainHandler.post(() -> notifyFailure(apiResp));
                }
            } catch (Exception ex) {
                mainHandler.post(() -> notifyError(ex));
            }
        }

        private void notifySuccess(ApiResponse<OrderResult> apiResponse)
        {
            // The OrderResult carries the status that PayTools polls on.
            callback.onSuccess(apiResponse.getData());
        }

        private void notifyError(Exception ex)
        {
            callback.onFailure(ex);
        }

        private void notifyFailure(ApiResponse<OrderResult> apiResponse)
        {
            callback.onFailure(new RedEnvelopeException(apiResponse));
        }
    }
}
