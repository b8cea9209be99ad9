package com.milefen.gaming.toolbox;

import com.google.gson.Gson;

import java.util.List;

/**
 * The server's answer: code 0 is success. An object "data" is read as an OrderResult, a number as
 * intData, and an array as dataList.
 */
public class ApiResponse<T> {
    private int code;
    private String status;
    private String message;
    private OrderResult data;
    /**
     * Primitive: a missing number and a real 0 read the same.
     */
    private int intData;
    private List<T> dataList;

    public ApiResponse() {
    }

    /**
     * For answers built locally; data, intData and dataList stay empty.
     */
    public ApiResponse(int code, String status, String message) {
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

    public OrderResult getData() {
        return data;
    }

    public int getIntData() {
        return intData;
    }

    public List<T> getDataList() {
        return dataList;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
