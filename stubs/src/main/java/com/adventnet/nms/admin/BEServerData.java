// Stand-in for the host product's back-end server data: the address and ports of a server.
package com.adventnet.nms.admin;

public class BEServerData {

    private String hostAddress;
    private String webProtocol;
    private int webServerPort;
    private int bePort;
    private int rmiRegPort;

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getWebProtocol() {
        return webProtocol;
    }

    public void setWebProtocol(String webProtocol) {
        this.webProtocol = webProtocol;
    }

    public int getWebServerPort() {
        return webServerPort;
    }

    public void setWebServerPort(int webServerPort) {
        this.webServerPort = webServerPort;
    }

    public int getBePort() {
        return bePort;
    }

    public void setBePort(int bePort) {
        this.bePort = bePort;
    }

    public int getRmiRegPort() {
        return rmiRegPort;
    }

    public void setRmiRegPort(int rmiRegPort) {
        this.rmiRegPort = rmiRegPort;
    }
}
