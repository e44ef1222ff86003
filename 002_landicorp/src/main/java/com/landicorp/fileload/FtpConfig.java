/*
 * Holds the host, port, user name and password for one FTP server; FtpFileLoader copies these four
 * values when it is built from one, so later setter calls do not reach loaders already created.
 */
package com.landicorp.fileload;

public class FtpConfig {
    private String host;
    private int port;
    private String user;
    private String password;

    /**
     * Values are stored as given, with no checks on null strings or port range.
     */
    public FtpConfig(String host, int port, String user, String password){
        this.host = host;
        this.password = password;
        this.user =user;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
