/*
 * Drives one SMTP conversation over a raw socket to send one message. A caller opens the
 * connection, sets the envelope, headers, body and attachments, then calls transmit and close.
 * transmit first builds the whole MIME text with buildMessage, then sends HELO, MAIL FROM, one
 * RCPT TO for each To and Cc address, and DATA. Each of these goes through command, which writes a
 * line and lets reply parse the server's status code. Each step that talks to the server returns 1
 * on success, or a negative number that tells which step failed.
 */
package com.lanbetra.wmlmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Sends one message over SMTP: open, set the envelope, headers, body
 * and attachments, transmit, close. Methods that talk to the server
 * return 1 on success. Text goes out as UTF-8.
 */

public class smtpMail
{
  /**
   * SMTP requires this line end; buildMessage writes bare "\n", and transmit rewrites every line
   * end to this.
   */
  private static final String CRLF="\r\n";
  private static final String UTF8="UTF-8";

  /**
   * open sets the socket and its two streams, and command and reply use them; close sets the
   * socket to null again.
   */
  private Socket socket=null;
  private BufferedReader in=null;
  private OutputStream out=null;
//----------------------------------
  private String domain="localhost";
  private String from="";
  private String to="";
  /**
   * Set only by addHeader("Cc", ...); its addresses join those of To in the RCPT loop.
   */
  private String cc="";
  /**
   * addHeader replaces this when the header name is Content-Type; buildMessage adds a UTF-8
   * charset if the value names none.
   */
  private String contentType="text/plain";
  private String data="";
  private Vector headers=new Vector ();
  private Vector attachments=new Vector ();

//----------------------------------
  public smtpMail ()
  {
  }
//----------------------------------
  public int open (String host, int port)
  {
    try
    {
      socket=new Socket (host,port);
      in=new BufferedReader (new InputStreamReader (socket.getInputStream (),UTF8));
      out=socket.getOutputStream ();
    }
    catch (Exception e)
    {
      return -1;
    }
    // The server must greet with 220; any other code, or -1 for a greeting that cannot be read,
    // closes the socket and gives -2.
    if (reply ()!=220)
    {
      close ();
      return -2;
    }
    return 1;
  }
//----------------------------------
  public void setDomain (String domain)
  {
    this.domain=domain;
  }
//----------------------------------
  public void setFrom (String from)
  {
    this.from=from;
  }
//----------------------------------
  public void setTo (String to)
  {
    this.to=to;
  }
//----------------------------------
  public void addHeader (String name, String value)
  {
    // Content-Type is kept out of the header list because buildMessage writes it itself, after
    // MIME-Version and, when there are attachments, inside the first part.
    if (name.equalsIgnoreCase ("Content-Type")) contentType=value;
    else
    {
      // A Cc header is sent as a header and also feeds the recipient list in transmit.
      if (name.equalsIgnoreCase ("Cc")) cc=value;
      headers.addElement (name+": "+encodeHeader (value));
    }
  }
//----------------------------------
  public void addData (String text)
  {
    data+=text;
  }
//----------------------------------
  public void addAttachment (String fileName)
  {
    attachments.addElement (fileName);
  }
//----------------------------------
  public int transmit ()
  {
    String message=null;
    try
    {
      // The message is built before any command is sent, so an attachment that cannot be read
      // returns -1 before the server sees HELO.
      message=buildMessage ();
    }
    catch (Exception e)
    {
      return -1;
    }
//----------------------------------
    if (command ("HELO "+domain)!=250) return -2;
    if (command ("MAIL FROM:<"+address (from)+">")!=250) return -3;
    // To and Cc are joined and split on commas; with cc "" the text "A <a@x>," gives the single
    // token "A <a@x>", because StringTokenizer drops empty tokens.
    StringTokenizer st=new StringTokenizer (to+","+cc,",");
    int code=0;
    String rcpt;
    while (st.hasMoreTokens ())
    {
      rcpt=address (st.nextToken ());
      // A token that trims to nothing, such as " ", gets no RCPT.
      if (rcpt.length ()==0) continue;
      code=command ("RCPT TO:<"+rcpt+">");
      // 251 means the server will forward the mail, so it counts as accepted, like 250.
      if ((code!=250) && (code!=251)) return -4;
    }
    if (command ("DATA")!=354) return -5;
//----------------------------------
// CRLF line ends; a line starting with "." gets a second one
    String[] lines=message.replace ("\r\n","\n").replace ('\r','\n').split ("\n",-1);
    StringBuffer sb=new StringBuffer ();
    for (int index=0; index<lines.length; index++)
    {
      if (lines[index].startsWith (".")) sb.append (".");
      sb.append (lines[index]).append (CRLF);
    }
    sb.append (".");
    if (command (sb.toString ())!=250) return -6;
    return 1;
  }
//----------------------------------
  public void close ()
  {
    // Returns at once when the socket was never opened or is already closed, since the socket is
    // then null.
    if (socket==null) return;
    // The reply to QUIT is read but not checked.
    if (!socket.isClosed ()) command ("QUIT");
    try
    {
      socket.close ();
    }
    catch (Exception e)
    {
    }
    socket=null;
  }
//----------------------------------
  private String buildMessage () throws Exception
  {
    StringBuffer mb=new StringBuffer ();
    // Locale.US keeps the day and month names in English.
    mb.append ("Date: "+new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss Z",Locale.US).format (new Date ())+"\n");
    mb.append ("From: "+encodeHeader (from)+"\n");
    mb.append ("To: "+encodeHeader (to)+"\n");
    for (int index=0; index<headers.size (); index++)
      mb.append ((String)headers.elementAt (index)+"\n");
    mb.append ("MIME-Version: 1.0\n");
//----------------------------------
    String type=contentType;
    // For example, "text/html" becomes "text/html; charset=UTF-8"; a value that already names a
    // charset is left as it is.
    if (type.toLowerCase ().indexOf ("charset")<0) type+="; charset="+UTF8;
    String text="Content-Type: "+type+"\nContent-Transfer-Encoding: 8bit\n\n"+data+"\n";
    if (attachments.size ()==0) return mb.append (text).toString ();
//----------------------------------
    String boundary="=_wmlmail_"+System.currentTimeMillis ();
    mb.append ("Content-Type: multipart/mixed; boundary=\""+boundary+"\"\n\n");
    mb.append ("--"+boundary+"\n"+text);
    File file;
    for (int index=0; index<attachments.size (); index++)
    {
      file=new File ((String)attachments.elementAt (index));
      mb.append ("--"+boundary+"\n");
      mb.append ("Content-Type: application/octet-stream; name=\""+file.getName ()+"\"\n");
      mb.append ("Content-Transfer-Encoding: base64\n");
      mb.append ("Content-Disposition: attachment; filename=\""+file.getName ()+"\"\n\n");
      // Files.readAllBytes throws on a missing file, which makes transmit return -1; the line
      // breaks the MIME encoder inserts are rewritten by transmit like all the others.
      mb.append (Base64.getMimeEncoder ().encodeToString (Files.readAllBytes (file.toPath ()))+"\n");
    }
    mb.append ("--"+boundary+"--\n");
    return mb.toString ();
  }
//----------------------------------
// a header value that is not plain ASCII goes as an RFC 2047 encoded word
  private String encodeHeader (String value)
  {
    if (value==null) return "";
    for (int index=0; index<value.length (); index++)
    {
      // Any char above 126 turns the whole value into one B-encoded word of its UTF-8 bytes; chars
      // below that, control characters included, pass unchanged.
      if (value.charAt (index)>126)
        return "=?"+UTF8+"?B?"+Base64.getEncoder ().encodeToString (value.getBytes (StandardCharsets.UTF_8))+"?=";
    }
    return value;
  }
//----------------------------------
// the bare address of "Name <user@host>" or "user@host"
  private String address (String addr)
  {
    if (addr==null) return "";
    int lt=0, gt=0;
    if (((lt=addr.indexOf ("<"))>=0) && ((gt=addr.indexOf (">",lt))>lt))
      addr=addr.substring (lt+1,gt);
    return addr.trim ();
  }
//----------------------------------
  private int command (String cmd)
  {
    try
    {
      // A write failure returns -1 without reading a reply.
      out.write ((cmd+CRLF).getBytes (UTF8));
      out.flush ();
    }
    catch (Exception e)
    {
      return -1;
    }
    return reply ();
  }
//----------------------------------
  private int reply ()
  {
    String line;
    try
    {
      do
      {
        // In a multi-line reply every line but the last has "-" after the code, as in "250-x"
        // followed by "250 ok"; reading goes on to the last line, and its code is returned. End of
        // stream, a line shorter than three chars, or a code that is not numeric (through the
        // caught exception) all give -1.
        if (((line=in.readLine ())==null) || (line.length ()<3)) return -1;
      }
      while ((line.length ()>3) && (line.charAt (3)=='-'));
      return Integer.parseInt (line.substring (0,3));
    }
    catch (Exception e)
    {
      return -1;
    }
  }
//----------------------------------
}
