package com.milefen.gaming.toolbox;

import android.content.Context;

import java.io.IOException;

/**
 * The red-envelope calls of the toolbox server; the parameters of the last claim stay in
 * lastRequestParams.
 */
class RedEnvelopeApi {
    private final Context context;
    RequestParams lastRequestParams;

    RedEnvelopeApi(Context context) {
        this.context = context;
    }

    /**
     * The note is sent as the source field. The params are stored in lastRequestParams before the
     * call, so they are kept even when send throws.
     */
    ApiResponse claimRedEnvelope(String placement, Integer envelopeId, String level, String note) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setPlacement(placement);
        params.setEnvelopeId(envelopeId);
        params.setLevel(level);
        params.setSource(note);
        lastRequestParams = params;
        return ToolboxRequester.send("/v1/re/claim", params);
    }

    ApiResponse openRedEnvelope(String placement) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setPlacement(placement);
        return ToolboxRequester.send("/v1/re/open", params);
    }

    ApiResponse doubleRedEnvelope(Long doublingId) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setDoublingId(doublingId);
        return ToolboxRequester.send("/v1/re/double", params);
    }

    /**
     * The long is boxed into the Long field, so rewardId is always present in this body.
     */
    ApiResponse receiveReward(long rewardId) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setRewardId(rewardId);
        return ToolboxRequester.send("/v1/re/reward", params);
    }

    ApiResponse getWithdrawalInfo() throws IOException {
        return ToolboxRequester.send("/v1/re/withdrawal/info", new RequestParams(context));
    }

    ApiResponse applyForWithdrawal(int amount, String account) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setAmount(amount);
        params.setAccount(account);
        return ToolboxRequester.send("/v1/re/withdrawal/apply", params);
    }

    /**
     * A null page or size leaves that field out of the JSON body.
     */
    ApiResponse getWithdrawalRecords(Integer page, Integer size) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setPage(page);
        params.setSize(size);
        return ToolboxRequester.send("/v1/re/withdrawal/records", params);
    }

    /**
     * Coin records page with pageNo and pageSize, while withdrawal records use page and size.
     */
    ApiResponse getCoinRecords(int userId, int pageNo, int pageSize) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setUserId(userId);
        params.setPageNo(pageNo);
        params.setPageSize(pageSize);
        return ToolboxRequester.send("/v1/re/coin/records", params);
    }
}
