/*
 * Drives book import, PDF export and content generation for the library screen: each job shows a
 * busy dialog on libraryView, then starts BradaLixService or BookContentGenerationService with an
 * intent built from the display size and density. An import enters through handleActivityResult
 * and goes through importFile, which sorts the picked file by format and version. It then reaches
 * resolveImportConflict, which either starts the service directly or asks the user how to handle a
 * name clash. Service results reach handleServiceResult, which dismisses the busy dialog and
 * either reports an error or copies the exported file and opens a share chooser. bookLibrary must
 * be set before an import, and share subscriptions live in disposables until ON_DESTROY.
 */
package com.renreria.bamboopapertab.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.bradalix.ContentExportParams;
import com.renreria.bamboopapertab.bradalix.ContentGenerationParams;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;
import com.renreria.bamboopapertab.view.LibraryView;
import com.renreria.ink.willformat.ExtendedProperties;
import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.WILLReader2;
import com.renreria.ink.willformat.WillDocument;
import com.renreria.ink.willformat.WillDocumentFactory;

import app.billing3.StoreManager;
import app.broadcast.LocalBroadcasts;
import kotlin.jvm.internal.Intrinsics;
import app.dialog.DialogUtils;
import io.reactivex.disposables.CompositeDisposable;
import errors.DefaultErrorConsumer;
import app.bradalix.io.BookInfoXml;
import app.bradalix.io.ImportFiles;
import app.bradalix.io.ZipUtils;
import app.export.CopyFileTask;
import app.export.ExportData;
import app.export.ExportMapper;
import app.export.ShareIntentFactory;
import app.listeners.DismissHandler;
import app.listeners.ExchangeDialogClickListener;
import app.listeners.ImportBookClickListener;
import app.listeners.PdfExportClickListener;
import listeners.ShareResultConsumer;
import app.ink.Notebook;
import app.ink.NotebookList;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Single;
import results.CallableResult;
import io.reactivex.internal.operators.single.SingleMap;
import settings.PreferenceSettings;
import settings.SyncSettings;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.torvelia.TorveLia;
import app.torvelia.StyleManager;
import app.ui2.ActivityHolder;
import app.ui2.ActivityResultHandler;
import app.ui2.BaseActivity;
import app.ui2.DialogClickListener;
import app.ui2.ResetDialogListener;
import app.device.DeviceUtils;
import app.device.DisplayUtils;
import app.device.CaseInsensitiveKey;
import app.device.DuplicateNames;
import app.device.FileUtils;
import app.device.ResourceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the activity-result handler for the two request codes it registers, as the click
 * listener of its own busy dialogs, and as a lifecycle observer for cleanup.
 */
public class BradaLixController implements ActivityResultHandler, DialogInterface.OnClickListener, LifecycleObserver {
    /**
     * Library whose names resolveImportConflict checks for clashes and whose selected notebook
     * importFile reads; it is never assigned here, so it must be set before either runs or they
     * throw NullPointerException.
     */
    public NotebookList bookLibrary;
    /**
     * Holds the share subscriptions from handleServiceResult; once onDestroy disposes it, RxJava
     * disposes anything added afterwards immediately.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    public LibraryView libraryView;
    public DataPersistence appSettings;
    public ActivityHolder host;
    public final StoreManager bookStore;
    /**
     * Resolver handed to ShareIntentFactory for the export folder; importFile looks up its own
     * resolver from the context instead.
     */
    public final PathResolver pathResolver;
    /**
     * Settings that gate and record the one-off dialog shown during WILL import when the matched
     * style has identifier 7.
     */
    public SyncSettings reviewManager;

    /**
     * host must be a BaseActivity, since it is cast to register this as handler for request codes
     * 1837 and 1838; libraryView is stored first because getContext, used for the store lookup,
     * reads it.
     */
    public BradaLixController(LibraryView libraryView, DataPersistence appSettings, ActivityHolder host, PreferenceSettings settings, PathResolver pathResolver) {
        this.libraryView = libraryView;
        this.appSettings = appSettings;
        this.host = host;
        ((BaseActivity) host).registerResultHandler(1837, this);
        ((BaseActivity) this.host).registerResultHandler(1838, this);
        Context context = getContext();
        bookStore = StoreManager.Companion.getInstance(context);
        this.pathResolver = pathResolver;
        this.reviewManager = settings;
    }

    /**
     * Shows the busy dialog with this as listener, so its negative button cancels the service
     * task, and starts BradaLixService with the given import action and file URI. A null title
     * adds no book_name and a conflictId of -1 adds no book_id.
     */
    public final void startImport(Uri uri, String title, long conflictId, String action) {
        libraryView.showDialog(1, this, -1, R.string.notification_importing_text, title);
        ContentGenerationParams generationParams = createGenerationParams();

        Intent intent = new Intent(getContext().getApplicationContext(), BradaLixService.class);
        intent.setAction(action);
        intent.setData(uri);
        intent.putExtra("content_generation_params", generationParams);

        if (title != null) {
            intent.putExtra("book_name", title);
        }

        if (conflictId != -1L) {
            intent.putExtra("book_id", conflictId);
        }

        getContext().startService(intent);
    }

    /**
     * The library's PDF export without a file name: asks for the name, then exportBookPdf shares
     * the finished export through handleServiceResult.
     */
    public final void exportBook(Notebook book) {
        showExportPdfDialog(book);
    }

    public final void exportBookPdf(Notebook book, String fileTitle) {
        // Busy dialog style 0 with this as listener; the intent carries the book id, the chosen
        // file name and the export scaling, always asks for backgrounds, and adds the current
        // configuration orientation and the default display's rotation.
        libraryView.showDialog(0, this, -1, R.string.message_exporting_book, fileTitle);

        ContentExportParams exportParams = createExportParams(book);

        Intent intent = new Intent(getContext().getApplicationContext(), BradaLixService.class);
        intent.setAction("com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF");
        intent.putExtra("book_id", book.id);
        intent.putExtra("pdf_filename", fileTitle);
        intent.putExtra("pdf_include_background", true);
        intent.putExtra("content_export_params", exportParams);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        intent.putExtra("orientation", getContext().getResources().getConfiguration().orientation);
        intent.putExtra("rotation", display.getRotation());
        getContext().startService(intent);
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Request 1838 is ignored; request 1837 imports only on RESULT_OK, so a cancelled picker
        // shows no dialog at all. Other codes fall through unhandled.
        switch (requestCode) {
            case 1838:
                break;
            case 1837:
                if (resultCode == Activity.RESULT_OK) {
                    importFile(returnIntent);
                }
                break;
        }
    }

    public final void showExportPdfDialog(Notebook notebook) {
        // Builds the name prompt prefilled with the notebook title and the cursor at its end; both
        // buttons go to PdfExportClickListener.
        AlertDialog.Builder builder = DialogUtils.newBuilder(getContext());
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.library_export_book_as_pdf_dialog, null);
        final EditText editText = view.findViewById(R.id.pdf_export_name);
        editText.setText(notebook.title);
        editText.setSelection(notebook.title.length());
        editText.setLines(1);

        PdfExportClickListener dialogClickListener = new PdfExportClickListener(this, notebook);
        builder.setTitle(R.string.pdf_export_alert_dialog_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.alert_dialog_ok, dialogClickListener);
        builder.setNegativeButton(R.string.alert_dialog_cancel, dialogClickListener);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        int maxLength = getContext().getResources().getInteger(R.integer.pdf_name_max_length);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        // The watcher is added after setText, so only later edits toggle the OK button; it needs
        // the created dialog, which is why it follows create().
        editText.addTextChangedListener(new NonEmptyTextWatcher(editText, dialog));
        dialog.show();
    }

    public final void resolveImportConflict(final Intent intent, String bookTitle, final String action) {
        // Picks the title to import under and checks it against bookLibrary: the name is stripped
        // of a number suffix, lowercased and normalized, and every library name containing it is
        // collected. With no matches the pair is (title, -1); otherwise resolveUniqueName returns
        // a proposed name and a conflicting book id.
        Uri uri = ImportFiles.getUriFromIntent(intent);
        // A file with no title falls back to the default style's title.
        if (bookTitle == null) {
            bookTitle = StyleManager.getInstance(getContext()).defaultStyle.title;
        }
        String title = bookTitle;
        final Pair<String, Long> pair;
        NotebookList notebookList = bookLibrary;
        String parsedTemplateName = DuplicateNames.stripNumberSuffix(title);
        String normalizedName = DuplicateNames.normalizeName(parsedTemplateName.toLowerCase());
        HashMap<CaseInsensitiveKey, Long> hashMap = DuplicateNames.collectNamesContaining(notebookList, normalizedName);
        if (hashMap.isEmpty()) {
            pair = new Pair<>(title, -1L);
        } else {
            pair = DuplicateNames.resolveUniqueName(title, parsedTemplateName, null, hashMap);
        }
        Long second = (Long) pair.second;
        long longValue = second;
        // No conflict: the action is cleared from the intent and the import starts straight away
        // under the original title.
        if (longValue == -1) {
            intent.setAction(null);
            startImport(uri, title, -1, action);
            return;
        }
        final String finalTitle = (String) pair.first;
        final long finalConflictId = longValue;
        final Uri finalUri = ImportFiles.getUriFromIntent(intent);

        // A clash hands control to the user, so the busy dialog is closed and the library controls
        // re-enabled before asking.
        libraryView.dismissDialog();
        libraryView.setControlsEnabled(true);

        final Resources r = getContext().getResources();
        AlertDialog.Builder builder = DialogUtils.newBuilder(getContext());
        // The listener receives the proposed unique name as well as the original title and the
        // conflicting id, and serves the overwrite, import-as-new and cancel buttons.
        ExchangeDialogClickListener listener = new ExchangeDialogClickListener(BradaLixController.this, finalUri, finalTitle, action, title, finalConflictId);
        builder.setMessage(r.getString(R.string.file_import_name_conflict_text, title));
        builder.setPositiveButton(r.getString(R.string.file_import_name_conflict_overwrite), listener);
        String importAsNewText = r.getString(R.string.file_import_name_conflict_import_as_new);
        builder.setNeutralButton(importAsNewText, listener);
        String cancelText = r.getString(R.string.alert_dialog_cancel);
        builder.setNegativeButton(cancelText, listener);

        // The dialog cannot be cancelled by back or outside taps, so it ends only through a
        // button, and its dismissal goes to DismissHandler with the intent.
        DismissHandler dismissHandler = new DismissHandler(intent, 0);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissHandler);
        dialog.show();
    }

    /**
     * Returns true if the async task is scheduled.
     */
    public final boolean generateBookContent(Notebook book, int requestCode, Bundle extras) {
        // Phones get no dialog title (-1), and the busy dialog uses dialogCallback rather than
        // this. If building the intent or startService throws, the error is logged, the finally
        // block closes the dialog and false is returned; on success the finally block leaves the
        // dialog up.
        int dialogTitleResId = getContext().getResources().getBoolean(R.bool.is_smartphone)
                ? -1 : R.string.sync_cloud_content_generation_title;
        libraryView.showDialog(1, dialogCallback, dialogTitleResId, R.string.sync_cloud_content_generation_text, book.title);

        ContentGenerationParams generationParams = createGenerationParams();

        boolean failed = false;
        try {
            Intent intent = new Intent(getContext().getApplicationContext(), BookContentGenerationService.class);
            intent.setAction("com.renreria.bamboopapertab.BookContentGenerationService.GENERATE_CONTENT");
            intent.putExtra("content_generation_params", generationParams);
            intent.putExtra("book_id", book.id);
            intent.putExtra("request_code", requestCode);
            intent.putExtra("request_extras", extras);

            getContext().startService(intent);
            return true;
        } catch (Exception e) {
            failed = true;
            Log.w("BradaLixCtr", "Error generating book content " + book, e);
        } finally {
            if (failed) {
                libraryView.dismissDialog();
            }
        }
        return false;
    }

    public final ContentExportParams createExportParams(Notebook book) {
        // Collects the saved display size, the screen density (for example 2.0 on an xhdpi screen)
        // and the book's scale from DeviceUtils; the constructor takes density and scale before
        // width and height.
        Point size = new Point();
        DisplayUtils.loadSavedSize(getContext(), size);

        int scaledWidth = size.x;
        int scaledHeight = size.y;
        float dpi = getContext().getResources().getDisplayMetrics().density;
        float scale = DeviceUtils.getScale(getContext(), book);

        return new ContentExportParams(dpi, scale, scaledWidth, scaledHeight);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the negative button of a busy dialog does anything: it broadcasts
        // CANCEL_CURRENT_TASK locally to ask the running service task to cancel; other buttons are
        // ignored.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                LocalBroadcasts.getInstance(getContext()).sendBroadcast(new Intent("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));
                break;
            default:
                break;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Disposing here drops pending share subscriptions, so their results no longer reach the
        // host after it is destroyed.
        disposables.dispose();
    }

    public final ContentGenerationParams createGenerationParams() {
        Point size = new Point();
        DisplayUtils.loadSavedSize(getContext(), size);

        // The thumbnail is the saved display size times one scale from ResourceUtils, truncated to
        // int; with a 1600 by 2560 size and a scale of 0.25 it is 400 by 640. The density goes in
        // as the last argument.
        int thumbWidth = (int) (size.x * ResourceUtils.getThumbnailScale(getContext(), size.x, size.y));
        int thumbHeight = (int) (size.y * ResourceUtils.getThumbnailScale(getContext(), size.x, size.y));

        return new ContentGenerationParams(size.x, size.y, thumbWidth, thumbHeight, getContext().getResources().getDisplayMetrics().density);
    }

    public final Context getContext() {
        // Every resource, service and dialog lookup in this class goes through libraryView's
        // context.
        return libraryView.getContext();
    }

    public final void importFile(Intent intent) {
        // Reads the picked file first as a WILL document and, if that fails, as a zip holding
        // info.xml. Each format is checked for version and limits; a supported file ends in
        // resolveImportConflict with a service action, while rejected files get a specific error
        // dialog. dismissBusyDialog closes the busy dialog in finally, and allGood false adds the
        // generic error dialog and an abort broadcast.
        final int notebookId = bookLibrary.selectedNotebook.indexInLibrary;
        final Uri fileUri = ImportFiles.getUriFromIntent(intent);
        boolean allGood = true;
        boolean dismissBusyDialog = false;

        // Busy dialog with an empty title; paths ending in resolveImportConflict or the
        // legacy-drawings dialog leave it for the next step.
        libraryView.showDialog(0, this, -1, R.string.notification_importing_text, "");

        InputStream fileStream = null;
        try {
            // Looked up under a custom service name, so the context must provide it; this resolver
            // is separate from the pathResolver field.
            PathResolver pathResolver = (PathResolver) getContext().getSystemService("pathResolver");

            File baseFolder = pathResolver.toFile(pathResolver.getBaseUri());
            // The base folder must exist before use, as both the WILL reader's cache and the
            // temporary info.xml live there.
            if (!baseFolder.exists()) {
                baseFolder.mkdirs();
            }

            fileStream = FileUtils.openStream(getContext(), fileUri);
            if (fileStream != null) {
                String importedBook = null;
                String action = null;
                // readWillDocument returns null for a missing file or a non-WILL format, which
                // sends the file to the zip path below.
                WillDocument document = readWillDocument(baseFolder, fileStream);
                if (document == null) {
                    // not a WILL document: read the book info of a Bamboo Paper file
                    fileStream.close();
                    // The WILL attempt has already consumed part of the stream, so it is reopened
                    // from the start.
                    fileStream = FileUtils.openStream(getContext(), fileUri);
                    File infoFile = null;
                    try {
                        // Temporary copy of the archive's info.xml; the finally block deletes it
                        // whatever the outcome.
                        infoFile = new File(pathResolver.toFile(pathResolver.getBaseUri()), "info.xml");
                        if (!ZipUtils.extractInfoXml(fileStream, infoFile)) {
                            showErrorDialog(getContext().getResources().getString(R.string.file_exchange_unsupported_file_format), null);
                            dismissBusyDialog = true;
                        } else {
                            Bundle bookInfo = BookInfoXml.readBookInfo(infoFile);
                            float bookVersion = bookInfo.getFloat("book.version");
                            float minVersion = ResourceUtils.readFloatResource(getContext().getResources(), R.fraction.book_exchange_bamboopaper_file_min_version);
                            float currentVersion = ResourceUtils.readFloatResource(getContext().getResources(), R.fraction.book_exchange_bamboopaper_file_version);
                            // A version passes only from the minimum to the current one inclusive:
                            // with a minimum of 1.0 and current 2.0, 0.9 is unsupported, 2.5 needs
                            // an app update and 1.5 continues.
                            if (bookVersion < minVersion) {
                                showErrorDialog(getContext().getResources().getString(R.string.file_exchange_unsupported_file_version), null);
                                dismissBusyDialog = true;
                            } else if (bookVersion > currentVersion) {
                                showErrorDialog(getContext().getResources().getString(R.string.file_exchange_update_needed), null);
                                dismissBusyDialog = true;
                            } else if (!bookInfo.getBoolean("book.hasLastViewedPage", false)) {
                                showErrorDialog(getContext().getResources().getString(R.string.file_exchange_corrupted_file), null);
                                dismissBusyDialog = true;
                            } else {
                                String bookTitle = bookInfo.getString("book.title");
                                // Legacy drawings need confirmation: that dialog takes over,
                                // action stays null and the busy dialog stays up.
                                if (bookInfo.getBoolean("book.hasLegacyDrawings", false)) {
                                    showLegacyDrawingsDialog(intent, bookTitle);
                                } else {
                                    importedBook = bookTitle;
                                    action = "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BAMBOOPAPER";
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        dismissBusyDialog = true;
                        allGood = false;
                    } catch (XmlPullParserException e) {
                        dismissBusyDialog = true;
                        allGood = false;
                        Log.e("BradaLixCtr", "Error parsing info from file " + fileUri, e);
                    } finally {
                        if (infoFile != null) {
                            infoFile.delete();
                        }
                    }
                } else {
                    try {
                        // More sections than the maximum_pages resource allows rejects the file
                        // before any version check.
                        if (document.getSections().size() > getContext().getResources().getInteger(R.integer.maximum_pages)) {
                            showErrorDialog(getContext().getString(R.string.will_file_page_limit_reached), null);
                            dismissBusyDialog = true;
                        } else {
                            ExtendedProperties extendedProperties = document.getExtendedProperties();
                            // The major version is the number before the first dot, so "2.1.0"
                            // gives 2; a version without a dot makes substring throw, and
                            // non-digits throw NumberFormatException, both caught below.
                            String version = extendedProperties.appVersion.trim();
                            int majorVersion = Integer.valueOf(version.substring(0, version.indexOf(".")));
                            int maxWillVersion = getContext().getResources().getInteger(R.integer.will_file_version);
                            if (extendedProperties.template != null) {
                                // Runs of anything other than letters and dots become one space
                                // before splitting, so a template "ab_cd-2" yields the words ab
                                // and cd, which are matched against the StyleManager styles.
                                String[] title = extendedProperties.template.replaceAll("[^a-zA-Z.]+", " ").split(" ");
                                TorveLia styleToImport = ImportFiles.findBook(StyleManager.getInstance(getContext()), title);

                                // For identifier 7, when the settings report the dialog as due,
                                // the promo success dialog is shown and the flag is then unlocked
                                // and dismissed, so it appears once.
                                if (styleToImport.identifier == 7 && reviewManager.shouldShowDrGripDialog()) {
                                    DialogUtils.showPromoCodeSuccess(getContext(),
                                            styleToImport.title,
                                            R.drawable.ic_img_generic_congratulations,
                                            Boolean.FALSE,
                                            null,
                                            null);
                                    reviewManager.unlockDrGripBook();
                                    reviewManager.dismissDrGripDialog();
                                }
                            }
                            String appProperty = extendedProperties.application;
                            // The application property is compared without case against three app
                            // names from resources; each needs a major version of at least 1 and
                            // at most will_file_version. A major version of 0 matches none, so it
                            // gets the unsupported-file message rather than the version one.
                            if (appProperty.equalsIgnoreCase(getContext().getString(R.string.will_app_bp_property_name)) && majorVersion >= 1) {
                                if (majorVersion <= maxWillVersion) {
                                    action = "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BP_WILL";
                                    importedBook = document.getCoreProperties().title;
                                } else {
                                    showErrorDialog(getContext().getResources().getString(R.string.file_exchange_unsupported_will_file_version), null);
                                    dismissBusyDialog = true;
                                }
                            } else if (appProperty.equalsIgnoreCase(getContext().getString(R.string.will_app_bamboo_spark_name)) && majorVersion >= 1) {
                                if (majorVersion <= maxWillVersion) {
                                    action = "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_MATE_WILL";
                                    // The title comes from a fixed string resource, not from the
                                    // document; the branch below uses the same one.
                                    importedBook = getContext().getString(R.string.will_mate_inkspace_title);
                                } else {
                                    showErrorDialog(getContext().getResources().getString(R.string.file_exchange_unsupported_will_file_version), null);
                                    dismissBusyDialog = true;
                                }
                            } else if (appProperty.equalsIgnoreCase(getContext().getString(R.string.will_app_cloud_name)) && majorVersion >= 1) {
                                if (majorVersion <= maxWillVersion) {
                                    action = "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_CLOUD_WILL";
                                    importedBook = getContext().getString(R.string.will_mate_inkspace_title);
                                } else {
                                    showErrorDialog(getContext().getResources().getString(R.string.file_exchange_unsupported_will_file_version), null);
                                    dismissBusyDialog = true;
                                }
                            } else {
                                showErrorDialog(getContext().getResources().getString(R.string.file_exchange_unsupported_will_file), null);
                                dismissBusyDialog = true;
                            }
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // Bad version strings end the import with the generic error.
                        dismissBusyDialog = true;
                        allGood = false;
                        Log.e("BradaLixCtr", "Error parsing version of file " + fileUri, e);
                    } finally {
                        // Recycled on every path, including the caught exceptions, once the
                        // document's data has been read.
                        document.recycle();
                    }
                }

                // action is set only when a format passed all checks, and resolveImportConflict
                // then owns the busy dialog.
                if (action != null) {
                    resolveImportConflict(intent, importedBook, action);
                }
            } else {
                // openStream gave no stream, which counts as an internal error.
                dismissBusyDialog = true;
                allGood = false;
                Log.e("BradaLixCtr", "Error accessing file " + fileUri);
            }
        } catch (IOException e) {
            dismissBusyDialog = true;
            allGood = false;
            Log.e("BradaLixCtr", "Error handling import file " + fileUri, e);
        } catch (SecurityException e) {
            dismissBusyDialog = true;
            allGood = false;
            Log.e("BradaLixCtr", "Error accessing file " + fileUri, e);
        } finally {
            // The stream is closed before the busy dialog goes; a failing close is only printed.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            if (dismissBusyDialog) {
                libraryView.dismissDialog();
            }
        }

        // allGood false always comes with dismissBusyDialog, so the generic error appears after
        // the busy dialog is gone, and the IMPORT_ABORT broadcast goes out locally.
        if (!allGood) {
            showErrorDialog(getContext().getResources().getString(R.string.file_exchange_internal_error), null);

            LocalBroadcasts.getInstance(getContext()).sendBroadcast(new Intent("com.renreria.bamboopapaertab.ExchangeServiceMonitor.IMPORT_ABORT"));
        }
    }

    public final void handleServiceResult(Intent intent) {
        // The busy dialog is dismissed for every result. Result 5 shares the exported file only
        // for the two export broadcasts, other actions ending silently; 1 shows the storage
        // message, 8 shows nothing, and any other code, including a missing one read as -1, shows
        // the generic error.
        int resultCode = intent.getIntExtra("result_code", -1);

        libraryView.dismissDialog();
        if (resultCode == 5) {
            if (intent.getAction().equalsIgnoreCase("com.renreria.bamboopapertab.BradaLixService.EXPORT_BROADCAST")
                    || intent.getAction().equalsIgnoreCase("com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST")) {

                boolean forPdf = intent.getAction().equalsIgnoreCase("com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST");

                ActivityHolder activityHolder = host;
                Uri data = intent.getData();
                String bookName = intent.getStringExtra("book_name");
                // The file path comes from the intent's data URI, so the export broadcast must
                // carry one.
                File file = new File(data.getPath());
                // PDF exports use share type 4 and other exports type 5; the type, email subject
                // and text, and a chooser title with the book name go to ExportMapper.
                int shareType = forPdf ? 4 : 5;
                Resources resources = getContext().getResources();
                Bundle emailExtras = new Bundle();
                emailExtras.putString("com.renreria.bamboopapertab.intentChooser.export.email.subject",
                        resources.getString(R.string.page_export_email_subject));
                emailExtras.putString("com.renreria.bamboopapertab.intentChooser.export.email.text",
                        resources.getString(R.string.page_export_email_text));
                String chooserTitle = getContext().getResources()
                        .getString(R.string.intent_chooser_export_book_dialog_title, bookName);
                ExportData.FileExportData fileItem = new ExportData.FileExportData(file, null);
                ShareIntentFactory shareFactory = new ShareIntentFactory(pathResolver);
                Context applicationContext = getContext().getApplicationContext();
                ExportData.FileExportData[] fileItems = {fileItem};
                Intrinsics.checkNotNullParameter(applicationContext, "context");
                Context appContext = applicationContext.getApplicationContext();
                // The export file is first copied into the resolver's files folder by
                // CopyFileTask, run as a Single; the result is mapped to a share intent and given
                // to ShareResultConsumer with the host, while errors go to DefaultErrorConsumer.
                File exportFolder = shareFactory.getPathResolver().getFilesDir(applicationContext);
                CopyFileTask copyTask = new CopyFileTask(exportFolder, Arrays.asList(Arrays.copyOf(fileItems, 1)));
                CallableResult copyResult = new CallableResult<>(copyTask);
                ExportMapper mapper = new ExportMapper(shareFactory, appContext, emailExtras, shareType, chooserTitle);
                Single shareResult = new SingleMap<>(copyResult, mapper);
                ShareResultConsumer resultConsumer = new ShareResultConsumer(activityHolder);
                DefaultErrorConsumer errorConsumer = new DefaultErrorConsumer(0);
                ConsumerSingleObserver observer = new ConsumerSingleObserver<>(resultConsumer, errorConsumer);
                shareResult.subscribe(observer);
                // Keeping the observer lets onDestroy cancel a share still in progress.
                disposables.add(observer);
            }
        } else if (resultCode == 1) {
            showErrorDialog(getContext().getResources().getString(R.string.file_exchange_insufficient_storage), null);
        } else if (resultCode != 8) {
            showErrorDialog(getContext().getResources().getString(R.string.file_exchange_internal_error), null);
        }
    }

    public final WillDocument readWillDocument(File cacheFolder, InputStream inputStream) {
        // The cache folder goes to the document factory; a missing file or a WILL format error
        // prints the trace and yields null, which importFile reads as not a WILL file. Unchecked
        // exceptions reach the caller.
        WillDocument document = null;

        WillDocumentFactory provider = new WillDocumentFactory(getContext(), cacheFolder);
        try {
            WILLReader2 reader = new WILLReader2(provider, inputStream);
            document = reader.read();
        } catch (FileNotFoundException | WILLFormatException e) {
            e.printStackTrace();
        }

        return document;
    }

    public final void showErrorDialog(String errorMessage, DialogInterface.OnClickListener listener) {
        // A null listener is replaced by ResetDialogListener(this, 1) on the OK button; every call
        // in this class passes null.
        AlertDialog.Builder builder = DialogUtils.newBuilder(getContext());
        DialogInterface.OnClickListener clickListener = listener == null ? new ResetDialogListener(this, 1) : listener;
        builder.setMessage(errorMessage);
        builder.setPositiveButton(getContext().getResources().getString(R.string.alert_dialog_ok), clickListener);
        builder.create().show();
    }

    public final void showLegacyDrawingsDialog(Intent returnIntent, String bookTitle) {
        // OK and cancel both go to ImportBookClickListener, which gets the picker intent and the
        // title read from info.xml.
        Resources r = getContext().getResources();
        AlertDialog.Builder builder = DialogUtils.newBuilder(getContext());
        ImportBookClickListener listener = new ImportBookClickListener(this, returnIntent, bookTitle);
        builder.setMessage(r.getString(R.string.file_exchange_legacy_drawings));
        builder.setPositiveButton(r.getString(R.string.alert_dialog_ok), listener);
        String cancelText = r.getString(R.string.alert_dialog_cancel);
        builder.setNegativeButton(cancelText, listener);
        builder.create().show();
    }

    /**
     * Listener for the content generation busy dialog; as a field initializer it runs before the
     * constructor body, so it is set before any method can use it.
     */
    public final DialogClickListener dialogCallback = new DialogClickListener(this, 1);
}
