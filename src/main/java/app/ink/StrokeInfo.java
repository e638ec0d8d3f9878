/*
 * Describes one stroke: its origin, width, stride, color and blend mode, a unique id from a static
 * counter, an index range and bounds, and direct float buffers for its data. The size constructor
 * allocates the main buffer. clone copies the buffers and bounds into new storage under a new id.
 */
package app.ink;

import android.graphics.RectF;

import app.drawing.BufferUtils;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class StrokeInfo {
		/**
		 * 32 bits over 8 bits per byte gives 4 bytes per float, so size 100 allocates 400 bytes.
		 */
		private final static int BUFFER_CAP = 32 / Byte.SIZE;

		public float originX;
		public float originY;
		public float width;
		public int stride;
		public int color;
		public BlendMode blendMode;

		public int id;
		public int startIndex, endIndex, size;
		public RectF bounds; // Stroke element bounding box
		public FloatBuffer buffer;
		public FloatBuffer auxBuffer; // auxiliary data buffer
		public float startT = 0f, endT = 1f; // drawn part of the path

		/**
		 * Every constructor ends in the five-argument one, which takes and increments this
		 * counter, so ids rise by one per instance, clones included.
		 */
		public static int nextId = 0;

		public StrokeInfo() {
			// The arguments map to width NaN, origin (0, 1), stride 3 and color 0.
			this(Float.NaN, 0.0F, 1.0F, 3, 0);
		}

		public StrokeInfo(int size) {
			this(-1, -1, -1, -1, -1);
			this.buffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(size * BUFFER_CAP));
			this.size = size;
		}

		@SuppressWarnings("boxing")
		public StrokeInfo(float width, float originX, float originY, int stride, int color) {
			this.originX = originX;
			this.originY = originY;
			this.width = width;
			this.stride = stride;
			this.color = color;
			id = nextId++;
			bounds = new RectF();
		}

		@Override
		public final Object clone() throws CloneNotSupportedException {
			// blendMode, the index range and startT/endT are not copied, so the copy keeps their
			// defaults.
			StrokeInfo copy = new StrokeInfo(width, originX, originY, stride, color);

			copy.buffer = androidx.activity.result.Buffers.asNativeFloatBuffer(ByteBuffer.allocateDirect(size * BUFFER_CAP));
			copy.size = size;
			BufferUtils.copyFloats(buffer, copy.buffer, copy.size);
			if (auxBuffer != null) {
				copy.auxBuffer = BufferUtils.allocateFloatBuffer(auxBuffer.limit());
				BufferUtils.copyFloats(auxBuffer, copy.auxBuffer, auxBuffer.limit());
			}
			copy.bounds = new RectF(bounds);

			return copy;
		}

		@SuppressWarnings("boxing")
		@Override
		public String toString() {
			return new StringBuilder().append("stroke_info id=").append(id).append(" ").append(originX).append(",")
					.append(originY).append(" width=").append(width).append(" color=").append(color).append(" size=")
					.append(size).append(" stride=").append(stride).append(" / limit=").append(buffer.limit())
					.append(" cap=").append(buffer.capacity()).toString();
		}
	}
