package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The study's blob, with useBlob=true written into herpa.cfg before Herpa loads.
 */
public class HerpaBlobTest {
    private static final Path CFG = Paths.get(IMEnv.ENV_CONF, "herpa.cfg");
    private static byte[] cfg;
    private static File temps;
    private static String blob;

    @BeforeClass
    public static void setUp() throws Exception {
        cfg = Files.readAllBytes(CFG);
        Files.write(CFG, "\nuseBlob=true\n".getBytes(), StandardOpenOption.APPEND);
        temps = new File(IMEnvBase.getEnv("TMP"), "herpa-temps");
        temps.mkdirs();
        String procDir = HerpaTest.makeStudy(temps);
        for (File f : new File(procDir).listFiles()) {
            f.delete();
        }
        blob = procDir + "/processed.blob";
    }

    @AfterClass
    public static void restore() throws Exception {
        Files.write(CFG, cfg);
    }

    @Before
    public void appendTemps() {
        new File(blob).delete();
        assertTrue(Herpa.appendTempsToBlob(temps.getPath(), "S1"));
    }

    @Test
    public void streamsFromBlob() throws Exception {
        assertEquals(HerpaTest.MODE0, HerpaTest.stream(ThumbnailMode.CW3, 0, false, TagType.NONE, null));
    }

    @Test
    public void compactsAwayOnlyTheRemovedObject() throws Exception {
        Set<String> expected = records();
        expected.removeIf(r -> r.startsWith("I3"));
        expected.remove("I1=I1");
        expected.add("I1=I1v2");
        assertTrue(Herpa.removeDerivedFilesFromBlob("S1", Arrays.asList("I3")));
        // a record after the delete record
        File later = new File(temps + "2");
        later.mkdirs();
        Files.write(new File(later, "I1").toPath(), "I1v2".getBytes());
        Herpa.appendTempsToBlob(later.getPath(), "S1");
        Herpa.compactBlob("S1");
        assertEquals(expected, records());
    }

    /** The blob's records, each as "<name>=<payload>" */
    private static Set<String> records() throws Exception {
        ByteBuffer in = HerpaTest.le(Files.readAllBytes(Paths.get(blob)));
        Set<String> out = new HashSet<>();
        while (in.hasRemaining()) {
            out.add(HerpaTest.record(in));
        }
        return out;
    }
}
