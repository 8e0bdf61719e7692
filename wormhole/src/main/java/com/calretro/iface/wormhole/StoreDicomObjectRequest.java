/*
 * JAXB field-bound request object. Its elements follow the RequestBase ones in the propOrder
 * Study, Object, RepoMount, RepoDirty, whatever order the setters were called in.
 */
package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Asks to store one object of a study, with the study's repository mount and dirty flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoreDicomObjectRequest", propOrder = {
    "study",
    "object",
    "repoMount",
    "repoDirty"
})
public class StoreDicomObjectRequest extends RequestBase {

    @XmlElement(name = "Study", required = true)
    protected String study;
    @XmlElement(name = "Object", required = true)
    protected String object;
    // Unlike the callback request, RepoMount is required here; the flag only shapes the schema and
    // is not checked on set.
    @XmlElement(name = "RepoMount", required = true)
    protected String repoMount;
    // Primitive, so an absent element reads as false and marshalling always emits a value.
    @XmlElement(name = "RepoDirty")
    protected boolean repoDirty;

    public String getStudy() {
        return study;
    }

    public void setStudy(String value) {
        this.study = value;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String value) {
        this.object = value;
    }

    public void setRepoMount(String value) {
        this.repoMount = value;
    }

    public void setRepoDirty(boolean value) {
        this.repoDirty = value;
    }
}
