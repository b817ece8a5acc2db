/*
 * Runs App end to end in a separate JVM inside a fresh temporary folder, with FLUTTER_ROOT and
 * FLUTTER_HOME set only as each case gives them. A success case expects exit code 0, output ending
 * in "Done!", empty stderr, and package files under pub-cache that match the stub hosted cache;
 * without a root it expects exit 1 and a usage message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {
  /**
   * Absolute, so the path stays valid while the child runs with the temporary folder as its
   * working directory.
   */
  private static final String ROOT = Paths.get("stubs/flutter").toAbsolutePath().toString();

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void copiesPackagesWithRootFromEnvironmentOrArgument() throws Exception {
    // FLUTTER_HOME names "missing" here, yet the copy must still succeed through FLUTTER_ROOT.
    copies(Map.of("FLUTTER_ROOT", ROOT, "FLUTTER_HOME", "missing"));
    copies(Map.of("FLUTTER_HOME", ROOT));
    copies(Map.of(), ROOT);
  }

  @Test
  public void printsUsageAndExits1WithoutRoot() throws Exception {
    Path dir = temp.newFolder().toPath();
    assertEquals(1, run(dir, Map.of()));
    assertTrue(Files.readString(dir.resolve("err")).startsWith("Specify FLUTTER_ROOT or pass it as an argument.\n"));
  }

  private void copies(Map<String, String> env, String... args) throws Exception {
    Path dir = temp.newFolder().toPath();
    Files.copy(Paths.get("stubs/pubspec.lock"), dir.resolve("pubspec.lock"));
    assertEquals(0, run(dir, env, args));
    assertTrue(Files.readString(dir.resolve("out")).endsWith("Done!\n"));
    assertEquals("", Files.readString(dir.resolve("err")));
    for (String file : List.of("meta-1.7.0/pubspec.yaml", "path-1.8.0/lib/path.dart")) {
      assertEquals(Files.readString(Paths.get(ROOT, ".pub-cache/hosted/pub.dartlang.org", file)), Files.readString(dir.resolve("pub-cache/" + file)));
    }
  }

  private static int run(Path dir, Map<String, String> env, String... args) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "App");
    builder.command().addAll(List.of(args));
    // Drops inherited values first, so the host environment cannot supply a root.
    builder.environment().keySet().removeAll(List.of("FLUTTER_ROOT", "FLUTTER_HOME"));
    builder.environment().putAll(env);
    return builder.directory(dir.toFile()).redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile()).start().waitFor();
  }
}
