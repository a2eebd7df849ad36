package com.ec.revn.frmw.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;

public class RevnGenericStaticNavigatorModel extends AbstractWebModel implements DocumentModel {

    @Override
    public Document toDocument() throws ViewEventException {
        return null;
    }

    @Override
    public void init(ViewEvent viewEvent) throws WebModelInitException {

    }

    @Override
    public String toXml() throws ViewEventException {
        return null;
    }

}
