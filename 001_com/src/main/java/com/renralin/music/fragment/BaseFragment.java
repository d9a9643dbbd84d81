/*
 * Adds no behavior to the support-library Fragment; IndexFragment extends it.
 */
package com.renralin.music.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
