/*
 * Servlet base that, during init, takes the application context stored under
 * "aie.application.context" in the servlet context and autowires this servlet from it before the
 * standard HttpServlet initialization runs.
 */
package com.bradato.app;

import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.SpringUtil;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ApplicationContextAwareServlet extends HttpServlet {

  private static final long serialVersionUID = 5663735371876863845L;

  @Override
  public void init(ServletConfig config) throws ServletException {

    PsbApplicationContext applicationContext = (PsbApplicationContext) config
        .getServletContext().getAttribute("aie.application.context");

    // autowire this servlet from the application context stored in the servlet context
    SpringUtil.autowireAndPostProcess(applicationContext, this);
    // Subclasses that call super.init first, as AbstractVelocityServlet does, get their autowired
    // fields before building their own state.
    super.init(config);
  }

}
