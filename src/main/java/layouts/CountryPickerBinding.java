package layouts;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of the country picker: clear icon, country list and search field. The root is
 * passed in but not kept.
 */
public final class CountryPickerBinding {
    @NonNull
    public final ImageView signUpCountriesClearIv;

    @NonNull
    public final RecyclerView signUpCountriesRecycler;

    @NonNull
    public final EditText signUpCountriesSearchEt;

    public CountryPickerBinding(@NonNull LinearLayout rootView, @NonNull ImageView signUpCountriesClearIv,
            @NonNull RecyclerView signUpCountriesRecycler, @NonNull EditText signUpCountriesSearchEt) {
        this.signUpCountriesClearIv = signUpCountriesClearIv;
        this.signUpCountriesRecycler = signUpCountriesRecycler;
        this.signUpCountriesSearchEt = signUpCountriesSearchEt;
    }
}
