package com.talbevel.connmod.ipcprovider;

import com.talbevel.connmod.conspi.SmChannelProviderConf;

public abstract class SmIPCProviderConf implements SmChannelProviderConf
{
  public int getId()
  {
    return 1;
  }

  public int getVersion()
  {
    return 0x0101;
  }

  /**
   * 2 version + 4 length + 5 cleared + 4 skipped + 4 provider id, as
   * SmIPCProvider.sendMessageImpl writes and SmIPCCB's receiver reads.
   **/
  public int getHeaderLength()
  {
    return 19;
  }

  public abstract int getServerPort();
  // Default host is the localhost
  public String getServerHost() { return "127.0.0.1"; }
  public boolean allowRemote() { return false; }

  // Requested packet init and max sizes; 0 means the default.
  public int getRequestedPacketInitSize() { return 0; }
  public int getRequestedPacketMaxSize() { return 0; }

  /**
   * The packet init size, including the header; 0 is left as is and
   * a negative value, for internal needs, moves away from 0.
   **/
  public int getPacketInitSize() {
   int initVal = getRequestedPacketInitSize();
   if (initVal > 0)
     initVal += getHeaderLength();
   else
     if (initVal < 0)
       initVal -= getHeaderLength();

   return initVal;
  }

  /**
   * The packet max size, including the header; 0 means the default.
   **/
  public int getPacketMaxSize() {
   int maxVal = getRequestedPacketMaxSize();
   if (maxVal > 0)
     return maxVal + getHeaderLength();
   else
     return 0;
  }

}
