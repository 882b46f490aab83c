package ru.ok.streamer.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        d(true);
    }
}
