/*
 * Checks that VersionWriter.main fills the given version into every placeholder of a template and
 * writes the result beside it, under the template's name without "_template".
 */
package com.valretor.maventools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fillsEveryVersionIntoTheFileWithoutTemplateInItsName() throws Exception {
		File template = tmp.newFile("about_template.txt");
		FileUtils.writeStringToFile(template, "v${version}\nbuild ${version} of ${version}\n", StandardCharsets.UTF_8);
		// The arguments are the template path and then the version.
		VersionWriter.main(new String[] {template.getPath(), "1.2.3"});
		assertEquals("v1.2.3\nbuild 1.2.3 of 1.2.3\n", FileUtils.readFileToString(new File(tmp.getRoot(), "about.txt"), StandardCharsets.UTF_8));
	}
}
