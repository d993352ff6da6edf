package com.wellelio.nutapp.ui.fragment.map;

/**
 * The map on Google services.
 */
public class GoogleFragment extends BaseMapFragment {
}
