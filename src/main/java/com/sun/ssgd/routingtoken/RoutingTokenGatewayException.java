/*
 * Checked exception, message only, for a token the gateway refuses to admit.
 */
package com.sun.ssgd.routingtoken;

public class RoutingTokenGatewayException extends Exception
{
  public RoutingTokenGatewayException(String message)
  {
    super(message);
  }
}
