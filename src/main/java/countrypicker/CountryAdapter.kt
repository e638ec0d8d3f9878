package countrypicker

import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.o
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country

class CountryAdapter(
    val onCountrySelected: (Country) -> Unit
) : RecyclerView.e_2<CountryAdapter.CountryViewHolder>() {
    /**
     * This list is mutable. Bound positions and click positions both index into it, so it must
     * change together with notifications.
     */
    val countries: ArrayList<Country> = ArrayList()

    override fun c(): Int {
        return countries.size
    }

    /**
     * The position must be within countries. Only the name is shown.
     */
    override fun g(holder: CountryViewHolder, position: Int) {
        val country = countries[position]
        holder.nameText.text = country.name
    }

    override fun h(type: Int, parent: RecyclerView): CountryViewHolder {
        val textView = (LayoutInflater.from(parent.context).inflate(
            R.layout.renreria_id_item_country,
            parent,
            false
        ) as TextView)
        // The listener keeps the holder, so the position is read at click time and not at bind
        // time.
        return CountryViewHolder(textView).also { vh ->
            textView.setOnClickListener(CountryClickListener(vh, this))
        }
    }

    class CountryViewHolder(
        val nameText: TextView
    ) : RecyclerView.z(nameText)

    class CountryDiffCallback(
        val oldItems: List<Country>,
        val newItems: List<Country>
    ) : o.b_2() {
        override fun d(): Int = oldItems.size

        override fun c(): Int = newItems.size

        override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // This compares whole items, so any changed field counts as different.
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }

        override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Items count as the same entry when their country codes match.
            return oldItems[oldItemPosition].code == newItems[newItemPosition].code
        }
    }
}
