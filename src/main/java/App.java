/*
 * Copies the hosted packages listed in the working directory's pubspec.lock from a Flutter
 * installation's pub cache into a new local pub-cache directory. The Flutter root comes from the
 * environment or a single argument, and each non-SDK entry under packages is copied with
 * copyFolder.
 */
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

public class App {
  public static void main(String[] args) throws IOException {
    final String DIR_NAME = "pub-cache";

    String flutterRoot = resolveFlutterRoot(args);

    try (FileReader fileReader = new FileReader("pubspec.lock")) {
      final Map<String, Map<String, Map<String, Object>>> root = new Yaml().load(fileReader);

      // Throws and ends the run before any copy if pub-cache already exists.
      Files.createDirectory(Paths.get(DIR_NAME));

      // Packages bundled with the SDK are not in the pub cache, so they are skipped.
      root.get("packages").forEach((libName, libProps) -> {
        if (!libProps.get("source").equals("sdk")) {
          // For example, package http at version 0.13.5 gives the folder name http-0.13.5.
          final String fullLibName = String.format("%s-%s", libName, libProps.get("version"));
          final Path source = Paths.get(flutterRoot, ".pub-cache/hosted/pub.dartlang.org", fullLibName);
          final Path destination = Paths.get(DIR_NAME, fullLibName);

          System.out.printf("Copying: %s -> %s\n", source, destination);

          copyFolder(source, destination);
        }
      });
    }

    System.out.println("Done!");
  }

  private static String resolveFlutterRoot(String[] args) {
    Map<String, String> env = System.getenv();

    // A FLUTTER_ROOT set to an empty string hides FLUTTER_HOME and falls through to the argument
    // check.
    String flutterRoot = env.containsKey("FLUTTER_ROOT") ? env.get("FLUTTER_ROOT") : env.getOrDefault("FLUTTER_HOME", "");

    if (flutterRoot.isEmpty()) {
      if (args.length == 1) {
        flutterRoot = args[0];
      } else {
        System.err.println("Specify FLUTTER_ROOT or pass it as an argument.\n" +
          "Example1: java -jar flutter-cache.jar /usr/local/flutter/\n" +
          "Example2: export FLUTTER_ROOT=/usr/local/flutter; java -jar flutter-cache.jar"
          );

        System.exit(1);
      }
    }

    return flutterRoot;
  }

  private static void copyFolder(Path src, Path dest) {
    try (Stream<Path> stream = Files.walk(src)) {
      stream
        .forEach(source -> {
          try {
            // Files.walk yields each folder before its contents, so directories exist before their
            // files arrive; a failed copy is printed and the walk continues.
            Files.copy(source, dest.resolve(src.relativize(source)));
          } catch (Throwable e) {
            e.printStackTrace();
          }
        });
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
