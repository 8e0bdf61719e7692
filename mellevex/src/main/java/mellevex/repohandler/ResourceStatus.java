/*
 * Status flags that OR together into one int; isSetIn tests one flag, so OK, being zero, never
 * tests set.
 */
package mellevex.repohandler;

public enum ResourceStatus {
	OK(0),
	DIRTY(1),
	CONFLICTING(2),
	MISSING(4),
	ERRONEOUS(8),
    NOLOCK(16);

	int value;
	ResourceStatus(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
    public boolean isSetIn(int x)
    {
        return (x & value) != 0;
    }
}
