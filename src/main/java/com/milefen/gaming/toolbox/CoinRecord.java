package com.milefen.gaming.toolbox;

/**
 * One change of the player's coin balance.
 */
public class CoinRecord {
    /**
     * Gson fills these from the server's JSON; with no setters they stay as parsed.
     */
    private int amount;
    private int balance;
    private String desc;
    private long time;

    public int getAmount() {
        return amount;
    }

    public int getBalance() {
        return balance;
    }

    public String getDesc() {
        return desc;
    }

    public long getTime() {
        return time;
    }
}
