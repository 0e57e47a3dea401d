/*
 * Holds one report-level calculated value: key, display name, column type and script, plus an rid
 * that is -1 until setRid assigns it. The five annotated fields are the ones mapped to XML
 * elements. The holder is attached at runtime through setHolder and is set by neither constructor.
 */
package com.syverix.dataplane.report.generator;

import com.syverix.dataplane.CalculatedValueHolder;
import com.syverix.dataplane.util.DataColumnType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A model representing a calculated value on the report level
 *
 *
 */
@XmlRootElement
public class CalculatedValueDefinition
{
    @XmlElement private String key;
    @XmlElement private String name;
    @XmlElement private DataColumnType type;
    @XmlElement private String script;
    @XmlElement private int rid;
    
    /**
     * Marked transient and unannotated, unlike the five XML fields above; it stays null until
     * setHolder is called.
     */
    private transient CalculatedValueHolder holder;
    
    /**
     * No-argument constructor for JAXB unmarshalling, which fills the annotated fields afterwards;
     * rid stays -1 if the XML has none.
     */
    private CalculatedValueDefinition()
    {
        this.rid = -1;
    }

    public CalculatedValueDefinition(String key, String name, DataColumnType type, String script)
    {
        this.key = key;
        this.name = name;
        this.type = type;
        this.script = script;
        this.rid = -1;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public DataColumnType getType()
    {
        return type;
    }

    public String getScript()
    {
        return script;
    }

    public void setHolder(CalculatedValueHolder holder)
    {
        this.holder = holder;
    }

    public CalculatedValueHolder getHolder()
    {
        return this.holder;
    }

    public int getRid()
    {
        return rid;
    }

    public void setRid(int rid)
    {
        this.rid = rid;
    }

}
