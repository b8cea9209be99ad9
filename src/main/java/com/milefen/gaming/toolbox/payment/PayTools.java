/*
 * Drives a purchase on top of PaymentClient. payNow creates an order, saves its mhtOrderNo in
 * LocalConfigManager and opens the returned sign URL in another activity. payComplete later polls
 * the server for that saved order until it is paid, it fails, or more than orderTimeout seconds
 * pass. Polling state lives in the paying, payListener and lastPayTime fields of the single shared
 * instance. Retries start from one-shot Timer threads, while PaymentClient reports its results on
 * the main looper. checkNativeOrder is a separate path that queries through PayTools' own
 * PaymentHttpClient on a one-thread executor.
 */
package com.milefen.gaming.toolbox.payment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.OrderResult;
import com.milefen.gaming.toolbox.RedEnvelopeException;
import com.milefen.gaming.utils.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PayTools {

    /**
     * Outcome passed to OnPayListener: UNKNOWN is used only when no order number is saved, and
     * FAILURE is used both for a rejected order and for a timed-out poll.
     */
    public enum OrderStatus {
        ORDER_STATUS_UNKNOWN, //订单状态未知
        ORDER_STATUS_SUCCESS, //订单支付成功
        ORDER_STATUS_FAILURE  //订单支付失败
    }

    /**
     * Only one channel exists; payNow sends the code "13" for it and "12" for any other value,
     * including null.
     */
    public enum  PaymentChannel {
        PAYMENT_CHANNEL_WECHAT, //微信付款
    }

    /**
     * Set only when the first getInstance call creates the instance; it is used to resolve and
     * start activities and to reach the PaymentClient singleton.
     */
    private Context context;

    // The minimum and maximum number of threads to keep in the pool.
    private static final int POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    /**
     * Keep-alive for threads above the core size; with both sizes at 1 the single worker is a core
     * thread and stays alive.
     */
    private static final int TIMEOUT = 1;
    /**
     * Unbounded, so execute queues tasks instead of rejecting them, and CheckNativeOrderTask
     * instances run one at a time in submission order.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            POOL_SIZE,
            MAX_POOL_SIZE,
            TIMEOUT,
            TimeUnit.SECONDS,
            taskQueue);

    private Logger logger = new Logger(PayTools.class.getSimpleName());

    /**
     * Used only by CheckNativeOrderTask; order creation, order queries and the product list all go
     * through the PaymentClient singleton instead.
     */
    final private PaymentHttpClient api;
    private static PayTools instance;

    private List<CommonResponseDataProduct> products;
    /**
     * True while a poll cycle is pending; volatile because payComplete reads it on the caller's
     * thread while main-thread callbacks and the timer thread write it.
     */
    private volatile boolean paying;
    /**
     * Replaced on every payComplete call, so results of a poll already running go to the most
     * recent listener.
     */
    private OnPayListener payListener;

    // 默认订单超时时间为5秒
    private Integer orderTimeout = 5;
    /**
     * Whole seconds since the epoch at the latest payComplete call; scheduleOrderCheck measures
     * the timeout from this value.
     */
    private long lastPayTime;

    private static String failureMessage = "交易失败";

    /**
     * Creates the instance lazily without synchronization; the context passed on later calls is
     * ignored.
     */
    public static PayTools getInstance(Context context) {
        if (instance == null) {
            instance = new PayTools(context);
            instance.context = context;
        }
        return instance;
    }

    private PayTools(Context context) {
        api = new PaymentHttpClient(context);
    }

    /**
     * The listener is called on the executor's worker thread, not posted to the main looper.
     */
    public void checkNativeOrder(String paymentOrderNo, CheckNativeOrderListener listener) {
        executor.execute(new CheckNativeOrderTask(paymentOrderNo, listener));
    }

    private class CheckNativeOrderTask implements Runnable {
        private final CheckNativeOrderListener listener;
        private final String orderNo;

        CheckNativeOrderTask(String orderNo, CheckNativeOrderListener listener) {
            this.listener = listener;
            this.orderNo = orderNo;
        }

        @Override
        public void run() {
            try {
                // Code 0 delivers intData, which PaymentHttpClient fills when the server's data
                // field is a number; other codes, and any thrown exception, go to onFailure.
                ApiResponse<Integer> apiResp = api.checkWechatOrder(orderNo);
                if (apiResp.getCode() == 0) {
                    listener.onSuccess(apiResp.getIntData());
                } else {
                    listener.onFailure(new RedEnvelopeException(apiResp));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                listener.onFailure(ex);
            }
        }
    }

    private Boolean launchUrl(String signUrl) {
        boolean launched = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(signUrl);
        intent.setData(uri);
        //找到可以打开该uri的应用activity
        ComponentName activity = intent.resolveActivity(context.getPackageManager());
        if (activity == null){
            launched = false;
        } else {
            context.startActivity(intent);
        }
        return launched;
    }

    public void getProductList(ProductListListener listener) {
        // The callback arrives on the main looper through PaymentClient, and the list is kept in
        // products before being passed on.
        PaymentClient.getInstance(context).getProductList(new PaymentClient.ProductListCallback() {
            @Override
            public void onSuccess(List<CommonResponseDataProduct> data) {
                products = data;
                listener.onSuccess(products);
            }

            @Override
            public void onFailure(Exception ex) {
                listener.onFailure(ex);
            }
        });
    }

    public void payComplete(OnPayListener listener) {
        this.payListener = listener;
        lastPayTime = currentTimeSeconds();
        // Starts a poll only when none is running; a repeated call while paying just swaps the
        // listener and resets lastPayTime, which widens the timeout window.
        if (!paying) {
            paying = true;
            queryOrderStatus();
        }
    }

    private void queryOrderStatus() {
        String orderNo = LocalConfigManager.getInstance().getMhtOrderNo();
        // An empty saved number ends the cycle at once with ORDER_STATUS_UNKNOWN and sends no
        // request.
        if (orderNo.length() > 0) {
            PaymentClient.getInstance(context).queryOrder(orderNo, new PaymentClient.QueryOrderCallback() {
                @Override
                public void onSuccess(OrderResult data) {
                    // Server status 1 means paid, 0 means still pending and is polled again, and
                    // any other value is a final failure; both final outcomes clear the saved
                    // order number and reset paying.
                    if (data.getStatus().intValue() == 1) {
                        payListener.onPaySuccess(OrderStatus.ORDER_STATUS_SUCCESS, data.getOrderNo(), data.getAmount());
                        LocalConfigManager.getInstance().saveMhtOrderNo("");
                        paying = false;
                    } else if (data.getStatus().intValue() == 0) {
                        // 订单状态未知，继续轮询
                        scheduleOrderCheck();
                        logger.log("PayTools: unknown");
                    } else {
                        payListener.onPayFailure(OrderStatus.ORDER_STATUS_FAILURE, failureMessage);
                        LocalConfigManager.getInstance().saveMhtOrderNo("");
                        paying = false;
                        logger.log("PayTools: failure");
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    // A failed request is retried like a pending status, still bounded by
                    // orderTimeout.
                    scheduleOrderCheck();
                }
            });
        } else {
            payListener.onPayFailure(OrderStatus.ORDER_STATUS_UNKNOWN, "no orderid");
            paying = false;
        }
    }

    private void scheduleOrderCheck() {
        long now = currentTimeSeconds();
        // With orderTimeout 5 and lastPayTime 100, a check at second 105 still retries because 5
        // is not greater than 5, and a check at second 106 reports failure.
        if (now - lastPayTime > orderTimeout) {
            payListener.onPayFailure(OrderStatus.ORDER_STATUS_FAILURE, failureMessage);
            LocalConfigManager.getInstance().saveMhtOrderNo("");
            paying = false;
            return;
        }
        // A new Timer, and so a new timer thread, is created for each retry; the query runs one
        // second later from that thread, which the task then ends.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // The request itself goes to PaymentClient's executor, and its result comes back
                // on the main looper.
                queryOrderStatus();
            }
        };
        timer.schedule(task, 1000);
    }

    private long currentTimeSeconds() {
        // Integer division truncates to whole seconds, so the elapsed time is compared in
        // whole-second steps.
        return System.currentTimeMillis()/1000;
    }

    public void payNow(Integer productId, PaymentChannel paymentChannel, OrderListener orderListener) {
        String payChannel = "12";
        if (paymentChannel == PaymentChannel.PAYMENT_CHANNEL_WECHAT) {
            payChannel = "13";
        }
        PaymentClient.getInstance(context).createOrder(productId, payChannel, new PaymentClient.CreateOrderCallback() {

            @Override
            public void onSuccess(OrderResult data) {
                logger.log("sign url: %s", data.getSignUrl());
                if (orderListener != null) {
                    // An order counts as placed only when resultCode equals
                    // PaymentClient.successCode and mhtOrderNo is non-empty; the number is saved
                    // before the URL is opened so that payComplete can find it.
                    if (data.getResultCode().equals(PaymentClient.successCode) && data.getMhtOrderNo() != null && data.getMhtOrderNo().length() > 0) {
                        LocalConfigManager.getInstance().saveMhtOrderNo(data.getMhtOrderNo());
                        // onOrderSuccess means only that the sign URL reached another activity;
                        // payComplete still has to poll for the payment outcome.
                        if (launchUrl(data.getSignUrl())) {
                            orderListener.onOrderSuccess();
                        } else {
                            // 未安装微信
                            orderListener.onOrderFailure("未检测到微信，请先安装微信");
                        }
                    } else {
                        orderListener.onOrderFailure("下单失败");
                    }
                }
            }

            @Override
            public void onFailure(Exception ex) {
                if (orderListener != null) {
                    orderListener.onOrderFailure("下单失败");
                }
            }
        });
    }

    public void setOrderTimeOut(Integer seconds) {
        // seconds must be non-null because scheduleOrderCheck unboxes it; the new value also
        // applies to a poll that is already running.
        orderTimeout = seconds;
    }

    public interface ProductListListener {
        public void onSuccess(List<CommonResponseDataProduct> data);
        public void onFailure(Exception ex);
    }

    public interface OrderListener {
        public void onOrderSuccess();
        public void onOrderFailure(String message);
    }

    public interface OnPayListener {
        public void onPaySuccess(OrderStatus status, String orderNo, Integer amount);
        public void onPayFailure(OrderStatus status, String message);
    }

    public interface PaymentLoginListener {
        public void loginSuccess();
        public void loginFailure(Exception ex);
    }

    public interface NativePayListener {
        public void onPaySuccess(int errCode, String action);
        public void onPayFailure(String message);
    }

    public interface CheckNativeOrderListener {
        /**
         * status is the numeric data from the check response.
         */
        public void onSuccess(int status);
        public void onFailure(Exception ex);
    }
}
