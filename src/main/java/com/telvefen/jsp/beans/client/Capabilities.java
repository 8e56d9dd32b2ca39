/*
 * Holds public, directly assigned flags about a client: whether the browser is IE and its version,
 * whether each of four tools is present and can run, and whether Java is enabled.
 */
package com.telvefen.jsp.beans.client;

public class Capabilities {

  public boolean isIE;
  public double browserVer;

  public boolean hasEditor;
  public boolean canRunEditor;

  public boolean hasPrintClient;
  public boolean canRunPrintClient;

  public boolean hasUploader;
  public boolean canRunUploader;

  public boolean hasContactSheet;
  public boolean canRunContactSheet;

  public boolean javaEnabled;

  public Capabilities() {
    isIE = false;
    browserVer = 0.0;

    hasEditor = false;
    canRunEditor = false;

    hasPrintClient = false;
    canRunPrintClient = false;

    hasUploader = false;
    canRunUploader = false;

    hasContactSheet = false;
    canRunContactSheet = false;

    javaEnabled = false;
  }

}
