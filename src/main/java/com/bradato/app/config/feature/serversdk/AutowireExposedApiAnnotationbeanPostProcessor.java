/*
 * A bean-factory post-processor that inspects the class of each bean registered as a Stage before
 * any beans are created. Classes that are PlatformComponents are skipped. For the rest, every bean
 * property setter, getter and declared field goes through checkThing, which rejects
 * AutowiredExposedApi on a member whose type is not an ExposedApi and rejects Spring's Autowired
 * annotation on any member. A class name that cannot be resolved as a Stage surfaces as a
 * BeanCreationException naming the bean and its class.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.PlatformComponent;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.server.api.AutowiredExposedApi;
import com.bradato.sdk.server.component.Stage;

import java.beans.PropertyDescriptor;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Checks stage beans that are not platform components: members tagged with {@link AutowiredExposedApi}
 * must have an {@link ExposedApi} type, and Spring's regular autowiring annotation is rejected.
 */
public class AutowireExposedApiAnnotationbeanPostProcessor implements BeanFactoryPostProcessor {

	@Override public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// The names come from bean definitions, so the check works on the declared class without
		// instantiating anything.
		for(String beanName: beanFactory.getBeanNamesForType(Stage.class)){
			BeanDefinition def = beanFactory.getBeanDefinition(beanName);
			try{
				Class<? extends Stage> clazz = ReflectionUtils.forName(def.getBeanClassName(), Stage.class);
				if(PlatformComponent.class.isAssignableFrom(clazz)){
					continue;
				}else{
					// Property descriptors include inherited setters and getters, whereas
					// getDeclaredFields below covers only fields declared on the class itself, not
					// superclass fields.
					for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
						Method m = pd.getWriteMethod();
						if(m!=null){
							// For a setter, the checked type is its single parameter; for a
							// getter, it is the return type.
							checkThing(beanName, m, m.getParameterTypes()[0]);
						}
						m = pd.getReadMethod();
						if(m!=null){
							checkThing(beanName, m, m.getReturnType());
						}
					}
					for(Field f: clazz.getDeclaredFields()){
						checkThing(beanName, f, f.getType());
					}
				}
			} catch (BradatoException e) {
				throw new BeanCreationException("Could not create bean "+beanName + " of type " + def.getBeanClassName(), e);
			}
		}
	}
	/**
	 * m may be a method or a field, and objClazz is the type the value would be injected as. The
	 * exposed-API type check runs first; then any Spring Autowired annotation fails regardless of
	 * type.
	 */
	private void checkThing(String beanName, AccessibleObject m, Class<?> objClazz){
		AutowiredExposedApi auto = m.getAnnotation(AutowiredExposedApi.class);
		if(auto!=null){
			if(!ExposedApi.class.isAssignableFrom(objClazz)){
				throw new BeanInitializationException("Could not autowire a non exposedApi for bean " + beanName + " with type " + objClazz.getName());
			}
		}
		org.springframework.beans.factory.annotation.Autowired springAuto = m.getAnnotation(org.springframework.beans.factory.annotation.Autowired.class);
		if(springAuto != null){
			throw new BeanInitializationException("Spring autowiring is not supported for stage " + beanName);
		}
	}
}
