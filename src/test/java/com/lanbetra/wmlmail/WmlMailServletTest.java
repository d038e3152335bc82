/*
 * Starts GreenMail on a free local port as the SMTP server, and runs the webapp from
 * src/main/webapp in Jetty. It also adds a servlet at /cfgmail whose config init parameter names a
 * template. Each test writes templates that begin with the shared MailHost and Port lines,
 * requests WML cards over HTTP with get or post, and follows a card's go target through goHref. It
 * then checks the card text and the messages GreenMail received. Mailboxes are purged before each
 * test, so the message counts belong to that test alone.
 */
package com.lanbetra.wmlmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the webapp as web.xml joins it, in an embedded Jetty,
 * against GreenMail as the SMTP server.
 */

public class WmlMailServletTest
{
// templates named by a request lie inside the working folder, others outside it
  @ClassRule
  public static TemporaryFolder work=new TemporaryFolder (new File ("target"));
  /**
   * cfgTemplate is written here rather than in work.
   */
  @ClassRule
  public static TemporaryFolder dir=new TemporaryFolder ();

  private static Server server;
  private static GreenMail greenMail;
  private static String base;
  private static String smtp;
  private static String cfgTemplate;

//----------------------------------
  @BeforeClass
  public static void start () throws Exception
  {
    // freePort has already closed its probe socket, so GreenMail can bind this port.
    int port=freePort ();
    // Every sending template starts with these lines, which point the servlet at GreenMail.
    smtp="MailHost: 127.0.0.1\nPort: "+port+"\n";
    greenMail=new GreenMail (new ServerSetup (port,"127.0.0.1",ServerSetup.PROTOCOL_SMTP));
    greenMail.start ();
//----------------------------------
    cfgTemplate=template (dir,"cfg.txt",smtp+"From: $from\nTo: $to\nSubject: $subject\nBody: $body\n");
    server=new Server ();
    ServerConnector connector=new ServerConnector (server);
    connector.setHost ("127.0.0.1");
    server.addConnector (connector);
    WebAppContext webapp=new WebAppContext ("src/main/webapp","/");
    // A second mapping of the servlet, which gets its template from an init parameter instead of
    // from the request.
    ServletHolder holder=new ServletHolder (WmlMailServlet.class);
    holder.setInitParameter ("config",cfgTemplate);
    webapp.addServlet (holder,"/cfgmail");
    server.setHandler (webapp);
    server.start ();
    // The port is read after start, once the connector is bound.
    base="http://127.0.0.1:"+connector.getLocalPort ();
  }
//----------------------------------
  @AfterClass
  public static void stop () throws Exception
  {
    server.stop ();
    greenMail.stop ();
  }
//----------------------------------
  @Before
  public void purge () throws Exception
  {
    greenMail.purgeEmailFromAllMailboxes ();
  }

//----------------------------------
  @Test
  public void composeCardFromTemplate () throws Exception
  {
    String t=template (work,"compose.txt",smtp+"From: $from\nTo: to@one.test\nSubject: $subject\nBody: Hello there\n");
    // The query string is the bare template path, not a config parameter.
    String card=get ("/wmlmail?"+t);
    // $from and $subject become input fields, while the template's fixed To and Body values go in
    // as postfields.
    assertTrue (card,card.contains ("<input name=\"sfrom\""));
    assertTrue (card,card.contains ("<input name=\"ssubj\""));
    assertTrue (card,card.contains ("<postfield name=\"TO\" value=\"to@one.test\"/>"));
    assertTrue (card,card.contains ("<postfield name=\"BODY\" value=\"Hello there\"/>"));
    // The card's go target names the same template as config.
    assertTrue (card,goHref (card).contains ("?config="+t+"&fct="));
//----------------------------------
// a template edited after it was read is read again
    File file=new File (t);
    long last=file.lastModified ();
    template (work,"compose.txt",smtp+"From: $from\nTo: other@one.test\nSubject: $subject\nBody: Hello again\n");
    // Moving the modification time five seconds ahead makes the change visible even if the rewrite
    // lands on the same timestamp as the first write.
    file.setLastModified (last+5000);
    card=get ("/wmlmail?"+t);
    assertTrue (card,card.contains ("<postfield name=\"TO\" value=\"other@one.test\"/>"));
    assertTrue (card,card.contains ("<postfield name=\"BODY\" value=\"Hello again\"/>"));
// a posted To or Body does not replace the template's own
    card=post (goHref (card).substring (base.length ()),"FROM=me@sender.test&TO=else@two.test&SUBJECT=s&BODY=b");
    assertTrue (card,card.contains ("your message has been send"));
    MimeMessage[] got=greenMail.getReceivedMessages ();
    assertEquals (1,got.length);
    assertEquals ("other@one.test",got[0].getHeader ("To",null));
    assertTrue (((String)got[0].getContent ()).contains ("Hello again"));
//----------------------------------
// the template name is escaped in the card; one outside the working folder is not read
    card=get ("/wmlmail?"+template (work,"a&b.txt","To: to@one.test\n"));
    // "a&b.txt" appears as "a&amp;b.txt" inside the href.
    assertTrue (card,card.contains ("a&amp;b.txt&amp;fct="));
    // cfgTemplate lies in dir, outside the working folder.
    assertTrue (get ("/wmlmail?"+cfgTemplate).contains ("could not read template file"));
//----------------------------------
    assertTrue (get ("/wmlmail").contains ("could not read template file"));
    // A file that does not exist gets the same read error as a request with no template.
    assertTrue (get ("/wmlmail?"+work.getRoot ()+"/missing.txt").contains ("could not read template file"));
  }
//----------------------------------
  @Test
  public void sendsMessageWithCcInsertedFileAndAttachment () throws Exception
  {
    String ins=template (work,"ins.txt","first inserted line\nsecond inserted line\n");
    String att=template (work,"att.txt","attached content\n");
    // The template has a fixed CC, Html, Attach and After, and a "$file=" line that inserts
    // ins.txt into the body.
    String t=template (work,"send.txt",smtp+"From: $from\nTo: $to\nCC: cc@two.test\nSubject: $subject\n"+
      "Html: TRUE\nAttach: "+att+"\nAfter: http://home.test/start\nBody: $body\n$file="+ins+"\n");
    String card=post ("/wmlmail?config="+t+"&fct=1",
      "FROM=me@sender.test&TO=to@one.test&SUBJECT=Greetings&BODY="+
      URLEncoder.encode ("typed text\n.dotted line","UTF-8"));
    assertTrue (card,card.contains ("your message has been send"));
    // After becomes a Home link on the result card.
    assertTrue (card,card.contains ("<a href=\"http://home.test/start\">Home</a>"));
//----------------------------------
// one delivery for the To address and one for the Cc address
    MimeMessage[] got=greenMail.getReceivedMessages ();
    assertEquals (2,got.length);
    // GreenMail creates a user for each address it delivers to, so the Cc recipient can be found.
    assertNotNull (greenMail.getUserManager ().getUserByEmail ("cc@two.test"));
    assertEquals ("me@sender.test",got[0].getFrom ()[0].toString ());
    assertEquals ("Greetings",got[0].getSubject ());
    // With an attachment the message is multipart: part 0 is the text and part 1 is the file.
    MimeMultipart mp=(MimeMultipart)got[0].getContent ();
    MimeBodyPart text=(MimeBodyPart)mp.getBodyPart (0);
    assertTrue (text.getContentType (),text.isMimeType ("text/html"));
    String body=(String)text.getContent ();
    // The test expects the servlet to put this notice at the start of the text.
    assertTrue (body,body.startsWith ("Transferred with a trial version"));
    // Line ends arrive as CRLF.
    assertTrue (body,body.contains ("typed text\r\n.dotted line"));
    assertTrue (body,body.contains ("first inserted line\r\nsecond inserted line"));
    MimeBodyPart file=(MimeBodyPart)mp.getBodyPart (1);
    assertEquals ("att.txt",file.getFileName ());
    // The base64 part decodes back to the file's exact bytes.
    assertEquals ("attached content\n",new String (file.getInputStream ().readAllBytes (),StandardCharsets.UTF_8));
  }
//----------------------------------
  @Test
  public void utf8TemplateKeepsPostedText () throws Exception
  {
    // The template declares Encoding: UTF-8, and the test expects a subject sent as UTF-8 percent
    // escapes to arrive intact.
    String t=template (work,"utf8.txt",smtp+"Encoding: UTF-8\nFrom: $from\nTo: $to\nSubject: $subject\nBody: $body\n");
    String card=post ("/wmlmail?config="+t+"&fct=1",
      "FROM=me@sender.test&TO=to@one.test&SUBJECT="+URLEncoder.encode ("Grüße","UTF-8")+"&BODY=hi");
    assertTrue (card,card.contains ("your message has been send"));
    // getSubject decodes the header, so the check compares against plain text.
    assertEquals ("Grüße",greenMail.getReceivedMessages ()[0].getSubject ());
  }
//----------------------------------
  @Test
  public void failuresGiveErrorCards () throws Exception
  {
    String form="FROM=me@sender.test&TO=to@one.test&SUBJECT=s&BODY=b";
    // A free port with no listener refuses the connection; the error card must not point to the
    // template.
    String t=template (work,"closed.txt","MailHost: 127.0.0.1\nPort: "+freePort ()+"\nFrom: $from\nTo: $to\nBody: $body\n");
    String card=post ("/wmlmail?config="+t+"&fct=1",form);
    assertTrue (card,card.contains ("could not send mail"));
    assertTrue (card,!card.contains ("Check out"));
    // Without a MailHost line, the error card names the template file as the place to look.
    t=template (work,"nohost.txt","From: $from\nTo: $to\nBody: $body\n");
    card=post ("/wmlmail?config="+t+"&fct=1",form);
    assertTrue (card,card.contains ("could not send mail. Check out template file"));
    // cfgTemplate is refused when a request names it directly, even though /cfgmail uses it.
    card=post ("/wmlmail?config="+cfgTemplate+"&fct=1",form);
    assertTrue (card,card.contains ("could not read template file"));
    // None of the three attempts delivered anything.
    assertEquals (0,greenMail.getReceivedMessages ().length);
  }
//----------------------------------
  @Test
  public void initParamCardPostsToItsTemplate () throws Exception
  {
    // With no query, the servlet takes its template from the init parameter.
    String card=get ("/cfgmail");
    String href=goHref (card);
    assertTrue (href,href.contains ("config="+cfgTemplate));
    card=post (href.substring (base.length ()),"FROM=me@sender.test&TO=to@one.test&SUBJECT=s&BODY=b");
    assertTrue (card,card.contains ("your message has been send"));
    assertEquals (1,greenMail.getReceivedMessages ().length);
  }

//----------------------------------
  private static String template (TemporaryFolder folder, String name, String text) throws Exception
  {
    // The file is written as UTF-8 and replaces any earlier file of that name; the returned path
    // is what the requests name.
    File file=new File (folder.getRoot (),name);
    Files.write (file.toPath (),text.getBytes (StandardCharsets.UTF_8));
    return file.getPath ();
  }
//----------------------------------
  private static int freePort () throws Exception
  {
    // Port 0 lets the system choose a port; the socket closes when the block ends, and only its
    // number is returned.
    try (ServerSocket s=new ServerSocket (0))
    {
      return s.getLocalPort ();
    }
  }
//----------------------------------
  private static String goHref (String card)
  {
    // Finds the first go href in the card and unescapes &amp; so the value works as a URL.
    Matcher m=Pattern.compile ("<go href=\"([^\"]*)\"").matcher (card);
    assertTrue (card,m.find ());
    return m.group (1).replace ("&amp;","&");
  }
//----------------------------------
  private static String get (String path) throws Exception
  {
    return read ((HttpURLConnection)new URL (base+path).openConnection ());
  }
//----------------------------------
  private static String post (String path, String form) throws Exception
  {
    HttpURLConnection c=(HttpURLConnection)new URL (base+path).openConnection ();
    c.setDoOutput (true);
    c.setRequestProperty ("Content-Type","application/x-www-form-urlencoded");
    try (OutputStream out=c.getOutputStream ())
    {
      // ISO-8859-1 bytes are enough because the form text is ASCII once percent-encoded; non-ASCII
      // input is passed in already as UTF-8 escapes.
      out.write (form.getBytes (StandardCharsets.ISO_8859_1));
    }
    return read (c);
  }
//----------------------------------
  private static String read (HttpURLConnection c) throws Exception
  {
    // Every request must answer 200, error cards included; cards are decoded as UTF-8.
    assertEquals (200,c.getResponseCode ());
    try (InputStream in=c.getInputStream ())
    {
      return new String (in.readAllBytes (),StandardCharsets.UTF_8);
    }
  }
}
