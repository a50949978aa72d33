package com.bradato.sdk.server.component.configuration.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the platform treats the documents a multi-output document transformer produces.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MultiOutputDocumentTransformerMode {

    /**
     * @return whether each output document is sent on as soon as it is produced, rather than all
     *         at once when the input is done
     */
    boolean incremental() default true;

    /**
     * @return whether the output documents get the static fields of their parent
     */
    boolean inheritParentStaticFields() default true;

    /**
     * @return whether the output documents are audited as children of their parent
     */
    boolean auditChildDocuments() default true;
}
