/*
 * OutputStream over a RandomAccessFile that creates a missing file, recreates an existing one
 * empty, or opens it positioned at its end for appending. Once close clears the file field, write,
 * seek and length throw IOException, and further close calls do nothing.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class RandomAccessOutputStream extends OutputStream {
	private RandomAccessFile file = null;

	public RandomAccessOutputStream(String fileName, boolean appendToFile)
			throws IOException {
		File fileObj = new File(fileName);

		if (!fileObj.exists()) {
			if (!fileObj.createNewFile()) {
				throw new IOException("Failed to create file.");
			}

			this.file = new RandomAccessFile(fileName, "rw");
		} else {
			if (!appendToFile) {
				// Clear data.

				if (!fileObj.delete()) {
					throw new IOException("Failed to delete old file.");
				}

				if (!fileObj.createNewFile()) {
					throw new IOException("Failed to create file.");
				}

				this.file = new RandomAccessFile(fileName, "rw");
			} else {
				// Append to existing data.

				this.file = new RandomAccessFile(fileName, "rw");
				// Without this seek the file pointer starts at 0, and writes would overwrite the
				// existing bytes.
				this.seek(this.length());
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Keeps only the low 8 bits of b, as OutputStream requires, and goes through the array
		// write so the closed check applies.
		write(new byte[] { (byte) ((b) & 0xFF) }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (this.file == null) {
			throw new IOException("The file is closed.");
		}

		this.file.write(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		if (this.file != null) {
			this.file.close();
			this.file = null;
		}
	}

	public void seek(long position) throws IOException {
		if (this.file == null) {
			throw new IOException("The file is closed.");
		}

		this.file.seek(position);
	}

	public long length() throws IOException {
		if (this.file == null) {
			throw new IOException("The file is closed.");
		}

		return this.file.length();
	}
}
