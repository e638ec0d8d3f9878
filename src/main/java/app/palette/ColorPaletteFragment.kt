/*
 * Shows a paged grid of palette colors and reports the user's actions to a PaletteListener, which
 * is resolved in onAttach from the parent fragment or, failing that, from the context.
 * onViewCreated must receive arguments holding the color array and the selected color. From them
 * it builds a ColorPageAdapter whose layout and magnification come from theme attributes, with
 * resource values as fallbacks. The fragment and the adapter share the paletteColors array and a
 * PageSelectionHelper. Taps, long presses and page changes flow back through adapter callbacks and
 * PagePickerCallback to the listener.
 */
package app.palette

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.widget.ViewPager2Scrollbar
import app.obvilor.ObviLorListener
import app.pageutil.SelectedIndex
import v2.FrameTimer
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * [ColorPaletteFragment] is a fragment that shows a list of colors.
 * Activities that contain this fragment must implement the
 * [ColorPaletteFragment.PaletteListener] interface
 * to handle interaction events.
 *
 */
class ColorPaletteFragment : Fragment() {

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface PaletteListener : ObviLorListener {
        fun onPageChanged(index: Int)

        fun onSlotEmptyChanged(indexDeselected: Int, empty: Boolean)

        fun onColorAssigned(index: Int, color: HsvColor)

        fun onSelectionCleared()
    }

    /**
     * Set in onAttach and cleared in onDetach, so every call goes through ?. and does nothing
     * while detached.
     */
    internal var listener: PaletteListener? = null

    /**
     * Seeded from the arguments, replaced whenever a filled slot is selected, and written into a
     * slot on long press.
     */
    private lateinit var selectedColor: HsvColor

    /**
     * Null entries are empty slots; indexes match adapter positions, so the handlers below index
     * it directly.
     */
    private lateinit var paletteColors: Array<HsvColor?>

    private lateinit var pagerAdapter: ColorPageAdapter

    /**
     * Created in onViewCreated and registered as a global focus listener on the pager's view tree.
     */
    var focusListener : FocusPageListener? = null

    /**
     * Carries the selected slot index shared with the adapter through setSelection;
     * updateSelectedIndex only stores the index.
     */
    private class PageSelectionHelper(pager : ViewPager2?) : SelectedIndex() {

        private var pagerRef = WeakReference<ViewPager2>(pager)

        override fun updateSelectedIndex(index: Int) {
            selectedIndex = index
        }
    }

    private lateinit var selectionHelper: PageSelectionHelper

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_pallete, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes precedence, even if the activity also implements
        // PaletteListener; a mismatch is rethrown with the offending object's name.
        if (parentFragment != null) {
            try {
                listener = parentFragment as PaletteListener
            } catch (e: ClassCastException) {
                throw ClassCastException("${parentFragment} must implement ${PaletteListener::class.java.name}")
            }
        } else {
            try {
                listener = this.context as PaletteListener
            } catch (e: ClassCastException) {
                throw ClassCastException("${this.context} must implement ${PaletteListener::class.java.name}")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getInt yields 0 for a missing key, so without a stored page the first page is
        // shown.
        val currentPage = arguments?.getInt("CURRENT_PAGE_EXTRA") ?: DEFAULT_INDEX
        // getParcelableArray returns Array<Parcelable>, so Arrays.copyOf retypes it into a new
        // Array<HsvColor?>; writes into slots therefore leave the argument bundle untouched.
        paletteColors = (arguments?.getParcelableArray("CUSTOM_COLORS_EXTRA")
                ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")).let {
            Arrays.copyOf(it, it.size, Array<HsvColor?>::class.java)
        }
        selectedColor = arguments?.getParcelable<HsvColor>("SELECTED_COLOR_EXTRA")
                ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
        // getInt gives 0 for a missing key, so -1 results only when there are no arguments at all.
        val selectedPosition = arguments?.getInt("SELECTED_POSITION_EXTRA")
                ?: -1

        val context = view.context

        // These resource values are used only when the theme leaves the matching palette attribute
        // unset.
        val defaultRowsPerGroup = context.resources.getInteger(R.integer.toolbar_color_pager_rows_per_group)
        val defaultColumnsPerGroup = context.resources.getInteger(R.integer.toolbar_color_pager_cols_per_group)
        val defaultHorizontalSpacing = resources.getDimensionPixelSize(R.dimen.palette_horizontal_item_spacing)
        val defaultVerticalSpacing = resources.getDimensionPixelSize(R.dimen.palette_vertical_item_spacing)
        // The numeric indexes address entries of FrameTimer.paletteAttrs; recycle runs after every
        // value is read and before the adapter is built.
        pagerAdapter = context.theme.obtainStyledAttributes(FrameTimer.paletteAttrs).run {
            val rowsPerGroup = getInteger(5, defaultRowsPerGroup)
            val columnsPerGroup = getInteger(3, defaultColumnsPerGroup)
            val horizontalSpacing = getDimensionPixelSize(4, defaultHorizontalSpacing)
            val verticalSpacing = getDimensionPixelSize(6, defaultVerticalSpacing)
            // an unreadable magnification type falls back to no magnification
            val magnificationType = try {
                getInt(2, 0)
            } catch (e: Exception) {
                0
            }
            // Scale and duration matter only for Zoom; their defaults, 1.5 and 120, equal those of
            // Magnification.Zoom.
            val scale = getFloat(1, 1.5f)
            val duration = getInt(0, 120).toLong()
            recycle()
            ColorPageAdapter(paletteColors,
                    rows = rowsPerGroup,
                    columns = columnsPerGroup,
                    verticalSpacing = verticalSpacing,
                    horizontalSpacing = horizontalSpacing,
                    selectionStyle = when (magnificationType) {
                        0 -> Magnification.NoMagnification
                        1 -> Magnification.Zoom(scale, duration)
                        else -> Magnification.NONE
                    }
            )
        }
        // Starting at the argument position, this same helper is later updated by the long-press
        // handler, so the adapter sees that change.
        selectionHelper = PageSelectionHelper(view.findViewById(R.id.colorsMenuPager)).apply {
            selectedIndex = selectedPosition
        }
        pagerAdapter.setSelection(selectionHelper)


        view.findViewById<ViewPager2>(R.id.colorsMenuPager)!!.apply {
            adapter = pagerAdapter
            // Jumps to the saved page without animation.
            setCurrentItem(currentPage, false)
            setPageTransformer(CompositePageTransformer())

            // Remembers the page when the pager leaves the window and reassigns the adapter and
            // page on reattach; savedPage starts at currentPage, and becomes -1 if the detached
            // view is not a ViewPager2.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                private var savedPage: Int = currentPage
                override fun onViewAttachedToWindow(v: View) {
                    (v as? ViewPager2)?.apply {
                        adapter = pagerAdapter
                        setCurrentItem(savedPage, false)
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    savedPage = (v as? ViewPager2)?.currentItem ?: -1
                }
            })
        }

        // Tells the listener whether the chosen slot is empty; a filled slot becomes selectedColor
        // and is passed to onColorChanged, while an empty one leads to onSelectionCleared.
        // Example: selecting slot 3 holding null calls onSlotEmptyChanged(3, true), then
        // onSelectionCleared.
        pagerAdapter.itemSelectedListener = { _, _, currPos ->
            listener?.onSlotEmptyChanged(currPos, paletteColors[currPos] == null)
            paletteColors[currPos]?.let { selectedColor = it }
            paletteColors[currPos]?.let { color ->
                listener?.onColorChanged(color) ?: listener?.onSelectionCleared()
            } ?: listener?.onSelectionCleared()
        }
        // A plain click only clears the selection.
        pagerAdapter.itemClickListener = { _, _ ->
            listener?.onSelectionCleared()
        }
        // A long press stores selectedColor in the pressed slot and marks the slot selected. Old
        // adapter colors are diffed page by page against the updated array, and the adapter then
        // gets a copy so later slot writes don't reach its list before the next diff. Example:
        // with 12 items per page, pos 14 changes only page 1.
        pagerAdapter.itemLongClickListener = { _, pos ->
            paletteColors[pos] = selectedColor
            selectionHelper.selectedIndex = pos
            val newColors = paletteColors
            DiffUtil.calculateDiff(PaletteDiffCallback(pagerAdapter.itemsPerPage, pagerAdapter.colors, newColors)).apply { pagerAdapter.colors = newColors.copyOf(newColors.size) }.dispatchUpdatesTo(pagerAdapter)
            listener?.onSlotEmptyChanged(pos, paletteColors[pos] == null)
            listener?.onColorAssigned(pos, selectedColor)
        }
        // Page changes reach the listener as onPageChanged.
        view.findViewById<ViewPager2>(R.id.colorsMenuPager)!!.registerOnPageChangeCallback(PagePickerCallback(this))
        // The scrollbar is shown and bound only when the theme sets viewPagerScrollbarEnabled to
        // true; otherwise it is hidden.
        if (context.theme.obtainStyledAttributes(intArrayOf(R.attr.viewPagerScrollbarEnabled)).run {
                    getBoolean(0, false)
                    .also { recycle() }
                }) {
            view.findViewById<ViewPager2Scrollbar>(R.id.colorsMenuPagerScrollbar)!!.visibility = View.VISIBLE
            view.findViewById<ViewPager2Scrollbar>(R.id.colorsMenuPagerScrollbar)!!.setViewPager(view.findViewById<ViewPager2>(R.id.colorsMenuPager)!!)
        } else {
            view.findViewById<ViewPager2Scrollbar>(R.id.colorsMenuPagerScrollbar)!!.visibility = View.GONE
        }

        // Held weakly, so focus changes are ignored once the pager has been collected.
        val focusListenerPageRef = WeakReference<ViewPager2>(view.findViewById(R.id.colorsMenuPager))
        focusListener = FocusPageListener(focusListenerPageRef)
        view.findViewById<ViewPager2>(R.id.colorsMenuPager)!!.addOnAttachStateChangeListener(ColorPaletteAttachListener(this))
        view.findViewById<ViewPager2>(R.id.colorsMenuPager)!!.viewTreeObserver?.addOnGlobalFocusChangeListener(focusListener)
    }

    companion object {
        /**
         * The first page.
         */
        internal val DEFAULT_INDEX = 0
    }
}
