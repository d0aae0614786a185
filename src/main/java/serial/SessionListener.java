/*
 * Extends MessageParser.Listener with session lifecycle callbacks for start, ready and stop.
 */
package serial;

public interface SessionListener extends MessageParser.Listener {

    public void onStart();
    public void onReady2();
    public void onStop();

}
