package mellevex.repohandler;

import mellevex.util.Cache;

import java.io.File;

/**
 * Location cache for repository lookups; every access to the underlying Cache goes through this
 * wrapper.
 */
public class RHCache {
    private final Cache<String, ResourceLocationResult> m_cache;

    public RHCache(int maxSize, int timeout)
    {
        m_cache = new Cache<String, ResourceLocationResult>(maxSize, timeout);
    }

    public ResourceLocationResult get(String key, boolean acceptAnyStatus)
    {
        ResourceLocationResult retr;
        synchronized(m_cache) {
            retr = m_cache.get(key);
            // A hit counts only while it has a location whose file still exists and its status is
            // OK, or any status when acceptAnyStatus is set. Otherwise the entry is evicted and null
            // returned, so the caller resolves it again.
            if(retr == null || retr.m_location != null && new File(retr.m_location).exists() && (retr.m_status == ResourceStatus.OK.getValue() || acceptAnyStatus)) {
                return retr;
            } else {  // if keeping deleted stuff or bad stuff in, change the above line, adjusting for the fact file may not exist
                m_cache.invalidate(key);
                return null;
            }
        }
    }

    public String getLocation(String key)
    {
        ResourceLocationResult res = get(key, true);
        return (res == null ? null : res.m_location);
    }

    public void put(String key, ResourceLocationResult val)
    {
        m_cache.put(key, val);
    }

    public void invalidate(String key)
    {
        m_cache.invalidate(key);
    }
}
