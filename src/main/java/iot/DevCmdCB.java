package iot;

/**
 * Told once when a Device command ends: state is true on success.
 */
public interface DevCmdCB {
	public void cb(boolean state);
}
