/*
 * Builds the info screen. It inflates the layout, fills the version line from the package manager
 * and attaches click listeners to the support, powered-by, privacy and terms views. The privacy
 * link is hidden for languages outside a configured list. openLink maps a clicked view's id to a
 * link string resource and passes the parsed Uri to SurveyLauncher; any other id does nothing.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renreria.bamboopapertab.R;

import java.util.Arrays;
import java.util.Locale;

import app.conflicts.SheetActionClickListener;
import app.device.SurveyLauncher;
import app.ui2.ActionClickListener;
import app.ui2.MultiActionClickListener;
import app.ui2.NavigationClickListener;

public class AboutFragment extends Fragment {
    public static final int DEFAULT_STATE = 0;

    public final void openLink(View view) {
        Uri uri = null;

        int id = view.getId();
        // The two ids are distinct, so at most one of these checks sets uri.
        int view_id_link = R.id.btn_powered_by_will;
        if (id == view_id_link) {
            uri = Uri.parse(getString(R.string.developer_renreria_link));
        }

        int view_id_info_button = R.id.info_button;
        if (id == view_id_info_button) {
            uri = Uri.parse(getString(R.string.info_support_link));
        }

        // A view with neither id leaves uri null, and nothing is launched.
        if (uri != null) {
            SurveyLauncher.launch(getActivity(), uri);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_view, container, false);

        view.findViewById(R.id.info_button).setOnClickListener(new MultiActionClickListener(this, 2));

        view.findViewById(R.id.btn_powered_by_will).setOnClickListener(new SheetActionClickListener(this, 1));

        try {
            // Reads the installed package's version name; if the lookup fails, the info text keeps
            // its layout text and the error is only logged.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            TextView versionInfo = (TextView)view.findViewById(R.id.info_text);
            // The version string resource is a format pattern that takes the version name as its
            // argument.
            versionInfo.setText(String.format(getString(R.string.info_bamboo_paper_version), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("InfoFragment", "Version not found!!!", e);
        }

        TextView textView = (TextView)view.findViewById(R.id.info_text_copyright);
        // The null check lets a layout without this view still load.
        if (textView != null) {
            textView.setMovementMethod(new LinkClickMovementMethod());
        }

        // Terms and condition, privacy policy UI handler
        View view_pp = view.findViewById(R.id.settings_about_txt_link_privacy);
        View view_pp_divider = view.findViewById(R.id.settings_about_horizontal_divider);

        // Compares only the language part of the current locale, e.g. en for en_GB, against the
        // configured array of language codes.
        Locale locale = getResources().getConfiguration().locale;
        String[] stringArray = getResources().getStringArray(R.array.eula_language_codes);
        boolean contains = Arrays.asList(stringArray).contains(locale.getLanguage());

        if (!contains) {
            // 8 is View.GONE, so the link and its divider both stop taking up space.
            view_pp.setVisibility(8);
            view_pp_divider.setVisibility(8);
        }
        // The listener is set even when the link is hidden; a gone view receives no clicks.
        view_pp.setOnClickListener(new ActionClickListener(this, 4));

        view.findViewById(R.id.settings_about_txt_link_terms).setOnClickListener(new NavigationClickListener(this, 4));

        // On smartphone layouts the powered-by text is underlined; the flag is OR-ed in so
        // existing paint flags stay.
        if (getResources().getBoolean(R.bool.is_smartphone)) {
            TextView willView = (TextView) view.findViewById(R.id.btn_powered_by_will);
            willView.setPaintFlags(willView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        return view;
    }
}
