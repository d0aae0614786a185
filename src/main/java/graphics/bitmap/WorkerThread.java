/*
 * Thread subclass that adds a public execute method and nothing else.
 */
package graphics.bitmap;

public class WorkerThread extends Thread {

	public void execute() {
		throw null;
	}

}
