/*
 * Tests Herpa's blob storage of derived files, with useBlob=true appended to herpa.cfg before any
 * test and the original bytes written back after all of them. setUp builds study S1 with its
 * derived files in a separate temps folder and empties the processed folder. Each test therefore
 * starts from a fresh processed.blob filled by appendTempsToBlob. records reads the blob as
 * name/payload records through HerpaTest's little-endian helpers. The tests compare that record
 * set before and after removal, compaction, partial streaming and failures.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestSupport;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Lock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
    /**
     * The original herpa.cfg bytes, written back unchanged by restore.
     */
    private static byte[] cfg;
    private static File temps;
    private static String blob;

    @BeforeClass
    public static void setUp() throws Exception {
        cfg = Files.readAllBytes(CFG);
        // The leading newline makes the setting start its own line even if the file has no
        // trailing newline.
        Files.write(CFG, "\nuseBlob=true\n".getBytes(), StandardOpenOption.APPEND);
        temps = new File(IMEnvBase.getEnv("TMP"), "herpa-temps");
        temps.mkdirs();
        String procDir = HerpaTest.makeStudy(temps);
        // Emptying the processed folder means anything streamed must come from the blob.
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
        // Each test appends the temps into a blob that does not exist yet; true means the append
        // succeeded.
        new File(blob).delete();
        assertTrue(Herpa.appendTempsToBlob(temps.getPath(), "S1"));
    }

    @Test
    public void streamsFromBlob() throws Exception {
        // Streaming from the blob must give the same records as HerpaTest gets from plain files.
        assertEquals(HerpaTest.MODE0, HerpaTest.stream(ThumbnailMode.CW3, 0, false, TagType.NONE, null));
    }

    @Test
    public void compactsAwayOnlyTheRemovedObject() throws Exception {
        // After removing I3 and compacting, every record whose name starts with I3 must be gone,
        // frames such as I3_1 included.
        Set<String> expected = records();
        expected.removeIf(r -> r.startsWith("I3"));
        expected.remove("I1=I1");
        // The later I1 record replaces the first, so compaction keeps the newest payload of a
        // name.
        expected.add("I1=I1v2");
        assertTrue(Herpa.removeDerivedFilesFromBlob("S1", Arrays.asList("I3")));
        // a record after the delete record
        File later = new File(temps + "2");
        later.mkdirs();
        Files.write(new File(later, "I1").toPath(), "I1v2".getBytes());
        Herpa.appendTempsToBlob(later.getPath(), "S1");
        // The I1 appended after the delete record must survive compaction, while I3 stays removed.
        Herpa.compactBlob("S1");
        assertEquals(expected, records());
    }

    @Test
    public void streamingPartOfTheStudyKeepsTheWholeBlob() throws Exception {
        // I9 is not in the blob, so after the rewrite the records must equal those before the
        // delete record, even though the stream asked only for I1.
        Set<String> expected = records();
        // a delete record makes the next stream rewrite the blob
        assertTrue(Herpa.removeDerivedFilesFromBlob("S1", Arrays.asList("I9")));
        new Herpa("S1", Arrays.asList("I1"), ThumbnailMode.NONE).writeTo(new ByteArrayOutputStream(), false, TagType.NONE);
        assertEquals(expected, records());
    }

    @Test(expected = IOException.class)
    public void blobCutShortIsNotStreamedInPart() throws Exception {
        // a record header cut after its name
        Files.write(Paths.get(blob), new byte[] { 2, 0, 'I', '9', 100 }, StandardOpenOption.APPEND);
        // The stream must fail with IOException rather than send the records before the cut.
        HerpaTest.stream(ThumbnailMode.CW3, 0, false, TagType.NONE, null);
    }

    @Test
    public void failedCompactionKeepsTheBlob() throws Exception {
        // A delete record gives compaction work to do.
        assertTrue(Herpa.removeDerivedFilesFromBlob("S1", Arrays.asList("I3")));
        byte[] before = Files.readAllBytes(Paths.get(blob));
        // Renaming Dcobject makes compactBlob fail on its table access; the finally block restores
        // the name for the later tests.
        TestSupport.sql("ALTER TABLE Dcobject RENAME TO Dcobject_away");
        try {
            Herpa.compactBlob("S1");
        } finally {
            TestSupport.sql("ALTER TABLE Dcobject_away RENAME TO Dcobject");
        }
        // A failed compaction must leave the blob byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(Paths.get(blob)));
    }

    @Test
    public void appendTellsOfFailuresAndReleasesTheLock() throws Exception {
        // A missing temps folder still counts as success.
        assertTrue(Herpa.appendTempsToBlob(temps + "/missing", "S1"));
        Lock lock = new Lock("processed_blob_S1", "test");
        // Taking the blob's lock within 100 shows that the append released it.
        assertTrue(lock.lock(100));
        lock.unlock();
        // a temp that cannot be read as a file
        File folder = new File(temps + "3", "I4");
        folder.mkdirs();
        // A folder named like an object, I4, cannot be read as a file, so the append reports
        // false.
        assertFalse(Herpa.appendTempsToBlob(folder.getParent(), "S1"));
        // a blob that cannot be opened
        new File(blob).delete();
        // A folder at the blob's path makes it impossible to open; the finally block removes it,
        // and the next test starts without a blob.
        new File(blob).mkdir();
        try {
            assertFalse(Herpa.appendTempsToBlob(temps.getPath(), "S1"));
        } finally {
            new File(blob).delete();
        }
    }

    /** The blob's records, each as "<name>=<payload>" */
    private static Set<String> records() throws Exception {
        ByteBuffer in = HerpaTest.le(Files.readAllBytes(Paths.get(blob)));
        // A set, so record order does not matter and identical records collapse into one.
        Set<String> out = new HashSet<>();
        while (in.hasRemaining()) {
            out.add(HerpaTest.record(in));
        }
        return out;
    }
}
