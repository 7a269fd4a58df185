/*
 * Reads a whole UTF-8 resource into one string in the constructor, then each load call scans it
 * for the lines under one bracketed header. A missing resource throws IOException before any load.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// reads the texts of a UTF-8 resource: "[section]" lines, then one text a line
public class TextLoader {

	private String text;

	public TextLoader(Klondike app, String path) throws IOException {
		InputStream in = app.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path + " not found");
		}
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer buffer = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			buffer.append((char) c);
		}
		reader.close();
		text = buffer.toString();
	}

	public String[] load(String section) {
		Vector lines = new Vector();
		boolean inSection = false;
		int begin = 0;
		while (begin < text.length()) {
			// The last line may have no newline, so end falls back to the text length.
			int end = text.indexOf('\n', begin);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(begin, end);
			// Drops a trailing carriage return so CRLF text matches the header the same as LF
			// text.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			begin = end + 1;

			// Any header line ends the current section and only "[section]" exactly starts one, so
			// text before the first header is never returned and two blocks with the same header
			// are joined.
			if (line.startsWith("[")) {
				inSection = line.equals("[" + section + "]");
			} else if (inSection) {
				lines.addElement(line);
			}
		}
		String[] texts = new String[lines.size()];
		lines.copyInto(texts);
		return texts;
	}
}
