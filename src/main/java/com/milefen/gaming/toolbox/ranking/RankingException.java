/*
 * Carries a ranking failure as a checked exception, built from an API response's status, code and
 * message or from plain text.
 */
package com.milefen.gaming.toolbox.ranking;

import com.milefen.gaming.toolbox.ApiResponse;

public class RankingException extends Exception {
    public RankingException(ApiResponse results) {
        super(String.format("%s(%s): %s", results.getStatus(), results.getCode(), results.getMessage()));
    }

    RankingException(String message) {
        super(message);
    }
}
