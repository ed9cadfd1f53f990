// Stand-in for the old runtime's sun.io.FileIOFactory, which JDK 17 lacks.
package sun.io;

import java.io.File;

public class FileIOFactory {
	public static FileIO newInstance(String path) {
		return new FileIO(new File(path));
	}

	public static FileIO newInstance(FileIO dir, String name) {
		return new FileIO(new File(dir.file, name));
	}
}
