/*
 * Base for enum-like constants holding an int value and a name, both exposed to JAXB and to
 * Jackson; toString gives the name, and each subclass supplies readResolve.
 */
package com.syverix.dataplane.util;

import java.io.InvalidObjectException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement
public abstract class PseudoEnum {
    @XmlElement
    private int value;
    @XmlElement
    private String name;
    
    public PseudoEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }
    
    @JsonProperty
    public int getValue() {
        return value;
    }
    
    @JsonProperty
    public String getName() {
        return name;
    }
    
    public String toString() {
        return name;
    }
    
    // Allows us to store and recreate these statically initialized instances
    public abstract Object readResolve() throws InvalidObjectException;
}
