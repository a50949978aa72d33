package com.bradato.app;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class BradatoSpringDispatcherServlet extends DispatcherServlet {

  /**
   * For serialization
   */
  private static final long serialVersionUID = -8004496015147093884L;

  @Override
  protected WebApplicationContext createWebApplicationContext(ApplicationContext parent) {
    // The given parent is ignored; the Spring context of the running Bradato instance is used as
    // parent, so the node must be started first.
    return super.createWebApplicationContext(Bradato.getInstance().getConfiguration().getApplicationContext());
  }

}
