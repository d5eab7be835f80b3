/*
 * Base for screens that load in the background: start() clears the ready flag and runs load() on a
 * new thread, and isReady() turns true once load() returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class LoadingScreen implements Runnable 
{
	/**
	 * Volatile so the worker thread's write is seen by the thread polling isReady().
	 */
	private volatile boolean ready = false;
	private Thread worker = null;
	protected int progress = 0;
	public byte startPage = -1;
	
	public final boolean isReady() 
	{
		return ready;
	}
	
	// runs load() on a new thread
	public final void start() 
	{
		ready = false;
		worker = new Thread(this);
		worker.start();
	}
	
	public synchronized void run() 
	{
		System.gc();
			load();
		System.gc();
		
		ready = true;
	}
	
	protected abstract void load();
	
	public abstract void paint(Graphics g);

	public abstract void resume();

	public abstract void reset();
	
	public abstract void update(int elapsed);
	
	public abstract void handleKeys(int keys, int softKey);
}
