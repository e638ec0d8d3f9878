/*
 * Tracks which drawing tool is active. Brushes are indexed by tool id, the style supplies one
 * remembered tool definition per group, and the current definition decides which brush
 * currentBrush returns. loadBrushes gives every holder a new stroke brush, and releaseBrushes
 * disposes and clears them, so brushes have to be loaded again after a release.
 */
package app.ink;

import android.content.Context;
import android.util.SparseArray;

import app.brush.config.ToolBrush;
import app.brush.config.ToolSet.ToolDefinition;
import app.brush.config.ToolSet;

import com.renreria.ink.rasterization.Disposable;
import com.renreria.ink.rasterization.StrokeBrush;

import java.util.ArrayList;

public final class BrushSelection {
	public SparseArray<BrushTool> brushesById = new SparseArray<BrushTool>();
	public SparseArray<ToolBrush> brushHolders; // Lookup brush by id
	/**
	 * Keyed by group index; select overwrites a group's entry with the last non-eraser choice.
	 */
	public SparseArray<ToolDefinition> optionsById;
	public ToolDefinition currentOption, previousOption;
	public final ToolSet style;

	public BrushSelection(ArrayList<BrushTool> brushes, SparseArray<ToolBrush> brushHolders, ToolSet style) {
		this.brushHolders = brushHolders;
		for (BrushTool tool : brushes) {
			this.brushesById.put(tool.id, tool);
		}
		this.style = style;
		this.optionsById = style.getDefaultDefinitions();
		// Both start at the style's default group entry, or at null if that index has no entry.
		this.currentOption = previousOption = optionsById.get(style.defaultGroupIndex);
	}

	public final BrushTool currentBrush() {
		return brushesById.get(currentOption.toolId);
	}

	public final void loadBrushes(Context context) {
		for (int i = 0; i < brushHolders.size(); i++) {
			ToolBrush holder = brushHolders.valueAt(i);
			holder.strokeBrush = holder.spec.createBrush(context);
		}
	}

	public final boolean isDefaultSelected() {
		return currentOption.toolId == style.eraserToolId;
	}

	public final void releaseBrushes() {
		for (int i = 0; i < brushHolders.size(); i++) {
			ToolBrush holder = brushHolders.valueAt(i);
			StrokeBrush b = holder.strokeBrush;
			if (b instanceof Disposable) {
				((Disposable) b).dispose();
			}
			holder.strokeBrush = null;
		}
	}

	/**
	 * Picking the eraser keeps the prior current option as previous. With pencil current, choosing
	 * the eraser gives previous pencil and current eraser; choosing the eraser again makes
	 * previous the eraser.
	 */
	public final void select(ToolDefinition option) {
		if (style.eraserToolId != option.toolId) {
			optionsById.put(option.groupIndex, option);
			previousOption = option;
		} else
			// use current selected tool as previous
			previousOption = currentOption;

		currentOption = option;
	}
}
