/*
 * The tool_definitions XML is parsed into a ToolSet, and the tools file it names is loaded through
 * BrushConfigLoader. Those tools are checked against a map of brush programs keyed by program
 * handle. The checks cover blend modes, which input channel drives which stroke property, the
 * store's tool groups and the eraser being the default tool. A last test inflates the tools menu
 * and gives its size grid an empty adapter.
 */
package app.brush.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import androidx.test.core.app.ApplicationProvider;

import com.renreria.bamboopapertab.R;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.rasterization.BlendMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.ink.BrushTool;
import app.ink.PathConfig;
import app.style.preview.StrokeSizeAdapter;
import com.renreria.bamboopapertab.view.AdaptableGrid;

/** Choosing a tool in the editor: the tool definitions and the toolset file they name. */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsetTest {
    /**
     * The application context is used only to read resources and inflate the layout.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void toolsetFileGivesPenMarkerAndEraserWithTheirDynamics() throws Exception {
        SparseArray<ToolBrush> brushes = new SparseArray<>();
        ToolBrush solid = new ToolBrush(new SolidColorBrushSpec());
        brushes.put(solid.spec.programHandle, solid);

        // parseResource returns a general type, so it is cast to ToolSet to reach toolsFile,
        // groups and definitions.
        ToolSet toolSet = (ToolSet) new ToolSetParser().parseResource(R.xml.tool_definitions, context);
        ArrayList<BrushTool> tools = BrushConfigLoader.loadBrushes(context, toolSet.toolsFile, brushes);

        // The file yields ten tools: the pen first with id 1, and the eraser last at index 9.
        assertEquals(10, tools.size());
        BrushTool pen = tools.get(0);
        assertEquals(1, pen.id);
        assertEquals(BlendMode.BLENDMODE_NORMAL, pen.blendMode);
        assertTrue(pen.brushInfo == solid);
        // Speed drives width through a normalized config, pressure also drives width, and speed
        // has no alpha config, so the lookup returns null.
        PathConfig speedWidth = pen.getPropertyConfig(BrushTool.InputChannel.SPEED, PathBuilder.PropertyName.Width);
        assertTrue(speedWidth instanceof PathConfig.NormalizedPathConfig);
        assertNotNull(pen.getPropertyConfig(BrushTool.InputChannel.PRESSURE, PathBuilder.PropertyName.Width));
        assertNull(pen.getPropertyConfig(BrushTool.InputChannel.SPEED, PathBuilder.PropertyName.Alpha));
        assertEquals(BlendMode.BLENDMODE_ERASE, tools.get(9).blendMode);
    }

    @Test
    public void definitionsGroupThePensAndMarkTheEraser() {
        ToolSet toolSet = (ToolSet) new ToolSetParser().parseResource(R.xml.tool_definitions, context);

        // The groups the store sells, under the store's ids, each with its tool.
        assertEquals(3, toolSet.groups.size());
        // Index 1 of the groups carries the marker group's resource id.
        assertEquals(R.id.tool_group_marker, toolSet.groups.get(1).toolGroupId);
        assertEquals(3, toolSet.groups.get(2).definitions.get(0).toolId);
        assertEquals(100, toolSet.eraserToolId);
        // The default key resolves to the definition with toolId 100, the same value as
        // eraserToolId, so the editor starts with the eraser.
        assertEquals(100, toolSet.definitions.get(toolSet.defaultToolKey).toolId);
    }

    @Test
    public void aToolGroupWithoutSizesGivesAnEmptySizeGrid() {
        // The layout is inflated with a null parent, only to reach the size grid inside it.
        AdaptableGrid grid = android.view.LayoutInflater.from(context).inflate(R.layout.tools_menu_content, null)
                .findViewById(R.id.tools_menu_sizegrid);
        StrokeSizeAdapter sizes = new StrokeSizeAdapter(context);
        // With an empty item list, the grid must create no child views.
        sizes.items = new ArrayList<>();
        grid.setAdapter(sizes);
        assertEquals(0, grid.getChildCount());
    }
}
