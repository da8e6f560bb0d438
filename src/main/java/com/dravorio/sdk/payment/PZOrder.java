package com.dravorio.sdk.payment;

import org.json.JSONObject;

public class PZOrder {

    private String userId;

    private String playerId;

    private String serverId;

    private String orderId;

    private String productId;

    private String productName;

    private String payload;

    private float amount;

    private String currency;

    private String transactionId;

    private String gameId;

    private String channel;

    private String package_channel;

    private JSONObject receipt;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPackage_channel() {
        return package_channel;
    }

    public void setPackage_channel(String package_channel) {
        this.package_channel = package_channel;
    }

    public JSONObject getReceipt() {
        return receipt;
    }

    public void setReceipt(JSONObject receipt) {
        this.receipt = receipt;
    }
}
