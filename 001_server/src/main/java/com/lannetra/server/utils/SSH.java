/*
 * Runs shell commands on remote hosts over SSH with password login. sshcmd, connection and
 * sshcmd_str use a trilead Connection and hand it to SSHCmdHelper. sshcmd always uses port 22,
 * while the other two fall back to 22 when the port is zero or negative. sshcmd logs failures and
 * returns, and sshcmd_str returns trimmed output and rethrows. exec uses JSch to chain sessions
 * through a list of hops and runs the command on the last one.
 */
package com.lannetra.server.utils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.trilead.ssh2.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SSH{
	private static Logger logger = Logger.getLogger(SSH.class);
	//com.trilead.ssh2
	public void sshcmd(String host,String user,String passwd,String cmd){
		Connection sshConnection = null;
		try{
			sshConnection =  new Connection(host, 22);		
			// The connect and key-exchange timeouts are both 60 seconds; null passes no host-key
			// verifier.
			sshConnection.connect(null, 60000, 60000);        
	        logger.info(getClass().getSimpleName() + "  host=" + host + " cmd=" + cmd);
	        boolean isAuthenticated = sshConnection.authenticateWithPassword(user,passwd);
	        if (isAuthenticated == false){
            	throw new Exception("sshConnection login error");
	        }
	        // The helper's returned output is dropped here; sshcmd_str is the variant that returns
	        // it.
	        SSHCmdHelper.sshExecuteCmdOneShotWithExitMsg(sshConnection, cmd);
		}catch(Exception e){
			logger.error(e);
			Exception ex = new Exception(e);
			return;
		}		
		finally{
			if (sshConnection != null){
				sshConnection.close();
		    }
		 }
	}
	/**
	 * Returns an authenticated connection that the caller must close.
	 */
	public Connection connection(String host,int port,String user,String passwd) throws Exception{
		Connection sshConnection = null;
		if (port <= 0) {
			port = 22;
		}
		sshConnection = new Connection(host, port);
		sshConnection.connect(null, 60000, 60000);
		boolean isAuthenticated = sshConnection.authenticateWithPassword(user,passwd);
        if (isAuthenticated == false){
        	throw new Exception("sshConnection login error");
        }
		return sshConnection;
	}
	public String sshcmd_str(String host,int port,String user,String passwd,String cmd) throws Exception{
		Connection sshConnection = null;
		String tempString="";
		if (port <= 0) {
			port = 22;
		}
		try{
			sshConnection =  new Connection(host, port);		
			sshConnection.connect(null, 60000, 60000);        
	        boolean isAuthenticated = sshConnection.authenticateWithPassword(user,passwd);
	        if (isAuthenticated == false){
            	throw new Exception("sshConnection login error");
	        }
	     
	        tempString = SSHCmdHelper.sshExecuteCmdOneShotWithExitMsg(sshConnection, cmd).trim();
		}catch(Exception e){
			LogUtil.exception(logger, e);
			// Rethrows after logging, so callers see the failure, while finally still closes the
			// connection.
			throw new Exception(e);
		}		
		finally{
			if (sshConnection != null){
				sshConnection.close();
		    }	
		 }
		return tempString;
	}
	 /**
	  * Each linkInfos entry is one hop in order, and the command runs on the last. For example
	  * {"a:p1@h1:22","b:p2@h2:2222"} opens a session to h1:22, forwards a free local port through
	  * it to h2:2222, then logs in as b to localhost on that port.
	  */
	 public String exec(String[] linkInfos, String command) throws JSchException, IOException {

	        ChannelExec channel = null;
	        InputStream in = null;
	        OutputStream out = null;
	        OutputStream err = null;
	        String result = null;
	        Session[] sessions = null;
	        Session session = null;
	        JSch jsch = null;

	        try {
	            jsch = new JSch();

	            // each entry has the form user:password@host:port
	            String info = linkInfos[0];
	            // The password runs from the first ':' to the first '@', and the host from there
	            // to the last ':', so a user containing ':' or a password containing '@' is split
	            // wrongly.
	            String user = info.substring(0, info.indexOf(':'));
	            String password = info.substring(info.indexOf(':') + 1, info.indexOf('@'));
	            String host = info.substring(info.indexOf('@') + 1, info.lastIndexOf(':'));
	            String port = info.substring(info.lastIndexOf(':') + 1);

	            sessions = new Session[linkInfos.length];
	            session = jsch.getSession(user, host, Integer.valueOf(port));
	            sessions[0] = session;
	            session.setPassword(password);
	            // Socket and connect timeouts are two seconds each, and unknown host keys are
	            // accepted.
	            session.setTimeout(2000);
	            session.setConfig("StrictHostKeyChecking", "no");
	            session.connect(2000);

	            // tunnel through each following hop via a local port forward
	            for (int i = 1; i < linkInfos.length; i++) {
	                info = linkInfos[i];
	                user = info.substring(0, info.indexOf(':'));
	                password = info.substring(info.indexOf(':') + 1, info.indexOf('@'));
	                host = info.substring(info.indexOf('@') + 1, info.lastIndexOf(':'));
	                port = info.substring(info.lastIndexOf(':') + 1);

	                // Asking for local port 0 lets the system choose a free port, which is
	                // returned and becomes the next session's target on localhost.
	                int assinged_port = session.setPortForwardingL(0, host, Integer.valueOf(port));
	                session = jsch.getSession(user, "localhost", assinged_port);
	                sessions[i] = session;
	                session.setPassword(password);
	                session.setTimeout(2000);

	                session.setConfig("StrictHostKeyChecking", "no");
	                session.connect(2000);
	            }
	            channel = (ChannelExec)session.openChannel("exec");

	            // Each occurrence of sudo gains -S and an empty prompt, so sudo reads the password
	            // from stdin; the last hop's password is written to stdin below whether or not
	            // sudo appears.
	            if(command.contains("sudo")) {
	                channel.setCommand(command.replace("sudo", "sudo -S -p '' "));
	            } else {
	                channel.setCommand(command);
	            }

	            in = channel.getInputStream();
	            out = channel.getOutputStream();
	            err = new ByteArrayOutputStream();
	            channel.setErrStream(err);
	            channel.connect();
	            out.write((password+"\n").getBytes());
	            out.flush();

	            // Polls once a second: it reads available stdout, throws on any stderr text except
	            // a host-resolution message, and stops once the channel is closed and stdout is
	            // drained.
	            byte[] bytes = new byte[8192];
	            while (true) {
	                if (in.available() > 0) {
	                    int i = in.read(bytes);
	                    if (i < 0)
	                        break;
	                    // Each read replaces result, so the return value is the last chunk read,
	                    // or null if nothing arrived.
	                    result = new String(bytes, 0, i);
	                } else if (null != err) {
	                    if (err.toString().trim().length() > 0) {
	                        String msg = err.toString();
	                        if (msg.trim().length() > 0  && !msg.contains("unable to resolve host")) {
	                            throw new JSchException(msg + "=========++====");
	                        }
	                    }
	                }
	                if (channel.isClosed()) {
	                    if (in.available() > 0)
	                        continue;
	                    break;
	                }
	                try {
	                    Thread.sleep(1000);
	                } catch (Exception ee) {
	                	throw new JSchException(ee.getMessage());
	                }

	            }
	            channel.disconnect();
	            // Sessions close from the last hop back to the first, since each later session
	            // runs through the forward held by the one before it.
	            for (int i = sessions.length - 1; i >= 0; i--) {
	                sessions[i].disconnect();
	            }
	            return result;
	        } finally {
	            if (channel != null) {
	                channel.disconnect();
	            }
	            if (sessions != null && sessions.length > 0) {
	                for (Session s : sessions) {
	                    if (s != null) {
	                        s.disconnect();
	                    }
	                }
	            }
	            if (in != null) {
	                in.close();
	            }
	            if (out != null) {
	                out.close();
	            }
	            if (err != null) {
	                err.close();
	            }
	            if(jsch != null) {
	                jsch.removeAllIdentity();
	            }
	            if(session != null) {
	                session.disconnect();
	            }
	        }
	    }
}
