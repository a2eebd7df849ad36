/*
 * Holds five string keys of a transaction template: the object, product, price concept, price
 * object and day time. The constructor fills in all five, and each except the day time can be read
 * and replaced through a paired getter and setter.
 */
package com.ec.revn.sp.model.ejb.bean.impl;

import com.ec.revn.sp.model.ejb.bean.I_TransactionTemplate;

public class TransactionTemplate implements I_TransactionTemplate
{

    /**
     * Package-private and set only by the constructor, so code outside this package cannot read it
     * back.
     */
    String daytime;
    public String productId;
    public String objectId;
    public String priceConceptCode;
    public String priceObjectId;
    
    /**
     * The arguments come in the order object, product, price concept, price object, day time,
     * which differs from the field order above. All five are strings, so swapping two of them
     * still compiles.
     */
    public TransactionTemplate(String objectId, String productId, String priceConceptCode, String priceObjectId, String dayTime)
    {
        this.objectId = objectId;
        this.productId = productId;
        this.priceConceptCode = priceConceptCode;
        this.priceObjectId = priceObjectId;
        this.daytime = dayTime;
    }
    
    public String getObjectId()
    {
        return objectId;
    }
    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }
    public String getProductId()
    {
        return productId;
    }
    public void setProductId(String productId)
    {
        this.productId = productId;
    }
    public String getPriceConceptCode()
    {
        return priceConceptCode;
    }
    public void setPriceConceptCode(String priceConceptCode)
    {
        this.priceConceptCode = priceConceptCode;
    }
    public String getPriceObjectId()
    {
        return priceObjectId;
    }
    public void setPriceObjectId(String priceObjectId)
    {
        this.priceObjectId = priceObjectId;
    }
    
    
}
