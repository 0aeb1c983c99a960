/*
 * Answers HTTP/1.0 requests on a background AsyncTask, one client at a time. doInBackground binds
 * the port and loops on accept, passing each connection to answer. answer reads the request line,
 * skips the headers and replies by exact path: a menu, opening LocateFound, the GPS link, or a
 * 404. endInBackground, called from another thread, cancels the task and closes the shared socket,
 * so the blocked accept throws and the loop ends.
 */
package web.oss.findme.httpDaemon;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import web.oss.findme.utils.Lg;
import web.oss.findme.utils.LocateGPS;
import web.ossfree.findme.LocateFound;
import web.ossfree.findme.R;

// Web page of the phone: ring it or get its position from a browser on the same Wi-Fi
public class Server extends AsyncTask<Void, Void, Void> {

	private final int port;
	private final Context context;
	private ServerSocket socket = null;

	public Server(int port, Context context) {
		this.port = port;
		this.context = context;
	}

	// Runs after the previous server's task has ended, so the port is free again
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The cancel check and the bind share endInBackground's lock. If it ran first, no
			// socket is opened; if it runs later, it sees this socket and closes it.
			synchronized (this) {
				if (isCancelled()) return null;
				socket = new ServerSocket(port);
			}
			while (!isCancelled()) {
				Socket client = socket.accept();
				try {
					// A 10 second read timeout keeps a silent client from stalling the single
					// loop; the timeout is an IOException, so it is logged and the client is then
					// closed.
					client.setSoTimeout(10000);
					answer(client);
				} catch (IOException e) {
					Lg.e(e.getMessage());
				} finally {
					client.close();
				}
			}
		} catch (IOException e) {
			if (!isCancelled()) Lg.e(e.getMessage());
		}
		return null;
	}

	// Closes the socket: the background loop ends and the port is free for the next server
	public synchronized void endInBackground() {
		// cancel(false) does not interrupt accept; the close does that. Cancelling first keeps the
		// expected accept error out of the log.
		cancel(false);
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Lg.e(e.getMessage());
		}
	}

	private void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		String line = in.readLine();
		// "GET /gps HTTP/1.0" gives the path "/gps". An empty or one-word line gives "" and a 404,
		// as does "/gps?x".
		String[] request = (line == null) ? new String[0] : line.split(" ");
		String path = (request.length > 1) ? request[1] : "";
		while (((line = in.readLine()) != null) && (line.length() > 0)) { }

		String status = "200 OK";
		String body;
		if (path.equals("/")) {
			body = "<h2>" + str(R.string.mth_1) + "</h2><p><a href=\"/ring\">" + str(R.string.sendSMS) + "</a><br>"
					+ str(R.string.sendSMS_1) + "</p><h2>" + str(R.string.mth_2) + "</h2><p><a href=\"/gps\">"
					+ str(R.string.sendGPS) + "</a><br>" + str(R.string.sendGPS_1) + "</p>";
		} else if (path.equals("/ring")) {
			Intent intent = new Intent(context, LocateFound.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			body = "<p>" + str(R.string.panic_locate) + "</p>";
		} else if (path.equals("/gps")) {
			String location = new LocateGPS().getGoogleString(context);
			body = location.equals("") ? "<p>" + str(R.string.panic_GPS_off) + "</p>"
					: "<p>" + str(R.string.panic_GPS_on) + "<a href=\"" + location + "\">" + location + "</a></p>";
		} else {
			status = "404 Not Found";
			body = "<p>404 Not Found</p>";
		}

		// The page is encoded before the header is written, so Content-Length counts bytes, not
		// characters.
		byte[] page = ("<html><head><meta charset=\"utf-8\"><title>" + str(R.string.app_name) + "</title></head><body><h1>"
				+ str(R.string.app_name) + "</h1>" + body + "</body></html>").getBytes("UTF-8");
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(page);
		out.flush();
	}

	private String str(int id) {
		return context.getString(id);
	}
}
