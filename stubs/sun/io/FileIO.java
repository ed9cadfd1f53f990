// Stand-in for the old runtime's sun.io.FileIO, which JDK 17 lacks: a file read through java.io.
package sun.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileIO {
	public static final String separator = File.separator;

	final File file;

	FileIO(File file) {
		this.file = file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
