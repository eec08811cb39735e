package com.bumptech.bumpapi.http;

import java.util.Vector;

public class Q {
	// Used to hold the work
	private static Vector<AsyncHttpJob> jobQueue;
	private static Q instance;

	static {
		jobQueue = new Vector<AsyncHttpJob>();
		instance = null;
	}

	public static Q getInstance() {
		if (instance == null) {
			instance = new Q();
		}

		return instance;
	}

	/**
	 * notify wakes one waiting consumer per added job.
	 */
	public synchronized void addJob(final AsyncHttpJob job) {
		jobQueue.addElement(job);
		notify();
	}

	/**
	 * Waits at most once, so an interrupt or a wake-up with the queue still empty returns null;
	 * callers must handle null.
	 */
	public synchronized AsyncHttpJob getJob() {
		if (jobQueue.isEmpty()) {
			// Block until a job is added or the thread is interrupted
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		AsyncHttpJob retJob = null;
		// Not empty, let's grab the first one available
		if (!jobQueue.isEmpty()) {
			retJob = jobQueue.elementAt(0);
			jobQueue.removeElementAt(0);
		}

		return retJob;
	}

	public void removeAllElements() {
		jobQueue.removeAllElements();
	}
}
