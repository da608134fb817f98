/*
 * Holds SDK-wide working state. It keeps a static rolling request-code counter shared by all
 * callers. Each instance also holds settings for an app HTTP request (URL, method and parameter
 * list), banner expiry dates and display statuses keyed by ad type, and a thin wrapper over
 * SharedPreferences. The preference helpers do nothing until setSharedPreferences supplies a
 * store.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdelix.sdk.common.network.ValdelixHttpRequest;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixWorks {
  
  /**
   * Static, so every instance shares one counter; the default range runs from 30519 to 0xffff
   * (65535).
   */
  protected static int requestCodeMin = 30519;
  protected static int requestCodeMax = 0xffff;
  protected static int requestCode    = requestCodeMin;
  
  /**
   * get and next request-code.
   * @return request-code
   */
  public static int getRequestCode(){
    // Returns the current code, then advances it. A value past requestCodeMax or below
    // requestCodeMin wraps to requestCodeMin. From the default start the codes run 30519, 30520,
    // ...; after 65535 is returned the counter becomes 65536 and resets to 30519.
    int retCode = requestCode;
    requestCode++;
    if( requestCode < requestCodeMin ) requestCode = requestCodeMin;
    if( requestCode > requestCodeMax ) requestCode = requestCodeMin;
    return retCode;
  }
  
  public static void setRequestCode(int _rcode){
    // Stored without clamping, so an out-of-range value is handed out once by getRequestCode
    // before the next step pulls the counter back to requestCodeMin.
    requestCode = _rcode;
  }
  
  public static void setRequestCodeRange(int _rmin, int _rmax){
    
    // Both bounds are clamped to 0..0xffff and swapped if reversed; for example, (70000, -5) gives
    // min 0 and max 65535. The current counter is not moved into the new range.
    int rmin=_rmin; if( rmin<0 ) rmin=0; if(rmin>0xffff) rmin=0xffff;
    int rmax=_rmax; if( rmax<0 ) rmax=0; if(rmax>0xffff) rmax=0xffff;
    if(rmax<rmin){
      int t = rmax; rmax=rmin; rmin=t;
    }
    requestCodeMin = rmin;
    requestCodeMax = rmax;
    
  }
  
  protected String appliURL               = "";
  /**
   * getAppliParams returns this live list, and setAppliParams adopts the caller's list without
   * copying it, so addAppliParams writes into whichever list was set last.
   */
  protected List<BasicNameValuePair> appliParams = new ArrayList<BasicNameValuePair>();
  protected ValdelixHttpRequest.HttpMethod appliMethod = ValdelixHttpRequest.HttpMethod.POST;
  protected SharedPreferences sharedPreferences = null;
  /**
   * Keyed by ad type; a type never set reads back as a null expiry date and as display status 0.
   */
  protected SparseArray<Date> bannerExpireDateTime = new SparseArray<Date>();
  protected SparseIntArray bannerDisplayStatus     = new SparseIntArray();
  
  public String getAppliURL(){
    return appliURL;
  }
  
  public void setAppliURL(String _appliURL){
    appliURL = _appliURL;
  }
  
  public ValdelixHttpRequest.HttpMethod getAppliMethod(){
    return appliMethod;
  }
  
  public void setAppliMethod(ValdelixHttpRequest.HttpMethod _method){
    appliMethod = _method;
  }
  
  public List<BasicNameValuePair> getAppliParams(){
    return appliParams;
  }
  
  public void setAppliParams(List<BasicNameValuePair> _appliParams){
    appliParams = _appliParams;
  }
  public void addAppliParams(BasicNameValuePair _value){
    appliParams.add(_value);
  }
  
  public Date getBannerExpireDateTime(int ad_type){
    return bannerExpireDateTime.get(ad_type,null);
  }
  
  public void setBannerExpireDateTime(int ad_type, Date _date){
    bannerExpireDateTime.put(ad_type,_date);
  }

  public void clearBannerExpireDateTime(){
    bannerExpireDateTime.clear();
  }

  public Integer getBannerDisplayStatus(int ad_type){
    return bannerDisplayStatus.get(ad_type,0);
  }
  
  public void setBannerDisplayStatus(int ad_type, int _status){
    bannerDisplayStatus.put(ad_type,_status);
  }
  
  public void clearBannerDisplayStatus(){
    bannerDisplayStatus.clear();
  }
  
  public SharedPreferences getSharedPreferences(){
    return sharedPreferences;
  }
  
  public void setSharedPreferences(SharedPreferences _sharedPreferences){
    sharedPreferences = _sharedPreferences;
  }
  
  public void putSharedPrefs(String _key, String _value){
    // With no store set, the writers return silently and getSharedPrefs returns null. Writes use
    // commit, which saves synchronously before returning.
    if( sharedPreferences == null ) return;
    SharedPreferences.Editor anEditor = sharedPreferences.edit();
    anEditor.putString(_key,_value);
    anEditor.commit();
  }
  
  public void putSharedPrefs(String _key, Boolean _value){
    if( sharedPreferences == null ) return;
    SharedPreferences.Editor anEditor = sharedPreferences.edit();
    anEditor.putBoolean(_key,_value);
    anEditor.commit();
  }
  public void delSharedPrefs(String _key){
    if( sharedPreferences == null ) return;
    SharedPreferences.Editor anEditor = sharedPreferences.edit();
    anEditor.remove(_key);
    anEditor.commit();
  }
  public String getSharedPrefs(String _key){
    if( sharedPreferences == null ) return null;
    return sharedPreferences.getString(_key,null);
  }
  public void clearSharedPrefs(){
    if( sharedPreferences == null ) return;
    sharedPreferences.edit().clear().commit();
  }
  
}
