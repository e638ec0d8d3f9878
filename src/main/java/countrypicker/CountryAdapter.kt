/*
 * Shows countries in a RecyclerView, one TextView row per country showing its name, and reports
 * taps through onCountrySelected. Each view holder gets one CountryClickListener, tied to that
 * holder and this adapter, which looks up the row's current position in countries when the row is
 * tapped. CountryDiffCallback compares two country lists: rows are the same item when their codes
 * match and have the same contents when the countries are equal.
 */
package countrypicker

import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil
import android.view.ViewGroup
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country

class CountryAdapter(
    val onCountrySelected: (Country) -> Unit
) : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {
    /**
     * Item count, binding and the click listener all index into this list, so it must stay in step
     * with what the RecyclerView was last told.
     */
    val countries: ArrayList<Country> = ArrayList()

    override fun getItemCount(): Int {
        return countries.size
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val country = countries[position]
        holder.nameText.text = country.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): CountryViewHolder {
        // The layout's root is cast straight to TextView, so any other root type throws
        // ClassCastException here.
        val textView = (LayoutInflater.from(parent.context).inflate(
            R.layout.renreria_id_item_country,
            parent,
            false
        ) as TextView)
        // The listener is attached once per holder rather than on each bind, because it reads the
        // position when the tap happens.
        return CountryViewHolder(textView).also { vh ->
            textView.setOnClickListener(CountryClickListener(vh, this))
        }
    }

    class CountryViewHolder(
        val nameText: TextView
    ) : RecyclerView.ViewHolder(nameText)

    class CountryDiffCallback(
        val oldItems: List<Country>,
        val newItems: List<Country>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }

        /**
         * Matching on code means a country renamed under the same code counts as changed, not as
         * removed and re-added.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].code == newItems[newItemPosition].code
        }
    }
}
