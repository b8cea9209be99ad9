package com.milefen.gaming.toolbox;

/**
 * A bonus rate on red-envelope amounts.
 */
public class RedEnvelopeBuff {
    /**
     * Read-only: the class has only getters and no setters.
     */
    private int id;
    private String name;
    private double rate;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRate() {
        return rate;
    }
}
