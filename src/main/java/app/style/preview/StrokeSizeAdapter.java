/*
 * Builds the stroke-size buttons for a tool grid, one per tool definition in items, which must be
 * assigned before the grid asks for a count or a view. Each button shows the tool's dot and adds
 * an inset selection indicator over it when selected or pressed.
 */
package app.style.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.AdaptableGrid;

import java.util.List;

import app.brush.config.ToolSet;

public final class StrokeSizeAdapter extends AdaptableGrid.ItemViewAdapter {
    public List<ToolSet.ToolDefinition> items;
    public LayoutInflater inflater;

    public StrokeSizeAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getItemView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on each call, and convertView is not reused.
        ImageView strokeSizeItem = (ImageView) inflater.inflate(R.layout.tools_menu_stroke_size_item, parent, false);

        ToolSet.ToolDefinition tool = items.get(position);

        Context context = parent.getContext();
        int dotResId = tool.resId;
        Resources res = context.getResources();
        int inset = res.getDimensionPixelOffset(R.dimen.toolbar_stroke_size_icon_inset);

        // The same dot drawable instance serves both the layered states and the plain state.
        Drawable dotDrawable = res.getDrawable(dotResId);
        InsetDrawable insetDrawable = new InsetDrawable(res.getDrawable(R.drawable.btn_tool_size_selected_indicator), inset);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{dotDrawable, insetDrawable});

        // Selected and pressed states show the indicator on top of the dot
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, layers);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, layers);
        // The first matching state wins, so the empty catch-all state set must come last.
        stateDrawable.addState(new int[0], dotDrawable);

        strokeSizeItem.setImageDrawable(stateDrawable);

        // The tag carries the tool's index, while getItemId reports its toolId.
        strokeSizeItem.setTag(R.id.tool_def_tag, Integer.valueOf(tool.index));

        strokeSizeItem.setRotation(0);

        return strokeSizeItem;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return items.get(position).toolId;
    }
}
