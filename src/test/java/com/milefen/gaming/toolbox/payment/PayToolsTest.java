package com.milefen.gaming.toolbox.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.TestSupport;
import com.milefen.gaming.remote.LocalConfigManager;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;

import gameserver.GameServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PayToolsTest {
    private GameServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void productsOrdersAndPaymentPollingAsTheGameCallsThem() throws Exception {
        server = TestSupport.startSdk();
        TestSupport.login();
        Application app = TestSupport.app();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PayTools pay = PayTools.getInstance(game);
        LocalConfigManager store = LocalConfigManager.getInstance();
        List<CommonResponseDataProduct> products = products(pay);
        assertEquals("1:小礼包:60 2:大礼包:300", products.stream()
                .map(p -> p.getId() + ":" + p.getName() + ":" + p.getAmount()).collect(Collectors.joining(" ")));

        // With no pending order, payComplete reports an unknown status and does not poll.
        assertEquals("ORDER_STATUS_UNKNOWN no orderid", payComplete(pay));
        // Passing a null listener for an unknown product must not throw.
        pay.payNow(99, PayTools.PaymentChannel.PAYMENT_CHANNEL_WECHAT, null);
        assertEquals("下单失败", order(pay, 99));
        // Without WeChat the order still fails, but an order number has already been stored and no
        // activity is started.
        assertEquals("未检测到微信，请先安装微信", order(pay, 1));
        assertFalse(store.getMhtOrderNo().isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Registers an activity for the weixin scheme, so the VIEW intent can resolve.
        installWeChat(app);
        assertEquals("ok", order(pay, 1));
        String unpaid = store.getMhtOrderNo();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened URL carries the stored merchant order number.
        assertEquals("weixin://wxpay/bizpayurl?pr=" + unpaid, opened.getDataString());
        // Status 0 means unpaid here. It becomes 1 once the server marks the order paid.
        assertEquals(0, checkNativeOrder(pay, unpaid));
        assertTrue(((String) checkNativeOrder(pay, "no_such_order")).contains("no such order"));

        // With a timeout of 0, polling gives up at once, reports a failure and clears the stored
        // order number.
        pay.setOrderTimeOut(0);
        AtomicReference<String> replaced = new AtomicReference<>();
        pay.payComplete(payListener(replaced));
        assertEquals("ORDER_STATUS_FAILURE 交易失败", payComplete(pay));
        // The second payComplete replaced the first listener, so only the latest listener gets the
        // result.
        assertNull(replaced.get());
        assertEquals("", store.getMhtOrderNo());

        pay.setOrderTimeOut(10);
        assertEquals("ok", order(pay, 2));
        String paidWhilePolling = store.getMhtOrderNo();
        // The amount reported is the product's amount: 300 for product 2.
        assertEquals("ORDER_STATUS_SUCCESS " + paidWhilePolling + " 300",
                payOnceLogged(pay, paidWhilePolling, "\"status\":0,\"orderNo\":\"" + paidWhilePolling + "\""));
        assertEquals(1, checkNativeOrder(pay, paidWhilePolling));
        assertEquals("", store.getMhtOrderNo());

        assertEquals("ok", order(pay, 1));
        String paidAfterOutage = store.getMhtOrderNo();
        // With the server down, polling must keep going through 503 answers and still report
        // success once the order is paid.
        server.setAvailable(false);
        assertEquals("ORDER_STATUS_SUCCESS " + paidAfterOutage + " 60",
                payOnceLogged(pay, paidAfterOutage, "Response(raw): 503"));

        // The purchase event is checked through the "Umeng" log tag. It expects the item name, the
        // amount and userid=1.
        GalnovioEvents.userBuyEvent(products.get(0));
        String bought = ShadowLog.getLogsForTag("Umeng").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("event __finish_payment")).findFirst().orElse("");
        assertTrue(bought, bought.contains("item=小礼包") && bought.contains("amount=60") && bought.contains("userid=1"));
    }

    /** Starts polling, and pays the order once the log shows the given unfinished answer. */
    private String payOnceLogged(PayTools pay, String orderNo, String answer) {
        AtomicReference<String> result = new AtomicReference<>();
        pay.payComplete(payListener(result));
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("GalnovioSDK").stream()
                .anyMatch(log -> log.msg.startsWith("Response(raw)") && log.msg.contains(answer)));
        server.setAvailable(true);
        server.markPaid(orderNo);
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static void installWeChat(Application app) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Adds the WeChat launcher activity with a weixin VIEW filter, so the SDK can detect
        // WeChat and open its pay URL.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        packages.addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("weixin");
        packages.addIntentFilterForActivity(wechat, filter);
    }

    private static List<CommonResponseDataProduct> products(PayTools pay) {
        AtomicReference<List<CommonResponseDataProduct>> result = new AtomicReference<>();
        pay.getProductList(new PayTools.ProductListListener() {
            @Override
            public void onSuccess(List<CommonResponseDataProduct> data) {
                result.set(data);
            }

            @Override
            public void onFailure(Exception ex) {
                throw new AssertionError(ex);
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static String order(PayTools pay, int productId) {
        AtomicReference<String> result = new AtomicReference<>();
        pay.payNow(productId, PayTools.PaymentChannel.PAYMENT_CHANNEL_WECHAT, new PayTools.OrderListener() {
            @Override
            public void onOrderSuccess() {
                result.set("ok");
            }

            @Override
            public void onOrderFailure(String message) {
                result.set(message);
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static String payComplete(PayTools pay) {
        AtomicReference<String> result = new AtomicReference<>();
        pay.payComplete(payListener(result));
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static PayTools.OnPayListener payListener(AtomicReference<String> result) {
        return new PayTools.OnPayListener() {
            @Override
            public void onPaySuccess(PayTools.OrderStatus status, String orderNo, Integer amount) {
                result.set(status + " " + orderNo + " " + amount);
            }

            @Override
            public void onPayFailure(PayTools.OrderStatus status, String message) {
                result.set(status + " " + message);
            }
        };
    }

    private static Object checkNativeOrder(PayTools pay, String orderNo) {
        AtomicReference<Object> result = new AtomicReference<>();
        pay.checkNativeOrder(orderNo, new PayTools.CheckNativeOrderListener() {
            @Override
            public void onSuccess(int status) {
                result.set(status);
            }

            @Override
            public void onFailure(Exception ex) {
                result.set(ex.getMessage());
            }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }
}
