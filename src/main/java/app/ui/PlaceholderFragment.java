/*
 * Empty fragment with no view or behaviour of its own.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment extends Fragment {
}
