/*
 * Gives an object a name, which AbstractEntity shows in its toString.
 */
package model2;

public interface Named {

  public abstract String getName();
}
