/*
 * Runs one socket.io session to the gateway. connect() handshakes over HTTP on a background
 * thread, then the inner SocketIOWebSocket feeds every text frame into onFrame, which dispatches
 * on the frame's type field to the Handler. Emits and ack answers share the pendingAcks queue
 * under its own lock, while end() and the done flag let only the first end report reach the
 * Handler. emitType() and disconnect() use the websocket that connect()'s thread creates, so they
 * need it to exist first.
 */
package de.quataro.lattoconnect;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small socket.io 0.9 client over a websocket, for the gateway.
 *
 * connect() runs the handshake GET http://host:port/socket.io/1/ (body
 * "sid:heartbeat:close:transports") on its own thread, then opens
 * ws://host:port/socket.io/1/websocket/<sid>. Frames are "type:id:endpoint:data":
 * "1::" connected, "2::" heartbeat (answered with "2::"), "5:::{"name","args"}" event,
 * "6:::<ack>" answer to an emit, "7:::<reason>" error, "0::" disconnect.
 *
 * Every emit asks for an answer ("5:1+::..."), and the gateway answers in order, so the answers
 * are matched to the emits through a FIFO of their SendTypes: the text after "6:::" (for example
 * "1+[[...]]") goes to the Handler method of the oldest unanswered emit.
 *
 * Handler methods are called on the socket's threads, never on the UI thread. The end of a
 * session is reported once: onDisconnect() after "1::", onError() before it. A disconnect()
 * asked for here is not reported back, and frames that arrive after the end are dropped.
 */
public class SocketIOClient {

	private static final String TAG = "SocketIOClient";

	/**
	 * What an emit's answer is, so it reaches the matching Handler method.
	 */
	public enum SendType {
		normal,
		aliasList,
		aliasListGID,
		teachin
	}

	public interface Handler {
		void onConnect();
		void on(String event, JSONArray arguments);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
		void onAck(String ack);
		void onAckTeachin(String ack);
		void onAckAliasList(String ack);
		void onAckAliasListGID(String ack);
	}

	private final URI uri;
	private final Handler handler;
	/**
	 * Types of the emits still waiting for an answer, oldest first. emitType and onAckFrame touch
	 * it on different threads, so every access locks the list itself.
	 */
	private final LinkedList<SendType> pendingAcks = new LinkedList<SendType>();
	/**
	 * Assigned on connect()'s thread and read on emitting threads, hence volatile.
	 */
	private volatile WebSocketClient webSocket;
	/** set by "1::" */
	private volatile boolean connected;
	/** set once the end of the session has been reported or asked for */
	private volatile boolean done;

	/**
	 * @param uri - http://host:port of the gateway
	 */
	public SocketIOClient(URI uri, Handler handler) {
		this.uri = uri;
		this.handler = handler;
	}

	/**
	 * Returns at once; the result arrives as onConnect() or onError().
	 */
	public void connect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String sid = handshake();
					int port = uri.getPort() == -1 ? 80 : uri.getPort();
					URI wsUri = new URI("ws", null, uri.getHost(), port, "/socket.io/1/websocket/" + sid, null, null);
					webSocket = new SocketIOWebSocket(wsUri);
					// The library's connect() returns at once; the outcome arrives later through
					// the SocketIOWebSocket callbacks.
					webSocket.connect();
				} catch (Exception e) {
					// A failure before the websocket exists, in the handshake or in building the
					// URI, comes out as onError, because connected is still false.
					end(0, null, e);
				}
			}
		}, TAG).start();
	}

	/**
	 * @return the session id from the handshake body "sid:heartbeat:close:transports"
	 */
	private String handshake() throws IOException {
		// The port is passed as given; URL treats -1 as the http default.
		URL url = new URL("http", uri.getHost(), uri.getPort(), "/socket.io/1/");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// getResponseCode() sends the request and blocks until the status line arrives.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("socket.io handshake failed: HTTP " + conn.getResponseCode());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String body = reader.readLine();
			reader.close();
			// indexOf(':') <= 0 rejects a body without a colon and also one that starts with a
			// colon, that is, an empty session id.
			if (body == null || body.indexOf(':') <= 0) {
				throw new IOException("socket.io handshake failed: " + body);
			}
			// For a body such as "abc123:60:60:websocket", this returns "abc123".
			return body.substring(0, body.indexOf(':'));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends "0::" and closes the websocket. The Handler is not told.
	 */
	public void disconnect() throws IOException {
		// Set before sending, so onFrame drops anything that still arrives and the later onClose
		// finds nothing to report.
		done = true;
		webSocket.send("0::");
		webSocket.close();
	}

	/**
	 * Sends the event as 5:1+::{"name":event,"args":args} and waits for its answer as the given type.
	 */
	public void emitType(String event, JSONArray args, SendType type) throws JSONException {
		JSONObject message = new JSONObject();
		message.put("name", event);
		message.put("args", args);
		// queued and sent under one lock, so the FIFO keeps the order the gateway answers in
		synchronized (pendingAcks) {
			pendingAcks.add(type);
			webSocket.send("5:1+::" + message.toString());
		}
	}

	private void onFrame(String frame) {
		// A screen that disconnected (on pause, say) gets nothing more from the gateway.
		if (done) {
			return;
		}
		// A limit of 4 keeps colons inside the data intact: "5:::{"a":"b"}" splits into "5", "",
		// "", "{"a":"b"}". "1::" has only three parts, so its data is "".
		String[] parts = frame.split(":", 4);
		String data = parts.length > 3 ? parts[3] : "";
		switch (parts[0]) {
			case "0":
				// end() runs before close(), so the onClose callback that follows finds done set
				// and adds no second report.
				end(0, "disconnected by server", null);
				webSocket.close();
				break;
			case "1":
				// Set before onConnect, so from here on a plain close is reported as onDisconnect
				// rather than onError.
				connected = true;
				handler.onConnect();
				break;
			case "2":
				// Heartbeats are answered with the same frame and never reach the Handler.
				webSocket.send("2::");
				break;
			case "5":
				try {
					JSONObject event = new JSONObject(data);
					JSONArray args = event.optJSONArray("args");
					// An event without args reaches the Handler with an empty array, never null;
					// an unreadable event is only logged and the session goes on.
					handler.on(event.getString("name"), args != null ? args : new JSONArray());
				} catch (JSONException e) {
					Log.w(TAG, "Unreadable event: " + frame);
				}
				break;
			case "6":
				onAckFrame(data);
				break;
			case "7":
				// Always reported through onError, even after "1::", because an error is passed.
				end(0, null, new IOException("socket.io error: " + data));
				webSocket.close();
				break;
			default:
				break;
		}
	}

	/**
	 * Reports the end of the session once: as onDisconnect if it was connected and ended without
	 * an error, else as onError.
	 */
	private synchronized void end(int code, String reason, Exception error) {
		// Callers run on connect()'s thread and on the websocket's threads; the lock and the done
		// check let only the first one report. For example, onClose(1000, "bye") after "1::" gives
		// onDisconnect(1000, "bye"), but before "1::" it gives onError("websocket closed: 1000
		// bye").
		if (done) {
			return;
		}
		done = true;
		if (connected && error == null) {
			handler.onDisconnect(code, reason);
		} else {
			handler.onError(error != null ? error : new IOException("websocket closed: " + code + " " + reason));
		}
	}

	private void onAckFrame(String ack) {
		SendType type;
		// Only the poll holds the lock; the Handler runs outside it, so emitters on other threads
		// are not held up by a slow Handler.
		synchronized (pendingAcks) {
			type = pendingAcks.poll();
		}
		// An answer with no recorded emit is passed to onAck.
		if (type == null) {
			type = SendType.normal;
		}
		switch (type) {
			case teachin:
				handler.onAckTeachin(ack);
				break;
			case aliasList:
				handler.onAckAliasList(ack);
				break;
			case aliasListGID:
				handler.onAckAliasListGID(ack);
				break;
			default:
				handler.onAck(ack);
				break;
		}
	}

	/**
	 * Adapts the library's callbacks to the client: text frames go to onFrame, and close and error
	 * go to end().
	 */
	private class SocketIOWebSocket extends WebSocketClient {

		SocketIOWebSocket(URI wsUri) {
			super(wsUri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			// Opening the socket only logs; the session counts as connected once "1::" arrives.
			Log.d(TAG, "websocket open: " + getURI());
		}

		@Override
		public void onMessage(String message) {
			onFrame(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			// Both remote and local closes land here; after disconnect() or a handled "0::" or
			// "7:::" frame, done is already set and nothing more is reported.
			end(code, reason, null);
		}

		@Override
		public void onError(Exception ex) {
			end(0, null, ex);
		}
	}
}
