/*
 * Turns a tap on a country row into an onCountrySelected call with the country at the holder's
 * current position.
 */
package countrypicker

import android.view.View
import countrypicker.CountryAdapter.CountryViewHolder

class CountryClickListener(
    val holder: CountryViewHolder,
    val adapter: CountryAdapter
) : View.OnClickListener {
    override fun onClick(view: View) {
        val limit = adapter.countries.size
        val position = holder.adapterPosition
        // adapterPosition is -1 while the row is being removed, and the list may have shrunk, so
        // both bounds are checked.
        if (position >= 0 && limit > position) {
            adapter.onCountrySelected(adapter.countries[holder.adapterPosition])
        }
    }
}
