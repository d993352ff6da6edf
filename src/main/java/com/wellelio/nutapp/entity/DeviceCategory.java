package com.wellelio.nutapp.entity;

/**
 * Categories an item can be given; the name is what is stored on the Nut.
 */
public enum DeviceCategory {
    KEY("key"), WALLET("wallet"), LAPTOP("laptop"), SUITCASE("suitcase"), SATCHEL("satchel"), PET("pet"),
    UMBRELLA("umbrella"), CAMERA("camera"), REMOTE("remote"), TOY("toy"), PASSPORT("passport"), OTHERS("others");

    private final String categoryName;

    DeviceCategory(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
