package com.milefen.gaming.toolbox;

import com.milefen.gaming.TestSupport;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Listeners that put what they get, or the exception, into a holder as one comparable value. */
final class RedEnvelopeListeners {
    private RedEnvelopeListeners() {
    }

    /**
     * Waits until a value arrives, then empties the holder so the next request starts clean.
     */
    static Object await(AtomicReference<Object> result) {
        TestSupport.waitFor(() -> result.get() != null);
        return result.getAndSet(null);
    }

    static String failure(AtomicReference<Object> result) {
        // Throws ClassCastException if the call succeeded instead of failing.
        return ((Exception) await(result)).getMessage();
    }

    static RedEnvelopeTools.OpenRedEnvelopeListener open(AtomicReference<Object> result) {
        return new RedEnvelopeTools.OpenRedEnvelopeListener() {
            @Override
            public void onSuccess(Integer amount, Integer balance, Map<String, Integer> coupon) {
                // An empty coupon map prints as "{}", so a success reads like "11 11 {}".
                result.set(amount + " " + balance + " " + coupon);
            }

            @Override
            public void onFailure(Exception e) {
                // The exception is stored as-is, so failure() can read its message.
                result.set(e);
            }
        };
    }

    static RedEnvelopeTools.MultipleRedEnvelopeListener multiple(AtomicReference<Object> result) {
        return new RedEnvelopeTools.MultipleRedEnvelopeListener() {
            @Override
            public void onSuccess(Integer amount, Integer balance, Map<String, Integer> coupon) {
                result.set(amount + " " + balance + " " + coupon);
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        };
    }

    static RedEnvelopeTools.ClaimMultipleRedEnvelopeListener claim(AtomicReference<Object> result) {
        return new RedEnvelopeTools.ClaimMultipleRedEnvelopeListener() {
            @Override
            public void onSuccess(boolean hasUnopened, int amount, int count, boolean innerClaimed, int remaining) {
                // The asserted strings depend on this field order.
                result.set(hasUnopened + " " + amount + " " + count + " " + innerClaimed + " " + remaining);
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        };
    }

    static RedEnvelopeTools.ReceiveRewardListener reward(AtomicReference<Object> result) {
        return new RedEnvelopeTools.ReceiveRewardListener() {
            @Override
            public void onSuccess(int amount, int balance) {
                result.set(amount + " " + balance);
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        };
    }

    static RedEnvelopeTools.ApplyForWithdrawalListener apply(AtomicReference<Object> result) {
        return new RedEnvelopeTools.ApplyForWithdrawalListener() {
            @Override
            public void onSuccess(String status) {
                result.set(status);
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        };
    }
}
