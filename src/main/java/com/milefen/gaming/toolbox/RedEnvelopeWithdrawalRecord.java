package com.milefen.gaming.toolbox;

/**
 * One withdrawal the player applied for; status 0 is pending.
 */
public class RedEnvelopeWithdrawalRecord {
    private long id;
    private int amount;
    private String account;
    private int status;
    private long time;

    /**
     * Only getters, so a record cannot be changed once it is filled.
     */
    public long getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    public String getAccount() {
        return account;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }
}
