/*
 * Decides at construction which promotion dialogs are due, recording each as a bit in shownFlags.
 * For each dialog it reads a stored counter through TooltipUtils.readCount, passing a resource
 * integer as the third argument, and sets the bit when that counter is zero. The bits are 8 for
 * the shortcut dialog (API 25 and above only), 1 for rating and 4 for the promotion view. Survey
 * bit 2 also requires its display counter to be above zero.
 */
package app.ui2

import android.os.Build
import tooltip.TooltipUtils
import com.renreria.bamboopapertab.R
import observable.FlagUtils
import settings.PreferenceSettings

class PromotionDialogScheduler(val preferences: PreferenceSettings)
{
    /**
     * Preference keys for the stored counters, each read once during init.
     */
    private val SHORTCUT_COUNT_KEY = "shortcut_count_key"

    private val COUNT_KEY = "count_key"

    private val NEW_SURVEY_COUNT_KEY = "new_survey_count_key"

    private val NEW_SURVEY_DISPLAY_COUNT_KEY = "new_survey_display_count_key"

    private val PROMO_VIEW_COUNT_KEY = "promo_view_count_key"

    var shownFlags: Int = 0

    var dummy: Boolean = false

    init {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            val shortcutDialogCount = preferences.context.resources
                    .getInteger(R.integer.shortcut_dialog_count)
            val shortcutCount = TooltipUtils
                    .readCount(preferences.prefs(), SHORTCUT_COUNT_KEY, shortcutDialogCount)
            if(shortcutCount == 0)
            {
                showDialog(8, true)
            }
        }

        val ratingDialogCount = preferences.context.resources.getInteger(R.integer.rating_dialog_count)
        val ratingCount = TooltipUtils
                .readCount(preferences.prefs(), COUNT_KEY, ratingDialogCount)
        if(ratingCount == 0)
        {
            showDialog(1, true)
        }

        val newSurveyDialogCount = preferences.context.resources.getInteger(R.integer.user_new_survey_dialog_count)
        val newSurveyCount = TooltipUtils
                .readCount(preferences.prefs(), NEW_SURVEY_COUNT_KEY, newSurveyDialogCount)
        if(newSurveyCount == 0)
        {
            val newSurveyDisplayCount = preferences.context.resources.getInteger(R.integer.user_new_survey_dialog_display_count)
            val newSurveyDispCount = TooltipUtils
                    .readCount(preferences.prefs(), NEW_SURVEY_DISPLAY_COUNT_KEY, newSurveyDisplayCount)
            if(newSurveyDispCount > 0)
            {
                showDialog(2, true)
            }
        }

        val sparkPromotionDialogViewCount = preferences.context.resources.getInteger(R.integer.spark_promotion_view_count)
        val promotionViewCount = TooltipUtils
                .readCount(preferences.prefs(), PROMO_VIEW_COUNT_KEY, sparkPromotionDialogViewCount)
        if(promotionViewCount == 0)
        {
            showDialog(4, true)
        }
    }

    /**
     * Each constructor call passes a single-bit index (1, 2, 4 or 8) with true, and the result of
     * FlagUtils.mergeFlags replaces shownFlags.
     */
    fun showDialog(index: Int, value: Boolean)
    {
        shownFlags = FlagUtils.mergeFlags(shownFlags, index, value)
    }

}
