/* Stand-in for the outside library kr.co.mfocus.lib (served by no registry): only what Witness calls. */
package kr.co.mfocus.lib;

/** The site a PacketSource connects to and the account it logs in with. */
public class DeviceInfo {
    public String siteIP = "";
    public int sitePort;
    public String userID = "";
    public String userPW = "";
}
