/*
 * Base for entities backed by a COS dictionary that the constructor creates and tags with
 * PdfName.TYPE set to ENTITY_TYPE. getState exposes that dictionary, and subclasses implement
 * load.
 */
package model2;

import pdfcommon.HasCosObject;

import java.io.IOException;
import java.util.HashMap;

import cos.CosBase;
import cos.CosDictionary;
import cos.PdfName;

import app.math.Matrix3x3;

public abstract class AbstractEntity
        implements HasCosObject, Named {

  public final CosDictionary state;

  static {
    new Matrix3x3(0);
  }

  public abstract void load()
          throws IOException;

  public AbstractEntity() {
    state = new CosDictionary();
    state.setItem(PdfName.TYPE, PdfName.ENTITY_TYPE);
    new HashMap<>();
  }

  @Override
  public final CosBase getState() {
    return state;
  }

  @Override
  public final boolean equals(Object paramObject) {
    // Equality is identity of the backing dictionary, so two entities with equal contents but
    // separate dictionaries are unequal.
    return ((paramObject instanceof AbstractEntity)) && (((AbstractEntity) paramObject).state == state);
  }

  @Override
  public final int hashCode() {
    return state.hashCode();
  }

  @Override
  public final String toString() {
    return AbstractEntity.class.getSimpleName() + ' ' + getName();
  }
}
