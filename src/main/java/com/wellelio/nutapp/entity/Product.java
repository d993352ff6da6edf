package com.wellelio.nutapp.entity;

/**
 * A kind of tag the app supports, as the server lists it (not the Data.Product column contract).
 */
public class Product {
    public int productId;
    public Firmware firmware;
}
