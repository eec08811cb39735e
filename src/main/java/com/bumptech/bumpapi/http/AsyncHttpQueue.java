/*
 * Keeps one shared queue that hands asynchronous HTTP jobs to five HttpJobConsumerQ threads, which
 * the constructor starts and which all read the single Q instance. submitJob appends to Q.
 * shutDown empties Q, interrupts each thread and clears the singleton, so the next getInstance
 * starts a fresh set of threads.
 */
package com.bumptech.bumpapi.http;

public final class AsyncHttpQueue {

	private static final int NUM_OF_THREADS = 5;
	private static volatile AsyncHttpQueue instance = null;
	private static boolean validHttpRequest = false;

	// The threads being used to process the http jobs
	private Thread _threads[];

	// The pool
	private Q jobQueue = null;

	private AsyncHttpQueue() {
		this._threads = new Thread[NUM_OF_THREADS];

		jobQueue = Q.getInstance();
		// Spawn a fixed number of threads to process
		// any work submitted to the queue
		for (int i = 0; i < NUM_OF_THREADS; i++) {
			_threads[i] = new HttpJobConsumerQ(jobQueue);
			_threads[i].start();
		}
	}

	public static AsyncHttpQueue getInstance() {
		// Reads the volatile field once into a local so the common path skips the lock; the second
		// null check inside the lock stops two racing callers from each building an instance.
		AsyncHttpQueue queue = instance;
		if (queue == null) {
			synchronized (AsyncHttpQueue.class) {
				if (instance == null) {
					instance = new AsyncHttpQueue();
				}
				queue = instance;
			}
		}
		return queue;
	}

	public void shutDown() {
		jobQueue.removeAllElements();
		for (int i = 0; i < NUM_OF_THREADS; i++) {
			_threads[i].interrupt();
		}
		synchronized (AsyncHttpQueue.class) {
			instance = null;
		}
	}

	public void submitJob(AsyncHttpJob httpJob) {
		if(null == httpJob) {
			return;
		}if(!validHttpRequest) {
			validHttpRequest = true;
		}
		this.jobQueue.addJob(httpJob);
	}

	public void removeAllJobFromQ(){
		this.jobQueue.removeAllElements();
		validHttpRequest = false;
	}

	public boolean cancelJob(AsyncHttpJob httpJob) {
		boolean cancelled = false;
		if(null != httpJob) {
			cancelled = true;
			httpJob.setCancelJob(cancelled);
		}
		return cancelled;
	}

	public static boolean isValidHttpRequest(){
		return validHttpRequest;
	}
}
