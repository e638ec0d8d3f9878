/*
 * Binds each shortcut action to one or more key combinations, each a meta-state mask paired with a
 * key code. REDO, DELETE and ENTER accept several alternatives.
 */
package app.preview

import android.view.KeyEvent

enum class ShortcutAction(vararg val combos: KeyCombo) {
  UNDO(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_Z)),
  REDO(KeyCombo(KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON, KeyEvent.KEYCODE_Z), KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_Y)),
  COPY(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_C)),
  PASTE(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_V)),
  /**
   * Forward delete matches with a zero meta mask, unlike Alt plus backspace.
   */
  DELETE(KeyCombo(KeyEvent.META_ALT_ON, KeyEvent.KEYCODE_DEL), KeyCombo(0, KeyEvent.KEYCODE_FORWARD_DEL)),
  ADD(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_N)),
  ZOOM_IN(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_EQUALS)),
  ZOOM_OUT(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_MINUS)),
  RESET_ZOOM(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_0)),
  SHARE(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_S)),
  PRINT(KeyCombo(KeyEvent.META_CTRL_ON, KeyEvent.KEYCODE_P)),
  NEXT(KeyCombo(KeyEvent.META_ALT_ON, KeyEvent.KEYCODE_DPAD_RIGHT)),
  PREVIOUS(KeyCombo(KeyEvent.META_ALT_ON, KeyEvent.KEYCODE_DPAD_LEFT)),
  ENTER(
    KeyCombo(0, KeyEvent.KEYCODE_ENTER),
    KeyCombo(0, KeyEvent.KEYCODE_NUMPAD_ENTER),
    KeyCombo(0, KeyEvent.KEYCODE_DPAD_CENTER),
    KeyCombo(0, KeyEvent.KEYCODE_SPACE)
  ),
  ESCAPE(KeyCombo(0, KeyEvent.KEYCODE_ESCAPE))
  ;

  /**
   * A value type compared on meta mask and key code together, so two separately built combos for
   * the same keys are equal and hash alike.
   */
  class KeyCombo(val meta: Int, val keyCode: Int) {

    override fun toString(): String {
      return "KeyCombo(meta=$meta, keyCode=$keyCode)"
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is KeyCombo) return false
      if (meta != other.meta) return false
      if (keyCode != other.keyCode) return false
      return true
    }

    /**
     * Hash uses the usual 31 multiplier, so meta 1 with key code 2 gives 33.
     */
    override fun hashCode(): Int {
      var result = meta
      result = 31 * result + keyCode
      return result
    }

  }

}
