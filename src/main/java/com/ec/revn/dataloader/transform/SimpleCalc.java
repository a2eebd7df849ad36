/*
 * Satisfies the transform interface without acting: options are ignored and both callbacks return
 * null, not the lists they receive, so callers get no rows or names.
 */
package com.ec.revn.dataloader.transform;

import com.ec.revn.dataloader.IDataTransform;

import java.util.ArrayList;

import org.jdom.Element;

public class SimpleCalc implements IDataTransform
{
        @Override
        public void setTransformOptions(Element ePluginConfig) throws Exception
        {}


        @Override
        public ArrayList onNextRowRead(ArrayList pCols) throws Exception
        {
                return null;
        }


        @Override
        public ArrayList onGetColumnNames(ArrayList pColNames) throws Exception
        {
                return null;
        }
}
