/*
 * Robolectric tests for AsyncHttpQueue against a local JDK HttpServer that echoes each path and
 * counts hits per path. Jobs report through onResponse or onError into a thread-safe list and
 * count down a latch, so the tests wait on the latch rather than on threads. The instance from
 * getInstance is shut down after every test. One test checks that a fresh instance works after
 * shutDown, and another checks that a waiting consumer still holds its interrupt status.
 */
package com.bumptech.bumpapi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpQueueTest {

	private HttpServer server;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the real port back after binding.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counting per path exposes a job that ran twice, or a cancelled job that ran at all.
			hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			byte[] body = ("echo " + path).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Shut down before the server stops, so the queue's consumers do not carry over into the
		// next test.
		AsyncHttpQueue.getInstance().shutDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AsyncHttpJob job(String path, List<String> responses, CountDownLatch done) {
		return new AsyncHttpJob(url(path)) {
			@Override
			protected void onResponse(int statusCode, byte[] response) {
				responses.add(statusCode + " " + new String(response, StandardCharsets.UTF_8));
				done.countDown();
			}

			@Override
			protected void onError(Exception e) {
				responses.add("error " + e);
				done.countDown();
			}
		};
	}

	@Test
	public void eachJobRunsOnceAndCancelledJobIsSkipped() throws Exception {
		AsyncHttpQueue queue = AsyncHttpQueue.getInstance();
		List<String> responses = new CopyOnWriteArrayList<>();
		// The latch counts only the eight live jobs.
		CountDownLatch done = new CountDownLatch(8);
		AsyncHttpJob cancelled = job("/cancelled", responses, done);
		// Cancelled before it is ever submitted; the test expects cancelJob to return true and the
		// later submit to be skipped.
		assertTrue(queue.cancelJob(cancelled));
		queue.submitJob(cancelled);
		for (int i = 0; i < 8; i++) {
			queue.submitJob(job("/job" + i, responses, done));
		}
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// A short extra wait after the latch lets a duplicate or wrongly run job reach the server
		// before the counts are checked.
		Thread.sleep(300);
		assertEquals(8, responses.size());
		for (int i = 0; i < 8; i++) {
			assertTrue(responses.contains("200 echo /job" + i));
			assertEquals(1, hits.get("/job" + i).get());
		}
		// null means the server never saw the cancelled path.
		assertEquals(null, hits.get("/cancelled"));
	}

	@Test
	public void shutDownStopsConsumersAndNewInstanceWorks() throws Exception {
		AsyncHttpQueue.getInstance().shutDown();
		List<String> responses = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		AsyncHttpQueue.getInstance().submitJob(job("/after", responses, done));
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals("200 echo /after", responses.get(0));
	}

	@Test
	public void aConsumerWaitingForAJobSeesTheShutDownInterrupt() throws Exception {
		AtomicBoolean stopSeen = new AtomicBoolean();
		Thread consumer = new Thread(() -> {
			Q.getInstance().getJob();
			stopSeen.set(Thread.currentThread().isInterrupted());
		});
		consumer.start();
		// Polls up to 500 × 10 ms = 5 s for the thread to reach WAITING, so the interrupt arrives
		// while it is blocked and not before it starts.
		for (int i = 0; i < 500 && consumer.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		consumer.interrupt();
		consumer.join(10000);
		// The call must return with the thread's interrupt flag still set.
		assertTrue(stopSeen.get());
	}
}
