/*
 * Holds a first and last name and formats both through a two-argument string resource template.
 */
package app.state

import android.content.Context
import com.renreria.bamboopapertab.R

data class PersonName(val firstName: String, val lastName: String) : DisplayNameProvider {
    override fun resolveName(context: Context) = context.resources.getString(R.string.renreria_user_name_template, firstName, lastName)
}
