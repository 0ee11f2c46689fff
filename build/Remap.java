// Build tool: copies the kotlin-android-extensions compiler plugin, which is built against the
// shaded compiler (org/jetbrains/kotlin/com/intellij/...), with those names rewritten to the
// unshaded ones (com/intellij/...) that kotlin-maven-plugin runs.
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Remap {
    /**
     * Prefix of the shaded IntelliJ packages; only internal names under it are rewritten.
     */
    private static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Drops the "org/jetbrains/kotlin/" part, so
                // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement; because the test uses SHADED, the compiler's own
                // org/jetbrains/kotlin classes outside com/intellij keep their names.
                return name.startsWith(SHADED) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        // args[0] is the input jar and args[1] the output; both are closed by try-with-resources,
        // the output first.
        try (JarFile in = new JarFile(args[0]); JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                byte[] bytes;
                try (InputStream stream = in.getInputStream(entry)) {
                    bytes = stream.readAllBytes();
                }
                // Only class files are rewritten; every other entry is copied byte for byte, so
                // any shaded names inside it stay as they are.
                if (entry.getName().endsWith(".class")) {
                    // With flags 0, frames and stack sizes are copied through the remapper rather
                    // than recomputed, so no class needs loading.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // A new entry carrying only the name, so sizes and compression are worked out for
                // the rewritten bytes instead of being taken from the input entry.
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}
