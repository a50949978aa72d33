package com.bradato.app.config.spring;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

public class SpringUtil {
    /**
     * Register the given object as a singleton, autowire it and call all the
     * aware callbacks on it.
     * @param ctx
     * @param obj
     */
    public static void autowireAndPostProcess(PsbApplicationContext ctx, Object obj) {
    	// The identity hash in the name lets several instances of the same class be registered
    	// without colliding, although hash collisions are still possible.
    	ctx.getBeanFactory().registerSingleton("aie.servlet." + obj.getClass().getSimpleName() + System.identityHashCode(obj), obj);
        
        AutowiredAnnotationBeanPostProcessor bpp = new AutowiredAnnotationBeanPostProcessor();
        bpp.setBeanFactory(ctx.getAutowireCapableBeanFactory());
        // Only field and method injection are done on the existing object; no constructor is
        // involved.
        bpp.processInjection(obj);
        
        AieConfigurationBeanFactoryPostProcessor awareProcessor = new AieConfigurationBeanFactoryPostProcessor();
        awareProcessor.setApplicationContext(ctx);
        // A fresh processor per call; the bean name is passed as null.
        awareProcessor.postProcessBeforeInitialization(obj, null);
    }
}
