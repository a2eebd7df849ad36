package com.ec.revn.cd.model.ejb;

import org.dom4j.Element;

/**
 * Implementations process one element in execute and may do follow-up work in postSaveExecute once
 * the save is done.
 */
public interface CDBusinessAction 
{
  /** 
   * Execute the processing for the given Element
   * @param element Element that contains the XML to save
   * @exception Exception when processing cannot be completed
   */
  public void execute(Element element) throws Exception;

  /** 
   * Execute post save processing for the given Element
   * @param element Element that contains the XML to save
   * @exception Exception when processing cannot be completed
   */
  public void postSaveExecute(Element element) throws Exception;
}
