/*
 * Enumerates three red envelope categories, each declared with an integer code.
 */
package com.milefen.gaming.toolbox;

public enum  RedEnvelopeType {
    Unknown(0),
    InGaming(1),
    Pass(2);



    RedEnvelopeType(int value) {

    }


}
