/*
 * Adds stage, day and ti to the shared request parameters; MissionApi serializes the whole object
 * with Gson as the report body.
 */
package com.milefen.gaming.toolbox.mission;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.RequestParams;

public class MissionRequest extends RequestParams {

    @Expose
    @SerializedName("stage")
    private int stage;


    /**
     * No method in this class writes day, so it stays at its default 0.
     */
    @Expose
    @SerializedName("day")
    private int day;

    @Expose
    @SerializedName("ti")
    private int ti;

    public MissionRequest(Context context) {
        super(context);
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Boxed variant that MissionApi.send calls when it applies a stage override.
     */
    public void setStageValue(Integer stage) {
        this.stage = stage;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }
}
