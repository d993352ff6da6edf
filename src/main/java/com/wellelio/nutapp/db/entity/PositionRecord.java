package com.wellelio.nutapp.db.entity;

/**
 * A nut's last connected position or leave point; createTime in seconds. A new record starts at 0/0.
 */
public class PositionRecord {
    public long createTime;
    public double latitude;
    public double longitude;
}
