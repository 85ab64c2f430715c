import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Build step (run by exec-maven-plugin before aapt.sh): rewrites the AARs of the given artifacts
 * (groupId:artifactId) from the old support library to AndroidX with the jetifier, into outDir,
 * and points their entries in aars.txt at the rewritten copies.
 * Usage: java -cp JETIFIER_CP Jetify.java target/aars.txt target/jetified group:artifact...
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Path list = Path.of(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        List<String> aars = new ArrayList<>();
        Collections.addAll(aars, Files.readString(list).trim().split(File.pathSeparator));
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        for (int i = 2; i < args.length; i++) {
            // A groupId:artifactId like a.b:c becomes /a/b/c/, its folder in a repository path;
            // the enclosing separators keep c from matching a longer name such as cd.
            String dir = File.separator + args[i].replace('.', File.separatorChar).replace(':', File.separatorChar) + File.separator;
            for (int j = 0; j < aars.size(); j++) {
                File aar = new File(aars.get(j));
                if (!aar.getPath().contains(dir)) continue;
                File out = new File(outDir, aar.getName());
                // A missing output reports 0, so it is always written; a copy newer than its
                // source is reused.
                if (out.lastModified() < aar.lastModified()) {
                    processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
                    System.out.println("jetified " + aar.getName());
                }
                // Repointed even when reused, so the rewritten list never names the original.
                aars.set(j, out.getAbsolutePath());
            }
        }
        Files.writeString(list, String.join(File.pathSeparator, aars));
    }
}
