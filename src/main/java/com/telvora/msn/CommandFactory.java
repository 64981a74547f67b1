package com.telvora.msn;

import java.io.UnsupportedEncodingException;

/**
 * CommandFactory is an object that can create various MSN client messages.
 * For example, to create a message to send to the server.
 */
public class CommandFactory
{
  /**
   * Constructs an INF client message.
   *
   * @return The INF message.
   */
  public MsnMessage buildInfo() {
    return( new MsnMessage( "INF X" ) );
  }

  /**
   * Constructs an out client message.
   *
   * @return The OUT message.
   */
  public MsnMessage buildOut() {
    return( new MsnMessage( "OUT" ) );
  }

  /**
   * Constructs a status change message for the client.
   *
   * @return The status change message.
   */
  public MsnMessage buildChangeAway() {
    return( new MsnMessage( "CHG X AWY 1" ) );
  }

  /**
   * Constructs a sync message for the client.
   *
   * @param serial  The serial number of the version of the contact list the client has.
   * @return The sync message.
   */
  public MsnMessage buildSync( int serial ) {
    return( new MsnMessage( new StringBuffer().append( "SYN X " ).append( serial ).toString() ) );
  }

  /**
   * Constructs an add contact message for the client.
   *
   * @param contact  The contact to send to the server.
   * @return The add contact message.
   */
  public MsnMessage buildAddContact( Contact contact ) {
    if( contact == null ) {
      return( null );
    }
    return( new MsnMessage(
        new StringBuffer().append( "ADD X FL " ).append( contact.getAccount() ).append( " " )
            .append( contact.getLoginName() ).append( " 0" ).toString() ) );
  }

  /**
   * Constructs an add contact message for the client.
   *
   * @param contact  The contact to send to the server.
   * @return The add contact message.
   */
  public MsnMessage buildAddContactByEmail( String contact ) {
    if( contact == null ) {
      return( null );
    }
    return( new MsnMessage( new StringBuffer().append( "ADD X FL " ).append( contact ).append( " " ).append( contact )
        .append( " 0" ).toString() ) );
  }

  /**
   * Constructs a remove contact message for the client.
   *
   * @param contact  The contact to send to the server.
   * @return The remove contact message.
   */
  public MsnMessage buildRemoveContact( String contact ) {
    if( contact == null ) {
      return( null );
    }
    return( new MsnMessage( new StringBuffer().append( "REM X FL " ).append( contact ).toString() ) );
  }

  /**
   * Constructs an add to allowed list message for the client.
   *
   * @param contact  The contact to send to the server.
   * @return The add to allowed list message.
   */
  public MsnMessage buildAddAllowed( String contact ) {
    if( contact == null ) {
      return( null );
    }
    return( new MsnMessage( new StringBuffer().append( "ADD X AL " ).append( contact ).append( " " )
        .append( contact ).toString() ) );
  }

  /**
   * Constructs a call message for the client.
   *
   * @param contact  The contact to call.
   * @return The call message.
   */
  public MsnMessage buildCall( String contact ) {
    if( contact == null ) {
      return( null );
    }
    return( new MsnMessage( new StringBuffer().append( "CAL X " ).append( contact ).toString() ) );
  }

  /**
   * Constructs a text message for the client, sent with the U flag.
   *
   * @param message  The text to send.
   * @return The MSG message.
   * @throws UnsupportedEncodingException if the phone has no UTF-8.
   */
  public MsnMessage buildTextMessage( String message ) throws UnsupportedEncodingException
  {
	  return ( buildMessage(message, false));
  }
  /**
   * Constructs a text message for the client.
   *
   * @param message   The text to send.
   * @param useAscii  If true the message is sent with the N flag, otherwise with U.
   * @return The MSG message.
   * @throws UnsupportedEncodingException if the phone has no UTF-8.
   */
  public MsnMessage buildMessage( String message ,  boolean useAscii) throws UnsupportedEncodingException
  {
    if( message == null )
    {
      return( null );
    }

    StringBuffer messageText = new StringBuffer();

    messageText.append( "MSG X " );

    if (!useAscii)
    	messageText.append( "U ");
    else
    	messageText.append( "N ");

    String mimeHeader = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n";
    String formatHeader = "X-MMS-IM-FORMAT: FN=Verdana; EF=; CO=800000; CS=0; PF=22\r\n\r\n";
    int payloadLength;

    // Payload length: the text in UTF-8 bytes, as the header declares it, plus both header blocks.
    payloadLength = message.getBytes("UTF-8").length + mimeHeader.length() + formatHeader.length();

    messageText.append( payloadLength );
    messageText.append( "\r\n" );

    messageText.append( mimeHeader );
    messageText.append( formatHeader );
    messageText.append( message );

    return( new MsnMessage( messageText.toString() ) );
  }

  /**
   * Constructs a text message for the client with the given sender token.
   *
   * @param fromContact  The token written after "MSG X ".
   * @param message      The text to send.
   * @return The MSG message.
   * @throws UnsupportedEncodingException if the phone has no UTF-8.
   */
  public MsnMessage buildMessageFrom( String fromContact,  String message ) throws UnsupportedEncodingException
  {
    if( message == null || fromContact == null )
    {
      return( null );
    }

    StringBuffer messageText = new StringBuffer();

    messageText.append( "MSG X " );
    messageText.append( fromContact );
    messageText.append( ' ' );

    String mimeHeader = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n";
    String formatHeader = "X-MMS-IM-FORMAT: FN=Verdana; EF=; CO=800000; CS=0; PF=22\r\n\r\n";
    int payloadLength;

    payloadLength = message.getBytes("UTF-8").length + mimeHeader.length() + formatHeader.length();
    messageText.append( payloadLength );
    messageText.append( "\r\n" );

    messageText.append( mimeHeader );
    messageText.append( formatHeader );
    messageText.append( message );

    return( new MsnMessage( messageText.toString() ) );
  }

  /**
   * Constructs a rename message.
   *
   * @param account  The account to update.
   * @param nick     The new nick.
   * @return The rename message.
   */
  public MsnMessage buildRename(String account, String nick) {
    if (account == null || nick == null) {
      return (null);
    }
    return (new MsnMessage(new StringBuffer()
                           .append("REA X ")
                           .append(account).append(" ")
                           .append(encodeSpaces(nick.trim()))
                           .toString()));
  }

  /**
   * Decodes a url string (replaces %XX sequences with their
   * URL-encoded chars).
   *
   * @param encodedUrl The string to decode.
   * @return The decoded string.
   */
  public static String urlDecode(String encodedUrl) {
    StringBuffer sb = new StringBuffer();
    if (encodedUrl == null) {
      return (null);
    }
    char thisChar;
    for (int i = 0; i < encodedUrl.length(); i++) {
      thisChar = encodedUrl.charAt(i);
      if (thisChar == '%') {
        if (i < encodedUrl.length() - 2) {
          StringBuffer hexValue = new StringBuffer(); /* For the %AB's */
          hexValue.append(encodedUrl.charAt(++i));
          hexValue.append(encodedUrl.charAt(++i));
          int hexCode = 20;
          try {
            /* Convert hex to decimal */
            hexCode = Integer.parseInt(hexValue.toString(), 16);
          }
          catch (NumberFormatException nfe) {
            /*
             * If this is triggered, that means %AB didn't resolve into
             * a hex code: keep the '%' and read on after it.
             */
            hexCode = '%';
            i -= 2;
          }
          sb.append((char) hexCode);
          continue;
        }
        else {
          break;
        }
      }
      else {
        sb.append(thisChar);
      }
    }
    return sb.toString();
  }

  /**
   * Encodes spaces to their equivalent URL encoding.
   *
   * @param input A String which may contain spaces.
   * @return A string with spaces encoded as %20.
   */
  private String encodeSpaces(String input) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < input.length(); i++) {
      char thisChar = input.charAt(i);
      if (thisChar == ' ') {
        sb.append("%20");
      }
      else {
        sb.append(thisChar);
      }
    }
    return sb.toString();
  }

}
