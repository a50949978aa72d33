/*
 * Lists every component definition known to the configuration API, and for each one the names that
 * use it. Both are put into the Velocity context for the dynamic admin view.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.app.config.Component;
import com.bradato.sdk.BradatoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class ListComponentServlet extends AbstractDynamicAdminViewServlet {

  private static final long serialVersionUID = 2480836355639502485L;
  
  @Autowired
  private transient ConfigurationApi api;

  @Override
  public void init() throws ServletException {
    super.init();
  }

  @Override
  protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
    super.populateVelocityContext(request, context);
    final List<Component> comps = new ArrayList<Component>();
    final Map<String, List<String>> usedBy = new HashMap<String, List<String>>();
    // Makes three API calls per definition name. The components list keeps the order of the names,
    // and usedBy is keyed by the same names.
    for(final String s: api.getComponentDefinitionNames()) {
      comps.add(api.getComponentDefinition(s));
      usedBy.put(s, api.getComponentDefinitionUsage(s));
    }
    // The template reads "components" for the definitions and "usedBy" to look up each
    // definition's users by name.
    context.put("components", comps);
    context.put("usedBy", usedBy);
  }

}
