/*
 * Mutable holder for one cascade set record: id, period, daytime, forecast id, failure source
 * stream item id, message and status. The constructor sets only the id, period and message. It
 * routes the message through setCascadeMessage, so constructed and later-set messages get the same
 * quote stripping. Daytime, forecast id, failure source and status stay null until their setters
 * are called.
 */
package com.ec.revn.vo.cascading.legacy;

/**
 * POJO Class The main attributes of an object get stored in this class at the time of trigger.
 */
@Deprecated
public class CascadeSet {
    private int id;
    private String failureSourceStreamItemId;
    private String forecastId;
    private String daytime;
    private String period;
    private String cascadeMessage;
    private StatusCode status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getDaytime() {
        return daytime;
    }

    public void setDaytime(String daytime) {
        this.daytime = daytime;
    }
    
    public void setFailureSourceStreamItemId(String failureSourceStreamItemId) {
        this.failureSourceStreamItemId = failureSourceStreamItemId;
    }

    public String getFailureSourceStreamItemId() {
        return failureSourceStreamItemId;
    }

    public void setForecastId(String forecastId) {
    	this.forecastId = forecastId;
    }

    public String getForecastId() {
    	return forecastId;
    }    
    
	public void setCascadeMessage(String cascadeMsg) {
        // Null and empty messages are stored unchanged; any other message loses all single quotes,
        // so "can't run" becomes "cant run".
        if(cascadeMsg != null && !"".equals(cascadeMsg)) {
		    // single quotes are stripped from the message
			this.cascadeMessage = cascadeMsg.replaceAll("'", "");
        } else{
            this.cascadeMessage = cascadeMsg;
        }
    }

    /**
     * Set status values; getStatus returns null until setStatus is called, since the constructor
     * does not set one.
     */
    public static enum StatusCode {
    	DELAY,
    	FAILURE,
    	READY
    }
    
    public StatusCode getStatus() {
		return status;
	}
	
	public void setStatus(StatusCode status) {
		this.status = status;
	}
    
    /**
     * Sets the message before the period, which has no effect on the result because
     * setCascadeMessage touches only the message field.
     */
    public CascadeSet(int id, String period, String msg) {
    	this.id = id;
    	setCascadeMessage(msg);
    	this.period = period;
    }
    
	public String getCascadeMessage() {
        return cascadeMessage;    	
    }
}
