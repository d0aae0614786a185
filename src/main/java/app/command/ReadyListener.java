/*
 * Callback interface with a single argument-free method, onReady.
 */
package app.command;

public interface ReadyListener
{
	void onReady();
}
