package com.wellelio.nutapp.ui.fragment.map;

import androidx.fragment.app.Fragment;

/**
 * Base of the map screens that MapFragmentFactory hands out.
 */
public abstract class BaseMapFragment extends Fragment {
}
