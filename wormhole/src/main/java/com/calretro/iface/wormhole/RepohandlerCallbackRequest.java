/*
 * Data-transfer object that JAXB binds to XML through its fields. After the RequestBase elements,
 * it writes Study, RepoMount, Repository and RepoDirty in that propOrder, whatever order the
 * setters were called in.
 */
package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tells of a study's new repository state: its mount (optional), repository and dirty flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepohandlerCallbackRequest", propOrder = {
    "study",
    "repoMount",
    "repository",
    "repoDirty"
})
public class RepohandlerCallbackRequest extends RequestBase {

    // Marked required for the schema only; no code here checks that it was set before marshalling.
    @XmlElement(name = "Study", required = true)
    protected String study;
    @XmlElement(name = "RepoMount")
    protected String repoMount;
    @XmlElement(name = "Repository", required = true)
    protected String repository;
    // Primitive boolean, so it defaults to false when the element is missing and is always written
    // on marshal.
    @XmlElement(name = "RepoDirty")
    protected boolean repoDirty;

    public String getStudy() {
        return study;
    }

    public void setStudy(String value) {
        this.study = value;
    }

    public String getRepoMount() {
        return repoMount;
    }

    public void setRepoMount(String value) {
        this.repoMount = value;
    }

    public void setRepository(String value) {
        this.repository = value;
    }

    public boolean isRepoDirty() {
        return repoDirty;
    }

    public void setRepoDirty(boolean value) {
        this.repoDirty = value;
    }
}
