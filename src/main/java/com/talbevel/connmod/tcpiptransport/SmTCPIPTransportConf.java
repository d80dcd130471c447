package com.talbevel.connmod.tcpiptransport;

import com.talbevel.connmod.transportapi.SmTransportConf;

public abstract class SmTCPIPTransportConf implements SmTransportConf
{
  public static final String DEFAULT_HOST             = "127.0.0.1";

  public int getId()
  {
    return 1;
  }

  public int getVersion()
  {
    return 0x0101;
  }

  public String getDescription()
  {
    return "TCP/IP transport";
  }

  public int getHeaderLength() 
  {
    return 10;
  }

  public boolean equals (Object obj) {

    if(this == obj) return true;
    if(obj == null || ! (obj instanceof SmTCPIPTransportConf))
      return false;

    SmTCPIPTransportConf that = (SmTCPIPTransportConf)obj;

    if (this.getId() == that.getId()
        && this.getVersion() == that.getVersion()
        && this.getHeaderLength() == that.getHeaderLength()
        && this.getServerPort() == that.getServerPort()
        && this.getServerAddress().equalsIgnoreCase(that.getServerAddress())
        && this.getPacketInitSize() == that.getPacketInitSize()
        && this.getPacketMaxSize() == that.getPacketMaxSize()
        && this.getTcpNoDelay() == that.getTcpNoDelay())
        return true;

    return false;
  }

  public abstract int getServerPort();
  // Default address is the localhost
  public String getServerAddress() { return DEFAULT_HOST; }
  public abstract boolean getTcpNoDelay();
  public abstract int getBacklog();
  public boolean allowRemote() { return false; }

  // public interface to retrieve the packets init and max sizes.
  // The stored value might not reflect the actual values,
  // for any reason.
  public int getRequestedPacketInitSize() { return 0; }
  public int getRequestedPacketMaxSize() { return 0; }

  /**
   *
   * Used to retrieve the "real" packet init size
   * It may be 0, in the case when the user has not assigned any value,
   * or negative, which reflects an internal requirement.
   **/
  public int getPacketInitSize() {
   int initVal = getRequestedPacketInitSize();
   if (initVal > 0)
      // Usual case, the user has got some value in mind.
      // The header length is added to it.
      initVal += getHeaderLength();
   else
     if (initVal < 0)
         // 0 usually indicates - use default.
         // Use negative representation for internal needs.
         initVal -= getHeaderLength();

   return initVal;
  }

  /**
   *
   * Used to retrieve the "real" packet max size, including the header.
   **/
  public int getPacketMaxSize() {
   int maxVal = getRequestedPacketMaxSize();
   if (maxVal > 0)
     // Usual case, the user has got some value in mind.
     // The header length is added to it.
     return maxVal + getHeaderLength();
   else
     // if the maximum is 0 then we use the default value
     return 0;
  }

}
