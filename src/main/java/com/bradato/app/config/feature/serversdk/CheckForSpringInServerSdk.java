/*
 * Rejects a Stage class that touches Spring by raising a BradatoException with INVALID_CLASS,
 * naming the first offending Spring interface it implements directly or the Spring annotation
 * found on a property setter.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.Stage;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;

import org.springframework.beans.BeanUtils;

public class CheckForSpringInServerSdk {

	public static void check(Class<? extends Stage> clazz) throws BradatoException{
		// getInterfaces returns only the interfaces declared directly on clazz, not those from
		// superclasses or inherited through other interfaces.
		for(Class<?> tmp: clazz.getInterfaces()){
			if(isSpring(tmp)){
				throw new BradatoException(ConfigurationError.INVALID_CLASS, "Class %s implements the Spring interface %s but classes in the serversdk are not allowed to interact with the Spring context.",
						clazz.getName(), tmp.getName());
			}
			for(PropertyDescriptor pd: BeanUtils.getPropertyDescriptors(clazz)){
				if(pd.getWriteMethod()!=null){
					for(Annotation ann : pd.getWriteMethod().getAnnotations()){
						if(isSpring(ann.annotationType())){
							throw new BradatoException(ConfigurationError.INVALID_CLASS, "Class %s has a setter %s that has a Spring annotation %s but classes in the serversdk are not allowed to interact with the Spring context.",
									clazz.getName(), pd.getName(), ann.annotationType().getName());
						}
					}
				}
			}
		}
	}
	/**
	 * Matches by package prefix, so any type from a Spring package counts, whether it is an
	 * interface or an annotation.
	 */
	private static boolean isSpring(Class<?> tmp){
		return tmp.getName().startsWith("org.springframework");
	}
}
