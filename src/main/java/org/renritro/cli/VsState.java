package org.renritro.cli;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Packet;

/**
 * The VsState class holds the login state of the shell's voucher safe.
 */
public final class VsState
{
  private volatile boolean m_LoggedIn;
  /** Counter for OFS (and SDS) packet IDs. */
  private AtomicInteger m_NextId = new AtomicInteger();
  /** Time of the last packet sent or received, in milliseconds. */
  private volatile long m_LastActivity;

  /**
   * Whether a voucher safe is logged in.
   * 
   * @return The login state.
   */
  public boolean isLoggedIn()
  {
    return m_LoggedIn;
  }

  /**
   * Set the login state.
   * 
   * @param loggedIn Whether a voucher safe is logged in.
   */
  public void setLoggedIn(boolean loggedIn)
  {
    m_LoggedIn = loggedIn;
  }

  /**
   * Obtain the next packet ID number.
   * 
   * @return A number not handed out before.
   */
  public int getNextOFSid()
  {
    return m_NextId.incrementAndGet();
  }

  /**
   * Record that a packet was just sent or received.
   * 
   * @param packet The packet.
   */
  public void setLastActivity(Packet packet)
  {
    m_LastActivity = System.currentTimeMillis();
  }
}
