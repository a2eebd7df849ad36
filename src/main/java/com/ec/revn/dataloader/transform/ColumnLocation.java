/*
 * Rewrites each row's column list in place according to the child elements of the transform
 * configuration, applying them in document order, so a later command sees the positions left by
 * earlier ones. Recognised commands are removeColumnByNumber, swapColumns, moveColumn and
 * addColumn; all column numbers are 1-based, and children with any other name are skipped.
 * setTransformOptions must run before onNextRowRead, which keeps the command list and reuses
 * scratch fields between commands and between rows. Parse and range failures throw an Exception
 * that includes the offending element's XML.
 */
package com.ec.revn.dataloader.transform;

import com.ec.revn.dataloader.IDataTransform;
import com.ec.revn.dataloader.util.JDOMHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ColumnLocation implements IDataTransform
{
        public ColumnLocation()
        {
                xmlOut = new XMLOutputter();
                jdomHelper = new JDOMHelper();
        }


        @Override
        public void setTransformOptions(Element eTansformConfig) throws Exception
        {
                // The live child list of the configuration element is kept, not a copy, and is
                // walked again for every row.
                xmlCommands = eTansformConfig.getChildren();
        }


        @Override
        public ArrayList onNextRowRead(ArrayList pCols) throws Exception
        {
                // Each row is processed against the full command list from the start; the same
                // ArrayList is mutated and returned.
                Iterator iCommands = xmlCommands.iterator();
                Element xmlCommand = null;

                while (iCommands.hasNext()) {
                        xmlCommand = (Element) iCommands.next();
                        if (xmlCommand.getName().equals("removeColumnByNumber")) {
                                try {
                                        // The element's trimmed text is the 1-based column number;
                                        // non-numeric text is reported with the element's XML.
                                        iColumnNumber = Integer.parseInt(xmlCommand.getTextTrim());
                                } catch (Exception ex) {
                                        throw new Exception("invalid Column Number in transform - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                if ((iColumnNumber - 1) >= pCols.size()) {
                                        throw new Exception("invalid Column Number in transform - Columns in Row = "
                                                        + pCols.size()
                                                        + " - Source - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                // The argument is an int, so List.remove(int) removes by position:
                                // row [a,b,c] with number 2 becomes [a,c] and later columns shift
                                // left by one.
                                pCols.remove((iColumnNumber - 1));
                        }

                        if (xmlCommand.getName().equals("swapColumns")) {
                                try {
                                        workString1 = jdomHelper.getChildElemAsString(xmlCommand, "sourceColumnNumber");
                                        workString2 = jdomHelper.getChildElemAsString(xmlCommand, "targetColumnNumber");
                                } catch (Exception ex) {
                                        throw new Exception("Syntax error in transform command - "
                                                        + xmlOut.outputString(xmlCommand)
                                                        + " Syntax is: <swapColumns><sourceColumnNumber>num</sourceColumnNumber><targetColumnNumber>num</targetColumnNumber></swapColumns>");
                                }

                                try {
                                        iColumnNumber = Integer.parseInt(workString1);
                                        iColumnNumber2 = Integer.parseInt(workString2);
                                } catch (Exception ex) {
                                        throw new Exception("invalid Column Number in transform - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                // Both numbers must be within 1..size; for a 3-column row, 0 or 4
                                // is rejected.
                                if ((iColumnNumber - 1) >= pCols.size()
                                                || (iColumnNumber2 - 1) >= pCols.size()
                                                || (iColumnNumber - 1) < 0
                                                || (iColumnNumber2 - 1) < 0) {
                                        throw new Exception("invalid Column Number in transform - Columns in Row = "
                                                        + pCols.size()
                                                        + " - Source - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                // The cast requires the source column to hold a String. Example:
                                // [a,b,c] with source 1 and target 3 becomes [c,b,a].
                                workString1 = (String) pCols.get(iColumnNumber - 1);
                                pCols.set(iColumnNumber - 1, pCols.get(iColumnNumber2 - 1));
                                pCols.set(iColumnNumber2 - 1, workString1);
                        }

                        if (xmlCommand.getName().equals("moveColumn")) {
                                try {
                                        workString1 = jdomHelper.getChildElemAsString(xmlCommand, "sourceColumnNumber");
                                        workString2 = jdomHelper.getChildElemAsString(xmlCommand, "targetColumnNumber");
                                } catch (Exception ex) {
                                        throw new Exception("Syntax error in transform command - "
                                                        + xmlOut.outputString(xmlCommand)
                                                        + " Syntax is: <moveColumns><sourceColumnNumber>num</sourceColumnNumber><targetColumnNumber>num</targetColumnNumber></moveColumns>");
                                }

                                try {
                                        iColumnNumber = Integer.parseInt(workString1);
                                        iColumnNumber2 = Integer.parseInt(workString2);
                                } catch (Exception ex) {
                                        throw new Exception("invalid Column Number in transform - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                if ((iColumnNumber - 1) >= pCols.size()
                                                || (iColumnNumber2 - 1) >= pCols.size()
                                                || (iColumnNumber - 1) < 0
                                                || (iColumnNumber2 - 1) < 0) {
                                        throw new Exception("invalid Column Number in transform - Columns in Row = "
                                                        + pCols.size()
                                                        + " - Source - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                // The source value is saved, the columns between source and target
                                // slide one place toward the source, and the saved value lands at
                                // the target. Forward: [a,b,c,d], source 1, target 3 gives
                                // [b,c,a,d]. Backward: source 4, target 2 gives [a,d,b,c]. Equal
                                // numbers run neither loop and rewrite the same value.
                                workString1 = (String) pCols.get(iColumnNumber - 1);
                                if (iColumnNumber2 > iColumnNumber) {
                                        for (iii = iColumnNumber - 1; iii < iColumnNumber2 - 1; ++iii) {
                                                pCols.set(iii, pCols.get(iii + 1));
                                        }
                                } else {
                                        for (iii = iColumnNumber - 1; iii > iColumnNumber2 - 1; --iii) {
                                                pCols.set(iii, pCols.get(iii - 1));
                                        }
                                }

                                pCols.set(iColumnNumber2 - 1, workString1);
                        }

                        if (xmlCommand.getName().equals("addColumn")) {
                                try {
                                        workString1 = jdomHelper.getChildElemAsString(xmlCommand, "value");
                                        workString2 = jdomHelper.getChildElemAsString(xmlCommand, "columnNumber");
                                } catch (Exception ex) {
                                        throw new Exception("Syntax error in transform command - "
                                                        + xmlOut.outputString(xmlCommand)
                                                        + " Syntax is: <addColumn><id>id</id><value>value</value><columnNumber>num</columnNumber></addColumn>");
                                }

                                try {
                                        iColumnNumber = Integer.parseInt(workString2);
                                } catch (Exception ex) {
                                        throw new Exception("invalid Column Number in transform - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                // A column number up to size + 1 passes, so a value can be
                                // appended after the last column.
                                if ((iColumnNumber - 1) > pCols.size()) {
                                        throw new Exception("invalid Column Number in transform - Columns in Row = "
                                                        + pCols.size()
                                                        + " - Source - "
                                                        + xmlOut.outputString(xmlCommand));
                                }

                                if ((iColumnNumber - 2) == pCols.size()) {
                                        pCols.set((iColumnNumber - 1), workString1);
                                } else {
                                        // The row first grows by one null slot; the loop then
                                        // copies each column one place right, from the end down to
                                        // the target position, and iii stops at the column number,
                                        // so the value is written at iii - 1. Example: [a,b,c],
                                        // value x, column 2 gives [a,x,b,c]; column 4 skips the
                                        // loop and gives [a,b,c,x].
                                        pCols.add(null);
                                        for (iii = pCols.size(); iii > iColumnNumber; --iii) {
                                                pCols.set(iii - 1, pCols.get(iii - 2));
                                        }

                                        pCols.set((iii - 1), workString1);
                                }
                        }
                }

                return pCols;
        }


        @Override
        public ArrayList onGetColumnNames(ArrayList pColNames) throws Exception
        {
                // This transform does not change the column names.
                return pColNames;
        }


        /**
         * Holds the configuration children set by setTransformOptions; it stays null until then.
         */
        private List xmlCommands = null;
        private XMLOutputter xmlOut = null;
        private JDOMHelper jdomHelper = null;

        /**
         * Scratch values reused by every command; swapColumns and moveColumn reuse workString1 to
         * hold the displaced column value.
         */
        private String workString1;
        private String workString2;

        /**
         * Parsed 1-based column numbers for the command currently being applied.
         */
        private int iColumnNumber = -1;
        private int iColumnNumber2 = -1;
        /**
         * Loop index kept as a field because addColumn reads its final value after the shifting
         * loop ends.
         */
        private int iii;
}
