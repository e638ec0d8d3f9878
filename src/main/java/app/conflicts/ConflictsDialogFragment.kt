package app.conflicts

/**
 * The conflict list as a dialog, on tablets.
 */
class ConflictsDialogFragment : ConflictDialogBase()
