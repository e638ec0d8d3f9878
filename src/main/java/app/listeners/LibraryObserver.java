/*
 * An androidx LiveData observer whose type field picks between two payloads. Type 0 receives the
 * list of cloud book conflicts and turns them into BookConflictItems for the conflict view model.
 * It may post a dialog request and completion events, and it always ends by refreshing the cloud
 * button. Any other type receives unlocked hardware tools: it either completes the purchase flow
 * with them or unregisters the attached device. The view model's dismissPending flag is shared
 * state, and it decides whether a new dialog is requested or only completion is tracked.
 */
package app.listeners;

import android.content.Context;

import enums.ChangeKind;
import app.conflicts.BookConflictItem;
import app.conflicts.ConflictResolutionViewModel;
import app.conflicts.ConflictResolutionViewModel.DialogRequest;
import app.conflicts.ConflictResolutionViewModel.ResolutionCompletion;
import app.device.UsbAttachReceiver;
import app.ink.Notebook;
import app.ink.NotebookList;
import app.ink.Resource;
import app.ink.UnlockedHardwareTools;
import app.state.BookConflictInfo;
import com.renreria.bamboopapertab.controller.LibraryController;
import migration.MigrationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LibraryObserver implements androidx.lifecycle.Observer<Object> {
    public final int type;
    public final LibraryController controller;

    @Override
    public final void onChanged(Object obj) {
        switch (this.type) {
            case 0: {
                LibraryController controller = this.controller;
                List list = (List) obj;
                ConflictResolutionViewModel conflictResolutionViewModel = controller.libraryViewModel;
                NotebookList notebookList = controller.bookCollection;
                // With no book collection loaded, the conflicts cannot be matched to books, so any
                // reported conflicts are all resolved with the DO_NOT_USE strategy instead.
                if (notebookList == null) {
                    if (!list.isEmpty()) {
                        conflictResolutionViewModel.cloudService.applyStrategyToAll(app.cloud.nimbus.ConflictStrategy.DO_NOT_USE);
                    }
                } else {
                    ArrayList<BookConflictItem> arrayList = new ArrayList<>();
                    for (BookConflictInfo bookConflictInfo : (List<BookConflictInfo>) list) {
                        int strategy = bookConflictInfo.getStrategy();
                        int resolutionState;
                        // Derives a resolution state for each conflict. A nonzero strategy that
                        // maps to 1 gives state 3 directly. Otherwise the state's ordinal decides:
                        // 0 gives 1, 1 gives 2, 2 to 4 give 3, and any other ordinal throws
                        // MigrationException. A strategy of 0 maps to -1, so it always falls
                        // through to the ordinal.
                        if ((strategy == 0 ? -1 : ConflictResolutionViewModel.ResolutionSwitchMap.stateMap[ChangeKind.ordinal(strategy)]) != 1) {
                            int ordinal = bookConflictInfo.getState().ordinal();
                            if (ordinal == 0) {
                                resolutionState = 1;
                            } else if (ordinal == 1) {
                                resolutionState = 2;
                            } else {
                                if (ordinal != 2 && ordinal != 3 && ordinal != 4) {
                                    throw new MigrationException();
                                }
                                resolutionState = 3;
                            }
                        } else {
                            resolutionState = 3;
                        }
                        // Linear search for the book by id. A conflict whose book is not in the
                        // collection is dropped from the published list.
                        ArrayList arrayList2 = notebookList.notebooks;
                        Iterator iterator = arrayList2.iterator();
                        Object found;
                        while (true) {
                            if (!iterator.hasNext()) {
                                found = null;
                                break;
                            }
                            found = iterator.next();
                            if (((Notebook) found).id == bookConflictInfo.getBookId()) {
                                break;
                            }
                        }
                        Notebook notebook = (Notebook) found;
                        BookConflictItem bookConflictItem = notebook == null ? null : new BookConflictItem(notebook.id, notebook.title, notebook.nimbusLastModified, resolutionState);
                        if (bookConflictItem != null) {
                            arrayList.add(bookConflictItem);
                        }
                    }
                    conflictResolutionViewModel.conflictsMutable.setValue(arrayList);
                    // Only when no dialog is already pending: if any conflict still has strategy
                    // 0, the current item event is consumed and a new dialog is requested. The
                    // request is a single-item request when exactly one conflict item survived,
                    // otherwise the empty request.
                    if (!conflictResolutionViewModel.dismissPending) {
                        boolean z = false;
                        if (!list.isEmpty()) {
                            Iterator iterator2 = list.iterator();
                            while (iterator2.hasNext()) {
                                if (((BookConflictInfo) iterator2.next()).getStrategy() == 0) {
                                    z = true;
                                    break;
                                }
                            }
                        }
                        if (z) {
                            Resource<ResolutionCompletion> resource = conflictResolutionViewModel.itemEventsMutable.getValue();
                            if (resource != null) {
                                resource.consume();
                            }
                            DialogRequest dialogRequest;
                            if (arrayList.size() == 1) {
                                dialogRequest = new DialogRequest.SingleItemDialogRequest(arrayList.get(0));
                            } else {
                                dialogRequest = DialogRequest.EmptyDialogRequest.INSTANCE;
                            }
                            // Set before posting, so later updates skip this block and go straight
                            // to completion tracking.
                            conflictResolutionViewModel.dismissPending = true;
                            conflictResolutionViewModel.dialogRequestsMutable.setValue(new Resource<>(dialogRequest));
                        }
                    }
                    // The flag is checked again because the block above may just have set it. z2
                    // is true only for a non-empty list whose items all have state 3; z3 is true
                    // for an empty list or when any item has state 1. Example: states 3 and 2 post
                    // only NO_MORE_PENDING; 3 and 3 post NO_MORE_PENDING and then ALL_DONE; 1 and
                    // 3 post nothing.
                    if (conflictResolutionViewModel.dismissPending) {
                        ArrayList<BookConflictItem> items = arrayList;
                        boolean z2 = !items.isEmpty();
                        boolean z3 = items.isEmpty();
                        for (BookConflictItem bookConflictItem2 : items) {
                            z2 = bookConflictItem2.resolutionState == 3 && z2;
                            z3 = z3 || bookConflictItem2.resolutionState == 1;
                        }
                        if (!z3) {
                            conflictResolutionViewModel.itemEventsMutable.setValue(new Resource<>(ResolutionCompletion.NO_MORE_PENDING));
                        }
                        if (z2) {
                            conflictResolutionViewModel.itemEventsMutable.setValue(new Resource<>(ResolutionCompletion.ALL_DONE));
                        }
                    }
                }
                controller.updateCloudButtonState();
                return;
            }
            default:
                LibraryController controller2 = this.controller;
                // A null payload is ignored. A non-empty tool list completes the purchase with the
                // hardware name and id; an empty list instead unregisters the device by its
                // hardware id.
                UnlockedHardwareTools unlockedHardwareTools = (UnlockedHardwareTools) obj;
                Context activityContext = controller2.getActivityContext();
                if (unlockedHardwareTools != null) {
                    List<String> list3 = unlockedHardwareTools.getUnlockedTools();
                    String str = unlockedHardwareTools.getDisplayedHardwareName();
                    String str2 = unlockedHardwareTools.getHardwareId();
                    if (!list3.isEmpty()) {
                        controller2.authManager.onPurchaseComplete(activityContext, list3, true, str, str2);
                    } else {
                        UsbAttachReceiver.AttachedDeviceRegistry.INSTANCE.unregisterDevice(str2);
                    }
                }
                return;
        }
    }

    public LibraryObserver(final LibraryController libraryController, final int type) {
        this.type = type;
        this.controller = libraryController;
    }

}
