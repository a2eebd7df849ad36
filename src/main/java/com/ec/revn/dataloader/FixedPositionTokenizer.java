/*
 * Splits a line into trimmed substrings at the fixed column positions of a column map read from
 * XML, with one DataColumn per column element kept in document order. A caller calls setLine for
 * each line and then nextToken while hasMoreTokens; setLine resets the column cursor, so one
 * instance can serve many lines. getColumn by id or by index, and getColumnIdList, expose the same
 * ordered column definitions.
 */
package com.ec.revn.dataloader;

import com.ec.revn.dataloader.util.JDOMHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Element;

/**
 * Splits a line into tokens by the fixed column positions of a column map.
 */
public class FixedPositionTokenizer implements Enumeration{
	public FixedPositionTokenizer(Element eColumnMap) throws Exception {
    JDOMHelper jdomHelper = new JDOMHelper();
    List columns = eColumnMap.getChildren("column");
    Iterator iColumns = columns.iterator();
    ColumnMap = new ArrayList();
    while (iColumns.hasNext()) {
      jdomHelper.setRootElem((Element) iColumns.next());
      // The start and length values must parse as integers, or the constructor throws and no
      // tokenizer is built.
      ColumnMap.add(new DataColumn(jdomHelper.getChildElemAsString("id"),
                                   Integer.parseInt(jdomHelper.getChildElemAsString("start")),
                                   Integer.parseInt(jdomHelper.getChildElemAsString("length")),
                                   jdomHelper.getChildElemAsString("type"),
                                   jdomHelper.getChildElemAsString("dateFormat")
                                   )
                    );

    }
  }

  public void setLine(String setLine) {
    iCurrentCol = 0;
    line = setLine;
  }

  public int countTokens() {
    return ColumnMap.size();
  }

  public String nextToken() {
    if (iCurrentCol >= ColumnMap.size()) throw new NoSuchElementException(toString()+"#nextToken");
    DataColumn col = (DataColumn)ColumnMap.get(iCurrentCol);
    // Start is 1-based, so a column starting at 9 needs a line of at least 8 characters; a shorter
    // line throws rather than returning an empty token.
    if(line.length() < col.getColStart()-1)
    	throw new NoSuchElementException(toString()+"#nextToken");
    iCurrentCol++;
    // A line that ends inside the column yields what is there: with start 9, length 5 and an
    // 11-character line, substring(8,11) gives 3 characters, while a long line gives
    // substring(8,13).
    if(line.length() < col.getColStart()+col.getColLength()-1)
    	return line.substring(col.getColStart()-1,line.length()).trim();
    else
    	return line.substring(col.getColStart()-1,col.getColStart()+col.getColLength()-1).trim();
  }

  @Override
  public Object nextElement() {
    return nextToken();
  }

  public boolean hasMoreTokens() {
    return iCurrentCol < ColumnMap.size();
  }

  @Override
  public boolean hasMoreElements() {
    return hasMoreTokens();
  }

  @Override
  public String toString() {
    return "FixesPositionTokenizer(\"" + line + "\")";
  }

  public List getColumnIdList() {
    ArrayList retList = new ArrayList();
    int iii = 0;
    for (iii = 0; iii < ColumnMap.size(); iii++){
        retList.add(((DataColumn) ColumnMap.get(iii)).getId());
    }
    return retList;
  }

  public DataColumn getColumn(int index) {
    if (index >= 0 && index < ColumnMap.size())
      return (DataColumn) ColumnMap.get(index);
    else
      return null;

  }

  /**
   * Linear search; the first column with an equal id wins, and null comes back when none matches.
   */
  public DataColumn getColumn(String id) {
    for (int i=0;i<ColumnMap.size();i++) {
      if(((DataColumn)ColumnMap.get(i)).getId().equals(id))
        return (DataColumn) ColumnMap.get(i);
    }
    return null;
  }

  private ArrayList ColumnMap;
  private String line;
  private int iCurrentCol;
}
