/*
 * Checks what ModelDataPaths finds in one parsed model, taking its folder as /work/p/models. It
 * checks which literals count as static inputs and which save targets are output only. It also
 * checks the source line of a data path and of an import.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaml.compiler.gaml.GamlReader;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModelDataPathsTest {

	private static final Path MODELS = Path.of("/work/p/models");

	private static final String MODEL = """
			model m

			import "lib/tools.gaml"

			global {
				file roads <- shape_file("../includes/roads.shp");
				file people <- csv_file("../includes/" + "people.csv");
				file grid <- flag ? "../includes/a.asc" : "../includes/b.asc";
				string log <- "../results/log.txt";
				reflex save_all {
					save roads to: "../results/out.csv" format: "csv";
					save roads to: "../results/log.txt";
				}
			}

			experiment main type: gui {}
			""";

	@Test
	void findsTheInputsOutputsAndImportsOfAModel() {
		final var model = new GamlReader().read(MODEL);
		final var inputs = ModelDataPaths.staticInputs(model, MODELS);
		assertTrue(inputs.contains(Path.of("/work/p/includes/roads.shp")));
		// Computed paths are no inputs: a concatenation and a conditional.
		assertFalse(inputs.contains(Path.of("/work/p/includes")));
		assertFalse(inputs.contains(Path.of("/work/p/includes/a.asc")));
		// A save target that is read elsewhere too is no output.
		assertEquals(Set.of(Path.of("/work/p/results/out.csv")), ModelDataPaths.outputOnly(model, MODELS));
		assertEquals(6, ModelDataPaths.sourceLine(model, MODELS, Path.of("/work/p/includes/roads.shp")));
		// An import matches whether written as in the model or as its absolute path under MODELS.
		assertEquals(3, ModelDataPaths.importLine(model, "lib/tools.gaml"));
		assertEquals(3, ModelDataPaths.importLine(model, "/work/p/models/lib/tools.gaml"));
		// -1 means no import matches, even though this string contains tools.gaml.
		assertEquals(-1, ModelDataPaths.importLine(model, "tools.gaml/other.gaml"));
	}
}
