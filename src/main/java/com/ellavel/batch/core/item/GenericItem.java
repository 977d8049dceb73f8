/*
 * Record type that pairs a typed payload with per-item data set during processing: a list of
 * ItemError entries, an item key, and package success and fail counters plus a flag. The error
 * list comes from the constructor and can be replaced later. The other fields stay null or false
 * until their setters are called.
 */
package com.ellavel.batch.core.item;

import java.util.List;

import org.easybatch.core.api.Header;
import org.easybatch.core.record.GenericRecord;

public class GenericItem<P> extends GenericRecord
{

	protected List<ItemError> errorList;

	protected String itemKey;
	
	protected Long packageSuccessCount;
	protected Long packageFailCount;
	protected boolean packageFlag;

	public GenericItem(Header header, P payload, List<ItemError> errorList)
	{
		super(header, payload);
		this.errorList = errorList;
	}

	public List<ItemError> getErrorList()
	{
		return errorList;
	}

	public String getItemKey()
	{
		return itemKey;
	}

	public void setErrorList(List<ItemError> errorList)
	{
		this.errorList = errorList;
	}

	public void setItemKey(String itemKey)
	{
		this.itemKey = itemKey;
	}


	public void setPackageSuccessCount(Long packageSuccessCount)
	{
		this.packageSuccessCount = packageSuccessCount;
	}

	public Long getPackageSuccessCount()
	{
		return packageSuccessCount;
	}

	public void setPackageFailCount(Long packageFailCount)
	{
		this.packageFailCount = packageFailCount;
	}
	
	public Long getPackageFailCount()
	{
		return packageFailCount;
	}

	public void setPackageFlag(boolean packageFlag)
	{
		this.packageFlag = packageFlag;
	}
	
	public boolean isPackageFlag()
	{
		return packageFlag;
	}
}
