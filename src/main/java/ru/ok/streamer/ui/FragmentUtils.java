/*
 * Adds fragments without a container view and finds them again, using the class's simple name as
 * the tag.
 */
package ru.ok.streamer.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public final class FragmentUtils {
    /**
     * Commits the transaction itself; use addFragmentTo to batch several adds into one commit.
     */
    public static <T extends Fragment> T addFragment(FragmentActivity parent, T fragment) {
        FragmentTransaction ft = parent.getSupportFragmentManager().beginTransaction();
        fragment = addFragmentTo(ft, fragment);
        ft.commit();
        return fragment;
    }

    public static <T extends Fragment> T addFragmentTo(FragmentTransaction ft, T fragment) {
        ft.add(fragment, fragmentTag(fragment.getClass()));
        return fragment;
    }

    public static <T extends Fragment> T findFragment(FragmentActivity parent, Class<T> cls) {
        // Unchecked cast: a different fragment added under the same tag would fail with
        // ClassCastException only when the result is used.
        return (T) parent.getSupportFragmentManager().findFragmentByTag(fragmentTag(cls));
    }

    /**
     * The tag is the simple name, so two classes with the same simple name in different packages
     * share a tag, and a second instance of one class is not told apart by findFragment.
     */
    public static <T extends Fragment> String fragmentTag(Class<T> cls) {
        return cls.getSimpleName();
    }
}
