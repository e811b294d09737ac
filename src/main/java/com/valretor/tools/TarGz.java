/*
 * Writes a gzip-compressed tar archive holding every file below a directory, each under its path
 * relative to that directory. Entries are opened, filled and closed one at a time on one stream,
 * which try-with-resources closes.
 */
package com.valretor.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;

public class TarGz {

	//Packt alle Dateien unter 'dir' (mit relativem Pfad) in das Archiv 'tarGzFile'
	public static void zipFile(String dir, String tarGzFile) throws IOException {
		File base = new File(dir);
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tarGzFile)))) {
			// POSIX long-file mode lets relative paths longer than the 100-character tar name
			// field be stored.
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (File f : FileUtils.listFiles(base, null, true)) {
				// The entry name is the path relative to base, so base/a/b.txt is stored as
				// a/b.txt.
				tar.putArchiveEntry(new TarArchiveEntry(f, base.toPath().relativize(f.toPath()).toString()));
				FileUtils.copyFile(f, tar);
				tar.closeArchiveEntry();
			}
		}
	}
}
