/*
 * A JDBC connection that passes its provider connection to ConnectionBase and adds nothing of its
 * own.
 */
package cdata.jdbc.talkdesk;

import EldaVan.ConnectionBase;
import EldaVan.ProviderConnection;

/**
 * The JDBC connection TalkdeskDriver.connect returns.
 */
public class TalkdeskConnection
  extends ConnectionBase
{
  public TalkdeskConnection(ProviderConnection providerConnection)
  {
    super(providerConnection);
  }
}
