/*
 * Serves two web requests for a connector named by the "name" request parameter. Both reject a
 * blank name with a RuntimeException before doing anything else. The /status handler only passes
 * the name on to the "status" view. The /lines handler looks up an execution record through the
 * connector history service and gives the "lines" view the record's extra run lines, a running
 * flag and the status.
 */
package com.bradato.ui.springmvc.conruninfo;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;
import com.bradato.service.ServiceFactory;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Introspect custom connector run information along with standard execution 
 * status information contained in a {@link ConnectorExecutionRecord}. 
 */
@Controller
public class ConnectorRunInfoAppController {
	
	@RequestMapping("/status")
	public ModelAndView run(HttpServletRequest req) throws BradatoException, IOException{
		// The name is the only input, and it is checked before any view is built.
		final String connectorName = req.getParameter("name");
		if(StringUtils.isBlank(connectorName)){
			throw new RuntimeException("connector name is required");
		}
		
		ModelAndView mav = new ModelAndView("status");
		mav.addObject("name", connectorName);
		return mav;
	}
	
	@RequestMapping("/lines")
	public ModelAndView status(HttpServletRequest req) throws BradatoException{
		final ConnectorHistoryApi api = ServiceFactory.getService(ConnectorHistoryApi.class);
		final ModelAndView mav = new ModelAndView("lines");
		final String connectorName = req.getParameter("name");
		if(StringUtils.isBlank(connectorName)){
			throw new RuntimeException("connector name is required");
		}
		final List<String> lines = new ArrayList<>();
		boolean isRunning = false;
		ConnectorExecutionStatus status = ConnectorExecutionStatus.NOT_RUNNING;
		// A run in progress is preferred; the latest history entry is only used when no current
		// record exists.
		ConnectorExecutionRecord execInfo = api.getCurrentExecutionRecord(connectorName);
		if(execInfo == null){
			execInfo = api.getLatestHistory(connectorName);
		}
		// When neither lookup finds a record, the view gets a single "Unknown connector" line,
		// isRunning stays false and status stays NOT_RUNNING.
		if(execInfo == null){
			lines.add("Unknown connector " + connectorName);
		} else{
			final List<String> runInfo = execInfo.getExtraRunInfo();
			// A null or empty list of extra run info leaves the lines empty.
			if(runInfo != null && runInfo.size() > 0){
				lines.addAll(runInfo);
			}
			// Any status other than NOT_RUNNING counts as running.
			isRunning = execInfo.getStatus() != ConnectorExecutionStatus.NOT_RUNNING;
			status = execInfo.getStatus();
		}
		mav.addObject("lines", lines);
		mav.addObject("isrunning", isRunning);
		mav.addObject("connectorstatus", status);
		return mav;
	}
}
