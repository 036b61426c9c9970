/*
 * Checked exception for a token that cannot be opened, verified or parsed, with or without an
 * underlying cause.
 */
package com.sun.ssgd.routingtoken;

public class RoutingTokenException extends Exception
{
  public RoutingTokenException(String message)
  {
    super(message);
  }

  public RoutingTokenException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
