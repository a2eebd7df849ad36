/*
 * Holds one cost-dataset document from the CONT_DOC table, identified by a string document key,
 * with plain properties for dataset, tag, contract, contract group, period and accrual. It also
 * carries an EntityMeta, from which the repository's add reads the creating user.
 */
package com.ec.revn.sp.cost.journalMapping;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.EntityMeta;
import com.ec.revn.frmw.entity.IECInstanceMetaHolder;
import com.ec.revn.frmw.entity.SimpleEntityKey;

import java.util.Date;

public class MappingDocument extends Entity<SimpleEntityKey<String>> implements IECInstanceMetaHolder
{
	private String documentKey;
	private String dataSet;
	private String tag;
	private String contractID;
	/**
	 * Filled from the OBJECT_ID column by readRecord and sent as the contract group input of the
	 * create call.
	 */
	private String ContractGroupID;
	private Date period;
	/**
	 * May be null; add then binds the created-by input as SQL NULL.
	 */
	private EntityMeta entityMeta;
	/**
	 * Sent as the fifth input of the create call in add; readRecord does not set it.
	 */
	private String accrual; 

	/**
	 * Sets only the document key field; the entity key is assigned separately, as readRecord does
	 * with setKey.
	 */
	public MappingDocument(String documentKey)
	{
		this.documentKey = documentKey;
	}

	@Override
	public EntityMeta getECInstanceMeta()
	{
		return entityMeta;
	}

	@Override
	public void setECInstanceMeta(EntityMeta meta)
	{
		entityMeta = meta;
	}

	public String getDocumentKey()
	{
		return documentKey;
	}

	public void setDocumentKey(String documentKey)
	{
		this.documentKey = documentKey;
	}

	public String getDataSet()
	{
		return dataSet;
	}
	
	public String getTag() 
	{
        return tag;
    }

	public void setDataSet(String dataSet)
	{
		this.dataSet = dataSet;
	}
	
	public void setTag(String tag) 
	{
	    this.tag = tag;
	}

	public String getContractID()
	{
		return contractID;
	}
	
	public void setContractID(String contractID)
	{
		this.contractID = contractID;
	}
	
	public String getContractGroupID()
	{
		return ContractGroupID;
	}
	
	public void setContractGroupID(String ContractGroupID)
	{
		this.ContractGroupID = ContractGroupID;
	}
	
	public Date getPeriod()
	{
		return period;
	}

	public void setPeriod(Date period)
	{
		this.period = period;
	}

	public String getAccrual()
	{
		return accrual;
	};
	
	public void setAccrual(String accrual)
	{
		this.accrual = accrual;
	};
}
