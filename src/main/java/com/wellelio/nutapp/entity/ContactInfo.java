package com.wellelio.nutapp.entity;

/**
 * One way to contact the vendor: a label and its value.
 */
public class ContactInfo {
    public String name;
    public String info;
}
