package mellevex.wormhole.export;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time to sleep for integer number of units
 */
class Sleeper {

	TimeUnit unit;
	long time;
	String sleepTime;	
	
	private Sleeper(String sleepTime, TimeUnit unit, long time) {
		this.sleepTime = sleepTime;
		this.unit = unit;
		this.time = time;
	}
	
	void sleep() throws InterruptedException {
		unit.sleep(time);
	}
	
	@Override
	public String toString() {
		return sleepTime;
	}
	
	/**
	 * Get the sleeper from the units specification 
	 * @return null if parse error otherwise time to sleep
	 */
	static Sleeper get ( final String sleepTime ) {
		// The count must start with 1-9, so zero and leading zeros are rejected. "250ms" sleeps
		// 250 milliseconds.
		Pattern pt = Pattern.compile("([1-9][0-9]*)(ms|s|m|h)?");
		Matcher mc = pt.matcher(sleepTime);
		if (!mc.matches())
			return null;
		long time = Long.parseLong(mc.group(1));
		String unitName = mc.group(2);
		// With no unit suffix the time is in seconds, so "5" means five seconds.
		TimeUnit unit = TimeUnit.SECONDS;
		if ("ms".equals(unitName))
			unit = TimeUnit.MILLISECONDS;
		else if ("s".equals(unitName))
			unit = TimeUnit.SECONDS;
		else if ("m".equals(unitName))
			unit = TimeUnit.MINUTES;
		if ("h".equals(unitName))
			unit = TimeUnit.HOURS;
		return new Sleeper(sleepTime, unit, time);
	}
}
