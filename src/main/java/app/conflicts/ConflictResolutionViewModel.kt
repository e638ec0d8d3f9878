package app.conflicts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.cloud.nimbus.ConflictStrategy
import app.cloud.nimbus.NimbusCloudService
import app.cloud.nimbus.UserStorageProvider
import app.ink.Resource

/**
 * The state of the conflict dialog: the books in conflict with their resolution state, the dialog
 * to show, and the events that tell the dialog that no choice or nothing at all is left. The
 * choices themselves go to the cloud service.
 */
class ConflictResolutionViewModel(application: Application) : AndroidViewModel(application) {

    enum class ResolutionCompletion {
        NO_MORE_PENDING, ALL_DONE
    }

    sealed class DialogRequest {
        /** One book in conflict: a dialog with its three choices. */
        class SingleItemDialogRequest(@JvmField val item: BookConflictItem) : DialogRequest()

        /** Several books: the list of conflicts. */
        object EmptyDialogRequest : DialogRequest()
    }

    /** By strategy ordinal: 1 for a strategy that asks for nothing more, so its book counts as done. */
    object ResolutionSwitchMap {
        @JvmField
        val stateMap = IntArray(ConflictStrategy.values().size).also { it[ConflictStrategy.DO_NOT_USE.ordinal] = 1 }
    }

    @JvmField
    val cloudService: NimbusCloudService = UserStorageProvider.getInstance(application).getCloudService()

    @JvmField
    val conflictsMutable = MutableLiveData<List<BookConflictItem>>()
    val conflicts: LiveData<List<BookConflictItem>> get() = conflictsMutable

    @JvmField
    val itemEventsMutable = MutableLiveData<Resource<ResolutionCompletion>>()
    val itemEvents: LiveData<Resource<ResolutionCompletion>> get() = itemEventsMutable

    @JvmField
    val dialogRequestsMutable = MutableLiveData<Resource<DialogRequest>>()
    val dialogRequests: LiveData<Resource<DialogRequest>> get() = dialogRequestsMutable

    /** Set while a conflict dialog was asked for and not yet dismissed. */
    @JvmField
    var dismissPending = false
}
