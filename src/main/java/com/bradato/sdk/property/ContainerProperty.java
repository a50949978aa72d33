package com.bradato.sdk.property;

import org.dom4j.Element;

/**
 * A property whose value is another bean of the container (Spring), named by reference.
 */
public class ContainerProperty extends AbstractProperty<String> {

    private static final long serialVersionUID = -5716128342937958066L;

    /**
     * @param reference the name of the bean
     */
    public ContainerProperty(String name, String reference) {
        super(name, reference);
    }

    @Override
    public Element toXml(Element parent) {
        // This element carries a reference attribute instead of a value attribute.
        Element el = parent.addElement("container-property");
        el.addAttribute("name", getName());
        // A null reference writes no reference attribute.
        if (getValue() != null) {
            el.addAttribute("reference", getValue());
        }
        return el;
    }
}
