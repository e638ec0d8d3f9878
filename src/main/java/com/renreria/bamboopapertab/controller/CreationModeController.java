package com.renreria.bamboopapertab.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.gesture.BasicGestureHandler;
import com.renreria.bamboopapertab.gesture.GestureHandler;
import com.renreria.bamboopapertab.gesture.GestureManager;
import com.renreria.bamboopapertab.gesture.SimpleRegionFilter;
import com.renreria.bamboopapertab.gesture.region.IRegion;
import com.renreria.bamboopapertab.gesture.region.RectangularRegion;
import com.renreria.bamboopapertab.gesture.GestureListeners;
import com.renreria.bamboopapertab.gesture.HoverManager;
import com.renreria.bamboopapertab.gesture.MouseAndTrackpadScrollGestureHandler;
import com.renreria.bamboopapertab.gesture.StylusGestureHandler;
import com.renreria.bamboopapertab.gesture.TwoFingerDoubleTapGestureHandler;
import com.renreria.bamboopapertab.gesture.TwoFingerGestureHandler;
import com.renreria.bamboopapertab.gesture.TouchInteractionHandler;
import com.renreria.bamboopapertab.persistence.ObviLorRepository;
import com.renreria.bamboopapertab.view.BookEditView;
import com.renreria.bamboopapertab.view.ToolsView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.device.FileUtils;
import app.device.QuickNoteManager;
import app.drawing.StrokeGestureHandler;
import app.drawing.StrokeListener;
import app.drawing.StrokeRenderer2;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.listeners.BrowsePagesPresenter;
import app.listeners.CreationStrokeHandler;
import app.preview.PreviewTouchListener;
import app.preview.ShortcutAction;
import app.render.GraphicsMessageHandler;
import app.render.HandlerRenderer;
import app.render.surface.RenderListener;
import app.render.surface.RenderSurface;
import app.render2.PageRenderHandler;
import app.render.gl.TextureMessageHandler;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.ui2.BaseActivity;
import app.ui2.RotationListener;
import app.undo.UndoManager;
import listeners.ScreenConfiguration;

/**
 * The editor's controller: it opens the notebook named by the launch intent, joins the drawing
 * surface, the page navigator, the tools and the undo history, turns the surface's touches into
 * gestures, handles the toolbar's clicks and keyboard shortcuts, and closes the notebook with the
 * cover animation back to where it was started from.
 */
public final class CreationModeController implements PreviewTouchListener, View.OnKeyListener, View.OnGenericMotionListener, RenderListener,
        HoverManager.HoverListener, RotationListener, DefaultLifecycleObserver, UndoManager.Listener {

    public static final int REQUEST_IMAGE_IMPORT = 1000;

    /**
     * The tool events that the controller hands on to the tools.
     */
    public interface ToolListener {
        void onPaused();

        void onResumed();

        void onStrokeStarted();

        void onStrokeFinished();

        void onPageChanged();
    }

    public final Intent launchIntent;
    public final BookEditView bookEditView;
    public final CreationModeActivity activity;
    public final BaseActivity eventRegistry;
    public final HandlerRenderer documentSource;
    public final ObviLorRepository obviLorRepository;
    public final boolean fromLauncherApp;
    public final Notebook book;
    public final ToolsController toolsController;
    public final PageNavigator pageNavigator;
    /**
     * Draws the page's images on the page, below its strokes.
     */
    public final TextureMessageHandler imageLayer;
    public final List<PageNavigator.PageChangeListener> navigationListeners;
    public final CreationStrokeHandler strokeHandler;
    public final BrowsePagesPresenter browsePagesPresenter;
    public final GestureManager gestureManager = new GestureManager();
    public final UndoManager undoManager;
    public final BookTransitionAnimator coverAnimator;
    public final CoverAnimationListener coverListener = new CoverAnimationListener();
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public BookTransitionAnimator.TransitionCallback readyListener;
    public boolean touchEnabled = true;
    public boolean closing;
    /**
     * Pen-only mode: fingers no longer draw, they only zoom, pan and turn pages.
     */
    public boolean penOnly;
    public final SimpleRegionFilter<GestureHandler<?>> gestureFilter = new SimpleRegionFilter<>();
    private final IRegion everywhere = new RectangularRegion(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
            Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    private StrokeGestureHandler strokeGestureHandler;
    private MouseAndTrackpadScrollGestureHandler scrollGestureHandler;
    public File tempImageFile;
    public int deviceOrientation;

    public CreationModeController(Intent launchIntent, BookEditView bookEditView, CreationModeActivity activity,
                                  BaseActivity eventRegistry, HandlerRenderer renderer, ObviLorRepository obviLorRepository,
                                  int deviceOrientation, Lifecycle lifecycle) {
        this.launchIntent = launchIntent;
        this.bookEditView = bookEditView;
        this.activity = activity;
        this.eventRegistry = eventRegistry;
        this.documentSource = renderer;
        this.obviLorRepository = obviLorRepository;
        this.deviceOrientation = deviceOrientation;
        this.fromLauncherApp = launchIntent.getBooleanExtra("com.renreria.bamboopapertab.fromLauncherApp", false);
        this.book = openBook(activity, launchIntent);
        // Brush widths follow the notebook's scale; the tool set on the surface reads it.
        renderer.setZoom(app.device.DeviceUtils.scaleFor(book, app.device.DeviceUtils.isDexModeNoExternal(activity)));

        this.undoManager = (UndoManager) activity.getSystemService("UndoManager");

        this.toolsController = new ToolsController(bookEditView.getToolsView(), activity, obviLorRepository, null);
        // The history is cleared once the toolbar is there, so its Undo and Redo show it empty.
        undoManager.addListener(this);
        undoManager.clear();
        // the More and eraser menus' items are clicked as the toolbar's buttons are
        toolsController.quickActions.itemClickListener = this;
        toolsController.renderSurface = renderer;
        renderer.renderListeners.add(toolsController);
        lifecycle.addObserver(toolsController);
        eventRegistry.registerResultHandler(REQUEST_IMAGE_IMPORT, new ActivityResultHandler());

        PageRenderHandler pageRenderHandler = new PageRenderHandler(renderer);
        renderer.addLayer(pageRenderHandler);
        // joined as the importer joins its own (BookPageImporter.onSizeChanged), under an id of its own
        this.imageLayer = new TextureMessageHandler(3, activity, renderer);
        renderer.addLayer(imageLayer);
        this.pageNavigator = new PageNavigator(this, pageRenderHandler, book, bookEditView.getPageNavigationView());
        this.navigationListeners = pageNavigator.listeners2;

        GraphicsMessageHandler graphics = new GraphicsMessageHandler(renderer);
        renderer.addLayer(graphics);
        this.strokeHandler = new CreationStrokeHandler(this, graphics, pageNavigator);
        this.browsePagesPresenter = new BrowsePagesPresenter(this,
                StrokeRenderer2.Orientation.values()[(deviceOrientation / 90) & 3]);
        registerGestureHandlers();

        ScreenConfiguration configuration = new ScreenConfiguration(
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels, new Matrix(),
                StrokeRenderer2.Orientation.values()[(deviceOrientation / 90) & 3]);
        Bundle extras = launchIntent.getExtras();
        this.coverAnimator = new BookTransitionAnimator(activity, extras != null ? extras : new Bundle(), configuration);

        if (book.lastViewedPage == null && !book.pages.isEmpty()) {
            book.setLastViewedPage(book.pages.get(0));
        }
        if (book.lastViewedPage != null) {
            PageNavigator.showPage(pageNavigator, book.lastViewedPage);
            pageNavigator.loadPageContent(book.lastViewedPage);
        }
    }

    /**
     * The notebook of the intent's book id; a quick note (widget, shortcut or shared image) gets a
     * new quick-note notebook.
     */
    private static Notebook openBook(Context context, Intent intent) {
        DataPersistence data = (DataPersistence) context.getSystemService("dataPersistenceManager");
        long bookId = intent.getLongExtra("com.renreria.bamboopapertab.bookId", -1L);
        boolean quickNote = intent.getBooleanExtra("com.renreria.bamboopapertab.fromHomescreenApp", false)
                || QuickNoteManager.Companion.isNoteIntent(intent);
        if (bookId < 0 && quickNote) {
            bookId = new QuickNoteManager(context).createQuickNoteBook(0);
            if (intent.getClipData() != null) {
                // the page is written on the database's worker: the notebook that holds the image is the one opened
                Notebook opened = data.getBookWithPages(bookId);
                placeSharedImage(context, data, opened.pages.get(0), intent.getClipData().getItemAt(0).getUri());
                return opened;
            }
        }
        Notebook notebook = bookId < 0 ? null : data.getBookWithPages(bookId);
        if (notebook == null) {
            throw new IllegalArgumentException("No notebook with id " + bookId);
        }
        return notebook;
    }

    /**
     * A shared image (SEND image/* or a ChromeOS note) is copied into the notebook and lies at the
     * page's top left at its own size.
     */
    private static void placeSharedImage(Context context, DataPersistence data, Page page, Uri source) {
        if (source == null) {
            return;
        }
        PathResolver paths = (PathResolver) context.getSystemService("pathResolver");
        ImageItem image = new ImageItem(page);
        image.imageUri = paths.getNamedUri(image, "jpg");
        File file = paths.toFile(image.imageUri);
        try {
            FileUtils.writeStream(file, context.getContentResolver().openInputStream(source));
        } catch (java.io.IOException e) {
            android.util.Log.e("CreationModeController", "Cannot read the shared image " + source, e);
            return;
        }
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getPath(), size);
        image.width = size.outWidth;
        image.height = size.outHeight;
        page.images.add(image);
        data.updatePage(page);
    }

    private void registerGestureHandlers() {
        gestureManager.clearGestureHandlers();
        gestureManager.filter = gestureFilter;
        StrokeListener strokeListener = strokeHandler.getListener(StrokeListener.class);
        if (strokeListener != null) {
            strokeGestureHandler = new StrokeGestureHandler(strokeListener, bookEditView.getDrawingSurface().getScaleX());
            gestureManager.registerGestureHandler(strokeGestureHandler);
            activity.hoverManager.registerHoverListener(strokeGestureHandler);
        }
        PenGestures penGestures = new PenGestures();
        gestureManager.registerGestureHandler(new StylusGestureHandler(penGestures, 11));
        gestureManager.registerGestureHandler(new TwoFingerDoubleTapGestureHandler(penGestures, getContext(), 11));
        GestureListeners.TwoFingerGestureListener twoFinger = strokeHandler.getListener(GestureListeners.TwoFingerGestureListener.class);
        if (twoFinger != null) {
            gestureManager.registerGestureHandler(new TwoFingerGestureHandler(twoFinger, getContext(), 2));
        }
        GestureListeners.MouseAndTrackpadScrollGestureListener scroll =
                strokeHandler.getListener(GestureListeners.MouseAndTrackpadScrollGestureListener.class);
        if (scroll != null) {
            scrollGestureHandler = new MouseAndTrackpadScrollGestureHandler(scroll);
            gestureManager.registerGestureHandler(scrollGestureHandler);
        }
        GestureListeners.BasicGestureListener browsePages =
                browsePagesPresenter.getListener(GestureListeners.BasicGestureListener.class);
        if (browsePages != null) {
            gestureManager.registerGestureHandler(new BasicGestureHandler(browsePages, getContext(), 11));
        }
        updateGestureFilter();
    }

    /**
     * Every handler takes every tool, except that in pen-only mode strokes need a stylus (or its
     * eraser, or a mouse).
     */
    private void updateGestureFilter() {
        gestureFilter.clear();
        for (GestureHandler<?> handler : gestureManager.getGestureHandlers()) {
            if (penOnly && handler == strokeGestureHandler) {
                gestureFilter.map(handler, everywhere, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.TOOL_TYPE_ERASER,
                        MotionEvent.TOOL_TYPE_MOUSE);
            } else {
                gestureFilter.map(handler, everywhere, MotionEvent.TOOL_TYPE_FINGER, MotionEvent.TOOL_TYPE_STYLUS,
                        MotionEvent.TOOL_TYPE_ERASER, MotionEvent.TOOL_TYPE_MOUSE);
            }
        }
    }

    public void setPenOnly(boolean penOnly) {
        this.penOnly = penOnly;
        bookEditView.getToolsView().stylusOnlyButton.setSelected(penOnly);
        updateGestureFilter();
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Puts the drawing surface back to no zoom and no pan.
     */
    public void resetDrawingSurface() {
        View surface = bookEditView.getDrawingSurface();
        surface.setScaleX(1f);
        surface.setScaleY(1f);
        surface.setTranslationX(0f);
        surface.setTranslationY(0f);
    }

    /**
     * Runs the action after the drawing surface has been reset, on the main thread.
     */
    public void animateSurfaceThen(Runnable action, boolean resetSurface) {
        if (resetSurface) {
            resetDrawingSurface();
        }
        uiHandler.post(action);
    }

    /**
     * Saves the page shown and closes the notebook with the cover animation, whose end finishes the
     * activity (ReturnToLibraryListener).
     */
    public void closeBook() {
        if (closing) {
            return;
        }
        closing = true;
        touchEnabled = false;
        Page page = book.lastViewedPage;
        if (page != null) {
            pageNavigator.renderPage(page, true);
        }
        // The book's cover zooms back to where the notebook was; its end finishes the editor.
        android.widget.FrameLayout cover = new android.widget.FrameLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.book_item, cover, true);
        bookEditView.addView(cover);
        coverAnimator.animateClose(cover, new ReturnToLibraryListener(coverListener));
    }

    public void handleActivityResult2(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_IMPORT) {
            toolsController.enableView();
            if (resultCode == android.app.Activity.RESULT_OK) {
                // The gallery hands back the image picked; the camera wrote into the file given it.
                Uri source = data != null && data.getData() != null ? data.getData()
                        : tempImageFile == null ? null : Uri.fromFile(tempImageFile);
                Page page = book.lastViewedPage;
                int placed = page.images.size();
                placeSharedImage(activity, (DataPersistence) activity.getSystemService("dataPersistenceManager"),
                        page, source);
                if (page.images.size() > placed) {
                    page.images.get(placed).bitmap = app.render.gl.BitmapUtils.loadImage(activity, page.images.get(placed));
                    pageNavigator.showImages(page);
                }
            }
        }
    }

    // View.OnTouchListener: the drawing surface
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!touchEnabled) {
            return true;
        }
        return gestureManager.onTouchEvent(event);
    }

    // View.OnGenericMotionListener: a mouse wheel's or trackpad's scroll (ACTION_SCROLL) drags the page by the
    // distance scrolled, handed to the scroll gesture as a press, a move and a release
    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        if (!touchEnabled || scrollGestureHandler == null || event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        android.view.ViewConfiguration configuration = android.view.ViewConfiguration.get(activity);
        float dx = -event.getAxisValue(MotionEvent.AXIS_HSCROLL) * configuration.getScaledHorizontalScrollFactor() / view.getScaleX();
        float dy = event.getAxisValue(MotionEvent.AXIS_VSCROLL) * configuration.getScaledVerticalScrollFactor() / view.getScaleY();
        TouchInteractionHandler drag = new TouchInteractionHandler();
        MotionEvent step = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
        step.setSource(event.getSource());
        drag.registerMotionEvent(step);
        boolean handled = scrollGestureHandler.isDetectionAllowed(step) && scrollGestureHandler.onTouchInteractionStart(drag);
        if (handled) {
            step.setAction(MotionEvent.ACTION_MOVE);
            step.offsetLocation(dx, dy);
            drag.registerMotionEvent(step);
            scrollGestureHandler.onTouchInteraction(drag);
            step.setAction(MotionEvent.ACTION_UP);
            drag.registerMotionEvent(step);
            scrollGestureHandler.onTouchInteractionEnd(drag);
            scrollGestureHandler.setInInteraction(false);
        }
        step.recycle();
        drag.recycle();
        return handled;
    }

    // View.OnClickListener: toolbar, page navigation and paging buttons
    @Override
    public void onClick(View view) {
        if (!touchEnabled) {
            return;
        }
        int id = view.getId();
        if (id == R.id.toolbar_undo) {
            undoManager.undo();
        } else if (id == R.id.toolbar_redo) {
            undoManager.redo();
        } else if (id == R.id.toolbar_home) {
            closeBook();
        } else if (id == R.id.toolbar_fullscreen) {
            toggleFullscreen();
        } else if (id == R.id.toolbar_stylus_only) {
            setPenOnly(!penOnly);
        } else if (id == R.id.toolbar_eraser_option) {
            toolsController.onToolbarTap(view);
        } else if (id == R.id.toolbar_color_option) {
            toolsController.onColorsTap(view);
        } else if (id == R.id.toolbar_overflow_menu) {
            toolsController.showPopup(4, view);
        } else if (id == R.id.toolbar_image_import) {
            new app.listeners.CreationModeTask(this, 0).run();
        } else if (id == R.drawable.ic_editor_eraser) {
            // The eraser menu's Clear page (its item's id is its icon): the whole page goes to the
            // undo history first, as before a stroke, which also marks the page due to be saved.
            android.graphics.Point size = pageNavigator.screenSize;
            strokeHandler.graphicsCallback.onGraphicsWillBeUpdated(new android.graphics.Rect(0, 0, size.x, size.y),
                    documentSource.getStrokeState());
            documentSource.clear();
        } else if (id == R.id.toolbar_page_export) {
            app.billing.ActionWrapper exportPage = new app.billing.ActionWrapper(this, 4);
            if (android.os.Build.VERSION.SDK_INT < 29) {
                app.permission.PermissionRequest request = new app.permission.PermissionRequest(activity);
                request.callback = exportPage;
                request.request(activity);
            } else {
                exportPage.onPermissionGranted();
            }
        } else if (id == R.id.button_browser || id == R.id.page_paging_container) {
            toggleBrowsePages();
        } else if (id == R.id.page_navigation_next) {
            pageNavigator.slide(true);
        } else if (id == R.id.page_navigation_previous) {
            pageNavigator.slide(false);
        } else {
            toolsController.onToolbarClick(view);
        }
    }

    /**
     * The paging view's button opens the page browser, or closes it when it shows.
     */
    private void toggleBrowsePages() {
        if (browsePagesPresenter.gestureHandler.isPanelVisible()) {
            browsePagesPresenter.stop();
        } else {
            browsePagesPresenter.browsePagesContainer.setPanelVisible(true);
            browsePagesPresenter.gestureHandler.animateOpen();
            browsePagesPresenter.start();
        }
    }

    private void toggleFullscreen() {
        // Fullscreen hides the toolbar's buttons but its own, which leaves fullscreen again.
        ToolsView toolbar = bookEditView.getToolsView();
        boolean show = toolbar.fullscreenMode;
        toolbar.fullscreenMode = !show;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) != toolbar.fullscreenButton) {
                toolbar.getChildAt(i).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
        toolbar.fullscreenButton.setSelected(!show);
        bookEditView.getPageNavigationView().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // The arrow keys pan a zoomed page.
        return strokeHandler.zoomPanListener.onKeyEvent(keyCode, event);
    }

    // ShortcutPredicate: keyboard shortcuts of the editor
    @Override
    public boolean accepts(@NonNull ShortcutAction action) {
        switch (action) {
            case UNDO:
                return undoManager.undo();
            case REDO:
                return undoManager.redo();
            case NEXT:
                pageNavigator.slide(true);
                return true;
            case PREVIOUS:
                pageNavigator.slide(false);
                return true;
            case ZOOM_IN:
                bookEditView.zoomIn();
                return true;
            case ZOOM_OUT:
                bookEditView.zoomOut();
                return true;
            case RESET_ZOOM:
                resetDrawingSurface();
                return true;
            case COPY:
                browsePagesPresenter.actions.copyPage();
                return true;
            case PASTE:
                // Like the browser's menu: paste only once a page was copied.
                if (browsePagesPresenter.thumbnailCache.cache.isEmpty()) {
                    return false;
                }
                browsePagesPresenter.actions.pastePages();
                return true;
            case DELETE:
                browsePagesPresenter.actions.confirmDeletePage();
                return true;
            case SHARE:
                onClick(bookEditView.getToolsView().exportButton);
                return true;
            case PRINT:
                bookEditView.getProgressOverlay().showProgress(true);
                ExportBitmapTask printPage = new ExportBitmapTask();
                printPage.print = true;
                printPage.execute();
                return true;
            default:
                return false;
        }
    }

    // BackInterceptor: back closes the notebook with its animation
    @Override
    public boolean isBackBlocked() {
        closeBook();
        return true;
    }

    // UndoManager.Listener: a stroke, undo or redo changes the page shown, which is then due to be
    // saved (a cleared history changes nothing)
    @Override
    public void onUndoStateChanged(boolean canUndo, boolean canRedo) {
        Page page = book.lastViewedPage;
        if (page != null && (canUndo || canRedo)) {
            page.lastSavedTime = System.nanoTime();
            page.markTouched();
        }
        ToolsController.ToolsMessageHandler handler = toolsController.messageHandler;
        handler.sendMessage(handler.obtainMessage(6, canUndo ? 1 : 0, canRedo ? 1 : 0));
    }

    // RenderListener
    @Override
    public void onRelease() {
    }

    @Override
    public <T> void onSizeChanged(RenderSurface<T> renderSurface, int width, int height) {
        touchEnabled = true;
        // A page that was loaded before the surface had its size is put on it now.
        uiHandler.post(() -> {
            Page page = book.lastViewedPage;
            if (page != null && page == pageNavigator.lastLoadedPage) {
                pageNavigator.validatePage(page);
            }
        });
    }

    @Override
    public <T> void onFrameDrawn(RenderSurface<T> renderSurface, int width, int height) {
    }

    // HoverManager.HoverListener: a hovering stylus shows nothing of its own
    @Override
    public boolean onHoverEnter(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onHover(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onHoverExit(MotionEvent event) {
        return false;
    }

    // RotationListener
    @Override
    public void onRotationChanged(int screenOrientation) {
        deviceOrientation = screenOrientation;
    }

    @Override
    public void onModeChanged(int mode) {
    }

    public void onRotationStart() {
        touchEnabled = false;
    }

    public void onRotationEnd() {
        touchEnabled = true;
    }

    // Lifecycle: the tools follow the colour picked while the editor is on the screen
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        toolsController.onResumed();
    }

    // Lifecycle: the page shown is saved when the editor leaves the screen
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Page page = book.lastViewedPage;
        if (page != null) {
            pageNavigator.renderPage(page, true);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        undoManager.removeListener(this);
        gestureManager.clearGestureHandlers();
        strokeHandler.dispose();
    }

    /**
     * The stylus's button pressed during a tap switches between the eraser and the last drawing
     * tool (ToolsController's view-less taps); a two-finger double tap undoes the last change.
     */
    public final class PenGestures implements GestureListeners.StylusGestureListener,
            GestureListeners.TwoFingerDoubleTapListener {
        @Override
        public boolean onTapAndClick(StylusGestureHandler handler) {
            if (toolsController.brushSelection.isDefaultSelected()) {
                toolsController.onColorsTap(null);
            } else {
                toolsController.onToolbarTap(null);
            }
            return true;
        }

        @Override
        public boolean willHandleTwoFingerDoubleTap(TwoFingerDoubleTapGestureHandler handler) {
            return undoManager.canUndo();
        }

        @Override
        public boolean onTwoFingerDoubleTap(TwoFingerDoubleTapGestureHandler handler) {
            return undoManager.undo();
        }

        @Override
        public boolean onTwoFingerLongPress(TwoFingerDoubleTapGestureHandler handler) {
            return false;
        }
    }

    /**
     * Owner of the cover animations: hands their end on to the ready listener.
     */
    public final class CoverAnimationListener implements BookTransitionAnimator.TransitionOwner,
            BookTransitionAnimator.TransitionCallback {
        public final CreationModeController controller = CreationModeController.this;

        @Override
        public void onOpenFinished() {
            if (readyListener != null) {
                readyListener.onOpenFinished();
            }
        }

        @Override
        public void onCloseFinished() {
            touchEnabled = true;
            if (readyListener != null) {
                readyListener.onCloseFinished();
            }
        }
    }

    /**
     * Receives the activity results of the editor (the image chooser).
     */
    public final class ActivityResultHandler implements app.ui2.ActivityResultHandler {
        public final CreationModeController controller = CreationModeController.this;

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            uiHandler.post(new app.listeners.CreationModeIntentTask(this, requestCode, resultCode, data));
        }
    }

    /**
     * Shares the page shown, as drawn: the page is read from the drawing surface into a PNG in the
     * export folder, and the share chooser (with the gallery and print entries) offers it.
     */
    public final class ExportBitmapTask extends AsyncTask<Void, Void, Intent> {
        /**
         * Ctrl+P: the page goes straight to the print entry instead of the chooser.
         */
        public boolean print;

        @Override
        protected Intent doInBackground(Void... voids) {
            Page page = book.lastViewedPage;
            android.graphics.Point size = pageNavigator.screenSize;
            if (page == null || size.x <= 0 || size.y <= 0) {
                return null;
            }
            Context context = activity.getApplicationContext();
            Bitmap drawn = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            documentSource.setLayerBitmap(7, drawn);
            // the notebook's paper under the page's images and strokes, as the PDF export composes a page
            Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            Bitmap paper = android.graphics.BitmapFactory.decodeResource(context.getResources(),
                    app.torvelia.StyleManager.getInstance(context).getStyle(book.bookId, true).getPaperResId(book.height));
            if (paper != null) {
                canvas.drawBitmap(paper, null, new android.graphics.Rect(0, 0, size.x, size.y), null);
            }
            canvas.drawBitmap(drawn, 0, 0, null);
            drawn.recycle();
            PathResolver pathResolver = (PathResolver) context.getSystemService("pathResolver");
            Bundle extras = new Bundle();
            extras.putString("com.renreria.bamboopapertab.intentChooser.export.email.subject", context.getString(R.string.page_export_email_subject));
            extras.putString("com.renreria.bamboopapertab.intentChooser.export.email.text", context.getString(R.string.page_export_email_text));
            app.export.CompressBitmapTask task = new app.export.CompressBitmapTask(pathResolver.getFilesDir(context),
                    java.util.Collections.singletonList(new app.export.ExportData.BitmapExportData(bitmap,
                            "page_" + page.number + ".png", Bitmap.CompressFormat.PNG, 100)), "%s_%s.png");
            try {
                List<? extends File> files = new results.CallableResult<>(task).blockingGet();
                if (print && !files.isEmpty()) {
                    return app.export.ShareIntentFactory.Companion.createPrintIntent(context, 1, 0).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_STREAM, pathResolver.fromFile(context, files.get(0)));
                }
                return (Intent) new app.export.ExportMapper(new app.export.ShareIntentFactory(pathResolver),
                        context, extras, 0, context.getString(R.string.export_intent_chooser_title)).apply(files);
            } finally {
                bitmap.recycle();
            }
        }

        @Override
        protected void onPostExecute(Intent chooser) {
            bookEditView.getProgressOverlay().showProgress(false);
            toolsController.enableView();
            if (chooser != null) {
                new app.listeners.ActivityResultForwarder(activity).accept(chooser);
            }
        }
    }
}
