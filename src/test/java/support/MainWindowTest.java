package support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javafx.stage.Stage;

import org.testfx.framework.junit5.ApplicationTest;

import application.Main;
import models.AdminParameters;

/**
 * Base of the screen tests: lays out the run folder (./conf and ../SignatureServices, as in
 * stubs/) and starts the main window through Main itself.
 */
public abstract class MainWindowTest extends ApplicationTest {

	/** The working directory Surefire gives the tests (target/run/admin). */
	public static final Path RUN_DIR = Paths.get("").toAbsolutePath();
	public static final Path CONF = RUN_DIR.resolve("conf");
	public static final Path ESS_CONF = RUN_DIR.resolveSibling("SignatureServices").resolve("conf");
	private static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "../../../stubs"));

	protected Stage stage;

	/** Writes what the test needs into ./conf before the program loads it. */
	protected void prepare() throws Exception {
	}

	@Override
	public void start(Stage stage) throws Exception {
		this.stage = stage;
		resetRunFolder();
		prepare();
		AdminParameters params = AdminParameters.getInstance();
		params.setFirstLoad(false);
		params.setMigrated(false);
		params.setSshConnection(null);
		new Main().start(stage);
	}

	/** Empties ./conf and copies stubs/SignatureServices beside the run folder. */
	public static void resetRunFolder() throws IOException {
		deleteTree(CONF);
		deleteTree(RUN_DIR.resolveSibling("SignatureServices"));
		Files.createDirectories(CONF);
		Path source = STUBS.resolve("SignatureServices");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = RUN_DIR.resolveSibling("SignatureServices").resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target);
			}
		}
	}

	public static void deleteTree(Path path) throws IOException {
		if (!Files.exists(path)) return;
		try (Stream<Path> files = Files.walk(path)) {
			for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(file);
		}
	}

	protected static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), "UTF-8");
	}
}
