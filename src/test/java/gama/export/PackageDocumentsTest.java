/*
 * Checks how launcher arguments are split into documents, and when those documents count as
 * packages. Options such as -data and -application are dropped together with their value, and
 * nothing after -vmargs is kept.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PackageDocumentsTest {

	@Test
	void takesOnlyTheDocumentsOfTheCommandLine() {
		assertEquals(List.of("m.gamx"), PackageDocuments.fromArguments(
				new String[] { "-data", "/ws", "m.gamx", "-clean", "-application", "a.b", "-vmargs", "x.gamx" }));
		// Every word after --launcher.openFile is taken as a document, even one beginning with a
		// dash.
		assertEquals(List.of("a.gaml", "-odd.gamx", "-data"),
				PackageDocuments.fromArguments(new String[] { "a.gaml", "--launcher.openFile", "-odd.gamx", "-data" }));
		assertEquals(List.of(), PackageDocuments.fromArguments(new String[] { "-install" }));
		// The .gamx check ignores case, and an empty list never counts as packages only.
		assertTrue(PackageDocuments.packagesOnly(List.of("a.gamx", "B.GAMX")));
		assertFalse(PackageDocuments.packagesOnly(List.of("a.gamx", "m.gaml")));
		assertFalse(PackageDocuments.packagesOnly(List.of()));
		assertFalse(PackageDocuments.isPackage(null));
		assertTrue(PackageDocuments.shouldWaitForNativeDocuments(true, List.of()));
		assertFalse(PackageDocuments.shouldWaitForNativeDocuments(true, List.of("a.gamx")));
	}
}
