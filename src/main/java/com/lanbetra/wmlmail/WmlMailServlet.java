/*
 * Answers a GET with a WML card built from a parsed mail template, and a POST by filling that
 * template with the posted fields and handing the message to an SMTP helper. Both handlers pick
 * the template name (the config init parameter wins over the query string), run request-supplied
 * names through inFolder, and load them via getTemplate. getTemplate caches one Hashtable per name
 * in the static cfgs. The GET card posts back to the same URL with config and a unique fct value,
 * so doPost receives the name again. letterToNet then expands $-tokens with insertFiles and
 * prepareString before sending.
 */
package com.lanbetra.wmlmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Serves a WML card for composing an e-mail described by a template file
 * and sends the message over SMTP when the card is submitted.
 *
 * The template file name is passed as the query string, naming a file
 * inside the server's working folder, or as the <code>config</code> init
 * parameter. Template lines start with one of
 * MailHost:, Port:, Domain:, From:, To:, CC:, Subject:, Body:, Attach:,
 * After:, Encoding: or Html:. Body: may span several lines.
 *
 * If From, To, Subject or Body contain $-tokens (for instance $from),
 * the card lets the user type them in. Inside the body,
 * $file=file_name inserts the content of that file.
 */

public class WmlMailServlet extends HttpServlet
{
  private static final String VERSION="ver. 1.9";
  private static final String CPR="(c) Acme Labs 2000-2007 ";

  /**
   * Shared monitor for getId across all servlet instances, since it is static.
   */
  private static Object forLock=new Object ();
  /**
   * Number of random digits getId appends after the timestamp.
   */
  private static final int HOW_LONG=6;
//----------------------------------
  private static final String MAILHOST="MAILHOST";
  /**
   * Template keys are upper-case, and doPost upper-cases posted parameter names, so prepareString
   * can look up $from or $From under FROM.
   */
  private static final String PORT="PORT";
  private static final String DOMAIN="DOMAIN";
  private static final String FROM="FROM";
  private static final String TO="TO";
  private static final String CC="CC";
  private static final String SUBJECT="SUBJECT";
  private static final String BODY="BODY";
  private static final String ATTACH="ATTACH";
  private static final String AFTER="AFTER";
  private static final String FILE="FILE";
  /**
   * Key holding the file's lastModified stamp; getTemplate compares it to detect edits.
   */
  private static final String EDITED="edt";
  private static final String ENCODING="ENCODING";
  private static final String HTML="HTML";

  /**
   * Used both as the init parameter name and as the query key in the post URL the card builds.
   */
  private static final String CONFIG="config";
  /**
   * Name of the extra query parameter carrying getId's value.
   */
  private static final String FICT="fct";

//----------------------------------
  private static final String DEFDOMAIN="localhost";
  /**
   * Also the request encoding decodeString assumes when the container reports none.
   */
  private static final String DEFENCODING="ISO-8859-1";
  private static final String DEFPORT="25";
  /**
   * letterToNet adds the text/html header only on the exact value TRUE.
   */
  private static final String DEFHTML="FALSE";

//----------------------------------
  private static String NEWLINE="\n";

//----------------------------------
  private static Hashtable cfgs;

//----------------------------------
  private Hashtable getTemplate (String template)
  {
    // On a cache miss the file is parsed and stored even if parsing failed. A failed table has no
    // EDITED key, so it is reread on the next request. On a hit the table is reparsed into a fresh
    // Hashtable that replaces the entry when the stamp no longer matches.
    Hashtable tempt=(Hashtable)cfgs.get (template);
    if (tempt==null)
    {
      tempt=new Hashtable ();
      readTemplateFile (template,tempt);
      cfgs.put (template,tempt);
    }
    else
    {
      File file=new File (template);
      String last=(String)tempt.get (EDITED);
      // lastModified is 0 for a missing file, so a deleted template no longer matches its stamp;
      // the reread then yields an empty table and the caller shows the error card.
      if (last==null || !(last.equals (""+file.lastModified ())))
      {
        tempt=new Hashtable ();
        readTemplateFile (template,tempt);
        cfgs.remove (template);
        cfgs.put (template,tempt);
      }
    }
    return tempt;
  }
//----------------------------------
  public void init (ServletConfig config) throws ServletException
  {
    // Must run first so getInitParameter has a config to read.
    super.init (config);
    // insertFiles and readTemplateFile join and split body lines with this separator.
    NEWLINE=System.getProperty ("line.separator");
    // cfgs is static, so every init clears the cache for all instances.
    cfgs=new Hashtable ();
    System.out.println ("WmlMailServlet "+CPR+VERSION);
  }
//----------------------------------
  public void doGet (HttpServletRequest request,HttpServletResponse response)
  throws ServletException, IOException
  {
    String from="", to="", subject="", body="";
    String fq=null;
//----------------------------------
    String host=HttpUtils.getRequestURL (request).toString ();
    int index=0;
    // host becomes the base URL the card posts back to; anything from a '?' on is dropped.
    if ((index=host.indexOf ("?"))>0)
    {
      host=host.substring (0,index);
    }
//----------------------------------
    String template=request.getQueryString ();
//----------------------------------
    response.setContentType ("text/vnd.wap.wml");
    PrintWriter out=response.getWriter ();
// a good XML practice
    out.println ("<?xml version=\"1.0\"?>");
    out.println ("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");

    if ((template==null) && (getInitParameter (CONFIG)==null))
    {
      out.println (errorCard ("WmlMail: could not read template file"));
      out.flush ();out.close ();
      return;
    }
//----------------------------------
    String cfg=null;
    Hashtable tempt=null;
    // The configured name bypasses inFolder and replaces template so the post URL carries it.
    if ((cfg=getInitParameter (CONFIG))!=null)
    {
      template=cfg;
      tempt=getTemplate (cfg);
    }
    else
    {
      // A request-supplied name that resolves outside the working folder gets an empty table and
      // falls to the error card below.
      tempt=(inFolder (template)) ? getTemplate (template):new Hashtable ();
    }
//----------------------------------
    if (tempt.size ()==0)
    {
      out.println (errorCard ("WmlMail: could not read template file"));
      out.flush ();out.close ();
      return;
    }
//----------------------------------
    boolean gfrom_used=usedParameter ("$from",tempt);
    boolean gto_used=usedParameter ("$to",tempt);
    boolean gsubject_used=usedParameter ("$subject",tempt);
    boolean gbody_used=usedParameter ("$body",tempt);

    // A value holding any $ is blanked so it is neither posted as fixed text nor prefilled; doPost
    // rereads the template value itself. E.g. "To: $to" leaves to empty.
    if ((from=(String)tempt.get (FROM))==null) from="";
    else
      if (from.indexOf ("$")>=0) from="";

    if ((to=(String)tempt.get (TO))==null) to="";
    else
      if (to.indexOf ("$")>=0) to="";

    if ((subject=(String)tempt.get (SUBJECT))==null) subject="";
    else
      if (subject.indexOf ("$")>=0) subject="";

    if ((body=(String)tempt.get (BODY))==null) body="";
    else
      if (body.indexOf ("$")>=0) body="";

//----------------------------------
    out.println ("<wml>");
    out.println ("<head>");
    out.println ("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>");
    out.println ("</head>");

    out.println ("<card id=\"mailcard\" title=\"Mail card\">");
    out.println ("<do type=\"prev\"><prev/></do>");
    out.println ("<do type=\"accept\" label=\"Send\">");

// the fct parameter keeps the post URL unique
    fq=host+"?"+CONFIG+"="+template.replace ("&","&amp;").replace ("\"","&quot;").replace ("<","&lt;")+"&amp;"+FICT+"="+getId ();
    out.println ("<go href=\""+response.encodeURL (fq)+"\" method=\"post\">");

    // When the token is used, the postfield sends the WML variable set by the sfrom input below;
    // otherwise it sends the fixed template value.
    if (gfrom_used)
    out.println ("<postfield name=\""+FROM+"\" value=\"$(sfrom)\" />");
    else
    out.println ("<postfield name=\""+FROM+"\" value=\""+from+"\"/>");

    if (gto_used)
    out.println ("<postfield name=\""+TO+"\" value=\"$(sto)\"/>");
    else
    out.println ("<postfield name=\""+TO+"\" value=\""+to+"\"/>");

    if (gsubject_used)
    out.println ("<postfield name=\""+SUBJECT+"\" value=\"$(ssubj)\" />");
    else
    out.println ("<postfield name=\""+SUBJECT+"\" value=\""+subject+"\"/>");

    if (gbody_used)
    out.println ("<postfield name=\""+BODY+"\" value=\"$(smsg)\" />");
    else
    out.println ("<postfield name=\""+BODY+"\" value=\""+body+"\"/>");

    out.println ("</go>");
    out.println ("</do>");

    // Input names must match the $(…) variables referenced in the postfields above;
    // emptyok="false" makes the browser require From, To and Message.
    if (gfrom_used)
    out.println ("<p>From: <input name=\"sfrom\" value=\""+from+"\" emptyok=\"false\"/></p>");
    if (gto_used)
    out.println ("<p>To: <input name=\"sto\" value=\""+to+"\" emptyok=\"false\"/></p>");
    if (gsubject_used)
    out.println ("<p>Subject: <input name=\"ssubj\" value=\""+subject+"\" emptyok=\"true\"/></p>");
    if (gbody_used)
    out.println ("<p>Message: <input name=\"smsg\" value=\""+body+"\" emptyok=\"false\"/></p>");

    out.println ("</card>");
    out.println ("</wml>");
    out.flush ();out.close ();


    return;
  }
//----------------------------------
  public void doPost (HttpServletRequest request,HttpServletResponse response)
  throws ServletException, IOException
  {
    Hashtable tempt=null;
//----------------------------------
    String qs=request.getQueryString ();
    response.setContentType ("text/vnd.wap.wml");
    PrintWriter wout=response.getWriter ();
// a good XML practice
    wout.println ("<?xml version=\"1.0\"?>");
     wout.println ("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");

    if (qs==null)
    {
      wout.println (errorCard ("WmlMail: could not read template file"));
     wout.flush ();wout.close ();
      return;
    }
//----------------------------------
    String template=getFromQuery (qs,CONFIG+"=");
    if (template.length ()==0) template=qs;
    // Same precedence as doGet: the init parameter wins and is not checked by inFolder.
    if (getInitParameter (CONFIG)!=null) tempt=getTemplate (getInitParameter (CONFIG));
    else tempt=(inFolder (template)) ? getTemplate (template):new Hashtable ();
//----------------------------------
    if (tempt.size ()==0)
    {
      // Empty means the file was missing, unreadable or outside the folder.
      wout.println (errorCard ("WmlMail: could not read template file"));
      wout.flush ();wout.close ();
      return;
    }
//----------------------------------
    if ((tempt.get (PORT)==null) ||
        (tempt.get (FROM)==null) ||
        (tempt.get (TO)==null) ||
        (tempt.get (MAILHOST)==null) ||
        (tempt.get (DOMAIN)==null))
    {
      wout.println (errorCard ("WmlMail: could not send mail. Check out template file"));
      wout.flush ();wout.close ();
      return;
    }
//----------------------------------
    Hashtable sfvals=new Hashtable ();
    Enumeration parms=request.getParameterNames ();
    String ptoken, uptoken;
    while (parms.hasMoreElements ())
    {
      ptoken=(String)parms.nextElement ();
      uptoken=ptoken.toUpperCase ();
      sfvals.put (uptoken,
      decodeString (request.getParameter (ptoken),
      request.getCharacterEncoding (),(String)tempt.get (ENCODING)));
    }
    // The card below reports only whether letterToNet returned true.
    boolean result=letterToNet (sfvals,tempt);
//----------------------------------
     wout.println ("<wml>");
     wout.println ("<card id=\"result\" title=\"SendMail\">");
     wout.println ("<p>");
    if (result)
     wout.println ("WmlMail: your message has been send");
    else
     wout.println ("WmlMail: could not send mail");
     wout.println ("<br/>"+CPR+VERSION);
//----------------------------------
    String after=(String)tempt.get (AFTER);
    if (after!=null)
     wout.println ("<br/><a href=\""+response.encodeURL (after)+"\">Home</a>");
//----------------------------------
     wout.println ("</p>");
     wout.println ("</card>");
     wout.println ("</wml>");
     wout.flush ();wout.close ();

    return;
  }

// ---------------------------------------------------------------------
  public String getServletInfo ()
  {
    return "A WmlMailServlet servlet (c) Acme Labs  mailto: info@mailer.example";
  }
//---------------------------------------------------------------------
  private String errorCard (String msg)
  {
    // msg is inserted into the WML as given.
    StringBuffer xb=new StringBuffer ("");

    xb.append ("<wml>\n");
    xb.append ("<card id=\"error\" title=\"WmlMail\">\n");
    xb.append ("<p>\n");
    xb.append (msg);
    xb.append ("</p>\n");
    xb.append ("</card>\n");
    xb.append ("</wml>\n");
    return xb.toString ();
  }
//==========================================>>
  private boolean letterToNet (Hashtable sfvals, Hashtable template)
  {
    // Returns false before connecting on a bad port or missing host; after a successful open, the
    // result reflects only transmit.
    smtpMail mailer=new smtpMail ();
    boolean result=true;
    String address="", sval="";

//----------------------------------------
    String mailHost=null;
    String domain=null;
    int port=0;
//----------------------------------------
    mailHost=prepareString ((String)template.get (MAILHOST),sfvals);
    domain=prepareString ((String)template.get (DOMAIN),sfvals);
    try
    {
      // The port may itself contain tokens; a value that does not parse as an int aborts before
      // any connection.
      port=Integer.parseInt (prepareString ((String)template.get (PORT),sfvals));
    }
    catch (Exception e)
    {
      return false;
    }
    if (mailHost==null)
    {
      return false;
    }
//----------------------------------------
    if ((address=(String)template.get (FROM))==null) sval=(String)sfvals.get (FROM);
    else
      if (address.indexOf ("$")<0) sval=address;
      else sval=prepareString (address,sfvals);
//----------------------------------------
    if ((address=(String)template.get (TO))==null) address=(String)sfvals.get (TO);
    else
      if (address.indexOf ("$")>=0) address=prepareString (address,sfvals);
//----------------------------------------
    if (mailer.open (mailHost,port)!=1)
    {
      return false;
    }
//--------------------------------
    mailer.setDomain (domain);
//--------------------------------
    mailer.setFrom (sval);
    mailer.setTo (address);
//--------------------------------
    String html=(String)template.get (HTML);
    // readTemplateFile upper-cases the Html: value, so "Html: true" matches here.
    if ("TRUE".equals (html))
    {
      mailer.addHeader ("Content-Type","text/html");
    }
//--------------------------------
    if ((sval=(String)template.get (SUBJECT))==null) sval=(String)sfvals.get (SUBJECT);
    else
      if (sval.indexOf ("$")>=0) sval=prepareString (sval,sfvals);
    mailer.addHeader ("Subject",sval);
//--------------------------------
// CC

    String cc=(String)template.get (CC);
    // Cc is always expanded, and the header is skipped when the result is empty.
    if (cc==null) sval="";
    else sval=prepareString (cc,sfvals);
    if (sval.length ()>0) mailer.addHeader ("Cc",sval);
//--------------------------------
    if ((sval=(String)template.get (BODY))==null) sval=(String)sfvals.get (BODY);
    else
      if (sval.indexOf ("$")>=0) sval=prepareString (insertFiles (sval),sfvals);
    // A fixed line is prepended to every message body.
    sval="Transferred with a trial version of WmlMail. info@mailer.example\n"+sval;// Signature
    mailer.addData (sval);
//--------------------------------
    if ((sval=(String)template.get (ATTACH))!=null)
    {
      sval=prepareString (sval,sfvals);
      StringTokenizer st=new StringTokenizer (sval," ,");
      while (st.hasMoreTokens ())
      {
        mailer.addAttachment (st.nextToken ());
      }
    }
//-----------------------------------
    if (mailer.transmit ()!=1) result=false;
    mailer.close ();
//--------------------------------
    return result;
  }
//-----------------------------------------------------------
// insertFiles
// Replaces each $file=file_name line with the contents of
// that file. If a file cannot be read, the body is returned
// unchanged from that point on.
//-----------------------------------------------------------
  private String insertFiles (String body)
  {
    // The marker is searched for in the upper-cased body, so $file= and $FILE= both match.
    int fl=0;
    if ((fl=(body.toUpperCase ()).indexOf ("$"+FILE+"="))<0)
        return body;
//----------------------------------
    int idx=0;
    String content="", fname="", tail="";
    // Traced for "Hi\n$file=a.txt\nBye" with NEWLINE "\n": content starts as "Hi\n\n", fname is
    // "a.txt", tail is "Bye". The result is "Hi\n\n", then each file line plus "\n", then "Bye".
    content=((fl==0) ? "":body.substring (0,fl)+NEWLINE);

    fname=body.substring (fl+("$"+FILE+"=").length ());
//----------------------------------
    if ((idx=fname.indexOf (NEWLINE))<0) tail="";
    else
    {
      tail=fname.substring (idx+NEWLINE.length ());
      fname=fname.substring (0,idx);
    }
    // Optional double quotes around the name are removed.
    if (fname.startsWith ("\"")) fname=fname.substring (1);
    if (fname.endsWith ("\"")) fname=fname.substring (0,fname.length ()-1);
//----------------------------------
    String line;
    try
    {
      // The name is opened as given, so relative names resolve against the working folder.
      BufferedReader x=
      new BufferedReader (new InputStreamReader (new FileInputStream (fname)));
      while ((line=x.readLine ())!=null)
      {
        content=content+line+NEWLINE;
      }
      x.close ();
    }
    catch (Exception fnfe)
    {
      return body;
    }
//----------------------------------
    return content+insertFiles (tail);
  }
//-----------------------------------------------------------
// Replaces $name tokens with the matching values from f;
// unknown tokens are kept as they are.
//--------------------------------------------------------------------------
  private String prepareString (String subj, Hashtable f)
  {
    int index=0;
    // Text without $, or with $ only as its last character, is returned at once.
    if (((index=subj.indexOf ("$"))<0) || (index==subj.length ()-1))
      return subj;

    // Delimiters come back as tokens, so joining all tokens rebuilds the text. '_' and '-' are
    // delimiters, so "$first_name" looks up FIRST and leaves "_name"; '.' is not, so "$name."
    // looks up "NAME.".
    String stok=" ,\t;:!@#%^~&*()-+_=|\\/?<>";
    stok+=NEWLINE;
    StringTokenizer st=new StringTokenizer (subj,stok,true);

    String ftoken;
    String prepared="";
    String sval;
    while (st.hasMoreTokens ())
    {
      ftoken=st.nextToken ();
      // Only a token beginning with $ is replaced; a $ inside a word such as "a$b" stays as text.
      if (ftoken.startsWith ("$"))
      {
        if (ftoken.length ()==1) prepared=prepared+ftoken;
        else
        {
          sval=(String)f.get (ftoken.substring (1).toUpperCase ());
          if (sval!=null) prepared+=sval;
          else
          {
          prepared+=ftoken;
          }
        }
      }
      else
      {
        prepared+=ftoken;
      }
    }
    return prepared;
  }
//--------------------------------------------------
// a template named by the request must lie inside the working folder
  private boolean inFolder (String templ)
  {
    try
    {
      // Both paths are canonicalized, which resolves ".." and symbolic links. Path.startsWith then
      // compares whole name elements, so "../x.tpl" fails. Any IOException counts as outside.
      return new File (templ).getCanonicalFile ().toPath ().startsWith (new File ("").getCanonicalFile ().toPath ());
    }
    catch (IOException e)
    {
      return false;
    }
  }
//--------------------------------------------------
  private boolean usedParameter (String p, Hashtable t)
  {
    // Values are checked by substring, so "$fromaddr" also counts as using "$from". Keys are never
    // checked.
    Enumeration en=t.keys ();
    String el;
    while (en.hasMoreElements ())
    {
      el=(String)t.get (en.nextElement ());
      if (el.indexOf (p)>=0) return true;
    }
    return false;
  }
//--------------------------------------------------------------------------
  private void readTemplateFile (String templ, Hashtable trfh)
  {
    // Each keyword is matched against the trimmed, upper-cased line start, and a repeated keyword
    // replaces the earlier value. Every non-Body keyword first stores any open body. Body lines
    // are trimmed and joined with NEWLINE, and blank lines add one NEWLINE. E.g. "Body: Hi", "
    // there", "", "Bye" gives "Hi" NL "there" NL NL "Bye".
    boolean body_open=false;
    BufferedReader buff=null;
    String line="";
    String token_uc="";
    String body="";
    try
    {
      buff=new BufferedReader (new InputStreamReader (new FileInputStream (templ)));
      while ((line=buff.readLine ())!=null)
      {
        if (line.trim ().length ()>0)
        {
          token_uc=line.trim ().toUpperCase ();
          if (token_uc.startsWith (PORT+":"))
          {
            if (body_open)
            {
              trfh.remove (BODY);trfh.put (BODY,body);
            }
            body_open=false;body="";
            trfh.remove (PORT);
            trfh.put (PORT,line.trim ().substring ((PORT+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (DOMAIN+":"))
          {
            if (body_open)
            {
              trfh.remove (BODY);trfh.put (BODY,body);
            }
            body_open=false;body="";
            trfh.remove (DOMAIN);
            trfh.put (DOMAIN,line.trim ().substring ((DOMAIN+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (TO+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;body="";trfh.remove (TO);
            trfh.put (TO,line.trim ().substring ((TO+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (CC+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;body="";trfh.remove (CC);
            trfh.put (CC,line.trim ().substring ((CC+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (SUBJECT+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;body="";
            trfh.remove (SUBJECT);
            trfh.put (SUBJECT,line.trim ().substring ((SUBJECT+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (MAILHOST+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;
            body="";trfh.remove (MAILHOST);
            trfh.put (MAILHOST,line.trim ().substring ((MAILHOST+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (FROM+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;body="";
            trfh.remove (FROM);
            trfh.put (FROM,line.trim ().substring ((FROM+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (AFTER+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;body="";trfh.remove (AFTER);
            trfh.put (AFTER,line.trim ().substring ((AFTER+":").length ()).trim ());
          }

          else
          if (token_uc.startsWith (ATTACH+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;
            body="";trfh.remove (ATTACH);
            trfh.put (ATTACH,line.trim ().substring ((ATTACH+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (ENCODING+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;
            body="";trfh.remove (ENCODING);
            trfh.put (ENCODING,line.trim ().substring ((ENCODING+":").length ()).trim ());
          }
          else
          if (token_uc.startsWith (HTML+":"))
          {
            if (body_open) {trfh.remove (BODY); trfh.put (BODY,body);}
            body_open=false;body="";trfh.remove (HTML);
            // Stored upper-cased for the exact TRUE test in letterToNet.
            trfh.put (HTML,line.trim ().substring ((HTML+":").length ()).trim ().toUpperCase ());
          }
//----------------------------------
          else
          if (token_uc.startsWith (BODY+":"))
          {
            // The body is stored only when another keyword closes it or the file ends.
            trfh.remove (BODY);
            body_open=true;
            body=line.trim ().substring ((BODY+":").length ()).trim ();
          }
          else
          {
            if (body_open) {body+=NEWLINE+line.trim ();}
          }
        }
        else
        {
          if (body_open) body+=NEWLINE;
        }
      }
      buff.close ();
//----------------------------------
      trfh.put (EDITED,""+new File (templ).lastModified ());
//----------------------------------
    }
    catch (Exception e)
    {
      // On failure, entries read so far stay and no defaults are added.
      return;
    }
//----------------------------------
    String stemp=null;
    // A port that is non-numeric or not positive is dropped and then replaced by the default 25.
    if ((stemp=(String)trfh.get (PORT))!=null)
    {
      try
      {
        if (Integer.parseInt (stemp)<=0) trfh.remove (PORT);
      }
      catch (Exception e)
      {
        trfh.remove (PORT);
      }
    }
//----------------------------------
    if (((stemp=(String)trfh.get (DOMAIN))!=null) && (stemp.length ()==0))
      trfh.remove (DOMAIN);
    if (((stemp=(String)trfh.get (AFTER))!=null) && (stemp.length ()==0))
      trfh.remove (AFTER);
    if (((stemp=(String)trfh.get (FROM))!=null) && (stemp.length ()==0))
      trfh.remove (FROM);
    if (((stemp=(String)trfh.get (TO))!=null) && (stemp.length ()==0))
      trfh.remove (TO);
    if (((stemp=(String)trfh.get (CC))!=null) && (stemp.length ()==0))
      trfh.remove (CC);
//----------------------------------
    if (trfh.get (PORT)==null) trfh.put (PORT,DEFPORT);
    if (trfh.get (DOMAIN)==null) trfh.put (DOMAIN,DEFDOMAIN);
    if (trfh.get (ENCODING)==null) trfh.put (ENCODING,DEFENCODING);
    if (trfh.get (HTML)==null) trfh.put (HTML,DEFHTML);
    // A body still open at end of file is stored here.
    if (body_open)
    {
      trfh.remove (BODY); trfh.put (BODY,body);
    }
  }
//------------------------------------------------------------------------
  private String decodeString (String us,String sourceEnc, String targetEnc)
  {
//----------------------------------
    String el="";
    try
    {
      // Turns the text back into bytes with the request encoding and decodes them as targetEnc.
      // E.g. UTF-8 "é" read as ISO-8859-1 arrives as "Ã©", whose ISO-8859-1 bytes decode back to
      // "é" under UTF-8.
      el=new String (us.getBytes (
      sourceEnc==null ? DEFENCODING:sourceEnc), targetEnc);
    }
    catch (Exception e)
    {
      // Any failure, such as an unknown charset or a null value, returns the input unchanged.
      el=us;
    }
//----------------------------------
    return el;
  }
//------------------------------------------------------------------------
  private String getId ()
  {
    // The id is the current milliseconds followed by HOW_LONG digits. Each digit is 1+6*[0,1)
    // truncated, so always 1 to 6.
    String id="";
    synchronized (forLock)
    {
    long ts=System.currentTimeMillis ();
    Random random=new Random ();
    id=String.valueOf (ts);

    for (int index=1; index<=HOW_LONG; index++)
    {
      int f=(int)(1.0+6*random.nextDouble ());
      id+=f;
    }
    }
    return id;
  }
//------------------------------------------------------------------------
  private String getFromQuery (String qs, String tok)
  {
    if (qs==null) return "";
    int fq=0;
    // Takes the first occurrence of tok anywhere in the query, up to the next '&'. E.g.
    // "a=1&config=t.tpl&fct=9" gives "t.tpl". The value is not URL-decoded.
    if ((fq=qs.indexOf (tok))<0) return "";

    fq+=tok.length ();
    String qv=qs.substring (fq);
    int ff=0;
    if ((ff=qv.indexOf ("&"))<0) return qv;
    return qv.substring (0,ff);
  }
//------------------------------------------------------------------------
}
