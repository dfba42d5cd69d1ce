/*
 * Wraps float and short data in direct, native-order buffers for GL and turns them back into
 * arrays or raw bytes. A buffer is built from an array or a byte array, and its byte form is what
 * extractBytes returns. Reading never moves the caller's buffer position, so a buffer can be drawn
 * and saved in any order. The texture-fan helpers give the coordinates of a whole texture or of
 * one cell in a grid atlas.
 */
package hma.gameengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Direct, native-order buffers for GL, always at position 0 with the element count as capacity,
 * and their byte forms for the cached .objbin files.
 */
public class Buffers {

	public static FloatBuffer createFloatBuffer(float[] data) {
		// A null array gives a null buffer, where the other overloads would throw.
		if (data == null) return null;
		return createFloatBuffer(data, 0, data.length);
	}

	/** Copies count floats from offset, so the source array can be reused. */
	public static FloatBuffer createFloatBuffer(float[] data, int offset, int count) {
		// Four bytes per float: 6 floats take a 24-byte direct buffer.
		FloatBuffer out = allocate(count * 4).asFloatBuffer();
		out.put(data, offset, count);
		out.position(0);
		return out;
	}

	public static FloatBuffer createFloatBuffer(byte[] data) {
		// The position must go back to 0 after the put, because asFloatBuffer views only the bytes
		// from the current position, and after put that is the end.
		return allocate(data.length).put(data).position(0).asFloatBuffer();
	}

	public static ShortBuffer createShortBuffer(short[] data) {
		ShortBuffer out = allocate(data.length * 2).asShortBuffer();
		out.put(data);
		out.position(0);
		return out;
	}

	public static ShortBuffer createShortBuffer(byte[] data) {
		return allocate(data.length).put(data).position(0).asShortBuffer();
	}

	/** All floats of the buffer; its position is left as it was. */
	public static float[] extractBuffer(FloatBuffer buffer) {
		// Capacity, not remaining, sets the length, so the whole buffer is read whatever its
		// position.
		float[] out = new float[buffer.capacity()];
		// Reading through a duplicate keeps the caller's position.
		buffer.duplicate().position(0).get(out);
		return out;
	}

	public static byte[] extractBytes(FloatBuffer buffer) {
		if (buffer == null) return null;
		// A heap buffer is used so that array() can return its bytes; native order makes the bytes
		// read back the same through createFloatBuffer(byte[]).
		ByteBuffer out = ByteBuffer.allocate(buffer.capacity() * 4).order(ByteOrder.nativeOrder());
		out.asFloatBuffer().put(buffer.duplicate().position(0));
		return out.array();
	}

	public static byte[] extractBytes(ShortBuffer buffer) {
		if (buffer == null) return null;
		ByteBuffer out = ByteBuffer.allocate(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
		out.asShortBuffer().put(buffer.duplicate().position(0));
		return out.array();
	}

	/** The whole texture. */
	public static FloatBuffer getTbFan() {
		return GL2Sprite.getTextureFan();
	}

	/** One cell of an atlas of cols x rows cells: 1-based, column first, rows from the top. */
	public static FloatBuffer getTbFan(int col, int row, int cols, int rows) {
		// The cell's edges run from (n - 1) / count to n / count: column 2 of 4 spans u 0.25 to
		// 0.5.
		return GL2Sprite.getTextureFan((col - 1) / (float) cols, col / (float) cols, (row - 1) / (float) rows, row / (float) rows);
	}

	private static ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}
}
