/*
 * Shows StyleOption previews as image items in a RecyclerView and tracks one selected position.
 * Each bind decodes the option's resource and builds a StateListDrawable. The selected state shows
 * the full image, ringed by a border when circular. Every other state shows the image cropped to a
 * circle of the normal-state size, also ringed when circular. selectItem finds an option by id and
 * notifies the old and new positions, and the rebind sets isSelected so the drawable switches.
 */
package app.style.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.torvelia.StyleOption
import com.renreria.bamboopapertab.R

class StylePreviewAdapter<T : StyleOption>(
    items: List<T>,
    private val circular: Boolean,
    var listener: SelectionListener<T>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: List<T> = items.subList(0, items.size)
    /**
     * NO_POSITION when nothing is selected; onBindViewHolder compares each position against it.
     */
    @JvmField var selectedPosition: Int = RecyclerView.NO_POSITION

    init {
        // getItemId returns the option id, so ids are expected to differ between items.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.toLong()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Smart-casts to PreviewViewHolder, which onCreateViewHolder always creates; any other
        // holder throws ClassCastException.
        holder as PreviewViewHolder
        val item: T = items[position]
        val resourceId: Int = item.optionResId
        val imageView: ImageView = holder.image
        holder.itemView.context.let { context ->
            val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, resourceId)
            val imageBitmapDrawable: BitmapDrawable = run {
                // A targetWidth of width - 2 makes the ring's diameter width - 2 + 2 × border, so
                // it stops 1 px inside each canvas edge: width 100 and border 3 give a 106 canvas
                // and a circle from 1 to 105.
                if (circular) {
                    context.resources.let { res ->
                        createBorderedBitmap(
                            context = context,
                            source = bitmap,
                            targetWidth = bitmap.width - 2
                        ).let { composed ->
                            BitmapDrawable(res, composed)
                        }
                    }
                } else {
                    BitmapDrawable(context.resources, bitmap)
                }
            }
            // Pixel size of the normal-state dimension, used as the diameter of the circular crop.
            val zoom: Int = run {
                context.resources.getDimensionPixelSize(
                    R.dimen.stl_options_properties_normal_state
                )
            }
            // Shown for pressed and every other unselected state.
            val pressedBitmapDrawable: BitmapDrawable = run {
                if (circular) {
                    createCircleBitmap(
                        context = context,
                        source = bitmap,
                        targetWidth = zoom
                    ).let { maskedBitmap: Bitmap ->
                        context.resources.let { res ->
                            createBorderedBitmap(
                                context = context,
                                source = maskedBitmap,
                                targetWidth = zoom
                            ).let { composed: Bitmap ->
                                BitmapDrawable(res, composed)
                            }
                        }
                    }
                } else {
                    createCircleBitmap(
                        context = context,
                        source = bitmap,
                        targetWidth = zoom
                    ).let { maskedBitmap: Bitmap ->
                        BitmapDrawable(context.resources, maskedBitmap)
                    }
                }
            }
            // StateListDrawable uses the first matching entry, so selected wins over pressed; the
            // empty state set matches anything and must stay last.
            val stateListDrawable: StateListDrawable = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_selected), imageBitmapDrawable)
                addState(intArrayOf(android.R.attr.state_pressed), pressedBitmapDrawable)
                addState(intArrayOf(), pressedBitmapDrawable)
            }
            imageView.setImageDrawable(stateListDrawable)
            // Drives which state entry the drawable shows.
            holder.image.isSelected = selectedPosition == position
        }
        // The listener captures the position as of this bind.
        holder.itemView.setOnClickListener(ItemClickListener(this, item, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = PreviewViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.style_preview_options_item_view, parent, false)
    )

    /**
     * indexOfFirst gives -1 when no id matches, the same value as NO_POSITION. Example: with 2
     * selected and the id at index 5, selectedPosition becomes 5 and both 2 and 5 are refreshed.
     */
    fun selectItem(style: Int) {
        items.indexOfFirst { it.id == style }.let { index: Int ->
            selectedPosition.let { currentIndex ->
                if (currentIndex != index) {
                    selectedPosition = index
                    notifyItemChanged(currentIndex)
                    if (selectedPosition != RecyclerView.NO_POSITION) {
                        notifyItemChanged(selectedPosition)
                    } else {
                        selectedPosition = RecyclerView.NO_POSITION
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns a bitmap larger by the border on every side, with a light_gray circle of
         * diameter targetWidth + 2 × border behind the source, which is drawn offset by the
         * border. The circle shows only where the source is transparent or past its edges.
         */
        @JvmStatic
        fun createBorderedBitmap(context: Context, source: Bitmap, targetWidth: Int): Bitmap {
            val borderThickness = context.resources.getDimensionPixelSize(R.dimen.stl_options_properties_border_width)
            val targetDiameter = targetWidth + 2 * borderThickness
            val bitmap: Bitmap = Bitmap.createBitmap(
                source.width + 2 * borderThickness,
                source.height + 2 * borderThickness,
                Bitmap.Config.ARGB_8888
            )
            val canvas: Canvas = Canvas(bitmap)
            val borderColor: Int = ResourcesCompat.getColor(
                context.resources,
                R.color.light_gray,
                context.theme
            )
            val paint: Paint = Paint().apply {
                this.isAntiAlias = true
                this.color = borderColor
                // A shadow in the same colour softens the circle's edge.
                this.setShadowLayer(1f, 0f, 0f, borderColor)
            }
            canvas.drawCircle(
                bitmap.width * 0.5f,
                bitmap.height * 0.5f,
                0.5f * targetDiameter.toFloat(),
                paint
            )
            paint.apply {
                this.isFilterBitmap = true
            }
            canvas.drawBitmap(source, borderThickness.toFloat(), borderThickness.toFloat(), paint)
            return bitmap
        }

        /**
         * Crops the source to a centered circle of diameter targetWidth on a canvas the same size
         * as the source. SRC_IN keeps source colour only where the app_background circle was
         * drawn, using its alpha. A targetWidth larger than the source is clipped by the canvas
         * edges.
         */
        @JvmStatic
        fun createCircleBitmap(context: Context, source: Bitmap, targetWidth: Int): Bitmap {
            val targetDiameter = targetWidth
            val bitmap: Bitmap = Bitmap.createBitmap(
                source.width,
                source.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas: Canvas = Canvas(bitmap)
            val borderColor: Int = ResourcesCompat.getColor(
                context.resources,
                R.color.app_background,
                context.theme
            )
            val paint: Paint = Paint().apply {
                this.isAntiAlias = true
                this.color = borderColor
                this.setShadowLayer(1f, 0f, 0f, borderColor)
            }
            canvas.drawCircle(
                bitmap.width * 0.5f,
                bitmap.height * 0.5f,
                0.5f * targetDiameter.toFloat(),
                paint
            )
            paint.apply {
                this.isFilterBitmap = true
                this.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            canvas.drawBitmap(source, 0f, 0f, paint)
            return bitmap
        }
    }
}
