/*
 * Gathers network details for the device: site-local addresses from NetworkInterface, gateway and
 * netmask from the Wi-Fi DHCP info, the active network type from ConnectivityManager, and Wi-Fi
 * connection details through the nested WifiInfoHelper. getLocalIp builds on getLocalIpAddresses,
 * and getNetworkInfoJson combines all of these into one JSON string. The DHCP and WifiInfo
 * integers keep the first octet in the lowest byte, so they are decoded low byte first.
 */
package com.belledex.mobile_auto_wirelles.connection2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

  /**
   * Wi-Fi addresses win: if any interface whose name contains wlan has a site-local address, only
   * those are returned, otherwise all site-local addresses. HashSet drops duplicates but gives no
   * defined order, and a SocketException returns whatever was gathered before it.
   */
  public List<String> getLocalIpAddresses() {
    Set<String> ipAddresses = new HashSet<>();
    Set<String> ipAddressesWifi = new HashSet<>();

    try {
      Enumeration<NetworkInterface> allNetInterfaces;
      allNetInterfaces = NetworkInterface.getNetworkInterfaces();
      List<NetworkInterface> netInterfaces = new ArrayList<>();

      while (allNetInterfaces.hasMoreElements()) {
        NetworkInterface netInterface = allNetInterfaces.nextElement();
        if (netInterface.getInetAddresses().hasMoreElements()) netInterfaces.add(netInterface);
      }
      for (NetworkInterface netInterface : netInterfaces) {
        Enumeration<InetAddress> addresses = netInterface.getInetAddresses();

        while (addresses.hasMoreElements()) {
          InetAddress address = addresses.nextElement();

          // Site-local covers 10/8, 172.16/12 and 192.168/16 for IPv4 and fec0::/10 for IPv6;
          // loopback and public addresses are skipped.
          if (address.isSiteLocalAddress()) {
            String ip = address.getHostAddress();
            if (ip.length() > 14)// cut the address at a '.' found at index 15..17
            {
              // j runs two behind i, so a dot at index 15 keeps 13 characters, at 16 keeps 14 and
              // at 17 keeps 15; a dotted IPv4 string has at most 15 characters, so it is never
              // cut.
              for (int i = 15, j = 12;
                  i < 18;
                  i++, j++) {
                if (i < ip.length()) {
                  if (ip.charAt(i) == '.') {
                    ip = ip.substring(0, ++j);
                    break;
                  }
                }
              }
            }
            if(netInterface.getName().contains("wlan") ) {
              ipAddressesWifi.add(ip);
            }

            ipAddresses.add(ip);

          }
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }

    if(ipAddressesWifi.isEmpty()) return new ArrayList<>(ipAddresses);
    else return new ArrayList<>(ipAddressesWifi);
  }

  public DhcpInfo getDhcpInfo(Context context) {
    return ((WifiManager) context.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
  }
  /**
   * isHotspot is always false here. JSONObject.put with a null value removes the key, so a missing
   * local or Wi-Fi IP leaves that key out rather than writing null.
   */
  public String getNetworkInfoJson(Context context) {
    String ip = getLocalIp();
    List<String> allips = getLocalIpAddresses();
    String gateway = getGatewayAddress(context);
    String mask = getNetmask(context);
    NetworkType type = getNetworkType(context);

    JSONObject wifi = new JSONObject();
    try {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);

      WifiInfoHelper wf = new WifiInfoHelper(wifiManager);

      wifi.put("ip", wf.getIpAddress());
      wifi.put("name", wf.getSsid());
      wifi.put("bssid", wf.getBssid());
      wifi.put("mask", wf.getSubnetMask());
      wifi.put("broadcast", wf.getBroadcastAddress());
      wifi.put("gateway", wf.getGatewayAddress());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    JSONObject object = new JSONObject();
    try {
      object.put("ip", ip);
      object.put("allIp", new JSONArray(allips));
      object.put("gateway", gateway);
      object.put("mask", mask);
      object.put("type", type.getLabel());
      object.put("wifi",wifi);
      object.put("isHotspot", false);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return object.toString();
  }
  public String getGatewayAddress(Context context) {
    DhcpInfo dhcp = getDhcpInfo(context);
    // A gateway stored as 0x0101A8C0 prints as 192.168.1.1.
    return Formatter.formatIpAddress(dhcp.gateway);
  }
  /**
   * Takes the first entry, so the choice among several addresses follows HashSet order; null when
   * there is none.
   */
  public String getLocalIp() {
    List<String> ipAddressList = getLocalIpAddresses();

    if (ipAddressList.size() > 0) {
      Iterator<String> ips = ipAddressList.iterator();
      if (ips.hasNext()) {
        return ips.next();
      }
    }

    return null;
  }

  public String getNetmask(Context context) {
    DhcpInfo dhcp = getDhcpInfo(context);
    return Formatter.formatIpAddress(dhcp.netmask);
  }

  /**
   * Matches the lower-cased type name of the active network; other names give UNKNOWN, no active
   * network gives NONE, and HOTSPOT is never returned here.
   */
  public NetworkType getNetworkType(Context context) {
    ConnectivityManager cm = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork != null) {
      String name = activeNetwork.getTypeName().toLowerCase(Locale.US);
      if (name.equals("wifi")) {
        return NetworkType.WIFI;
      } else if (name.toLowerCase().equals("ethernet") ||
          name.toLowerCase().startsWith("eth")) {
        return NetworkType.ETHERNET;
      } else if (name.equals("mobile") || name.equals("cellular")) {
        return NetworkType.CELLULAR;
      } else {
        return NetworkType.UNKNOWN;
      }
    }


    return NetworkType.NONE;
  }


  public enum NetworkType {
    NONE("none"), WIFI("wifi"),
    CELLULAR("cellular"), ETHERNET("ethernet"), HOTSPOT("hotspot"),
    UNKNOWN("unknown");

    private String label;

    NetworkType(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Reads the Wi-Fi address, name, BSSID, mask, broadcast and gateway from one WifiManager; the
   * mask and broadcast lookups resolve the Wi-Fi IP back to its NetworkInterface.
   */
  private static class WifiInfoHelper {
    private final WifiManager wifiManager;

    WifiInfoHelper(WifiManager wifiManager) {
      this.wifiManager = wifiManager;
    }

    /**
     * Subnet mask of the IPv4 interface holding the given address.
     * An empty string is returned if this information could not be determined.
     */
    private String getSubnetFor(InetAddress addr) {
      try {
        NetworkInterface network = NetworkInterface.getByInetAddress(addr);
        // Returns the mask of the first non-loopback IPv4 entry; a null interface or any other
        // failure falls through to the empty string.
        for (InterfaceAddress address : network.getInterfaceAddresses()) {
          if (address.getAddress().isLoopbackAddress()) {
            continue;
          }
          if (!(address.getAddress() instanceof Inet4Address)) {
            continue;
          }
          InetAddress netmask = prefixToNetmask(address.getNetworkPrefixLength());
          if (netmask != null) {
            return netmask.getHostAddress();
          }
        }
      } catch (Exception ex) {
        // Ignore.
      }
      return "";
    }

    // Convert a CIDR prefix length to a netmask address; the arithmetic
    // right shift fills the top bits with ones
    private InetAddress prefixToNetmask(int cidrPrefixLength) {
      int value = Integer.MIN_VALUE;
      for (int i = cidrPrefixLength - 1; i > 0; i--) {
        value >>= 1;
      }
      try {
        return InetAddress.getByName(
            ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "."
                + (value & 0xff)
        );
      } catch (Exception ex) {
        return null;
      }
    }

    private WifiInfo getConnectionInfo() {
      return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    String getBroadcastAddress() {
      String ip = getIpAddress();
      String broadcastAddress = null;
      try {
        NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
        // The loop does not stop at a match, so the last non-loopback entry with a broadcast
        // address wins; null when none has one or the lookup fails.
        for (InterfaceAddress address : network.getInterfaceAddresses()) {
          if (address.getAddress().isLoopbackAddress()) {
            continue;
          }
          InetAddress broadcast = address.getBroadcast();
          if (broadcast != null) {
            broadcastAddress = broadcast.getHostAddress();
          }
        }
      } catch (Exception ex) {
        // Ignore.
      }
      return broadcastAddress;
    }

    String getGatewayAddress() {
      // Same low-byte-first decoding as the outer getGatewayAddress, done by hand; a gateway of 0
      // prints as 0.0.0.0.
      DhcpInfo dhcp = wifiManager.getDhcpInfo();
      int gatewayInt = dhcp.gateway;
      return String.format(
          "%d.%d.%d.%d",
          gatewayInt & 0xff, (gatewayInt >> 8) & 0xff, (gatewayInt >> 16) & 0xff, (gatewayInt >> 24) & 0xff
      );
    }

    String getBssid() {
      WifiInfo connectionInfo = getConnectionInfo();
      return connectionInfo != null ? connectionInfo.getBSSID() : null;
    }

    String getIpAddress() {
      WifiInfo connectionInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
      // WifiInfo reports 0 when there is no address, which maps to null; 0x0201A8C0 becomes
      // 192.168.1.2.
      int addressInt = connectionInfo != null ? connectionInfo.getIpAddress() : 0;
      return addressInt != 0 ? String.format(
          "%d.%d.%d.%d",
          addressInt & 0xff, (addressInt >> 8) & 0xff, (addressInt >> 16) & 0xff, (addressInt >> 24) & 0xff
      ) : null;
    }

    String getSsid() {
      WifiInfo connectionInfo = getConnectionInfo();
      String ssid = connectionInfo != null ? connectionInfo.getSSID() : null;
      // WifiInfo wraps a readable SSID in double quotes; all double quotes are removed, including
      // any inside the name.
      return ssid != null ? ssid.replaceAll("\"", "") : ssid;
    }

    String getSubnetMask() {
      String ip = getIpAddress();
      String netmask = "";
      try {
        // Resolves the Wi-Fi IP and asks getSubnetFor for its interface's mask; any failure leaves
        // the empty string.
        netmask = getSubnetFor(InetAddress.getByName(ip));
      } catch (Exception ex) {
        // Ignore.
      }
      return netmask;
    }
  }
}
