/*
 * Checks URLs, frames and export file names. trusted accepts only https on one fixed host at the
 * default port without user info, and blob and bridgeAllowed build on it. external admits https,
 * mailto and tel.
 */
package cl.jalvilin.app;

import java.net.URI;
import java.util.Locale;

final class HybridPolicy {
  static final int MAX_EXPORT_BYTES=32*1024*1024;

  static boolean trusted(String value){
    try{
      // Malformed or null input throws, and the catch turns that into false.
      URI uri=URI.create(value);
      return "https".equalsIgnoreCase(uri.getScheme())&&"portal.example".equalsIgnoreCase(uri.getHost())&&
        (uri.getPort()==-1||uri.getPort()==443)&&uri.getUserInfo()==null;
    }catch(Exception ignored){return false;}
  }

  static boolean blob(String value){
    // The origin after the blob: prefix must pass trusted.
    return value!=null&&value.startsWith("blob:")&&trusted(value.substring(5));
  }

  static boolean external(String value){
    try{
      String scheme=URI.create(value).getScheme();
      return "https".equalsIgnoreCase(scheme)||"mailto".equalsIgnoreCase(scheme)||"tel".equalsIgnoreCase(scheme);
    }catch(Exception ignored){return false;}
  }

  static String filename(String value){
    // Null falls back to a default name; separators, reserved characters and control characters
    // become underscores.
    String safe=value==null?"jalvilin.json":value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_");
    // Conserva el final del nombre para no perder la extensión.
    if(safe.length()>150)safe=safe.substring(safe.length()-150);
    // A leading dot gets the jalvilin prefix.
    return safe.startsWith(".")?"jalvilin"+safe:safe;
  }

  static String mime(String filename){
    String lower=filename.toLowerCase(Locale.ROOT);
    if(lower.endsWith(".json"))return "application/json";
    if(lower.endsWith(".xlsx"))return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    if(lower.endsWith(".csv"))return "text/csv";
    if(lower.endsWith(".pdf"))return "application/pdf";
    // Unrecognised extensions return null.
    return null;
  }

  static boolean bridgeAllowed(String directFrame,boolean hasBridge,String parentFrame){
    return hasBridge&&trusted(directFrame)&&trusted(parentFrame);
  }
}
