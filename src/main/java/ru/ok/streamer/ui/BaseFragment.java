/*
 * Fragment base that keeps its instance across configuration changes by calling
 * setRetainInstance(true) when created.
 */
package ru.ok.streamer.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
