package branotia.beauty.android.fragments;

import android.support.v4.app.Fragment;

/**
 * Opened from a notification; holds nothing more here.
 */
public class CommentsFragment extends Fragment {
}
