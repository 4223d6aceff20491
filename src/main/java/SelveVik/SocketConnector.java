/*
 * Holds a pair of addresses and two flags, connected and secure, and opens TCP sockets from them.
 * setAddresses recomputes the flags from whether each address looks like an IPv4 or IPv6 literal,
 * but only when an address changed. connect resolves host as the local bind address and
 * bindAddress as the remote end, and sets both flags on success. reset returns everything to the
 * empty state.
 */
package SelveVik;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

class SocketConnector {
   /**
    * Connect timeout passed to Socket.connect, in milliseconds.
    */
   private int timeout = 300;
   private boolean connected = false;
   private boolean secure = false;
   private String host = "";
   private String bindAddress = "";

   public boolean isConnected() {
      return this.connected;
   }

   public void setConnected(boolean connected) {
      this.connected = connected;
   }

   public boolean isSecure() {
      return this.secure;
   }

   public void setSecure(boolean secure) {
      this.secure = secure;
   }

   /**
    * With an empty host and bindAddress "::1", both flags become true. An IPv4 literal host with
    * an IPv6 bindAddress gives connected but not secure, since secure needs both to be IPv6. Two
    * names that are not IP literals give both flags false. Repeating the stored pair skips the
    * recompute, so after reset a call with two empty strings leaves both flags false.
    */
   public void setAddresses(String host, String bindAddress) {
      if (!this.host.equals(host) || !this.bindAddress.equals(bindAddress)) {
         this.host = host;
         this.bindAddress = bindAddress;
         boolean hostEmpty = host.length() == 0;
         boolean hostIpv4 = this.isIpv4(host);
         boolean hostIpv6 = this.isIpv6(host);
         boolean bindIpv4 = this.isIpv4(bindAddress);
         boolean bindIpv6 = this.isIpv6(bindAddress);
         if (hostEmpty && (bindIpv4 || bindIpv6)) {
            this.connected = true;
            this.secure = bindIpv6;
         } else if (!hostEmpty && (hostIpv4 || hostIpv6 || bindIpv4 || bindIpv6)) {
            this.connected = true;
            this.secure = hostIpv6 && bindIpv6;
         } else {
            this.connected = false;
            this.secure = false;
         }

      }
   }

   public void reset() {
      this.connected = false;
      this.secure = false;
      this.host = "";
      this.bindAddress = "";
   }

   /**
    * Any failure, including the missing-local-address error raised below, is caught: secure
    * becomes false, connected keeps its value and null is returned.
    */
   public Socket connect(int localPort, int remotePort, boolean reuseAddress, boolean noProxy) {
      InetAddress localAddress = null;
      Socket socket = null;

      try {
         if (!StringUtil.isEmpty(this.host)) {
            localAddress = HashtableUtil.resolveAddress(this.host, true);
         }

         InetAddress remoteAddress = HashtableUtil.resolveAddress(this.bindAddress, true);
         // A local port without a host still needs a local address to bind to. One is taken from
         // localhost for a loopback target or from the machine's host name otherwise, matched by
         // InetAddress subclass so IPv4 pairs with IPv4 and IPv6 with IPv6.
         if (localAddress == null && localPort != 0) {
            // Pick a local address of the same family as the remote one
            InetAddress[] candidates = InetAddress.getAllByName(remoteAddress.isLoopbackAddress() ? "localhost" : InetAddress.getLocalHost().getHostName());

            for(int i = 0; i < candidates.length; ++i) {
               if (candidates[i].getClass() == remoteAddress.getClass()) {
                  localAddress = candidates[i];
                  break;
               }
            }

            if (localAddress == null) {
               throw new ProviderException(1118, "Failed to get a local address for socket");
            }
         }

         if (noProxy) {
            socket = new Socket(Proxy.NO_PROXY);
         } else {
            socket = new Socket();
         }

         // Address reuse only takes effect if set before bind, which is why it comes before the
         // bind below.
         if (reuseAddress) {
            socket.setReuseAddress(true);
         }

         // Without a local address the socket stays unbound and connect lets the system choose the
         // local endpoint.
         if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, localPort));
         }

         socket.connect(new InetSocketAddress(remoteAddress, remotePort), this.timeout);
         this.secure = true;
         this.connected = true;
         return socket;
      } catch (Exception e) {
         this.secure = false;
         return null;
      }
   }

   /**
    * True only for exactly four dot-separated parts that each parse to a value from 0 to 255; a
    * parse failure in any part gives false.
    */
   private boolean isIpv4(String address) {
      String[] parts = StringUtil.split(address, ".");
      if (parts.length != 4) {
         return false;
      } else {
         for(int i = 0; i < parts.length; ++i) {
            try {
               long part = StringUtil.parseLong(parts[i]);
               if (part < 0L || part > 255L) {
                  return false;
               }
            } catch (Exception e) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Requires at least one colon and allows only ASCII letters, digits, ':' and '%'. For example,
    * "fe80::1%eth0" passes, while "::1]" fails on the bracket.
    */
   private boolean isIpv6(String address) {
      if (!StringUtil.isEmpty(address) && address.indexOf(":") != -1) {
         for(int i = 0; i < address.length(); ++i) {
            char ch = address.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != ':' && ch != '%') {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
