package com.bradato.sdk.property;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.util.BaseTypesMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.context.ApplicationContext;

/**
 * Turns configured properties into the values they stand for.
 */
public final class AbstractPropertyFactory {

    private AbstractPropertyFactory() {
    }

    /**
     * Converts a map of properties to their plain values: text, maps and lists of plain values,
     * container properties as the names of their beans. Entries that are not properties are kept.
     *
     * @return the plain values, or null when props is null
     */
    public static BaseTypesMap<String, Object> convertProperties(Map<String, ?> props) {
        if (props == null) {
            return null;
        }
        BaseTypesMap<String, Object> res = new BaseTypesMap<String, Object>();
        for (Map.Entry<String, ?> e : props.entrySet()) {
            Object v = e.getValue();
            // Values that are not properties pass through unchanged, so the map may hold a mix of
            // converted and raw values.
            res.put(e.getKey(), v instanceof AbstractProperty ? plainValue((AbstractProperty<?>) v) : v);
        }
        return res;
    }

    /**
     * @return the plain value of a property: maps and lists converted entry by entry
     */
    public static Object plainValue(AbstractProperty<?> prop) {
        if (prop == null) {
            return null;
        }
        // Nested maps and lists are converted all the way down. A container property inside them
        // stays as its bean name, since only its value is taken.
        if (prop instanceof MapProperty) {
            return convertProperties(((MapProperty<?>) prop).getValue());
        }
        if (prop instanceof ListProperty) {
            List<Object> res = new ArrayList<Object>();
            for (AbstractProperty<?> p : ((ListProperty<?>) prop).getValue()) {
                res.add(plainValue(p));
            }
            return res;
        }
        return prop.getValue();
    }

    /**
     * The value to set on a bean for a property: text with its property placeholders replaced,
     * maps and lists converted entry by entry, a container property as the bean it names (taken
     * from ctx; inside a map or list, and when ctx is null, as a reference resolved when the bean
     * is created).
     *
     * @param componentName the component the bean belongs to, named in errors
     */
    public static Object propertyValue(ApplicationContext ctx, AbstractProperty<?> prop, String componentName) {
        return value(ctx, prop, componentName, true);
    }

    /**
     * topLevel is false for everything inside a map or list. Those values go into a ManagedMap or
     * ManagedList, which Spring resolves when the bean is created, so they need references rather
     * than looked-up beans.
     */
    private static Object value(ApplicationContext ctx, AbstractProperty<?> prop, String componentName, boolean topLevel) {
        if (prop instanceof ContainerProperty) {
            // The reference may hold property placeholders, which are replaced before the bean is
            // looked up.
            String ref = PsbProperties.processValue(((ContainerProperty) prop).getValue());
            // A reference that comes out null fails here, with the property and component named,
            // instead of failing later inside the container.
            if (ref == null) {
                throw new IllegalArgumentException(String.format("Container property %s of %s names no bean",
                        prop.getName(), componentName));
            }
            // With no context the bean cannot be fetched now, so a reference is returned even at
            // the top level.
            return topLevel && ctx != null ? ctx.getBean(ref) : new RuntimeBeanReference(ref);
        }
        if (prop instanceof MapProperty) {
            ManagedMap<Object, Object> res = new ManagedMap<Object, Object>();
            for (Map.Entry<String, ? extends AbstractProperty<?>> e : ((MapProperty<?>) prop).getValue().entrySet()) {
                res.put(e.getKey(), value(ctx, e.getValue(), componentName, false));
            }
            return res;
        }
        if (prop instanceof ListProperty) {
            ManagedList<Object> res = new ManagedList<Object>();
            for (AbstractProperty<?> p : ((ListProperty<?>) prop).getValue()) {
                res.add(value(ctx, p, componentName, false));
            }
            return res;
        }
        // Only text gets placeholder processing. Numbers and booleans are returned as they are.
        if (prop instanceof StringProperty) {
            return PsbProperties.processValue(((StringProperty) prop).getValue());
        }
        return prop == null ? null : prop.getValue();
    }
}
