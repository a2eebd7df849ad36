package com.ec.revn.sp.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Transformer
 * <transformer name="AddFormLayout" method="post">
 * <argument name="placing" 
			value="vertical_labels_left"/>
 * </transformer>
 * Recognised values for placing: 	horizontal_labels_between, horizontal_labels_above,
 * 															horizontal_vertical_labels_above
 * Any other value places fields vertically with labels to the left.
 */
public class AddFormLayout implements IDocumentTransformer
{

	private static final Logger LOG = Logger.getLogger(AddFormLayout.class);

	/**
	 * Positions every visible property under data/class and adds a matching label. Hidden
	 * properties get no position and do not advance row. This throws NullPointerException when
	 * there is no data/class node.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException
	{
		Element classElement = (Element)data.selectSingleNode("data/class");
		
		List properties = classElement.selectNodes("property");
		
		int propertyRow = 1;
		int labelRow = 1;
		int propertyCol = 1;
		int labelCol = 1;
		
		int row = 1; //Keep track how many fields have been processed
		int displayCol = 1;//Position of the field within the current line (horizontal_vertical_labels_above)
		String viewGroup = "1";
		
		String placing = (String)args.get("placing");
		if (LOG.isDebugEnabled()) LOG.debug("placing = " + placing); 
		
		// Only horizontal_vertical_labels_above reads columnNumber. A non-numeric argument throws
		// NumberFormatException.
		int columnNumber = 3;

		if (args.get("columnNumber")!= null)
			columnNumber = Integer.parseInt((String)args.get("columnNumber"));
		if (LOG.isDebugEnabled()) LOG.debug("columnNumber = " + columnNumber);
		//Loop through all properties(field)

	
			for(Iterator it = properties.iterator(); it.hasNext();)
			{	
				Element property = (Element)it.next();

				String hidden = property.attributeValue("viewhidden");

				String propName = property.attributeValue("name");


				if (hidden != null && hidden.equalsIgnoreCase("true"))
				{
					//Do nothing, don't show fields with 'viewhidden=true'
					if (LOG.isDebugEnabled()) LOG.debug("Non-visible element: " +propName);
				} else
				{
					if (LOG.isDebugEnabled()) LOG.debug("Create label element for this visible attribute " + propName);

					
					if("horizontal_labels_above".equals(placing)){
						//Place labels and fields at the same column, labels above fields

	
						propertyRow = 2;

						// The label stays in row 1 and the field goes in row 2, both in column
						// row. For example, the third visible field has its label at (1,3) and its
						// field at (2,3).
						propertyCol = row;
						labelCol = row;
					}
						
					else if("horizontal_labels_between".equals(placing)){
						//labels and fields are on the same row, separate columns.
						
						propertyCol = 2*row;
						// For the third visible field, the label is in column 5 and the field in
						// column 6.
						labelCol = 2*row - 1;
					} 
					else if("horizontal_vertical_labels_above".equals(placing)){
						//labels and fields are horizontal/vertical, labels are above	

						propertyCol = 2*displayCol;
						// With columnNumber 3, fields 1 to 3 get label columns 1, 3, 5 and field
						// columns 2, 4, 6. Field 4 then starts again at columns 1 and 2, one row
						// lower.
						labelCol = 2*displayCol -1 ;
					} else{
						//one field per row, label to the left of the field
						propertyCol = 2;
						propertyRow = row;
						labelRow = row;
					}
					
					
					property.addAttribute("viewrow",(propertyRow)+"");
					property.addAttribute("viewcol",(propertyCol)+"");
					property.addAttribute("viewgroup", viewGroup);
					
					// Labels are appended after the properties. The properties list was taken
					// before the loop, so new labels are never visited by it.
					Element labelElement = classElement.addElement("label");
					
					labelElement.addAttribute("name",propName);
				
					labelElement.addAttribute("viewgroup", viewGroup);
					labelElement.addAttribute("viewrow", labelRow + "");
					labelElement.addAttribute("viewcol", labelCol + "");
					
					if("horizontal_vertical_labels_above".equals(placing)){

						// row counts visible fields from 1, so the line wraps after every
						// columnNumber-th field. A columnNumber of 0 would throw
						// ArithmeticException here.
						if(row % columnNumber == 0){
							propertyRow++;
							labelRow++;
							displayCol = 1;
						}else{
							displayCol++;
						}
					}
					row++;
								
				}
			}
			
		
		return data;
	}
}
