package com.taltadex.videocollect;

import java.util.ArrayList;
import java.util.List;

/**
 * models the outcome from an http invocation
 */
public class HttpGetResult{
  
  private boolean success = false;
  
  private String data;
      
  /**
   * the url the original one was redirected to: this exists only if
   * a redirection happened
   */
  private String redirectedUrl = null;
  
  
  private List<String> triedUrls = new ArrayList<String>();
    
    public String getData() {
      return data;
    }
    
    
    public String getRedirectedUrl() {
      return redirectedUrl;
    }
    
    public List<String> getTriedUrls() {
      return triedUrls;
    }

    public boolean isSuccess() {
      return success;
    }
    
    public void setData(String data) {
      this.data = data;
    }
        
    public void setRedirectedUrl(String redirectedUrl) {
      this.redirectedUrl = redirectedUrl;
    }
    
    public void setSuccess(boolean success) {
      this.success = success;
    }
    
  }
