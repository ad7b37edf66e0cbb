/*
 * Runs one shell command over an already authenticated trilead SSH connection and returns its
 * output as UTF-8 text. Each call opens its own session and closes it in a finally block.
 */
package com.lannetra.server.utils;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 在已登录的 SSH 连接上执行命令
 */
public class SSHCmdHelper {

    /**
     * 执行一条命令并等它结束，返回标准输出；退出码不为 0 时再附上错误输出
     */
    public static String sshExecuteCmdOneShotWithExitMsg(Connection connection, String cmd) throws IOException {
        Session session = connection.openSession();
        try {
            session.execCommand(cmd);
            // StreamGobbler buffers each stream on its own thread, so reading stdout to its end
            // does not stall on a full stderr.
            String out = read(new StreamGobbler(session.getStdout()));
            String err = read(new StreamGobbler(session.getStderr()));
            // Timeout 0 waits without limit. A null exit status counts as success, while exit 2,
            // for example, returns stdout followed by stderr.
            session.waitForCondition(ChannelCondition.EXIT_STATUS, 0);
            Integer exit = session.getExitStatus();
            return exit == null || exit == 0 ? out : out + err;
        } finally {
            session.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
