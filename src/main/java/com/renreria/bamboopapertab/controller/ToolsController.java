/*
 * Ties a page's toolbar view to the brush selection of its render surface and to the colour
 * repository. ToolsMessageHandler applies toolbar updates on the main thread, keyed by message
 * code. onSizeChanged takes the surface and its brush selection, restores the tool choices saved
 * in settings and applies the active tool; onStop writes the choices back as packed keys. Toolbar
 * taps switch between the default tool and colour tools, and open the colour picker, tools menu,
 * eraser menu, overflow menu or tooltip through QuickActionManager, or through a bottom sheet on
 * smartphones. Within this class brushSelection and renderSurface are assigned only in
 * onSizeChanged, so the tap and menu paths depend on it having run.
 */
package com.renreria.bamboopapertab.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.billing3.StoreManager;
import app.brush.config.ToolSet;
import app.obvilor.ColorPickerFragment;
import app.obvilor.ObviLorFragment;
import app.device.DeviceUtils;
import app.dialog.DialogUtils;
import app.dialog.DismissListener;
import app.dialog.MenuItem2;
import app.dialog.MenuItemLoader;
import app.dialog.QuickActionManager;
import app.dialog.ShowAtPointAction;
import app.imports.CameraActivityFilter;
import app.imports.CameraActivityTransform;
import app.imports.CameraIntentFactory;
import app.imports.ImageImportHelper;
import app.imports.IntentLabelComparator;
import app.ink.BrushSelection;
import app.render.surface.RenderListener;
import app.render.surface.RenderSurface;
import settings.SyncSettings;
import app.share.ChooserIntents;
import app.sheet.BottomSheetListener;
import app.sheet.ToolsBottomSheet;
import app.source.ImportSource;
import app.storage.PathResolver;
import app.store2.ProductCatalog;
import app.style.preview.StrokeSizeAdapter;
import app.style.preview.ToolGroupAdapter;
import app.toolbar.ToolbarConfig;
import app.ui.colorpicker.BaseColorPickerFragment;
import app.ui2.ActivityHolder;
import app.ui2.BaseActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.persistence.ObviLorRepository;
import com.renreria.bamboopapertab.view.AdaptableGrid;
import com.renreria.bamboopapertab.view.ToolsView;
import com.renreria.uicomponents.colors.model.ObviLorModel;
import com.renreria.uicomponents.colors.model.HsvColor;
import com.renreria.uicomponents.colors.picker.ColorMixtureView;

import app.util.ItemList;

import product.Product;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Manages brush/tool related events and the toolbar UI of a page.
 */
public class ToolsController implements AdaptableGrid.ItemSelectedListener, View.OnTouchListener, RenderListener, DefaultLifecycleObserver, ObviLorRepository.ColorChangeListener, CreationModeController.ToolListener {

    /**
     * Runs on the looper it is given and holds the controller only weakly, so messages that arrive
     * after the controller is collected are dropped.
     */
    public static final class ToolsMessageHandler extends Handler {
        public final WeakReference<ToolsController> controllerRef;

        public ToolsMessageHandler(Looper looper, ToolsController controller) {
            super(looper);
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public final void handleMessage(Message msg) {
            ToolsController instance = controllerRef.get();
            if (instance == null) {
                return;
            }

            // Codes: 1 sets the colour indicator, 2 sets button selection, 3 toggles import and
            // animations, 4 shows the toolbar, 5 shows an alert with the String in obj, 6 sets
            // undo and redo, and 7 selects a tool and then switches the buttons to colour mode.
            switch (msg.what) {
                case 1: {
                    instance.toolsView.setColorIndicator(msg.arg1);
                    break;
                }
                case 2: {
                    ToolsView toolsView = instance.toolsView;
                    // When arg1 is 1, the eraser button is selected and the colours and tools
                    // buttons are deselected; any other value does the reverse.
                    boolean eraserSelected = msg.arg1 == 1;
                    toolsView.colorsButton.setSelected(!eraserSelected);
                    toolsView.toolsButton.setSelected(!eraserSelected);
                    toolsView.eraserButton.setSelected(eraserSelected);
                    break;
                }
                case 3: {
                    ToolsView toolsView = instance.toolsView;
                    boolean enabled = msg.arg1 == 1;
                    View importButton = toolsView.importButton;
                    if (importButton != null) {
                        importButton.setEnabled(enabled);
                    }
                    // showPopup reads this flag later to enable or disable the image-import entry
                    // of the overflow menu.
                    toolsView.animationsEnabled = enabled;
                    break;
                }
                case 4: {
                    instance.toolsView.setVisibility(View.VISIBLE);
                    break;
                }
                case 5: {
                    DialogUtils.showAlertWithOk(instance.getViewContext(), null, (String) msg.obj, null, null);
                    break;
                }
                case 6: {
                    // -1 leaves the corresponding button unchanged
                    if (msg.arg1 > -1) {
                        instance.toolsView.undoButton.setEnabled(msg.arg1 == 1);
                    }
                    if (msg.arg2 > -1) {
                        instance.toolsView.redoButton.setEnabled(msg.arg2 == 1);
                    }
                    break;
                }

                case 7: {
                    instance.postSelectTool(msg.arg1);
                    // The code-2 message is queued after the code-1 message from postSelectTool.
                    // Its arg1 of 0 selects the colour and tools buttons and deselects the eraser.
                    instance.messageHandler.sendMessage(instance.messageHandler.obtainMessage(2, DEFAULT_ARG, DEFAULT_ARG));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Sets changed once its adapter reports new data; nothing in this class resets the flag.
     */
    public static final class DataChangeObserver extends DataSetObserver {
        public boolean changed;

        @Override
        public final void onChanged() {
            changed = true;
        }
    }

    /**
     * Used as arg1 of code 2, where 0 means the eraser is not selected.
     */
    private static final int DEFAULT_ARG = 0;

    public final ToolsView toolsView;
    public final ActivityHolder activity;
    public final SyncSettings settings;
    public final QuickActionManager quickActions;
    public final ToolsMessageHandler messageHandler;
    /**
     * Taken from the surface's render target in onSizeChanged.
     */
    public BrushSelection brushSelection;

    public StrokeSizeAdapter sizeAdapter;
    public ToolGroupAdapter toolGroupAdapter;
    public DataChangeObserver sizeObserver;
    /**
     * Holds the level last passed to showPopup, or 1 after showColorPopup.
     */
    public int popupType;
    /**
     * Set to null by showPopup, and to the matrix-mapped point by showColorPopup.
     */
    public Point popupAnchor;
    public RenderSurface<?> renderSurface;

    public boolean visible;

    public StoreManager storeManager;
    public boolean dirty;
    // Set while the store opened from the tools menu is in front; cleared when the page resumes.
    public boolean purchaseInProgress;
    public ToolbarConfig.Orientation orientation;

    /**
     * Transforms the anchor of showColorPopup before it is stored in popupAnchor.
     */
    public Matrix matrix = new Matrix();
    public Matrix inverseMatrix = new Matrix();

    /**
     * Disposed in onRelease.
     */
    public io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    public ObviLorRepository obviLorRepository;
    public PathResolver pathResolver;
    public ColorPickerFragment colorPickerFragment;

    public BottomSheetListener listener;

    @Override
    public final void onPaused() {

    }

    @Override
    public final void onStrokeStarted() {

    }

    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    public ToolsController(ToolsView toolsView, ActivityHolder activity, ObviLorRepository obviLorRepository, BottomSheetListener listener) {
        this.toolsView = toolsView;
        this.activity = activity;
        // Both objects are fetched by name through getSystemService on the view's context, and the
        // casts depend on that context returning these types.
        this.settings = (SyncSettings) toolsView.getContext().getSystemService("IPrefsManager");
        this.pathResolver = (PathResolver) toolsView.getContext().getSystemService("pathResolver");
        // Uses the main looper, so toolbar updates posted from any thread run on the UI thread.
        this.messageHandler = new ToolsMessageHandler(Looper.getMainLooper(), this);
        this.obviLorRepository = obviLorRepository;
        this.listener = listener;
        // Lets onTouch consume presses on the toolbar.
        toolsView.setOnTouchListener(this);
        this.quickActions = new QuickActionManager(getViewContext());
        String[] actionLabels = toolsView.getResources().getStringArray(R.array.tools_in_creation_mode_actions_items);
        String[] actionTooltips = toolsView.getResources().getStringArray(R.array.tools_in_creation_mode_labels_items);

        Context context = getViewContext();

        storeManager = StoreManager.Companion.getInstance(context);

        // Only non-smartphone layouts keep a colour picker fragment. Smartphones use
        // showObviLorDialog instead, and prepareColorView relies on this fragment existing.
        if (!toolsView.getResources().getBoolean(R.bool.is_smartphone)) {

            // Takes a snapshot of the repository state at construction; later colour changes are
            // not part of this model.
            ObviLorModel model = new ObviLorModel(obviLorRepository.getCurrentColor(), (List) obviLorRepository.getPaletteColors(), (List) obviLorRepository.getToolPalette(), obviLorRepository.getPalettePage(), obviLorRepository.getPaletteSelection(), obviLorRepository.getLastClickedItemInPalette(), obviLorRepository.getCurrentToolState(), obviLorRepository.getLastPickerMode());

            ColorPickerFragment fragment = new ColorPickerFragment();
            Bundle args = new Bundle();
            args.putParcelable("EXTRA_TOOLS_MODEL", model);
            args.putInt("EXTRA_THEME", R.style.ObviLorDialog);
            fragment.setArguments(args);
            colorPickerFragment = fragment;
            // The fragment is added without a container, so it is only attached to the activity;
            // prepareColorView later moves its view into a popup.
            FragmentManager fragmentManager = ((FragmentActivity) getViewContext()).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(colorPickerFragment, null);
            transaction.commit();
        }
    }

    public final void dismissPopup() {
        if (quickActions.hasDialogs()) {
            quickActions.dismissAll();
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        BrushSelection selection = brushSelection;
        if (selection != null) {
            SyncSettings settings = this.settings;
            ToolSet toolSet = selection.style;
            // Sorting first makes overrideKeys follow the sorted group order. The sort changes the
            // shared groups list in place.
            Collections.sort(toolSet.groups, ToolSet.groupComparator);
            ArrayList<ToolSet.ToolGroup> groups = toolSet.groups;
            // each key packs the size index above the group index
            int[] overrideKeys = new int[groups.size()];
            Iterator<ToolSet.ToolGroup> iterator = groups.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                ToolSet.ToolGroup group = iterator.next();
                ToolSet.ToolDefinition definition = selection.optionsById.get(group.index);
                // Each key is the size index shifted left 8 bits, OR the group index. For example,
                // index 2 and group 3 give 512 | 3 = 515, and onSizeChanged reads the group back
                // as 515 & 0xFF = 3. This only round-trips when the group index is below 256.
                overrideKeys[index] = definition.index << 8 | definition.groupIndex;
                index++;
            }
            // The saved selected key comes from previousOption, not from currentOption.
            ToolSet.ToolDefinition current = brushSelection.previousOption;
            settings.setToolSelection(current.index << 8 | current.groupIndex, overrideKeys);
        }
        // Undoes the registration made in onResumed.
        obviLorRepository.setListener(null);
    }

    public final void enableView() {
        toolsView.setEnabled(true);
    }

    public final View prepareColorView() {
        BaseColorPickerFragment pickerFragment;
        // A view can have only one parent, so it is detached from its previous popup before it is
        // returned for a new one. If the fragment has no view yet, null is returned.
        View view = colorPickerFragment.getView();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // When the top fragment is a picker, its mixture's starting colour is reset to a copy of
        // the current mix, so the popup reopens from the last mixed colour.
        Fragment removeView = colorPickerFragment.controller.getTopFragment();
        if ((removeView instanceof BaseColorPickerFragment)) {
            pickerFragment = (BaseColorPickerFragment) removeView;
            ColorMixtureView view2 = pickerFragment.colorMixtureView;
            view2.setInitialColor(HsvColor.copy(view2.getMixedColor()));
        }
        return view;
    }

    public final Context getViewContext() {
        return toolsView.getContext();
    }

    @Override
    public final void onRelease() {
        disposables.dispose();
    }

    /**
     * The adapter is created once. Its items are the definitions of the group of currentOption at
     * that moment, and later calls return the same adapter unchanged. The observer is registered
     * after the first notify, so filling the adapter does not set changed.
     */
    public final StrokeSizeAdapter getSizeAdapter() {
        if (sizeAdapter == null) {
            sizeObserver = new DataChangeObserver();
            sizeAdapter = new StrokeSizeAdapter(getViewContext());

            BrushSelection selection = brushSelection;
            ToolSet.ToolGroup toolGroup = selection.style.groups.get(selection.currentOption.groupIndex);
            sizeAdapter.items = toolGroup.definitions;
            sizeAdapter.notifyDataSetChanged();
            sizeAdapter.registerDataSetObserver(sizeObserver);
        }
        return sizeAdapter;
    }

    @Override
    public final <T> void onFrameDrawn(RenderSurface<T> surface, int width, int height) {
    }

    @Override
    public final <T> void onSizeChanged(RenderSurface<T> surface, int width, int height) {
        // Both fields must be set here before applyActiveTool, which reads them.
        this.renderSurface = surface;
        this.brushSelection = surface.getRenderTarget();

        // A negative saved key skips the restore and keeps the surface's own selection.
        int toolKey = this.settings.getSelectedToolKey();
        int[] toolOverrideKeys = this.settings.getToolDefinitionKeys();


        if (toolKey >= 0) {
            BrushSelection brushSelection = this.brushSelection;
            // Definitions are looked up by the same packed key that onStop writes.
            ToolSet.ToolDefinition _toolDef = brushSelection.style.definitions.get(toolKey);

            if (_toolDef != null) {
                brushSelection.select(_toolDef);
            }

            // optionsById is reset to the defaults, and each saved key then replaces the entry for
            // its group. Keys with no matching definition are ignored.
            brushSelection.optionsById = brushSelection.style.getDefaultDefinitions();

            int length = toolOverrideKeys.length;
            for (int i = 0; i < length; ++i) {
                int key = toolOverrideKeys[i];

                int groupIdx = key & 0xFF;

                ToolSet.ToolDefinition toolDef = brushSelection.style.definitions.get(key);
                if (toolDef != null) {
                    brushSelection.optionsById.put(groupIdx, toolDef);
                }
            }
        }

        applyActiveTool();

        // When the default tool is active, the indicator gets 0 and code 2 with arg1 1 marks the
        // eraser. Otherwise the surface layer takes the current colour and code 7 posts that
        // colour.
        if (brushSelection.isDefaultSelected()) {
            postSelectTool(0);
            messageHandler.sendMessage(messageHandler.obtainMessage(2, 1, DEFAULT_ARG));
        } else {
            renderSurface.setLayer(obviLorRepository.getCurrentColor().toColor());
            Message msg = messageHandler.obtainMessage(7);
            msg.arg1 = obviLorRepository.getCurrentColor().toColor();
            messageHandler.sendMessage(msg);
        }
    }


    @Override
    public final void onStrokeFinished() {

    }

    public final ViewGroup createToolsMenu() {
        BrushSelection selection = brushSelection;
        // Starts from previousOption, the tool last used before the current selection.
        ToolSet.ToolDefinition toolDefinition = selection.previousOption;
        ToolSet toolSet = selection.style;
        Collections.sort(toolSet.groups, ToolSet.groupComparator);
        ToolSet.ToolGroup group = toolSet.groups.get(toolDefinition.groupIndex);
        // tools of a product that is not owned yet fall back to the default group
        if (storeManager.productCatalog.isPurchasable(group.toolGroupId)) {
            toolDefinition = selection.optionsById.get(selection.style.defaultGroupIndex);
        }
        // The selection is updated before the grids are built, so they show the chosen tool.
        brushSelection.select(toolDefinition);
        AdaptableGrid toolsGrid;
        ToolsView toolsView = this.toolsView;
        // Created once over the same groups list, which the line above has just sorted in place.
        if (toolGroupAdapter == null) {
            Context viewContext = getViewContext();
            ProductCatalog productCatalog = this.storeManager.productCatalog;
            ToolSet sortedSet = this.brushSelection.style;
            Collections.sort(sortedSet.groups, ToolSet.groupComparator);
            this.toolGroupAdapter = new ToolGroupAdapter(viewContext, productCatalog, sortedSet.groups);
        }

        ToolGroupAdapter toolAdapter = this.toolGroupAdapter;
        StrokeSizeAdapter sizeAdapter2 = getSizeAdapter();
        ViewGroup root = (ViewGroup) ((LayoutInflater) toolsView.getContext().getSystemService("layout_inflater")).inflate(R.layout.tools_menu_content, null, false);

        AdaptableGrid toolsGrid2 = (AdaptableGrid) root.findViewById(R.id.tools_menu_toolgrid);
        toolsGrid2.setAdapter(toolAdapter);
        toolsGrid2.setOnItemSelectedListener(this);
        AdaptableGrid sizeGrid = (AdaptableGrid) root.findViewById(R.id.tools_menu_sizegrid);
        sizeGrid.setAdapter(sizeAdapter2);
        sizeGrid.setOnItemSelectedListener(this);
        // Grid positions are taken directly from groupIndex and index, so both must equal the item
        // positions in their adapters.
        int toolId = toolDefinition.groupIndex;
        int sizeId = toolDefinition.index;
        toolsGrid = (AdaptableGrid) root.findViewById(R.id.tools_menu_toolgrid);
        toolsGrid.selectItemAt(toolId);
        sizeGrid = (AdaptableGrid) root.findViewById(R.id.tools_menu_sizegrid);
        sizeGrid.selectItemAt(sizeId);
        return root;
    }

    @Override
    public final void onPageChanged() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent m) {

        int id = v.getId();
        boolean handled = false;

        // Only ACTION_DOWN on the toolbar container is consumed, and only when it falls inside the
        // toolbar outside fullscreen mode; every other event passes through.
        if (id == R.id.page_toolbar_container && m.getAction() == MotionEvent.ACTION_DOWN) {
            boolean insideToolbar = toolsView.isTouchInToolbar(m.getX(), m.getY());
            if (!toolsView.fullscreenMode && insideToolbar) {
                handled = true;
            }
        }

        return handled;
    }

    public final void onToolbarTap(View v) {
        // Tapping the already-selected default-tool button opens the eraser menu (level 3). Any
        // other tap switches to the toolset's default tool, shown as the eraser, with indicator 0.
        if (v != null && v.isSelected()) {
            showPopup(3, v);
        } else {
            ToolsView toolsView = this.toolsView;
            {
                toolsView.colorsButton.setSelected(false);
                toolsView.toolsButton.setSelected(false);
                toolsView.eraserButton.setSelected(true);
                postSelectTool(0);
            }

            BrushSelection selection = brushSelection;
            ToolSet toolSet = selection.style;
            selection.select(toolSet.definitions.get(toolSet.defaultToolKey));
            applyActiveTool();
        }
    }

    public final void onColorsTap(View v) {
        // Read before the selection changes. When the default tool was active, the tap returns to
        // previousOption instead of opening a popup.
        boolean selectColor = brushSelection.isDefaultSelected();

        ToolsView toolsView = this.toolsView;
        {
            toolsView.colorsButton.setSelected(true);
            toolsView.toolsButton.setSelected(true);
            toolsView.eraserButton.setSelected(false);

            postSelectTool(obviLorRepository.getCurrentColor().toColor());
        }

        if (!selectColor && v != null) {
            onToolbarClick(v);
        } else {
            brushSelection.select(brushSelection.previousOption);
            applyActiveTool();
        }

    }

    public final void onToolbarClick(View v) {

        int id = v.getId();
        if (id == R.id.toolbar_color_option) {
            // Smartphones get the full-screen dialog; other layouts reuse the retained picker
            // fragment in a popup.
            if (getViewContext().getResources().getBoolean(R.bool.is_smartphone)) {
                showObviLorDialog();
            } else {
                showPopup(1, v);
            }
        } else if (id == R.id.toolbar_tool_option) {
            showPopup(2, v);
        }
    }

    public final void showObviLorDialog() {
        // The current system UI visibility flags are passed to the dialog through its arguments;
        // the value is 0 when no window or decor view is found.
        Window window = QuickActionManager.Companion.findWindow(getViewContext());
        int visibilityFlags = 0;
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                visibilityFlags = decorView.getSystemUiVisibility();
            }
        }
        ObviLorRepository repository = this.obviLorRepository;
        ObviLorModel model = new ObviLorModel(repository.getCurrentColor(), (List) repository.getPaletteColors(), (List) repository.getToolPalette(), repository.getPalettePage(), repository.getPaletteSelection(), repository.getLastClickedItemInPalette(), repository.getCurrentToolState(), repository.getLastPickerMode());
        ObviLorFragment dialog = new ObviLorFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_TOOLS_MODEL", model);
        args.putInt("EXTRA_VISIBILITY_FLAGS", visibilityFlags);
        dialog.setArguments(args);
        // Style 1 is DialogFragment.STYLE_NO_TITLE.
        dialog.setStyle(1, R.style.ObviLorDialog);
        FragmentActivity hostActivity = DialogUtils.unwrapFragmentActivity(getViewContext());
        // The dialog is not shown when no host activity is found or the activity is finishing.
        if (hostActivity != null && !hostActivity.isFinishing()) {
            dialog.show(hostActivity.getSupportFragmentManager(), "ObviLorTag");
        }
    }

    public final File startImageImport() throws IOException {
        ImageImportHelper importHelper = new ImageImportHelper(pathResolver);
        File file = importHelper.createImageFile(getViewContext());
        boolean cameraAllowed = !ImageImportHelper.isCameraBlocked(getViewContext());
        Context context = getViewContext();
        String title = getViewContext().getResources().getString(R.string.intent_chooser_import_image_dialog_title);
        // camera apps are offered next to the image pickers
        List cameraIntents;
        // Camera entries are offered only when source 3 is enabled, the camera is not blocked, the
        // device has a rear or front camera, and some activity handles IMAGE_CAPTURE. Each such
        // activity is mapped, filtered and turned into an intent that writes to outputFile.
        if (ImportSource.isEnabled(3) && cameraAllowed) {
            File outputFile = file == null ? importHelper.createImageFile(context) : file;
            file = outputFile;
            PackageManager packageManager = context.getPackageManager();
            if (!packageManager.hasSystemFeature("android.hardware.camera")
                    && !packageManager.hasSystemFeature("android.hardware.camera.front")) {
                cameraIntents = java.util.Collections.emptyList();
            } else {
                List<ResolveInfo> cameraActivities = context.getPackageManager()
                        .queryIntentActivities(new Intent("android.media.action.IMAGE_CAPTURE"), PackageManager.MATCH_DEFAULT_ONLY);
                if (cameraActivities.isEmpty()) {
                    cameraIntents = java.util.Collections.emptyList();
                } else {
                    kotlin.sequences.Sequence activitySequence = kotlin.collections.CollectionsKt.asSequence(cameraActivities);
                    CameraActivityTransform transform = new CameraActivityTransform(context);
                    cameraIntents = kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.map(kotlin.sequences.SequencesKt.filter(kotlin.sequences.SequencesKt.map(activitySequence, transform), CameraActivityFilter.INSTANCE),
                            new CameraIntentFactory(importHelper, context, outputFile, packageManager)));
                }
            }
        } else {
            cameraIntents = java.util.Collections.emptyList();
        }
        int cameraSource;
        if (!cameraIntents.isEmpty()) {
            cameraSource = 3;
        } else {
            cameraSource = 0;
        }
        Intent intent;
        // On API 29 and newer the camera intents are passed in their resolved order; on older
        // versions they are sorted by label when there are two or more.
        if (Build.VERSION.SDK_INT >= 29) {
            intent = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), title).putExtra(Intent.EXTRA_INITIAL_INTENTS, (Intent[]) cameraIntents.toArray(new Intent[0]));
        } else {
            ArrayList pickIntents = new ArrayList();
            pickIntents.addAll(cameraIntents);
            if (pickIntents.size() > 1) {
                Collections.sort(pickIntents, new IntentLabelComparator<>());
            }
            intent = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), title).putExtra(Intent.EXTRA_INITIAL_INTENTS, (Intent[]) pickIntents.toArray(new Intent[0]));
        }
        ((BaseActivity) activity).startActivityForResult(intent, 1000);
        // The caller keeps this file to read the captured image when the result arrives. It is the
        // same file handed to the camera intents.
        return file;
    }

    public final void showToast(String message) {
        Toast.makeText(getViewContext(), message, Toast.LENGTH_SHORT).show();
    }

    public final void showColorPopup(int level, Point anchor) {


        // Only level 1, the colours popup, can be placed at a point; other levels just log a
        // warning.
        if (level == 1) {

            int anchorX = anchor.x;
            int anchorY = anchor.y;

            int orientation = this.toolsView.getResources().getConfiguration().orientation;

            View view = this.prepareColorView();
            QuickActionManager quickActions = this.quickActions;

            quickActions.showDialog(0, view, R.style.QuickActionPopup_Toolbar_Colors_Floating, new ShowAtPointAction(anchorX, anchorY));

            this.popupType = 1;

            float[] pt = new float[2];
            pt[0] = anchor.x;
            pt[1] = anchor.y;

            // The anchor is mapped through matrix and rounded, and the result is what popupAnchor
            // keeps.
            this.matrix.mapPoints(pt);

            this.popupAnchor = new Point(Math.round(pt[0]), Math.round(pt[1]));
            // Records the configuration orientation at the time the popup was shown; showPopup
            // does the same.
            toolsView.setTag(R.id.tag_orientation, orientation);
        } else {
            Log.w("ToolsController", "Only colors popup can be displayed at position");
        }
    }

    public final void showPopup(int level, View anchor) {
        View view = null;

        if (level == 0) {
            throw null;
        } else {
            // Levels map one below their case: 1 colours, 2 tools menu, 3 eraser menu, 4 overflow
            // menu, 5 tooltip.
            switch (level - 1) {
                case 0: {
                    view = this.prepareColorView();
                    this.quickActions.showAnchored(0, R.style.QuickActionPopup_Toolbar_Colors, view, anchor);
                    break;
                }

                case 1: {
                    if (getViewContext().getResources().getBoolean(R.bool.is_smartphone)) {
                        QuickActionManager quickActions = this.quickActions;
                        {
                            view = createToolsMenu();
                            BottomSheetListener listener = this.listener;

                            Window mWindow = QuickActionManager.Companion.findWindow(view.getContext());
                            int visibilityFlags = 0;
                            if (mWindow != null) {
                                View decorView = mWindow.getDecorView();
                                if (decorView != null) {
                                    visibilityFlags = decorView.getSystemUiVisibility();
                                }

                            }

                            Context context = view.getContext();
                            ToolsBottomSheet bottomsheet = new ToolsBottomSheet(context, R.style.BottomSheetLightBackground, visibilityFlags);
                            bottomsheet.setContentView(view);
                            bottomsheet.listener = listener;
                            bottomsheet.setOnDismissListener(new DismissListener(quickActions));
                            // not focusable while shown, so showing it keeps the current system UI flags
                            Window window1 = bottomsheet.getWindow();
                            if (window1 != null) {
                                window1.setFlags(8, 8);
                            }
                            bottomsheet.show();
                            QuickActionManager.Companion.copySystemUiFlags(bottomsheet, quickActions.getContextRef().get());
                            Window window2 = bottomsheet.getWindow();
                            if (window2 != null) {
                                // Flag 8 is FLAG_NOT_FOCUSABLE. It is cleared after show, so the
                                // sheet can take focus from then on.
                                window2.clearFlags(8);
                            }
                            // Registering the sheet under key 1 lets dismissPopup close it along
                            // with the other dialogs.
                            quickActions.dialogs.put(1, bottomsheet);
                        }
                    } else {
                        view = this.createToolsMenu();
                        this.quickActions.showAnchored(1, R.style.QuickActionPopup_Toolbar, view, anchor);
                    }
                    break;
                }

                case 2: {
                    ItemList menu = MenuItemLoader.loadMenuItems(R.array.context_menu_eraser, getViewContext());
                    this.quickActions.showAtView(2, anchor, menu, R.style.QuickActionMenu_Eraser, false);
                    break;
                }
                case 3: {
                    ItemList menu;
                    menu = MenuItemLoader.loadMenuItems(R.array.creation_toolbar_overflow_menu, getViewContext());
                    // The import entry follows animationsEnabled, which message code 3 sets.
                    int iidx = indexOfItem(menu, R.id.toolbar_image_import);
                    ((MenuItem2) ((List) menu.list).get(iidx)).enabled = toolsView.animationsEnabled;
                    this.quickActions.showAtView(3, anchor, menu, R.style.QuickActionMenu, false);
                    break;
                }

                case 4: {
                    QuickActionManager quickActions = this.quickActions;

                    quickActions.showAnchored(4, R.style.QuickActionPopup_Toolbar, toolsView.getObviLorTooltip(), anchor);
                    break;
                }

                default:
                    break;
            }

            // These popups are anchored to views, so no point anchor is kept.
            this.popupType = level;
            this.popupAnchor = null;
            toolsView.setTag(R.id.tag_orientation, toolsView.getResources().getConfiguration().orientation);
        }
    }

    @Override
    public final void onResumed() {
        enableView();
        purchaseInProgress = false;

        // A billing state code other than 2 triggers a refresh.
        if (storeManager.getBillingStateCode() != 2) {
            storeManager.refreshState();
        }

        obviLorRepository.setListener(this);
    }

    public final void postSelectTool(int idx) {
        // Message.obtain with the handler sets it as the target. Code 1 carries the colour, or 0
        // for the default tool.
        Message msg = Message.obtain(messageHandler);
        msg.what = 1;
        msg.arg1 = idx;
        messageHandler.sendMessage(msg);
    }

    public final void applyActiveTool() {
        ToolSet.ToolDefinition toolDef = brushSelection.currentOption;
        renderSurface.setBackgroundColor(toolDef.toolId);
        // -16777216 is 0xFF000000, opaque black, used as the layer for the default tool; colour
        // tools use the repository's current colour.
        if (brushSelection.isDefaultSelected()) {
            RenderSurface<?> surface = this.renderSurface;
            int argb = -16777216;
            surface.setLayer(argb);
        } else {
            this.renderSurface.setLayer(obviLorRepository.getCurrentColor().toColor());

        }
    }

    /**
     * Position of the menu item with the given id, or -1.
     */
    private static int indexOfItem(ItemList menu, int itemId) {
        // Scans linearly and returns the first match.
        List items = (List) menu.list;
        for (int i = 0; i < items.size(); i++) {
            if (((MenuItem2) items.get(i)).itemId == itemId) {
                return i;
            }
        }
        return -1;
    }
}
