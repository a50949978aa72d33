/*
 * Servlet filter that sets the Spring Security context from each request's authenticated principal
 * before handing the request on. doFilter reads the request's user principal and passes it to
 * SpringSecurityUtils.setSecurityContext only when it is a BradatoPrincipal; otherwise it passes
 * null.
 */
package com.bradato.security.webapp;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.security.authentication.SpringSecurityUtils;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SpringSecurityFilter implements Filter {
	private static final BradatoLogger log = BradatoLogger.getLogger(SpringSecurityFilter.class);
	
	public SpringSecurityFilter() {		
	}

    /**
     * The context is set before chain.doFilter, so later filters and the servlet see it; nothing
     * resets it after the chain returns.
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // Set Spring Security Context from incoming HttpRequest
        HttpServletRequest hr = (HttpServletRequest)request;
        Principal httpPrincipal = hr.getUserPrincipal();
        // Only an BradatoPrincipal can populate the context; any other principal type is treated
        // like no principal at all.
        if (httpPrincipal != null && httpPrincipal instanceof BradatoPrincipal) {
        	log.trace("Spring Security context being set to : %s", httpPrincipal);
            SpringSecurityUtils.setSecurityContext((BradatoPrincipal)httpPrincipal);          
        } else {
        	log.trace("Spring Security context being set to NULL because the request is missing an authenticated principal.");
            // Setting null here means every request writes the context.
            SpringSecurityUtils.setSecurityContext(null);
        }
        
        // let the rest of the filters proceed
        chain.doFilter(request, response);                     
    }

    /**
     * The filter holds no per-instance state, so init and destroy have nothing to do.
     */
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void destroy() {

    }


    
}
