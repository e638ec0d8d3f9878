/*
 * Stores typed preference values as entries of the CosDictionary returned by getDictionary(),
 * keyed by PdfName. Each put method reads the old entry, writes the new one and passes both to
 * notifyChanged. The getters turn stored Cos objects back into Java values, falling back to null,
 * NO_VALUE or a caller default when the entry is absent or has another type. Name lists, number
 * lists and two color wrapper types are stored as CosArray, and getObject tells the wrappers apart
 * by element count.
 */
package app.prefs;

import store.BaseStore;
import app.pdf.color.ColorSpaceAdapter;
import cos.CosArray;
import cos.CosBase;
import cos.CosDictionary;
import cos.CosFloat;
import cos.CosNumber;
import cos.PdfName;
import cos.AuthenticationManager;

public abstract class PrefsStore extends BaseStore {

  // Marks a missing numeric value.
  public static final float NO_VALUE = -1f;

  public PrefsStore() {
  }

  /**
   * Each string becomes a PdfName element, the form that getStringArray and getValue read back.
   */
  public void putStringList(String prefId, String[] values) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    CosArray array = new CosArray();
    for (String value : values) {
      array.add(PdfName.of(value));
    }
    getDictionary().setItem(PdfName.of(prefId), array);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  public void putFloatArray(String prefId, float[] values) {
    CosArray array = new CosArray();
    for (float value : values) {
      array.add(new CosFloat(value));
    }
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setItem(PdfName.of(prefId), array);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  public void putStringArray(String prefId, String[] values) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    CosArray array = new CosArray();
    for (String value : values) {
      // Elements here are AuthenticationManager objects, not the PdfName elements that
      // putStringList writes.
      array.add(new AuthenticationManager(value));
    }
    getDictionary().setItem(PdfName.of(prefId), array);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  public void putBundle(String prefId, ColorSpaceAdapter colorSpaceAdapter) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setObject(PdfName.of(prefId), colorSpaceAdapter);
    // The new value reported is the adapter's array field, not a fresh dictionary lookup; a null
    // adapter reports null.
    notifyChanged(oldValue, colorSpaceAdapter == null ? null : colorSpaceAdapter.array);
  }

  public void putBox(String prefId, ColorPickerController colorPickerController) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setObject(PdfName.of(prefId), colorPickerController);
    // Follows the same pattern as putBundle, reporting the controller's getArray() result.
    notifyChanged(oldValue, colorPickerController == null ? null : colorPickerController.getArray());
  }

  public void putInt(String prefId, int value) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setInt(PdfName.of(prefId), value);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  public void putString(String prefId, String value) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setString(PdfName.of(prefId), value);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  public void putFloat(String prefId, float value) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setItem(PdfName.of(prefId), new CosFloat(value));
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  /**
   * Writes exactly as putInt does.
   */
  public void putInteger(String prefId, int value) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setInt(PdfName.of(prefId), value);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }

  public void putText(String prefId, String value) {
    CosBase oldValue = getDictionary().getByKey(prefId);
    getDictionary().setText(PdfName.of(prefId), value);
    notifyChanged(oldValue, getDictionary().getByKey(prefId));
  }


  public String[] getStringArray(String prefId) {
    CosBase base = getDictionary().getByKey(prefId);
    String[] value = null;
    if (base instanceof CosArray) {
      CosArray array = (CosArray) base;
      // Every element is cast to PdfName, so a non-name element throws ClassCastException; a
      // missing or non-array entry yields null.
      value = new String[array.size()];
      for (int i = 0; i < array.size(); i++) {
        value[i] = ((PdfName) array.get(i)).name;
      }
    }
    return value;
  }

  public ColorSpaceAdapter getBundle(String prefId) {
    ColorSpaceAdapter bundle = null;
    // The cast throws ClassCastException if the entry exists but is not a CosArray; a missing
    // entry gives null.
    CosArray array = (CosArray) getDictionary().getByKey(prefId);
    if (array != null) {
      bundle = new ColorSpaceAdapter(array);
    }
    return bundle;
  }

  public Object getObject(String prefId) {
    ColorPickerController controller = null;
    CosArray array = (CosArray) getDictionary().getByKey(prefId);
    if (array == null) {
      return null;
    } else if (array.size() == 3) {
      return new ColorSpaceAdapter(array);
    } else if (array.size() == 4) {
      return new ColorPickerController(array);
    }
    return controller;
  }

  public int getInt(String prefId, int defValue) {
    return getDictionary().getInt(PdfName.of(prefId), null, defValue);
  }

  public String getString(String prefId) {
    return getDictionary().getString(PdfName.of(prefId));
  }

  public String getStringOrDefault(String prefId, String defValue) {
    String value = getDictionary().getString(PdfName.of(prefId));
    return value != null ? value : defValue;
  }

  public Object getValue(String prefId, String defValue) {
    CosBase base = getDictionary().getByKey(prefId);
    if (base instanceof CosArray) {
      CosArray array = (CosArray) base;
      // Elements that are not PdfName stay null in the result, so a stored array holding the name
      // A and the number 5 reads as {"A", null}.
      String[] arrayValue = new String[array.size()];
      for (int i = 0; i < array.size(); i++) {
        CosBase elementBase = array.get(i);
        if (elementBase instanceof PdfName) {
          PdfName element = (PdfName) elementBase;
          arrayValue[i] = element.name;
        }
      }
      return arrayValue;

    } else if (base instanceof PdfName) {
      return ((PdfName) base).name;
    }
    // Reached both for a missing entry and for an entry of another type, such as a number.
    return defValue;
  }


  public float getFloat(String prefId) {
    CosBase base = getDictionary().getByName(PdfName.of(prefId));
    return base instanceof CosNumber ? ((CosNumber) base).floatValue() : NO_VALUE;
  }

  public float getFloatOrDefault(String prefId, float defValue) {
    CosBase base = getDictionary().getByName(PdfName.of(prefId));
    return base instanceof CosNumber ? ((CosNumber) base).floatValue() : defValue;
  }

  public Object getFloatsOrDefault(String prefId, float defValue) {
    CosBase base = getDictionary().getByKey(prefId);
    if (base instanceof CosArray) {
      CosArray array = (CosArray) base;
      // Non-numeric elements are left at 0.0f in the result.
      float[] arrayValue = new float[array.size()];
      for (int i = 0; i < array.size(); i++) {
        CosBase elementBase = array.get(i);
        if (elementBase instanceof CosNumber) {
          CosNumber element = (CosNumber) elementBase;
          arrayValue[i] = element.floatValue();
        }
      }
      return arrayValue;

    } else if (base instanceof CosNumber) {
      return ((CosNumber) base).floatValue();
    }
    // A missing or non-numeric entry returns the boxed default, except that a default equal to
    // NO_VALUE becomes null: defValue 2.5 gives 2.5f, while defValue -1 gives null.
    return defValue == NO_VALUE ? null : defValue;
  }

  public Object getObjectOrDefault(String prefId, String defValue) {
    CosBase base = getDictionary().getByKey(prefId);
    if (base instanceof CosNumber) {
      // Numbers come back as a boxed Float and names as their String, so callers must check the
      // result's type.
      return ((CosNumber) base).floatValue();

    } else if (base instanceof PdfName) {
      return ((PdfName) base).name;
    }
    return defValue;
  }

  public String getStringRaw(String prefId) {
    return getDictionary().getText(PdfName.of(prefId));
  }

  public boolean contains(String prefId) {
    // This is only a presence test, and an entry of any type counts.
    return (getDictionary().getByKey(prefId) != null);
  }

  public PrefsStore(CosDictionary dict) {
    // Wraps an existing dictionary; the no-argument constructor leaves the dictionary to
    // BaseStore.
    super(dict);
  }
}
