/*
 * Builds a Spring bean definition from a live object by copying each property that has both a
 * getter and a setter. Strings, numbers, booleans, characters and enums become TypedPropertyValue
 * literals, lists become ManagedLists and maps ManagedMaps, and other values recurse into
 * toBeanDefinition as nested, unnamed AieBeanDefinitionHolders.
 */
package com.bradato.app.config.spring;

import com.bradato.app.config.modelutils.AieBeanDefinitionHolder;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedMap;

/**
 * Utils for generation of spring bean definitions
 * 
 *
 */
public class RichEditUtils {
	/**
	 * Convert an object bean into Spring bean configuration
	 * 
	 * @param bean the bean to convert
	 * @return the bean definition built from the bean's readable and writable properties
	 */
	public static BeanDefinition toBeanDefinition(Object bean) {
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(bean.getClass());
		PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(bean.getClass());
		for(PropertyDescriptor pd : pds) {
			
			try {
				// Read-only properties such as getClass's "class" have no setter and are skipped.
				if(pd.getWriteMethod() == null || pd.getReadMethod() == null) {
					continue;
				}

				Object pdVal = pd.getReadMethod().invoke(bean);
				// Null values add no property, so the definition leaves them to the class's own
				// defaults.
				if(pdVal == null) {
					continue;
				}
				
				// The branch is chosen by the declared property type, not by the runtime value's
				// class.
				if(List.class.isAssignableFrom(pd.getPropertyType())) {
					List<?> vals = (List<?>)pdVal;
					ManagedList<Object> ml = new ManagedList();
					for(Object val : vals) {
						if(val instanceof String) {
							ml.add(new TypedPropertyValue((String)val));
						} else if(isTextValue(val)) {
							ml.add(new TypedPropertyValue(toText(val)));
						} else {
							// Every other element becomes a nested, unnamed bean definition.
							ml.add(new AieBeanDefinitionHolder(toBeanDefinition(val), ""));
						}
					}
					
					builder.addPropertyValue(pd.getName(), ml);
					continue;
				} else if(Map.class.isAssignableFrom(pd.getPropertyType())) {
					// Keys become literals; a String value stays a literal, while any other value,
					// numbers included, becomes a nested bean definition.
					Map<String,Object> map = (Map<String,Object>)pdVal;
					ManagedMap<TypedPropertyValue,Object> mmap = new ManagedMap<>();
					for(Map.Entry<String, Object> entry : map.entrySet()) {
						Object obj = entry.getValue();
						if(obj instanceof String) {
							mmap.put(new TypedPropertyValue(entry.getKey()),  new TypedPropertyValue((String)obj));
						} else {
							mmap.put(new TypedPropertyValue(entry.getKey()),  new AieBeanDefinitionHolder(toBeanDefinition(entry.getValue()), ""));
						}
					}
					
					builder.addPropertyValue(pd.getName(), mmap);
				} else if(String.class.isAssignableFrom(pd.getPropertyType())) {
					builder.addPropertyValue(pd.getName(), new TypedPropertyValue((String)pdVal));
				} else if(isTextValue(pdVal)) {
					builder.addPropertyValue(pd.getName(), new TypedPropertyValue(toText(pdVal)));
				} else {
					// Anything else is rebuilt as a nested bean
					// definition from its own properties.
					builder.addPropertyValue(pd.getName(), new AieBeanDefinitionHolder(toBeanDefinition(pdVal), ""));
				} 
				
			} catch(IllegalAccessException | IllegalArgumentException 
					| InvocationTargetException e) {
				// A failing getter aborts the whole conversion with an unchecked exception.
				throw new RuntimeException(e);
			} 
		}
		
		return builder.getBeanDefinition();
	}

	private static boolean isTextValue(Object val) {
		return val instanceof Number || val instanceof Enum || val instanceof Boolean || val instanceof Character;
	}

	/**
	 * An enum is written by its name, ignoring any toString override, so RED gives "RED"; an
	 * Integer 42 gives "42".
	 */
	private static String toText(Object val) {
		return val instanceof Enum ? ((Enum<?>) val).name() : val.toString();
	}
}
