/*
 * Deprecated contract for objects carrying an EntityMeta, with a getter and a setter.
 */
package com.ec.revn.frmw.entity;

@Deprecated
public interface IECInstanceMetaHolder {

    EntityMeta getECInstanceMeta();
    void setECInstanceMeta(EntityMeta entityMeta);

}
