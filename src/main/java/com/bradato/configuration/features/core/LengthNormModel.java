package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The default length norm, and the length norms of single fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lengthNormModel")
public class LengthNormModel extends NormModel {

    private static final long serialVersionUID = 1L;

    /**
     * Min, max, offset and boost come from NormModel as the default norm; each <field> element
     * repeats directly here, with no wrapper.
     */
    @XmlElement(name = "field")
    private List<FieldNormModel> field;

    /** @return the live list, made on first use */
    public List<FieldNormModel> getField() {
        if (field == null) {
            field = new ArrayList<FieldNormModel>();
        }
        return field;
    }
}
