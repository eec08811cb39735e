/*
 * A thread that loops taking jobs from jobQueue and performing each one that is neither null nor
 * cancelled, until interrupt sets stopped.
 */
package com.bumptech.bumpapi.http;

/**
 * Takes jobs from the shared Q and performs those not cancelled, until interrupted.
 */
public class HttpJobConsumerQ extends Thread {

	private final Q jobQueue;
	// set by interrupt(), so the request to stop holds whatever later clears the thread's flag
	private volatile boolean stopped = false;

	public HttpJobConsumerQ(Q jobQueue) {
		this.jobQueue = jobQueue;
	}

	@Override
	public void interrupt() {
		stopped = true;
		super.interrupt();
	}

	@Override
	public void run() {
		// The flag is checked only between jobs, not during perform.
		while (!stopped) {
			AsyncHttpJob job = jobQueue.getJob();
			if (job == null || job.isCancelJob()) {
				continue;
			}
			job.perform();
		}
	}
}
