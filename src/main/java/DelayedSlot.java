/**
 * Adds wait-tick and retry counts to a script step, both starting at -1.
 */
public class DelayedSlot extends ScriptStep{
	public int waitTicks = -1;
	public int retryCount = -1;
}
