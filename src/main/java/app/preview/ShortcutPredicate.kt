/*
 * Decides whether an implementer accepts a given shortcut action.
 */
package app.preview

interface ShortcutPredicate {
  fun accepts(action: ShortcutAction): Boolean
}
