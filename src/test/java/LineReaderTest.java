/*
 * Checks LineReader.load with its two stream arguments, given 100 and the line count as the last
 * two arguments. A stream passed second is read as lines of comma-separated signed byte values,
 * each line decoded as UTF-8. A stream passed first is read as plain text lines. Empty lines and
 * indexes at or past count come back as null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LineReaderTest {

    private static ByteArrayInputStream stream(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void byteListsAreDecodedAsUtf8LinePerLine() throws Exception {
        LineReader reader = new LineReader();
        // "Año" is 65,-61,-79,111 in UTF-8; CRLF ends the first line, an empty line reads as null
        assertTrue(reader.load(null, stream("65,-61,-79,111\r\n\n79,75\n"), 100, 4));
        assertEquals(4, reader.count);
        assertEquals("A\u00f1o", reader.getLine(0));
        assertNull(reader.getLine(1));
        assertEquals("OK", reader.getLine(2));
        assertNull(reader.getLine(3));
        assertNull(reader.getLine(4));
    }

    @Test
    public void aPlainStreamIsReadAsText() throws Exception {
        LineReader reader = new LineReader();
        // From the first stream, "65,66" stays text and is not decoded.
        assertTrue(reader.load(stream("menu\r\n65,66\n"), null, 100, 2));
        assertEquals("menu", reader.getLine(0));
        assertEquals("65,66", reader.getLine(1));
    }
}
