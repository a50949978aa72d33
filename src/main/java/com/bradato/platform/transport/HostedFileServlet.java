/*
 * Serves one file in answer to every GET, whatever the request path. The file and a map from
 * extension to MIME type are read from servlet context attributes at init.
 */
package com.bradato.platform.transport;

import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostedFileServlet extends HttpServlet {
    
    private static final long serialVersionUID = -6935659261840694407L;
    private File hostedFile = null;
    private Map<String, String> hostedMimeTypes = null;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        FileInputStream fis = null;

        try {
            String ext = FileUtils.getFileExtension(hostedFile.getAbsolutePath(), false);
            String mimeType = hostedMimeTypes.get(ext);

            // An extension that is missing from the map leaves the content type unset.
            if (mimeType != null) {
                resp.setContentType(mimeType);
            }

            fis = new FileInputStream(hostedFile);

            // The length is set before the copy starts, and the finally block closes the file
            // stream even when the copy fails.
            resp.setContentLength((int)hostedFile.length());
            IOUtils.copyStream(fis, resp.getOutputStream());
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Both attributes must be set on the servlet context before init, because doGet
        // dereferences them.
        hostedFile = (File)config.getServletContext().getAttribute("hostedFile");
        hostedMimeTypes = (Map<String, String>)config.getServletContext().getAttribute("hostedMimeTypes");

        super.init(config);
    }
}
