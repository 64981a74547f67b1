package com.telvora.msn;

import java.util.Vector;

/**
 * A representation of an MSN message. This class is used to pass
 * messages to the server or to represent messages from the server.
 *
 */
public class MsnMessage {
  /** The command tokens. */
  private Vector tokens = null;
  /** The body of the message. */
  private String body = null;

  /**
   * Construct a message object from a String representation of an MSN message.
   *
   * @param msg String representation of the MSN message.
   */
  public MsnMessage(String msg) {
    parse(msg);
  }

  /**
   * Returns the message as a String.
   *
   * @return Returns the message as a String.
   */
  public String toString() {
    return (serialize());
  }

  /**
   * Retreive the token at the given index.
   *
   * @param index  The index of the token to retrieve.
   * @return The token at index or null if no index.
   */
  public String getToken(int index) {
    if (tokens == null || index >= tokens.size()) {
      return (null);
    }
    return ((String) tokens.elementAt(index));
  }

  /**
   * Set the transaction ID of this message.
   *
   * @param id The new transaction ID.
   */
  public void setTransactionId(int id) {
    if (tokens.size() > 1) {
      tokens.setElementAt(String.valueOf(id), 1);
    }
  }

  /**
   * Converts an MsnMessage object to a string.
   *
   * @return String representation of this message.
   */
  public String serialize() {
    if (tokens == null || tokens.size() == 0) {
      return (null);
    }
    StringBuffer sb = new StringBuffer();
    int i = 0;
    for (i = 0; i < tokens.size() - 1; i++) {
      sb.append((String) tokens.elementAt(i));
      sb.append(' ');
    }
    sb.append((String) tokens.elementAt(i));
    sb.append('\r');
    sb.append('\n');
    if (body != null && body.length() > 0) {
      sb.append(body);
    }
    return (sb.toString());
  }

  /**
   * Parses and Returns the command of this message.
   *
   * @return The command of this message.
   */
  public String getCommand() {
    return (getToken(0));
  }

  /**
   * Returns the content type from the message headers.
   *
   * @return The content type from the message headers.
   */
  public String getContentType() {
    return (getHeader("Content-Type"));
  }

  /**
   * Returns the from field from the message headers.
   *
   * @return The from field from the message headers.
   */
  public String getFrom() {
    return (getHeader("From"));
  }

  /**
   * Returns the subject field from the message headers.
   *
   * @return The subject field from the message headers.
   */
  public String getSubject() {
    return (getHeader("Subject"));
  }

  /**
   * Returns the number of unread inbox messages.
   *
   * @return Returns the number of unread inbox messages.
   */
  public String getInboxUnread() {
    return (getHeader("Inbox-Unread"));
  }

  /**
   * Returns text following the given header. If headers is null
   * or header cannot be found, null is returned. Note, since this is
   * text based a header may appear in the body of the message. This can
   * cause erroneus header readings, however user-defined data in a msn
   * message is very restricted so this is unlikely.
   *
   * @param header  Header to look for and return data from.
   */
  private String getHeader(String header) {
    if (body == null || header == null) {
      return (null);
    }
    int start = body.indexOf(header);
    int valueStart = body.indexOf(':', start);
    int valueEnd = body.indexOf(';', start);
    int lineEnd = body.indexOf('\n', start);
    // A ';' ends the value only on the header's own line.
    if (valueEnd == -1 || (lineEnd != -1 && lineEnd < valueEnd)) {
      valueEnd = lineEnd;
    }
    if (start == -1 || valueStart == -1 || valueEnd == -1) {
      return (null);
    }
    return (body.substring(valueStart + 1, valueEnd).trim());
  }

  /**
   * Returns the body of the message as text. If the
   * content-type is not text/plain, null is returned.
   *
   * @return The body as text.
   */
  public String getTextBody() {
    if (body == null) {
      return (null);
    }
    int bodyStart = body.indexOf("\r\n\r\n");
    String ret = null;
    if (bodyStart != -1) {
      ret = body.substring(bodyStart + 4);
      String contentType = getContentType();
      if (contentType != null &&
          contentType.equals("text/plain")) {
        return (ret);
      }
    }
    return (null);
  }

  /**
   * Returns whether or not this message's first token was non-zero integer.
   * This can be used to determine whether a message was correctly sent to
   * the server.
   *
   * @return Whether this message's first token was non-zero integer.
   */
  public boolean isNonZero() {
    String token = getCommand();
    int temp = 0;
    try {
      temp = Integer.parseInt(token);
    } catch (NumberFormatException nfe) {
    }
    if (temp == 0) {
      return (false);
    }
    return (true);
  }

  /**
   * Parses message into tokens and body.
   *
   * @param msg
   */
  private void parse(String msg) {
    if (tokens == null) {
      tokens = new Vector();
    }
    else {
      tokens.removeAllElements();
    }
    int i = 0;
    // The command line ends at the first newline.
    int messageEnd = msg.indexOf('\n');
    if (messageEnd == -1) {
      messageEnd = msg.length();
    }
    while (i < messageEnd) {
      char c;
      // Strip white space first.
      do {
        c = msg.charAt(i);
      } while (++i <= messageEnd &&
               (c == ' ' || c == '\n' || c == '\r'));
      // Now we've got our first letter, start buffering.
      StringBuffer token = new StringBuffer();
      // Grab the token and end on space or end of message.
      do {
        token.append(c);
        if (i < messageEnd) {
          c = msg.charAt(i);
        }
      } while (++i <= messageEnd &&
               c != ' ' && c != '\r' && c != '\n');
      tokens.addElement(token.toString());
    }
    if ((messageEnd + 1) < msg.length()) {
      body = msg.substring(messageEnd + 1);
    }
    else {
      body = null;
    }
  }
}
