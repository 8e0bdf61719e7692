/*
 * Tests the HERPA stream that Herpa writes for study S1, decoding it back into a space-separated
 * string and comparing it with expected strings. makeStudy, shared with HerpaBlobTest, fills
 * Dcobject and writes each derived file with its own name as content, plus an oversized I3_3.cw1.
 * stream builds a Herpa with the given thumbnail mode, part mode, compression, tag type and viewer
 * version, and returns read's decoding. read takes an optional thumbnail section ended by a zero
 * int, then an optional DEF marker after which the rest is inflated, then the typed records.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;

import mellevex.TestSupport;
import mellevex.util.RepositoryHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HERPA stream from the processed folder, read back record by record.
 */
public class HerpaTest {
    /**
     * Each payload is the file's own name; I2 has no processed file, so its payload is empty.
     */
    static final String PROCS = " F S1/I1=I1 F S1/I2= F S1/I3=I3 a S1/A1=A1";
    /** CW3 mode prefers CW1 thumbnails; I3_2 is missing and I3_3 is over the size limit */
    static final String MODE0 = "T S1/I1_1=I1_1.cw1 T S1/I2_1=I2_1.cw3 T S1/I3_1=I3_1.cw1 T S1/I3_2= T S1/I3_3="
            + " T S1/I3_4=I3_4.cw1" + PROCS;

    @BeforeClass
    public static void setUp() throws Exception {
        // Run once per class, since the tests only read the study.
        makeStudy(null);
    }

    /**
     * Study S1: series SE1 with I1 and I2, series SE2 with the 4 frames of I3, and the attachment
     * A1. Its derived files go into temps, or the processed folder when null, whose path it gives.
     */
    static String makeStudy(File temps) throws Exception {
        TestSupport.prepare();
        TestSupport.insert("Dcobject", "S1", "A1", "SE3", 1, 1, 0, 0, "1.2.840.10008.5.1.4.1.1.7", null, null, 1);
        // Object, series, number and frame count; I3's 4 frames give thumbnails I3_1 to I3_4.
        for (Object[] r : new Object[][] { { "I1", "SE1", 1, 1 }, { "I2", "SE1", 2, 1 }, { "I3", "SE2", 1, 4 } }) {
            TestSupport.insert("Dcobject", "S1", r[0], r[1], r[2], r[3], 64, 64, "1.2.840.10008.5.1.4.1.1.2",
                    "20240101", "101010", 0);
        }
        RepositoryHandler.createDirectory(RepositoryHandler.CACHE, "S1", false);
        String procDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, "S1", false);
        String dir = temps == null ? procDir : temps.getPath();
        // Content equal to the file name lets the expected strings show which file was sent; I2
        // has only a cw3 thumbnail, and I3_2 has no file at all.
        for (String f : new String[] { "I1_1.cw1", "I1_1.cw3", "I2_1.cw3", "I3_1.cw1", "I3_4.cw1", "I1", "I3", "A1" }) {
            Files.write(Paths.get(dir, f), f.getBytes());
        }
        // The 5000 zero bytes put I3_3 over the size limit, so its record is sent with an empty
        // payload.
        Files.write(Paths.get(dir, "I3_3.cw1"), new byte[5000]);
        return procDir;
    }

    static String stream(ThumbnailMode mode, int partMode, boolean preCompress, TagType tagType, String viewer)
            throws Exception {
        Herpa herpa = new Herpa("S1", null, mode, partMode);
        if (viewer != null) {
            herpa.setViewerVersion(viewer);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        herpa.writeTo(os, preCompress, tagType);
        return read(os.toByteArray());
    }

    /** A HERPA stream's records, each as "<type char> <name>=<payload>", and "DEF" where deflating starts */
    static String read(byte[] b) throws Exception {
        ByteBuffer in = le(b);
        List<String> out = new ArrayList<>();
        // A leading T or t opens the thumbnail section; that one character becomes the type of
        // every record in it, and a little-endian short gives their count.
        if (b.length > 0 && (b[0] == 'T' || b[0] == 't')) {
            char c = (char) in.get();
            for (int n = in.getShort(); n > 0; n--) {
                out.add(c + " " + record(in));
            }
            // The thumbnail section must end with a zero int.
            assertEquals(0, in.getInt());
        }
        // After the DEF marker the rest of the stream is zlib-compressed and is inflated before
        // the remaining records are read.
        if (in.remaining() >= 3 && new String(b, in.position(), 3).equals("DEF")) {
            out.add("DEF");
            in = le(new InflaterInputStream(new ByteArrayInputStream(b, in.position() + 3, in.remaining() - 3))
                    .readAllBytes());
        }
        while (in.hasRemaining()) {
            out.add((char) in.get() + " " + record(in));
        }
        return String.join(" ", out);
    }

    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A blob record as "<name>=<payload>" */
    static String record(ByteBuffer in) {
        // Record layout, little-endian: short name length, name, int payload length, payload.
        byte[] name = new byte[in.getShort()];
        in.get(name);
        byte[] data = new byte[in.getInt()];
        in.get(data);
        return new String(name) + "=" + new String(data);
    }

    @Test
    public void streamsPartModes() throws Exception {
        // Part mode 0 without precompression gives MODE0, with no DEF marker.
        assertEquals(MODE0, stream(ThumbnailMode.CW3, 0, false, TagType.NONE, null));
        // frames after a series' middle one are header only
        assertEquals("t S1/I1_1=I1_1.cw1 t S1/I2_1=I2_1.cw3 t S1/I3_1=I3_1.cw1 t S1/I3_2= t S1/I3_3= t S1/I3_4= DEF"
                + PROCS, stream(ThumbnailMode.CW3, 1, true, TagType.NONE, null));
        // frames before a series' middle one are left out, and so are processed files
        assertEquals("t S1/I2_1=I2_1.cw3 t S1/I3_3= t S1/I3_4=I3_4.cw1",
                stream(ThumbnailMode.CW3, 2, true, TagType.NONE, null));
    }

    @Test
    public void tagsObjectNames() throws Exception {
        CRC32 crc = new CRC32();
        // The tag is CRC32 of the date and time makeStudy gives every image row, joined as
        // 20240101_101010; for example S1/I1_1 becomes S1/I1-t<hex>_1, and A1 stays untouched.
        crc.update("20240101_101010".getBytes());
        assertEquals(MODE0.replaceAll("S1/(I\\d)", "S1/$1-t" + Long.toHexString(crc.getValue())),
                stream(ThumbnailMode.CW3, 0, false, TagType.OBJECT, null));
    }

    @Test
    public void leavesOutWhatAnOldViewerLacks() throws Exception {
        assertEquals("F S1/I1=I1 F S1/I2= F S1/I3=I3", stream(ThumbnailMode.NONE, 0, false, TagType.NONE, "07.00.00.00"));
    }

    @Test
    public void cachesHerpa() throws Exception {
        // 0 means cached; the file is named after the tag type, herpa-NONE.bin, and CW1 mode
        // leaves I2_1 empty because I2 has only a cw3 thumbnail.
        assertEquals(0, Herpa.cacheHerpa("S1", ThumbnailMode.CW1, true, TagType.NONE));
        byte[] b = Files.readAllBytes(Paths.get(RepositoryHandler.getLocation(RepositoryHandler.CACHE, "S1"), "herpa-NONE.bin"));
        assertEquals("T S1/I1_1=I1_1.cw1 T S1/I2_1= T S1/I3_1=I3_1.cw1 T S1/I3_2= T S1/I3_3= T S1/I3_4=I3_4.cw1 DEF"
                + PROCS, read(b));
        // An unknown study, S9, gives -1.
        assertEquals(-1, Herpa.cacheHerpa("S9", ThumbnailMode.CW1, true, TagType.NONE));
    }
}
