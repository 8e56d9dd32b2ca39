/*
 * Sends a two-part email (plain text plus HTML) through an SMTP host, either at once on the
 * caller's thread or later on a shared background thread. AsyncSendPage queues the parameters in a
 * static vector, whose monitor guards both the queue and the worker reference. If no worker
 * exists, the call starts one; otherwise it wakes the existing one. The worker takes jobs in
 * arrival order, downloads both bodies from their URLs and then calls SendMultipartEmail. After
 * five idle minutes it clears the worker reference and ends, so the next request starts a fresh
 * thread.
 */
package com.telvefen.jsp.util;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPMail {

  /**
   * Builds one message whose multipart/alternative body holds the plain part first and the HTML
   * part second, so MIME readers that can show HTML prefer the later part; Transport.send connects
   * to strHost itself, and any failure propagates to the caller.
   */
  public static void SendMultipartEmail(String strPlainContent, String strHtmlContent, 
                                        String strSubject,
                                        Address adFromAddress, Address adToAddress, Address adReplyToAddress,
                                        String strHost) throws Exception {
    Properties props = new Properties();
    props.put("mail.smtp.host", strHost);  
    // A new session per call, so each call may target a different host.
    Session sesDef = Session.getInstance(props, null);
                                      
    sesDef.setDebug(false);
    Message msgSimple = new MimeMessage(sesDef);
    
    msgSimple.setFrom(adFromAddress);   
    msgSimple.setRecipient(Message.RecipientType.TO, adToAddress); 
    // Reply-To takes an array, so the single address is wrapped in a one-element array.
    Address[] aadReplyTo = {adReplyToAddress};
    msgSimple.setReplyTo(aadReplyTo);                
    msgSimple.setSubject(strSubject);              
    msgSimple.setSentDate(new Date());               
    msgSimple.setHeader("X-Mailer", "PixJSP");
    Multipart mp = new MimeMultipart("alternative");
    BodyPart bp1 = new MimeBodyPart();
    bp1.setContent(strPlainContent,"text/plain");          
    mp.addBodyPart(bp1);                     
                                            
    BodyPart bp2 = new MimeBodyPart();  
    bp2.setContent(strHtmlContent,"text/html");
    mp.addBodyPart(bp2);                            
    msgSimple.setContent(mp);              
    Transport.send(msgSimple);
  
  }
  
  /**
   * This function performas the SendMultipartEmail function, but does it in a worker thread.
   *
   * The body content comes from URL's.
   */
  public static void AsyncSendPage(  String strPlainUrl, String strHtmlUrl, 
                                        String strSubject,
                                        Address adFromAddress, Address adToAddress, Address adReplyToAddress,
                                        String strHost) {
    // The queue and sm_worker are read and changed only while holding this monitor, which the
    // worker also holds when it decides to exit and nulls sm_worker.
    synchronized(sm_work) {
      sm_work.addElement(new AsyncMessageParams(strPlainUrl,strHtmlUrl,strSubject,adFromAddress,adToAddress,adReplyToAddress,strHost));
      if (null==sm_worker) {
        sm_worker = new AsyncMessageSender();
        sm_worker.start();
      }
      else {
        sm_work.notify();
      }
    }
  }
  
  /**
   * FIFO queue of AsyncMessageParams: appended at the end here, consumed from index 0 by the
   * worker.
   */
  static Vector sm_work = new Vector();
  /**
   * Null while no worker thread is running.
   */
  static AsyncMessageSender sm_worker = null;
  
  /**
   * Keeps the URLs rather than the bodies; content is fetched only when the worker reaches the
   * job.
   */
  private static class AsyncMessageParams {
    public AsyncMessageParams(  String strPlainUrl, String strHtmlUrl, 
                                        String strSubject,
                                        Address adFromAddress, Address adToAddress, Address adReplyToAddress,
                                        String strHost) {
      m_strPlainUrl=strPlainUrl;
      m_strHtmlUrl=strHtmlUrl;
      m_strSubject=strSubject;
      m_adFromAddress=adFromAddress;
      m_adToAddress=adToAddress;
      m_adReplyToAddress=adReplyToAddress;
      m_strHost=strHost;
    }
    public String m_strPlainUrl; 
    public String m_strHtmlUrl; 
    public String m_strSubject;
    public Address m_adFromAddress;
    public Address m_adToAddress;
    public Address m_adReplyToAddress;
    public String  m_strHost;
  }
  
  private static class AsyncMessageSender extends Thread {
    
    AsyncMessageSender() {
    }
    
    public void run() {
      while(true) {
        // Stays null on a pass that only waited; the next pass takes the job that arrived.
        AsyncMessageParams work=null;
        synchronized(sm_work) {
          if (sm_work.size()>0) {
            work = (AsyncMessageParams)sm_work.elementAt(0);
            sm_work.removeElementAt(0);
          }
          else {
            try {
              // Waits up to five minutes (5*60*1000 = 300000 ms) for a notify from AsyncSendPage,
              // releasing the monitor meanwhile.
              sm_work.wait(5*60*1000);
            }
            catch (InterruptedException eIgnored) {
            }
            // Still empty after the wait counts as idle.
            if (0==sm_work.size()) {
              // we have slept too long -- resource release time
              sm_worker = null;
              return;
            }
          }
        }
        if (null!=work) {
          try {
            String strPlainContent = Globals.readFromURL(work.m_strPlainUrl);
            String strHtmlContent = Globals.readFromURL(work.m_strHtmlUrl);
            SMTPMail.SendMultipartEmail(strPlainContent, strHtmlContent,work.m_strSubject,
                                        work.m_adFromAddress,work.m_adToAddress,work.m_adReplyToAddress,work.m_strHost);
          }
          catch (Throwable e) {
            System.err.println("Exception caught by AsyncMessageSender thread:");
            e.printStackTrace(System.err);
          }
        }
      }                                                                            
    }
  } 
  
}
