package com.hp.eos.android.jni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 代表一块 C 语言内存
 */
public class CMemoryBlock {
	/**
	 * Address returned by malloc. 0 means allocation failed, and the block is then never marked
	 * available.
	 */
	public final long point;
	public final int size;
	protected boolean available;
	
	/**
	 * 数据的时间戳
	 */
	private long timestamp;
	
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

	/**
	 * Copies the whole array into a new native block of the same length. Nothing is written when
	 * allocation returns 0.
	 */
	public CMemoryBlock(byte[] buff) {
		size = buff.length;
		point = malloc(size);
		available = point != 0;
		if (available) {
			write(point, 0, buff, 0, buff.length);
		}
	}

	public CMemoryBlock(int size) {
		this.size = size;
		this.point = malloc(size);
		available = this.point != 0;
	}

	/**
	 * 释放分配的内存
	 */
	public void release() {
		// Clearing the flag before free makes a second release, including the one from finalize,
		// do nothing. It also makes every stream on this block throw IOException.
		if (available) {
			available = false;
			free(point);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		this.release();
		super.finalize();
	}

	/**
	 * Each stream starts at position 0 and keeps its own position, so several streams over one
	 * block do not share progress.
	 */
	private class CMemoryBlockOutputStream extends OutputStream {
		private int location = 0;

		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			if (!available) {
				throw new IOException("block released");
			}
			location += CMemoryBlock.write(point, location, buffer, offset, length);
		}

		public void write(byte[] buffer) throws IOException {
			if (!available) {
				throw new IOException("block released");
			}
			location += CMemoryBlock.write(point, location, buffer, 0, buffer.length);
		}

		public void write(int oneByte) throws IOException {
			if (!available) {
				throw new IOException("block released");
			}
			location += CMemoryBlock.write(point, location, new byte[] { (byte) oneByte }, 0, 1);
		}
	}

	private class CMemoryBlockInputStream extends InputStream {
		private int location = 0;

		/**
		 * Bytes left between this stream's position and the block size.
		 */
		public int available() throws IOException {
			return size - location;
		}

		public int read() throws IOException {
			if (!available) {
				throw new IOException("block released");
			}
			byte[] buff = new byte[1];
			int readed = CMemoryBlock.read(point, location, buff);
			if (readed <= 0) {
				return -1;
			}
			location += readed;
			return buff[0] & 0xFF;
		}

		public int read(byte[] b, int offset, int length) throws IOException {
			if (!available) {
				throw new IOException("block released");
			}
			byte[] buff = new byte[length];
			int readed = CMemoryBlock.read(point, location, buff);
			if (readed > 0) {
				System.arraycopy(buff, 0, b, offset, readed);
				location += readed;
			}
			return readed;
		}

		public int read(byte[] b) throws IOException {
			if (!available) {
				throw new IOException("block released");
			}
			int readed = CMemoryBlock.read(point, location, b);
			location += readed;
			return readed;
		}
	}

	/**
	 * Returns null instead of a stream once the block is released or when allocation failed.
	 */
	public OutputStream getOutputStream() {
		return available ? new CMemoryBlockOutputStream() : null;
	}

	public InputStream getInputStream() {
		return available ? new CMemoryBlockInputStream() : null;
	}

	/**
	 * The blocks by address. The memory is a Java byte array; an address is the block's number,
	 * never 0.
	 */
	private static final Map<Long, byte[]> blocks = new ConcurrentHashMap<Long, byte[]>();
	private static final AtomicLong lastPoint = new AtomicLong();

	private static long malloc(int size) {
		long point = lastPoint.incrementAndGet();
		blocks.put(point, new byte[size]);
		return point;
	}

	private static void free(long point) {
		blocks.remove(point);
	}

	/**
	 * Copies bytes from offset into the buffer, as many as fit. Returns their number, or -1 when
	 * offset is at the end of the block.
	 */
	private static int read(long point, int offset, byte[] buffer) {
		byte[] block = blocks.get(point);
		int count = Math.min(buffer.length, block.length - offset);
		if (count <= 0) {
			return buffer.length > 0 ? -1 : 0;
		}
		System.arraycopy(block, offset, buffer, 0, count);
		return count;
	}

	/**
	 * Copies length bytes of the buffer from bufferOffset into the block at offset, as many as the
	 * block holds. Returns their number.
	 */
	private static int write(long point, int offset, byte[] buffer,
			int bufferOffset, int length) {
		byte[] block = blocks.get(point);
		int count = Math.max(0, Math.min(length, block.length - offset));
		System.arraycopy(buffer, bufferOffset, block, offset, count);
		return count;
	}
}
