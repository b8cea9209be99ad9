package com.milefen.gaming.toolbox.mission;

import java.util.List;

/**
 * The mission server's answer: code 0 is success; an array "data" is read as dataList.
 */
public class MissionResponse {
    private int code;
    private String status;
    private String message;
    private Data data;
    /**
     * A raw List; its elements are not typed here.
     */
    private List dataList;

    public static class Data {
        private String message;
        private int value;
        private int version;
        /**
         * Stays -1 unless the answer sets it, so -1 means no multiple id was given.
         */
        private int multipleId = -1;

        public String getMessage() {
            return message;
        }

        public int getValue() {
            return value;
        }

        public int getVersion() {
            return version;
        }

        public int getMultipleId() {
            return multipleId;
        }
    }

    /**
     * Leaves code at 0, which reads as success.
     */
    public MissionResponse() {
    }

    /**
     * Builds an answer on the client; data and dataList stay null.
     */
    public MissionResponse(int code, String status, String message) {
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public List getDataList() {
        return dataList;
    }
}
