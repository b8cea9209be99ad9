package com.milefen.gaming.toolbox;

/**
 * A product the game sells.
 */
public class CommonResponseDataProduct {
    private int id;
    private String name;
    /**
     * Integer: null when the server sends no amount, while id reads 0.
     */
    private Integer amount;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getAmount() {
        return amount;
    }
}
