package com.ec.revn.dataloader;

import com.ec.revn.dataloader.util.JDOMHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <b>Default Transform Handler Class</b>
 * <p><b>Description</b><br/>
 *      Exection all transformations for a dataload.</p>
 */
public class DefaultTransformHandler implements  com.ec.revn.dataloader.IDataTransformHandler {
    /**
     * Constructor.
     */
    public DefaultTransformHandler() {

    }

    /**
     * Builds the list of transforms from the transforms config element.
     * @param eTransformElem  the eTransformElem
     * @throws Exception -   if all else fails
     */
    public void setTransformConfig(Element eTransformElem) throws Exception {
        if (eTransformElem == null) {
            return;
        }
        // JDOMHelper class is used to find the parameters under each node
        JDOMHelper jdomHelper = new JDOMHelper();

        // get list of Transforms
        List transforms = eTransformElem.getChildren("transform");

        if (transforms.size() < 1) {
            return;
        }

        Iterator iTransforms = transforms.iterator();
        Element transform = null;

        transformList = new ArrayList();
        ClassLoader cl = this.getClass().getClassLoader();

        // iterate through transforms
        while (iTransforms.hasNext()) {
            transform = (Element)iTransforms.next();

            // extract className
            String classNameDecode = jdomHelper.getChildElemAsString(transform, "id");
            String className;
            if (classNameDecode.indexOf(".") <= 0) {
                className = this.getClass().getName();
                className = className.substring(0, className.lastIndexOf("."));
                className += ".transform." + classNameDecode;
            } else {
                className = classNameDecode;
            }
            IDataTransform trans = (IDataTransform)cl.loadClass(className).newInstance(); 
            // add to transform to list
            trans.setTransformOptions(transform);
            transformList.add(trans);
        }

        // Clean up
        jdomHelper.setRootElem(null);
    }

    /**
     * Exec on move next.
     * @param Columns    -   the columns
     * @return the ArrayList
     * @throws Exception -   if all else fails
     */
    public ArrayList execOnMoveNext(ArrayList Columns) throws Exception {
        ArrayList al = Columns;

        if (transformList != null && al != null) {        
            for (int iii = 0; iii< transformList.size(); iii++) {
                al = ((IDataTransform)transformList.get(iii)).onNextRowRead(al);
            }
        }
        return al;
    }

    /**
     * Exec on get column names.
     * @param ColumnHeaders  -   the ColumnHeaders
     * @return the ArrayList
     * @throws Exception -   if all else fails
     */
    public ArrayList execOnGetColumnNames(ArrayList ColumnHeaders) throws Exception {
        ArrayList al = ColumnHeaders;

        if (transformList != null && al != null) {        
            for (int iii = 0; iii < transformList.size(); iii++) {
                al = ((IDataTransform)transformList.get(iii)).onGetColumnNames(al);
            }
        }
        return al;
    }

    /**
     * <code>ArrayList</code> for Transforms.
     */
    private ArrayList transformList = null;

}
