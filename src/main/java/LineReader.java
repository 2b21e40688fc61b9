import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class LineReader {
	private String[] lines;
	public int count = 0;

	/**
	 * p_bufferSize is the line buffer size in chars and p_maxLine the number of lines. count is
	 * set even if reading fails. A non-null p_plainStream is read as plain text, otherwise
	 * p_encodedStream is parsed as byte lists.
	 */
	public final boolean load(InputStream p_plainStream, InputStream p_encodedStream, int p_bufferSize, int p_maxLine) {
		boolean loaded = true;
		this.count = p_maxLine;

		if (p_plainStream != null) {
			Reader inputStreamReader = new InputStreamReader(p_plainStream);
			try {
				char[] bfFile = new char[p_bufferSize];
				lines = new String[p_maxLine];
				for (int i = 0; i < p_maxLine; i++) {
					lines[i] = readLine(inputStreamReader, bfFile);
				}

			} catch (IOException e) {
				loaded = false;
			} finally {
				try {
					inputStreamReader.close();
				} catch (Exception e2) {
				}
			}

		} else {
			// Each line holds comma-separated byte values of UTF-8 text
			Reader inputStreamReader = new InputStreamReader(p_encodedStream);
			try {
				char[] bfFile = new char[p_bufferSize];
				// Each value takes a digit and a comma, so a line of p_bufferSize chars holds at
				// most (p_bufferSize + 1) / 2 values, as the last one needs no comma.
				byte[] code_st = new byte[(p_bufferSize + 1) / 2];
				lines = new String[p_maxLine];
				for (int i = 0; i < p_maxLine; i++) {
					String ss = readLine(inputStreamReader, bfFile);
					if (ss != null) {
						int p1 = -1;
						boolean flag = false;
						int len = 0;
						while (!flag) {
							if (len > 0) {
								// After the first value, p1 moves to the comma that ended the
								// previous value.
								p1 = ss.indexOf(',', p1 + 1);
							}
							int p2 = ss.indexOf(',', p1 + 1);
							String str;
							if (p2 == -1) {
								flag = true;
								str = ss.substring(p1 + 1, ss.length());
							} else {
								str = ss.substring(p1 + 1, p2);
							}

							// Values must lie in -128 to 127, so UTF-8 bytes above 127 are written
							// as negatives. Unparsable text throws NumberFormatException, which
							// the IOException handler does not catch.
							code_st[len++] = Byte.parseByte(str);
						}
						byte[] str = new byte[len];
						System.arraycopy(code_st, 0, str, 0, len);

						// This is decoded as UTF-8 whatever the platform default, unlike the plain
						// text branch.
						lines[i] = new String(str, "UTF-8");

					} else {
						lines[i] = null;

					}
				}
			} catch (IOException e) {
				loaded = false;
			} finally {
				try {
					inputStreamReader.close();
				} catch (Exception e2) {
				}
			}
		}

		return loaded;
	}

	private static String readLine(Reader p_reader, char[] p_buf) throws IOException {
		String result = null;
		boolean contLine = true;

		try {
			int i = 0;
			while (contLine) {
				int read = p_reader.read();
				// Carriage returns are dropped, so CRLF files give the same lines as LF files.
				if (read == '\n' || read == -1) {
					contLine = false;
				} else if (read != '\r') {
					if (i < p_buf.length) {
						p_buf[i] = (char) read;
					}
					i++;
				}
			}
			// Empty lines and end of stream return null, as does a line longer than the buffer,
			// whose rest is read up to its end so that the next line starts in place.
			if (i == 0 || i > p_buf.length) {
				result = null;
			} else {
				result = new String(p_buf, 0, i);
			}
		} catch (RuntimeException e) {
		}
		return result;
	}

	public final String getLine(int p_index) {
		String txt = null;
		// Returns null for indexes outside the loaded lines. load must have run first.
		if (p_index > -1 && p_index < this.lines.length) {
			txt = this.lines[p_index];
		}

		return txt;
	}

}
