/*
 * Holds one immutable pair: a resolved location path and an int status, whose bits match
 * ResourceStatus values; toString quotes the path or prints null.
 */
package mellevex.repohandler;

public class ResourceLocationResult
{
    public final String m_location;
    public final int m_status;

    public ResourceLocationResult(String location, int status)
    {
        m_location = location;
        m_status = status;
    }

    @Override
    public String toString()
    {
        return "ResourceLocationResult( " + (m_location==null? "null" : '"' + m_location + '"') + ", " + String.valueOf(m_status) + " )";
    }
}
