package com.milefen.gaming.toolbox;

/**
 * An amount the player may withdraw.
 */
public class WithdrawalInfo {
    /**
     * Only a getter, so the amount cannot change once filled.
     */
    private int amount;

    public int getAmount() {
        return amount;
    }
}
