package com.talnora.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

	private StubServer server;
	private int status;

	@Before
	public void start() throws Exception {
		server = StubServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private String call(String method, String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : server.url() + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		status = c.getResponseCode();
		if (status == 302) return c.getHeaderField("Location");
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	private String post(String path, String json) throws Exception {
		return call("POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void servesShowDocumentAndRejectsUnknownShow() throws Exception {
		call("GET", "/api/nosuchshow/data/currentVersion", null, null);
		assertEquals(404, status);
		assertEquals(3, new JSONObject(call("GET", "/api/demo/data/currentVersion", null, null)).getInt("version"));
		JSONObject doc = new JSONObject(call("GET", "/api/demo/data", null, null));
		assertEquals(6, doc.getJSONObject("tables").getJSONArray("events").length());
		assertEquals("dashboard", doc.getJSONObject("tables").getJSONArray("screens").getJSONObject(0).getString("name"));
		assertTrue(doc.getJSONObject("theme").getJSONObject("templates").getJSONObject("").getString("Books").contains("<!-- BEGIN: main -->"));
		assertTrue(doc.getJSONObject("tables").getJSONArray("handouts").getJSONObject(0).getString("url").startsWith(server.url() + "/files/"));
	}

	@Test
	public void clientSyncStoresUserDataAndAnswersCreatedMeeting() throws Exception {
		JSONObject answer = new JSONObject(post("/api/demo/clientSync", "{\"userData\":{\"notes\":1},\"meetingRequests\":[{\"client_id\":\"c1\","
				+ "\"action\":\"create\",\"subject\":\"Lunch\",\"start\":1907337600,\"duration\":30,\"participants\":[{\"attendee_id\":\"A101\",\"action\":\"add\"}]}]}"));
		String fmid = answer.getString("fmid");
		JSONObject meeting = answer.getJSONArray("meetings").getJSONObject(0);
		assertEquals("c1", meeting.getString("client_id"));
		assertEquals("Lee Visitor", meeting.getJSONArray("participants").getJSONObject(1).getString("name"));
		assertEquals(1L, ((java.util.Map<?, ?>) server.getUserData(fmid)).get("notes"));
		// Lee's day one now has a gap at lunch time
		JSONArray times = new JSONObject(call("GET", "/api/demo/commonTimes?fmid=A101&attendee=A100", null, null)).getJSONArray("times");
		assertEquals(1907337600L, times.getJSONObject(0).getLong("end"));
		assertEquals(1907339400L, times.getJSONObject(1).getLong("start"));
	}

	@Test
	public void bookedSlotLeavesTheSlotListAndCannotBeBookedTwice() throws Exception {
		String request = "{\"exhibitor_id\":\"EX1\",\"attendee_id\":\"S201\",\"start\":1907330400,\"end\":1907332200,\"note\":\"hi\"}";
		JSONObject meeting = new JSONObject(post("/api/demo/meetingRequest?fmid=A100", request)).getJSONObject("meeting");
		assertEquals("Booth 101", meeting.getString("location"));
		post("/api/demo/meetingRequest?fmid=A101", request);
		assertEquals(409, status);
		JSONObject sam = new JSONArray(call("GET", "/api/demo/meetingSlots?exhibitor=EX1&fmid=A101", null, null)).getJSONObject(0);
		assertEquals(3, sam.getJSONArray("meeting_slots").length());
		assertFalse(sam.getJSONArray("meeting_slots").toString().contains("1907330400"));
	}

	@Test
	public void splitsPdfIntoPageImages() throws Exception {
		String path = "/pdf/split?url=" + java.net.URLEncoder.encode(server.url() + "/files/handout.pdf", "UTF-8");
		assertEquals("processing", new JSONObject(call("GET", path, null, null)).getString("status"));
		JSONObject answer;
		long until = System.currentTimeMillis() + 60000;
		do {
			Thread.sleep(200);
			answer = new JSONObject(call("GET", path, null, null));
		} while (answer.getString("status").equals("processing") && System.currentTimeMillis() < until);
		assertEquals(2, answer.getJSONArray("pages").length());
		call("GET", answer.getJSONArray("pages").getString(1), null, null);
		assertEquals(200, status);
	}

	@Test
	public void storesUploadAndDeletesTheUsersData() throws Exception {
		// the body as the app writes it: no CRLF between the image bytes and the closing boundary
		String b = "AaB03xNAbAbAnAbAnsldkANbglkn$$";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"caption\"\r\n\r\nAt the booth\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA--" + b + "--\r\n\r\n";
		call("POST", "/demo/pictures/upload?fmid=A100", "multipart/form-data; boundary=" + b, body.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, status);
		assertEquals("At the booth", server.getUploads().get(0).caption);
		assertEquals("JPEGDATA", new String(java.nio.file.Files.readAllBytes(server.getUploads().get(0).file.toPath()), StandardCharsets.UTF_8));
		post("/api/demo/clientSync?fmid=A100", "{\"userData\":{\"notes\":2}}");

		assertEquals("demo://deleteUser", call("GET", "/demogroup/delete/A100?secure_id=&redirectUrl=demo%3A%2F%2FdeleteUser", null, null));
		assertNull(server.getUserData("A100"));
		assertTrue(server.getUploads().isEmpty());
	}
}
