package com.bradato.admin.api.model.config;

import org.dom4j.Element;

/**
 * The role a reference plays inside a workflow, as written by the element that declares it
 * ({@code <stage>}, {@code <documentTransformer>}, {@code <subflow>}, ...).
 */
public enum StageType {
    STAGE("stage"),
    SPLITTER("splitter"),
    DOCUMENT_TRANSFORMER("documentTransformer"),
    QUERY_TRANSFORMER("queryTransformer"),
    RESPONSE_TRANSFORMER("responseTransformer"),
    SUBFLOW("subflow");

    private final String elementName;

    private StageType(String elementName) {
        this.elementName = elementName;
    }

    /** The configuration element name for this type, e.g. "documentTransformer". */
    public String getElementName() {
        return elementName;
    }

    /**
     * Maps a workflow or service element to its type by the element's local name; any element
     * that is not one of the typed names (stage, service, ...) is a plain stage.
     */
    public static StageType fromXmlElement(Element el) {
        // Compared case-sensitively with the element names of the types.
        String name = el.getName();
        for (StageType type : values()) {
            if (type.elementName.equals(name)) {
                return type;
            }
        }
        // Any other name, including "service", falls back to STAGE, so the result is never null.
        return STAGE;
    }
}
