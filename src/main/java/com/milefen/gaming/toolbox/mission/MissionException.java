/*
 * Carries a mission failure message, built either from a MissionResponse as "status(code):
 * message" or from plain text given within this package.
 */
package com.milefen.gaming.toolbox.mission;

public class MissionException extends Exception {

    public MissionException(MissionResponse missionResponse) {
        super(String.format("%s(%s): %s", missionResponse.getStatus(), missionResponse.getCode(), missionResponse.getMessage()));
    }

    /* package */MissionException(String message) {
        super(message);
    }
}
