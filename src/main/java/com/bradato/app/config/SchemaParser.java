package com.bradato.app.config;

import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.schema.Schema;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Utility class for reading a schema from a Tempest configuration source
 */
public class SchemaParser {

  private static final BradatoLogger log = BradatoLogger.getLogger(SchemaParser.class);

  /**
   * Load a schema from a specified configuration resource.
   * @param file the name of a configuration resource containing an &lt;bradato&gt; root
   * @param schemaName the name of the schema to read from the file to read.  May be null for the first one.
   * @return the schema parsed in from the resource.
   * @throws BradatoException on parsing errors or if our configuration can't be found
   */
  public static Schema load(String file, String schemaName) throws BradatoException {
    return load(Resources.getConfigResource(file), schemaName);
  }

  /**
   * Load a schema from a specified file.
   * @param file the file to read
   * @param schemaName the name of the schema to read from the file to read.  May be null for the first one.
   * @return the schema parsed in from the file.
   * @throws BradatoException on parsing errors or if our configuration can't be found
   */
  public static Schema load(File file, String schemaName) throws BradatoException {
    try {
      return load(new FileInputStream(file), schemaName);
    } catch (Exception e) {
      throw new BradatoException(ConfigurationError.GENERAL_ERROR,e,"Attempting to parse bradato configuration in %s",file.getAbsolutePath());
    }
  }

  /**
   * Load a schema from an input stream.
   * @param is the stream to read
   * @param schemaName the name of the schema to read from the file to read.  May be null for the first one.
   * @return the schema parsed in from the input stream.
   * @throws BradatoException on parsing errors
   */
  public static Schema load(InputStream is, String schemaName) throws BradatoException {

    try {
      SAXReader saxReader = new SAXReader();
      // do not resolve external entities
      saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = saxReader.read(is);

      String xpath = "/bradato/schema";
      // A null schema name selects the first schema element in the document.
      if (schemaName!=null) {
        // The name is inserted directly into the XPath, so a name containing a single quote
        // changes the expression.
        xpath +="[@name='"+schemaName+"']";
      }

      // No matching element yields null, which configure turns into a null schema rather than an
      // error.
      Element schemaElement = (Element)doc.selectSingleNode(xpath);

      return configure(schemaElement);

    } catch (Exception e) {
      // All parse and conversion failures, including a non-schema result, become a configuration
      // error.
      throw new BradatoException(ConfigurationError.GENERAL_ERROR, e, "Attempting to parse bradato configuration");
    }
  }

  /**
   * Configure the schema
   * @param schemaElement dom4j element for the schema
   * @return a Schema if one is found in the file.
   */
  public static Schema configure(Element schemaElement) {
    try {
      if (schemaElement == null) {
        return null;
      } else {
        return (Schema)XMLSerializer.getInstance().deserialize(schemaElement);
      }
    } catch (ClassNotFoundException cnfe) {
      // ignored, no schema is returned
      log.ignoreException(cnfe);
    }
    return null;
  }
}
