/*
 * Renders the admin landing page from index.vm, under the root web application's template
 * directories instead of the base class's template directories.
 */
package com.bradato.app.adminui;

import org.apache.velocity.VelocityContext;

/**
 * Landing page.
 */
public class LandingPageServlet extends AbstractAdminViewServlet {

  /** serialVersionUID */
  private static final long serialVersionUID = 5058935820709559738L;

  @Override
  protected String getTemplateRoot() {
    return "webapps/root/WEB-INF/classes/templates";
  }

  @Override
  protected String getPanelTemplateRoot() {
    return "webapps/root/WEB-INF/classes/templates/panels";
  }

  @Override
  protected String getTemplateName(VelocityContext context) {
    return getTemplateRoot() + "/index.vm";
  }

  @Override
  protected String getPageName() {
    // The empty page name identifies the landing page and no other named admin page.
    return "";
  }
}
