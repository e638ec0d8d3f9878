/*
 * Shows the book preferences layout bound to one StylePreviewPanel that survives view recreation,
 * and notifies an optional callback each time the view is bound. onCreateView, onResume and
 * onConfigurationChanged all route through inflateBookView. It inflates only when the model has no
 * root view yet or its isTablet flag forces a rebuild. Saved state is handed to the callback when
 * the view is created and when state is saved.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renreria.bamboopapertab.R;

import app.preview.StylePreviewPanel;

public class BookPreferencesFragment extends Fragment {
    /**
     * Set from outside; every use is null-checked, so the fragment also works without a callback.
     */
    public BookPreferencesCallback callback;

    /**
     * Created once in onCreateView and kept across view recreations, so model state outlives each
     * view.
     */
    public StylePreviewPanel bookModel;

    public Bundle savedState;

    public final View inflateBookView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
        BookPreferencesFragment preferenceFragment = this;
        StylePreviewPanel bookModel = this.bookModel;

        // Reinflates only on first use or when isTablet forces it; otherwise the existing root
        // view is reused.
        if (bookModel.rootView == null || bookModel.isTablet) {
            if (attachToRoot) {
                // When attaching into the live container, old children are cleared first so the
                // new layout replaces the previous one instead of stacking on it.
                container.removeAllViewsInLayout();
            }
            bookModel.bindViews(inflater.inflate(R.layout.library_edit_book_preferences, container, attachToRoot));
        }

        // bindViews must have set rootView, because it is dereferenced next.
        View rootView = bookModel.rootView;

        // Render the properties container with a software layer.
        rootView.findViewById(R.id.book_properties_container).setLayerType(1, null);

        if (preferenceFragment.callback != null) {
            // Called on every pass, including when nothing was reinflated, with the current
            // Configuration orientation value.
            preferenceFragment.callback.onBookUpdated(bookModel, preferenceFragment.getResources().getConfiguration().orientation);
        }
        return rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // isTablet is raised only for this call, forcing a fresh layout for the new configuration,
        // then lowered so later calls such as onResume reuse it.
        this.bookModel.isTablet = true;
        inflateBookView(getActivity().getLayoutInflater(), (ViewGroup) getView(), true);
        this.bookModel.isTablet = false;
    }

    @Override // androidx.fragment.app.Fragment
    @SuppressLint({"WrongConstant"})
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first view creation builds and configures the model; later ones keep its state.
        if (this.bookModel == null) {
            this.bookModel = new StylePreviewPanel();
            this.bookModel.editableTitle = true;
            this.bookModel.spanCount = 1;
            this.bookModel.hideOptionsLabel = getContext().getResources().getBoolean(R.bool.is_smartphone);
        }
        BookPreferencesCallback bookPreferencesCallback = this.callback;
        if (bookPreferencesCallback != null) {
            // Restore runs before inflateBookView, so onRestoreState always comes before
            // onBookUpdated.
            bookPreferencesCallback.onRestoreState(savedInstanceState);
        }
        // attachToRoot is false here because the framework attaches the returned view itself.
        return inflateBookView(inflater, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        // Rebinds on each resume into the fragment's own view; with isTablet unset, this reuses
        // the existing root and only notifies the callback again.
        inflateBookView(getActivity().getLayoutInflater(), (ViewGroup) getView(), true);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BookPreferencesCallback bookPreferencesCallback = this.callback;
        if (bookPreferencesCallback != null) {
            bookPreferencesCallback.onSaveState(outState);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onStart() {
        super.onStart();
    }

}
