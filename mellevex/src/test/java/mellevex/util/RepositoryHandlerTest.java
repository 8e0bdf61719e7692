/*
 * Tests RepositoryHandler on a fresh temporary folder whose repository.cfg lists areas m1 and m2;
 * the area folders exist only once the handler or a test makes them. studyLifeCycle follows one
 * study from a missing repository through creation, locking, listing, time properties and removal.
 * The other cases cover a resource in both areas, a cached result without a location, and an empty
 * name.
 */
package mellevex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import mellevex.repohandler.RHCache;
import mellevex.repohandler.ResourceLocationResult;
import mellevex.repohandler.ResourceStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The handler on a repository with the areas m1 and m2; the location cache is shared, so each case
 * uses its own resource names.
 */
public class RepositoryHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String repo() throws Exception {
        File root = tmp.getRoot();
        // Spaces around = and after the comma must be tolerated by the config parsing.
        Files.write(new File(root, "repository.cfg").toPath(), "mountPoints = m1, m2\n".getBytes());
        return root.getPath();
    }

    @Test
    public void studyLifeCycle() throws Exception {
        String repo = repo();
        RepositoryHandler rh = new RepositoryHandler(repo);
        // No area folder exists yet, so the MISSING bit is set.
        assertTrue(ResourceStatus.MISSING.isSetIn(rh.getRepositoryStatus()));

        // a file location makes its folders in the first area, not the file
        String file = rh.createLocation("s1/a.dcm", false);
        assertEquals(repo + "/m1/s1/a.dcm", file);
        assertFalse(new File(file).exists());
        ResourceLocationResult loc = rh.getLocationWithStat("s1");
        assertEquals(repo + "/m1/s1", loc.m_location);
        // Status 0 means a plain, unlocked resource in one area.
        assertEquals(0, loc.m_status);
        assertEquals("m1", rh.getMountFromPath(loc.m_location));

        assertTrue(rh.lockResource("s1"));
        // Locking marks the resource DIRTY, and a second lock through the static method on the
        // same repository is refused while it is held.
        assertEquals(ResourceStatus.DIRTY.getValue(), rh.checkResourceStatus("s1"));
        assertFalse(RepositoryHandler.lockResourceStatic(repo, "s1"));
        assertTrue(rh.unlockResource("s1"));
        // Unlocking twice: only the first call succeeds.
        assertFalse(rh.unlockResource("s1"));
        assertEquals(0, rh.checkResourceStatus("s1"));

        new File(repo, "m2").mkdir();
        new File(repo, "m2/x.txt").createNewFile();
        // With both area folders present the repository status is 0; listFiles covers both areas,
        // and with true the plain file x.txt is left out.
        assertEquals(0, rh.getRepositoryStatus());
        assertArrayEquals(new String[] { "s1", "x.txt" }, rh.listFiles());
        assertArrayEquals(new String[] { "s1" }, rh.listFiles(true));
        assertArrayEquals(new String[] { repo + "/m1", repo + "/m2" }, rh.listDirs());

        rh.setTimeProperties("s1", new int[] { 1000, 2000 });
        assertArrayEquals(new int[] { 1000, 2000 }, rh.getTimeProperties("s1"));
        // unAge returns the location, keeps the first time and sets the second to the current
        // second, checked within 60 seconds.
        assertEquals(loc.m_location, rh.unAge("s1"));
        int[] times = rh.getTimeProperties("s1");
        assertEquals(1000, times[0]);
        assertTrue(times[1] > System.currentTimeMillis() / 1000 - 60);

        // Removal gives 0 the first time and MISSING the second, after which location and times
        // are null.
        assertEquals(0, rh.removeResource("s1"));
        assertFalse(new File(loc.m_location).exists());
        assertEquals(ResourceStatus.MISSING.getValue(), rh.checkResourceStatus("s1"));
        assertEquals(ResourceStatus.MISSING.getValue(), rh.removeResource("s1"));
        assertNull(rh.getLocation("s1"));
        assertNull(rh.getTimeProperties("s1"));
        assertNull(rh.unAge("s1"));
    }

    @Test
    public void resourceInTwoAreasIsConflicting() throws Exception {
        String repo = repo();
        new File(repo, "m1/c1").mkdirs();
        new File(repo, "m2/c1").mkdirs();
        RepositoryHandler rh = new RepositoryHandler(repo);
        ResourceLocationResult loc = rh.getLocationWithStat("c1");
        assertEquals(repo + "/m1/c1", loc.m_location);
        // Found in both areas, c1 resolves to the first area's folder with status CONFLICTING, and
        // creating it is refused with a null location.
        assertEquals(ResourceStatus.CONFLICTING.getValue(), loc.m_status);
        loc = rh.createDirectoryWithStat("c1", true);
        assertNull(loc.m_location);
        assertTrue(ResourceStatus.CONFLICTING.isSetIn(loc.m_status));
    }

    @Test
    public void cachedResultWithoutLocationIsResolvedAgain() {
        RHCache cache = new RHCache(10, 60000);
        cache.put("k", new ResourceLocationResult(null, 0));
        // A cached entry without a location is not returned, so the caller resolves the name
        // again.
        assertNull(cache.get("k", true));
    }

    @Test(expected = RuntimeException.class)
    public void emptyNameIsRefused() throws Exception {
        // An empty resource name throws instead of resolving to an area folder itself.
        new RepositoryHandler(repo()).createDirectory("", false);
    }
}
