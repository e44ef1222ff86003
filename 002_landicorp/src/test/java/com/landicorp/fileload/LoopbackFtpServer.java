package com.landicorp.fileload;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1 with users whose home is the given folder; it notes every
 * command with its reply code ("PASS 230"), and "DISCONNECT" when a client goes.
 */
public class LoopbackFtpServer implements AutoCloseable {

	public final List<String> commands = new CopyOnWriteArrayList<>();
	final FtpServer server;
	/** The port it listens on (a free one when 0 was asked). */
	public final int port;
	final UserManager users;
	final File home;

	public LoopbackFtpServer(int port, String user, String password, File home) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		users = serverFactory.getUserManager();
		this.home = home;
		user(user, password);
		Map<String, Ftplet> ftplets = new HashMap<>();
		ftplets.put("recorder", new DefaultFtplet() {
			@Override
			public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
				commands.add(request.getCommand() + " " + reply.getCode());
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult onDisconnect(FtpSession session) {
				commands.add("DISCONNECT");
				return FtpletResult.DEFAULT;
			}
		});
		serverFactory.setFtplets(ftplets);
		server = serverFactory.createServer();
		// a fixed port may be held for a moment by another run of these tests on this machine
		for (long end = System.currentTimeMillis() + 60000;;) {
			try {
				server.start();
				break;
			} catch (FtpServerConfigurationException busy) {
				if (System.currentTimeMillis() > end) {
					throw busy;
				}
				Thread.sleep(200);
			}
		}
		this.port = serverFactory.getListener("default").getPort();
	}

	/** One more account, with the same home folder. */
	public LoopbackFtpServer user(String user, String password) throws FtpException {
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getAbsolutePath());
		account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(account);
		return this;
	}

	@Override
	public void close() {
		server.stop();
	}
}
