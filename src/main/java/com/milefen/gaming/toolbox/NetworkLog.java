package com.milefen.gaming.toolbox;

/**
 * Names the log of the payment requests.
 */
public class NetworkLog {
}
