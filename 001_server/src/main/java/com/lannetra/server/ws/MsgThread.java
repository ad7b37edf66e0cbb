/*
 * Polls a remote log file over SSH every half second and pushes its new text to one WebSocket
 * session. The constructor picks a local directory named after the session id, then opens the SSH
 * connection and SCP client. Each pass of run copies /var/log/<guid>.log into that directory,
 * rereads it whole, and compares the text with the previous read kept in back_str. The loop ends
 * when the session closes or any step throws; the finally block then closes the connection and
 * deletes the local copy.
 */
package com.lannetra.server.ws;

import com.lannetra.server.common.StringUtils;
import com.lannetra.server.utils.SSH;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.web.socket.TextMessage;

class MsgThread extends Thread {

	public MsgThread(SessionEntry session) {
		this.session = session;
		// On Windows the same path is rooted at drive c:. Each session gets its own directory, so
		// concurrent sessions do not overwrite each other's copies.
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			dist = new File("c:" + File.separator + "var" + File.separator + "log" + File.separator + session.getSession().getId());
		} else {
			dist = new File(File.separator + "var" + File.separator + "log" + File.separator + session.getSession().getId());
		}
		if (!dist.exists()) {
			dist.mkdirs();
		}
		SSH ssh = new SSH();
		try {
			con = ssh.connection(session.getIp(), session.getPort(), session.getUsername(), session.getPassword());
		} catch (Exception e) {
			try {
				// A failed connection is reported to the client and leaves con null, so scp is not
				// created.
				session.getSession().sendMessage(new TextMessage("ssh connection failed: " + e.getMessage()));
			} catch (Exception ex) {
			}
		}
		if (null != con) {
			scp = new SCPClient(con);
		}
	}

	private SessionEntry session;
	Connection con = null;
	SCPClient scp = null;
	File dist;
	String s = "";
	InputStreamReader in = null;
	BufferedReader br = null;
	StringBuffer content = new StringBuffer();
	String back_str = null;
	String new_str = null;
	

	public void run() {
		File logfile = null;
		try {
			while (true) {
				if (!session.getSession().isOpen()) {// session已关闭
					throw new Exception("session is close");
				}
				s = "";
				// The buffer is reset on every pass because the whole file is read again. Each
				// line is prefixed with the line separator, so the content starts with one.
				content.setLength(0);
				scp.get("/var/log/" + session.getGuid() + ".log", dist.getAbsolutePath());
				logfile = new File(dist.getAbsolutePath() + File.separator + session.getGuid() + ".log");
				in = new InputStreamReader(new FileInputStream(logfile), "UTF-8");
				br = new BufferedReader(in);
				while ((s = br.readLine()) != null) {
					content = content.append(System.lineSeparator() + s);
				}
				br.close();
				new_str = content.toString();
				if (!new_str.equals(back_str)) {
					// Example: back_str "\na" and new_str "\na\nb" sends only "\nb". On the first
					// pass, or when the remote log no longer starts with the old text, the full
					// text is sent.
					if (!StringUtils.isEmpty(back_str) && new_str.startsWith(back_str)) {
						session.getSession().sendMessage(new TextMessage(new_str.substring(back_str.length())));
					} else {
						session.getSession().sendMessage(new TextMessage(new_str));
					}
				}
				back_str = new_str;
				Thread.sleep(500);
			}
		} catch (Exception e) {
			return;
		} finally {
			if (null != con) {
				con.close();
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (null != logfile) {
				logfile.delete();
				logfile.deleteOnExit();
			}
		}
	}

}
