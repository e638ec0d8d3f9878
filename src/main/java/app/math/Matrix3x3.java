/*
 * Holds a 3x3 float matrix in a nine-element array. Values are either filled from affine
 * coefficients a to f into slots 0, 1, 3, 4, 6 and 7 with slot 8 set to 1, or taken directly from
 * a caller's array. Constructors that allocate their own array leave slots 2 and 5 at the array
 * default of zero. Equality and hashing compare all nine values, while toString prints only the
 * six affine slots.
 */
package app.math;

import java.util.Arrays;

import app.geometry.AffineTransform;

public final class Matrix3x3 implements Cloneable {
    /**
     * Shared by reference when it comes from the array constructor, so outside writes to that
     * array change this matrix.
     */
    public float[] values;

    public Matrix3x3() {
        float[] matrix = new float[9];
        this.values = matrix;
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 1.0f;
    }

    @Override // java.lang.Object
    public final Object clone() throws CloneNotSupportedException {
        // Copies the array so the clone and this matrix change independently.
        return new Matrix3x3((float[]) this.values.clone());
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        Class<?> otherClass = other.getClass();
        if (otherClass != Matrix3x3.class) {
            return false;
        }
        // Arrays.equals compares floats by bit pattern, so NaN equals NaN but 0.0f and -0.0f
        // differ; hashCode follows the same rule.
        return Arrays.equals(this.values, ((Matrix3x3) other).values);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Arrays.hashCode(this.values);
    }

    @Override // java.lang.Object
    public final String toString() {
        // Prints the six slots in the order the affine constructor fills them, e.g. the identity
        // prints [1.0,0.0,0.0,1.0,0.0,0.0].
        StringBuilder builder = new StringBuilder("[");
        builder.append(this.values[0]);
        builder.append(",");
        builder.append(this.values[1]);
        builder.append(",");
        builder.append(this.values[3]);
        builder.append(",");
        builder.append(this.values[4]);
        builder.append(",");
        builder.append(this.values[6]);
        builder.append(",");
        builder.append(this.values[7]);
        builder.append("]");
        return builder.toString();
    }

    // Creates a matrix that scales by 0.001.
    public Matrix3x3(int orientation) {
        float[] matrix = new float[9];
        this.values = matrix;
        // Only the two diagonal scale slots differ from the identity.
        matrix[0] = 0.001f;
        matrix[1] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 0.001f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 1.0f;
    }

    public Matrix3x3(AffineTransform transform) {
        float[] matrix = new float[9];
        this.values = matrix;
        // The cast to float narrows each coefficient, so wider values lose precision.
        matrix[0] = (float) transform.a;
        matrix[1] = (float) transform.b;
        matrix[3] = (float) transform.c;
        matrix[4] = (float) transform.d;
        matrix[6] = (float) transform.e;
        matrix[7] = (float) transform.f;
        matrix[8] = 1.0f;
    }

    public Matrix3x3(float[] values) {
        // Performs no copy and no length check: the matrix keeps the caller's array as is.
        this.values = values;
    }
}
