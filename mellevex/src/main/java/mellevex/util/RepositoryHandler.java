/*
 * Wraps a native repository library that maps resource names within a repository directory to
 * filesystem locations, and also reports statuses, listings and times and handles locks. Each
 * instance is bound to one repository path; the static helpers at the end build a throwaway
 * instance per call. Location lookups and creations first read a static RHCache shared by every
 * instance, keyed by repository plus resource. On a miss they lock a per-key mutex from
 * IdMutexProvider, check the cache again and only then call native code, caching any result that
 * carries a location. Status, listing, time and lock calls go straight to native code without the
 * cache.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.RHCache;
import mellevex.repohandler.ResourceLocationResult;
import mellevex.repohandler.ResourceStatus;

import java.io.File;
import java.io.IOException;

public class RepositoryHandler {
    /**
     * These three are read from IMEnvBase settings once, during class initialization.
     */
    public static final String CACHE;
    public static final String DATA;
    public static final String PROCESSED;

    static {
        CACHE = IMEnvBase.getEnv("REPOSITORY_CACHE");
        DATA = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA");
        PROCESSED = IMEnvBase.getEnv("REPOSITORY_PROCESSED");

        // Loads the library that the native methods below bind to; if it cannot be loaded, class
        // initialization fails and no method of this class can be used.
        System.load(IMEnvBase.getEnv("REPOSITORY_HANDLER_HOME")+"/lib/RepositoryHandler.so");
    };

    private static final boolean DEBUG = false;
    /**
     * Static, so every instance and every repository shares it; the repository prefix in each key
     * keeps different repositories apart.
     */
    private static RHCache s_LOCATION_CACHE = new RHCache(500, 1*60*1000); // 500 locations, 1 minute cache lifetime
    private static final String s_LOCATION_SEPARATOR = "#@#";
    /**
     * Static, so two instances for the same repository and resource lock the same mutex.
     */
    private static IdMutexProvider IMP = new IdMutexProvider();

    // the repository dir
    private final String m_repository;
    /**
     * Filled lazily by getMountFromPath on first need, then reused.
     */
    private String canonicalPath;
    private final int status=0;

    /**
     * For example, repository "/data/r" and resource "a/b" give the key "/data/r#@#a/b".
     */
    protected String getCacheKey(String resource)
    {
        return m_repository + s_LOCATION_SEPARATOR + resource;
    }

    /**
     * True when repository.cfg in the repository has no mountPoints property, so the lookup falls
     * back to its null default.
     */
    public boolean isDefaultSingle() {        
        return IMEnv.getConfigProperty(m_repository + "/repository.cfg", "mountPoints", null) == null;
    }

    /**
     * Returns the first path segment below the repository, "" for a single default repository, or
     * null when the path is not inside the repository or has no segment after the mount. Example:
     * repository "/r" and path "/r/m1/x" give rel "m1/x", hence "m1"; path "/r/f" gives rel "f"
     * with no slash, hence null.
     */
    public String getMountFromPath(String path) {
        Helper.DEBUG("getMountFromPath called, repo:" + m_repository + " path:" + path);
        if (isDefaultSingle()) {
            Helper.DEBUG("defaultsingle, the empty mount found");
            return "";
        }
        int ind;
        String rel;
        // The trailing '/' keeps a sibling such as "/r2/x" from matching repository "/r".
        if (path.startsWith(m_repository + '/')) {
            rel = path.substring(m_repository.length()+1);
        } else {
            // This is a fallback for paths given in resolved form, for instance when the
            // repository path goes through a symbolic link.
            if (canonicalPath == null) {
                try {
                    canonicalPath = new File(m_repository).getCanonicalPath();
                } catch (IOException ex) {
                    Helper.ERRORLOG("StudyRepositoryWrapper - Incorrect path for the repo (0):" + m_repository + " path:" + path);
                    return null;
                }
            }
            if (path.startsWith(canonicalPath + '/')) {
                Helper.DEBUG("canonical path used:" + path);
                rel = path.substring(canonicalPath.length()+1);
            } else {
                Helper.ERRORLOG("StudyRepositoryWrapper - Incorrect path for the repo (0):" + m_repository + " path:" + path);
                return null;
            }
        }
        ind = rel.indexOf('/');
        if (ind == -1) {
            Helper.ERRORLOG("StudyRepositoryWrapper - Incorrect path for the repo (1):" + m_repository + " path:" + path);
            return null;
        }
        return rel.substring(0, ind);
    }

    /**
     * Get status; always 0
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * A null or empty repository is logged with a stack trace and rejected, so every instance has
     * a usable repository prefix for its cache keys.
     */
    public RepositoryHandler(final String repo)
    {
        if(repo == null || repo.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (repo == null ? "null" : "empty")
                                + " repository: " + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with " + (repo == null ? "null" :"empty") + " repository.");
        }

        m_repository = repo;
        canonicalPath = null;
    }

    /**
     * Creates a new directory
     */

    private ResourceLocationResult createDirectoryWithStat(String dir, boolean bypassCache, boolean acceptAnyStatus) {
        if (dir == null || dir.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (dir == null ? "null" : "empty")
                                + " dir parameter: " + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with " + (dir == null ? "null" :"empty") + " parameter.");            
        }
        String key = getCacheKey(dir);
        // This first read takes no lock, so cache hits never wait on a per-key mutex.
        if (!bypassCache) {
            ResourceLocationResult loc = s_LOCATION_CACHE.get(key, acceptAnyStatus);
            if (loc != null) {
                return loc;
            }
        }
        // This re-check under the key's mutex covers a thread that filled the cache while this one
        // waited, so only one thread at a time runs native creation for a key.
        synchronized (IMP.getMutex(key)) {
            if (!bypassCache) {
                ResourceLocationResult loc = s_LOCATION_CACHE.get(key, acceptAnyStatus);
                if (loc != null) {
                    return loc;
                }
            }
            // With bypassCache set, only the cache reads are skipped; the fresh result below still
            // replaces the cached entry.
            ResourceLocationResult loc = createDirectoryNative(m_repository, dir, bypassCache);
            // A result without a location is not cached, so a failed creation is tried again on
            // the next call.
            if (loc != null && loc.m_location != null) {
                s_LOCATION_CACHE.put(key, loc);
            }
            return loc;
        }
    }


    /**
     * This passes acceptAnyStatus true, so a cached entry with any status counts as a hit; the
     * public WithStat variant passes false, so a cached entry whose status is not OK is evicted
     * and resolved again.
     */
    public String createDirectory(String dir, boolean bypassCache) {
        ResourceLocationResult loc = createDirectoryWithStat(dir, bypassCache, true);
        return (loc == null ? null : loc.m_location);
    }

    public ResourceLocationResult createDirectoryWithStat(String dir, boolean bypassCache) {
        return createDirectoryWithStat(dir, bypassCache, false);
    }

    /**
     * Creates new file location.
     */

    private ResourceLocationResult createLocationWithStat(String fileName, boolean bypassCache, boolean acceptAnyStatus) {
        // This follows the same cache, mutex, cache and native sequence as
        // createDirectoryWithStat, but calls createLocationNative.
        if (fileName == null || fileName.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (fileName == null ? "null" : "empty")
                                + " fileName parameter: " + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with " + (fileName == null ? "null" :"empty") + " parameter.");
        }
        String key = getCacheKey(fileName);
        if (!bypassCache) {
            ResourceLocationResult loc = s_LOCATION_CACHE.get(key, acceptAnyStatus);
            if (loc != null) {
                return loc;
            }
        }
        synchronized (IMP.getMutex(key)) {
            if (!bypassCache) {
                ResourceLocationResult loc = s_LOCATION_CACHE.get(key, acceptAnyStatus);
                if (loc != null) {
                    return loc;
                }
            }
            ResourceLocationResult loc = createLocationNative(m_repository, fileName, bypassCache);
            if (loc != null && loc.m_location != null) {
                s_LOCATION_CACHE.put(key, loc);
            }
            return loc;
        }        
    }

    public String createLocation(String fileName, boolean bypassCache) {
        ResourceLocationResult loc = createLocationWithStat(fileName, bypassCache, true);
        return (loc == null ? null : loc.m_location);
    }

    public ResourceLocationResult createLocationWithStat(String fileName, boolean bypassCache) {
        return createLocationWithStat(fileName, bypassCache, false);
    }

    /**
     * Gets location of the resource. This function always uses the cache
     */

    private ResourceLocationResult getLocationWithStat(String resource, boolean acceptAnyStatus) {
        // Unlike the create methods, a null or empty resource is logged and returns null instead
        // of throwing.
        if (resource == null || resource.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (resource == null ? "null" : "empty")
                                + " resource parameter: " + Helper.throwable2String(new Exception()));
            return null;            
        }
        String key = getCacheKey(resource);
        // No bypass option exists here, so a cached location is returned whenever RHCache still
        // accepts it.
        ResourceLocationResult loc = s_LOCATION_CACHE.get(key, acceptAnyStatus);
        if (loc != null) {
            return loc;
        }
        synchronized (IMP.getMutex(key)) {
            loc = s_LOCATION_CACHE.get(key, acceptAnyStatus);
            if (loc != null) {
                return loc;
            }
            // A result without a location is not cached, so a later call asks the native layer
            // again.
            loc = getLocationNative(m_repository, resource);
            if(loc != null && loc.m_location!=null){
                s_LOCATION_CACHE.put(key, loc);
            }
            return loc;
        }
    }
    
    /**
     * Any cached status is accepted; getLocationWithStat(String) accepts only OK entries from the
     * cache.
     */
    public String getLocation(String resource) {
        ResourceLocationResult loc = getLocationWithStat(resource, true);
        return (loc == null ? null : loc.m_location);
    }

    public ResourceLocationResult getLocationWithStat(String resource) {
        return getLocationWithStat(resource, false);
    }

    /**
     * Gets status of the repository. This function always bypasses cache.
     */
    public int getRepositoryStatus() {
        return getRepositoryStatusNative(m_repository);
    }

    /**
     * Check status of the resource.
     */

    public int checkResourceStatus(String resource) {
        if(resource == null || resource.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (resource == null ? "null" : "empty")
                + " resource parameter: " + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with " + (resource == null ? "null" :"empty") + " parameter.");
        }
        // The status comes from native code on every call; this never reads or updates the
        // location cache.
        return checkResourceStatusNative(m_repository, resource);
    }

    /**
     * Deletes the resource from the repository
     */
    public int removeResource(String resource) {
        if(resource == null || resource.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (resource == null ? "null" : "empty")
                    + " resource parameter: " + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with " + (resource == null ? "null" :"empty") + " parameter.");
        }
        // The entry is dropped first so later lookups go to the native layer rather than return
        // the removed path; the key's mutex keeps a lookup from caching it again meanwhile.
        String key = getCacheKey(resource);
        synchronized (IMP.getMutex(key)) {
            s_LOCATION_CACHE.invalidate(key);
            return removeResourceNative(m_repository, resource);
        }
    }

    /**
     * List files from this repository
     */
    public String[] listFiles(boolean onlyDirectories) {
        // Both listing calls go straight to native code without the cache; onlyDirectories is
        // passed through unchanged.
        return listFilesNative(m_repository, onlyDirectories);
    }

    /**
     * List directories from this repository
     * Only directories are listed here
     */
    public String[] listDirs(boolean onlyDirectories) {
        return listDirsNative(m_repository, onlyDirectories);
    }
    
    /**
     * List files from this repository
     */
    public String[] listFiles() {
        // Equivalent to listFiles(false).
        return listFilesNative(m_repository, false);
    }

    /**
     * List directories from this repository
     * Only directories are listed here
     */
    public String[] listDirs() {
        return listDirsNative(m_repository, false);
    }

    /**
     * The resource is not checked here and goes straight to native code.
     */
    public int[] getTimeProperties(String resource) {
        return getTimePropertiesNative(m_repository, resource);
    }

    public void setTimeProperties(String resource, int[] times) {
        // A null times array is ignored, and no native call is made.
        if (times != null) {
            setTimePropertiesNative(m_repository, resource, times);
        }
    }

    /**
     * Lock and unlock call protected native methods, which a subclass can override.
     */
    public boolean lockResource(String resource) {
        return lockResourceNative(m_repository, resource);
    }

    public boolean unlockResource(String resource) {
        return unlockResourceNative(m_repository, resource);
    }

    /**
     * The resource is validated like the other mutating calls, and the native result then updates
     * the location cache.
     */
    public String unAge(String resource) {
        if (resource == null || resource.length() == 0) {
            Helper.ERRORLOG("RepositoryHandler",
                    "RepositoryHandler called with " + (resource == null ? "null" : "empty")
                                + " resource parameter: " + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with " + (resource == null ? "null" :"empty") + " parameter.");
        }
        String loc = unAgeNative(m_repository, resource);
        // The cache entry is stored with OK status, so later lookups, even status-strict ones, hit
        // it while the file exists; a null result leaves the cache unchanged.
        if (loc != null) {
            s_LOCATION_CACHE.put(getCacheKey(resource), new ResourceLocationResult(loc, ResourceStatus.OK.getValue()));
        }
        return loc;
    }

    /**
     * The first three return the results that feed the location cache; the rest return raw native
     * values.
     */
    private native ResourceLocationResult createDirectoryNative(String store, String dir, boolean strict);
    private native ResourceLocationResult createLocationNative(String repo, String fileName, boolean strict);
    private native ResourceLocationResult getLocationNative(String repo, String fileName);
    private native int getRepositoryStatusNative(String repo);
    private native int checkResourceStatusNative(String repo, String resource);
    private native int removeResourceNative(String repo, String resource);
    private native String[] listFilesNative(String repo, boolean onlyDirectories);
    private native String[] listDirsNative(String repo, boolean onlyDirectories);
    private native int[] getTimePropertiesNative(String repo, String fileName);
    private native void setTimePropertiesNative(String repo, String fileName, int[] ltime);
    private native String unAgeNative(String repo, String resource);
    protected native boolean lockResourceNative(String repo, String resource);
    protected native boolean unlockResourceNative(String repo, String resource);

    /**
     * Creates a new directory
     */

    public static String createDirectory(String store, String dir, boolean forced) {
        // The static helpers share the static cache and mutexes with all instances, and the
        // constructor still rejects a null or empty store; forced is passed as bypassCache.
        return new RepositoryHandler(store).createDirectory(dir, forced);
    }

    /**
     * Creates new file location
     */
    public static String createLocation(String store, String fileName, boolean forced) {
        return new RepositoryHandler(store).createLocation(fileName, forced);
    }

    /**
     * Gets location of the resource
     */

    public static String getLocation(String store, String resource) {
        return new RepositoryHandler(store).getLocation(resource);
    }

    public static int getRepositoryStatus(String repo) {
        return new RepositoryHandler(repo).getRepositoryStatus();
    }

    public static int checkResourceStatus(String repo, String resource){
        return new RepositoryHandler(repo).checkResourceStatus(resource);
    }

    public static int removeResource(String repo, String resource){
        return new RepositoryHandler(repo).removeResource(resource);
    }

    public static String[] listFiles(String repo, boolean onlyDirectories){
        return new RepositoryHandler(repo).listFiles(onlyDirectories);
    }

    public static String[] listDirs(String repo, boolean onlyDirectories){
        return new RepositoryHandler(repo).listDirs(onlyDirectories);
    }

    /**
     * Equivalent to listFiles(repo, false).
     */
    public static String[] listFiles(String repo){
        return listFiles(repo, false);
    }

    public static String[] listDirs(String repo){
        return listDirs(repo, false);
    }

    public static int[] getTimeProperties(String repo, String resource) {
        return new RepositoryHandler(repo).getTimeProperties(resource);
    }

    public static void setTimeProperties(String repo, String resource, int[] times) {
        // With null times, no instance is built, so even a null or empty repo does not throw.
        if (times != null) {
            new RepositoryHandler(repo).setTimeProperties(resource, times);
        }
    }

    public static boolean lockResourceStatic(String repo, String resource) {
        return new RepositoryHandler(repo).lockResource(resource);
    }

    public static boolean unlockResourceStatic(String repo, String resource) {
        return new RepositoryHandler(repo).unlockResource(resource);
    }

    /**
     * Goes through the instance method, so the new location is cached under this repository's key.
     */
    public static String unAge(String repo, String resource) {
        return new RepositoryHandler(repo).unAge(resource);
    }

}
