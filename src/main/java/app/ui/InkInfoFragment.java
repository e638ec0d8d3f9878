/*
 * Shows an info panel whose one button opens a link read from a string resource. On click, the
 * string is parsed into a Uri and passed with the hosting activity to SurveyLauncher.
 */
package app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renreria.bamboopapertab.R;

import app.device.SurveyLauncher;

public class InkInfoFragment extends Fragment {
    public InkInfoFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.info_renreria_ink_view, container, false);
        View button = view.findViewById(R.id.info_renreria_ink_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Uri uri = Uri.parse(InkInfoFragment.this.getString(R.string.ink_space_learn_more_link));
                SurveyLauncher.launch(InkInfoFragment.this.getActivity(), uri);
            }
        });
        return view;
    }
}
