package com.dravorio.sdk.payment;

public class PZProduct {

    private String productId;

    private String title;

    private String description;

    private String currency;

    private String price;

    private String payload;

    private float amount;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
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

    @Override
    public String toString() {
        return "PZProduct{productId='" + productId + "', title='" + title + "', description='" + description
                + "', currency='" + currency + "', price='" + price + "', payload='" + payload + "', amount=" + amount + "}";
    }
}
