package com.bradato.app.config.spring;

import com.bradato.admin.api.model.DynamicSpringBean;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.util.BaseTypesList;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.sdk.util.ContainerPropertyReference;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLUtils;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;

/** Utilities for saving, loading and creating dynamic spring beans. */
public class DynamicBeanUtils {

	/**
	 * Every type that may appear in a persisted bean's properties must be listed here, or JAXB
	 * cannot marshal or unmarshal it.
	 */
	private static final Class<?>[] JAXB_CTX = new Class<?>[] { DynamicSpringBean.class, BaseTypesList.class, BaseTypesMap.class, String.class, ContainerPropertyReference.class };

	private static final BradatoLogger log = BradatoLogger.getLogger(DynamicBeanUtils.class);

	/** Creates an xml document which is a serialization of the given bean. */
	protected static Document toXml(final DynamicSpringBean bean) throws BradatoException {
		try {
			final JAXBContext context = JAXBContext.newInstance(DynamicBeanUtils.JAXB_CTX);
			final Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty("jaxb.formatted.output", true);

			final org.w3c.dom.Document d = XMLUtils.createW3cDocument();
			marshaller.marshal(bean, d);

			return XMLUtils.createDocument(d);
		} catch (final JAXBException e) {
			throw new BradatoException(KernelError.UNHANDLED_EXCEPTION, e, "Error serializing dynamic spring bean %s", bean.getName());
		}
	}

	/** Creates a {@link DynamicSpringBean} from the given xml document. */
	protected static DynamicSpringBean fromXml(final Document doc) throws BradatoException {
		try {
			final JAXBContext context = JAXBContext.newInstance(DynamicBeanUtils.JAXB_CTX);
			final Unmarshaller unmarshaller = context.createUnmarshaller();
			return (DynamicSpringBean) unmarshaller.unmarshal(XMLUtils.createDocumentW3C(doc));
		} catch (final JAXBException e) {
			throw new BradatoException(KernelError.DESERIALIZATION_ERROR, e, "Error deserializing dynamic spring bean");
		}
	}

	/**
	 * Marshalls and persists the given bean to disk as a file of the name {@code persistenceDir}/{@code name}.xml.
	 * Once succesfully written, the corresponding bean definition for this bean is created and added to the given
	 * <code>factory</code>.
	 *
	 * @param bean       the bean to save
	 * @param persistenceDir the directory to write the bean to
	 * @param factory   the bean factory
	 * @return a boolean indicating whether or not a bean of this name already existed and whether it was replaced.
	 * @throws BradatoException
	 */
	public static synchronized boolean add(final DynamicSpringBean bean, final File persistenceDir, final DefaultListableBeanFactory factory) throws BradatoException {
		final String name = bean.getName();

		BeanDefinition beandef = null;
		if (factory.containsBeanDefinition(name)) {
			beandef = factory.getBeanDefinition(name);
		}

		final File beanfile = new File(persistenceDir, name + ".xml");
		if (beanfile.exists() && (beandef == null)) {
			// should never happen
			DynamicBeanUtils.log.warn(ConfigurationError.INVALID_CONFIGURATION,
					"The dynamic bean file %s exists but the bean definition was not loaded",
					beanfile.getName());
		}

		File tmpBeanfile = null;

		FileOutputStream fos = null;
		try {
			// persist the bean to a temp first
			tmpBeanfile = new File(persistenceDir, "tmp-" + name + ".xml");
			fos = new FileOutputStream(tmpBeanfile);
			XMLUtils.prettyPrint(new OutputStreamWriter(fos, "UTF-8"), DynamicBeanUtils.toXml(bean), true);
			// Rename the file since now that it is fully persisted it should be loaded next restart
			FileUtils.renameFile(tmpBeanfile, beanfile);
			// everything looks good so nullify it to prevent the delete
			// only really need this in case the rename fails and the delete also fails
			tmpBeanfile = null;

			// The old definition is removed only after the file is fully written, so a failed
			// write leaves the running bean untouched.
			if (factory.containsBean(name)) {
				factory.removeBeanDefinition(name);
			}
			DynamicBeanUtils.register(bean, factory);
		} catch (final IOException e) {
			throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not persist dynamic bean %s.  Bean not successfully registered.", bean.getName());
		} finally {
			IOUtils.close(fos);
			if (tmpBeanfile != null) {
				// failed so make sure the tmp version of the file does not exist if it was partially written
				try {
					FileUtils.forceDelete(tmpBeanfile);
				} catch (final IOException e) {
					DynamicBeanUtils.log.error(PlatformError.UNHANDLED_EXCEPTION, e,
							"Could not delete temporary bean file %s after failed persistence of bean %s",
							tmpBeanfile.getAbsolutePath(), bean.getName());
				}
			}
		}
		// True means a definition with this name existed before and has now been replaced.
		return beandef != null;
	}

	public static synchronized void load(final File beanfile, final DefaultListableBeanFactory factory) throws BradatoException {
		final DynamicSpringBean bean = get(beanfile);
		if (bean == null) {
			throw new BradatoException(PlatformError.FILE_NOT_FOUND, "Bean file %s does not exist", beanfile.getAbsolutePath());
		}
		// Clears cached metadata so a re-registered name is not resolved from a stale definition.
		factory.clearMetadataCache();

		DynamicBeanUtils.register(bean, factory);
		DynamicBeanUtils.log.info("loaded and registered dynamic bean %s", bean.getName());
	}

	@SuppressWarnings("unchecked")
	private static void register(final DynamicSpringBean bean, final DefaultListableBeanFactory factory) {
		final BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(bean.getClassName());
		builder.setScope(bean.getScope());

		// Entries whose value is a ContainerPropertyReference become references to that bean name;
		// all other values are set as given.
		for (final Map.Entry<String, Object> entry : bean.getProperties().entrySet()) {
			if (entry.getKey() == null) {
				// skip entries without a property name
				continue;
			}
			if (entry.getValue() instanceof ContainerPropertyReference) {
				final ContainerPropertyReference cpr = (ContainerPropertyReference) entry.getValue();
				builder.addPropertyReference(entry.getKey(), cpr.getName());
			} else {
				builder.addPropertyValue(entry.getKey(), (entry.getValue()));
			}
		}

		if (factory.containsBean(bean.getName())) {
			factory.removeBeanDefinition(bean.getName());
		}
		factory.registerBeanDefinition(bean.getName(), builder.getBeanDefinition());
		// Instantiates at once, so a bad class or property fails during add or load rather than
		// later on first use.
		factory.getBean(bean.getName());
	}

	/**
	 * Loads and registers dynamic beans from xmls files in the given directory.
	 *
	 * @param beandir   the directory to find xml files in and load them
	 * @param factory   the factory to register the beans with
	 * @throws BradatoException
	 */
	public static synchronized void loadDirectory(final File beandir, final DefaultListableBeanFactory factory) throws BradatoException {
		// listFiles returns null if the path is not a readable directory, which throws
		// NullPointerException here; every file is loaded, and the first failure stops the loop.
		for (final File file : beandir.listFiles()) {
			DynamicBeanUtils.load(file, factory);
		}
	}

	/** Removes and unregisters all dynamic bean persistence files in the given directory. */
	public static synchronized void removeAll(final File beandir, final DefaultListableBeanFactory factory) throws BradatoException {
		for (final File file : beandir.listFiles()) {
			// Drops the last four characters, assuming every file ends in ".xml"; for example
			// "myBean.xml" gives "myBean".
			final String bean = file.getName().substring(0, file.getName().length() - 4);
			DynamicBeanUtils.remove(bean, beandir, factory);
		}
	}

	/**
	 * Removes the persisted file and the bean definition for the bean of the given <code>name</code>.
	 *
	 * @param name  the name of the bean to interact with
	 * @param beandir   the persistence directory to look for the beans persisted xml file
	 * @param factory   the factory to remove the bean definition from
	 * @throws BradatoException
	 */
	public static synchronized void remove(final String name, final File beandir, final DefaultListableBeanFactory factory) throws BradatoException {
		final File beanfile = new File(beandir, name + ".xml");
		if (!beanfile.exists()) {
			throw new BradatoException(ConfigurationError.INVALID_BEAN_NAME,
					"Matching bean file %s for dynamic bean %s not found",
					beanfile.getAbsolutePath(), name);
		}

		try {
			// The file is deleted before the definition, so if the delete fails the bean stays
			// registered and the method throws.
			FileUtils.forceDelete(beanfile);
			if (!factory.containsBean(name)) {
				DynamicBeanUtils.log.warn(ConfigurationError.INVALID_CONFIGURATION,
						"Bean file for dynamic bean %s exists, but it was not registered in the application context", name);
			} else {
				factory.removeBeanDefinition(name);
			}
		} catch (final IOException e) {
			throw new BradatoException(PlatformError.DELETE_FILE_FAILED, e, "Could not delete dynamic bean file %s, the dynamic bean will not be removed", beanfile.getAbsolutePath());
		}

	}

	/**
	 * Gets the dynamic bean of the given name and requested type out of the given application context
	 *
	 * @param appCtx   the app context to get the bean from
	 * @param beanName
	 * @param requiredType	the type the bean is to be cast to
	 * @return	the instance of the bean, cast to type
	 * @throws BradatoException if the bean cannot be initialized.
	 */
	public synchronized static <T> T getBean(final ApplicationContext appCtx, final String beanName, final Class<T> requiredType) throws BradatoException {
		try {
			return appCtx.getBean(beanName, requiredType);
		} catch (final BeanCreationException bce) {
			throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION, bce, "Invalid bean configuration: %s", beanName);
		}
	}


	/** Loads and returns the {@link DynamicSpringBean} of the given name from the specified persistence directory. */
	public synchronized static DynamicSpringBean get(final String name, final File beandir) throws BradatoException {
		final File beanfile = new File(beandir, name + ".xml");
		return DynamicBeanUtils.get(beanfile);
	}

	/**
	 * Loads and returns the {@link DynamicSpringBean} that is persisted in the given file.
	 * @return the loaded dynamic bean, or null if no matching file was found.
	 * @throws BradatoException if the bean file is invalid
	 */
	private static DynamicSpringBean get(final File beanfile) throws BradatoException {
		try {
			final Document doc = XMLUtils.createDocument(beanfile);
			return DynamicBeanUtils.fromXml(doc);
		} catch (final FileNotFoundException e) {
			// A missing file yields null rather than an error; load turns that null into
			// FILE_NOT_FOUND.
			return null;
		} catch (final DocumentException e) {
			throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Dynamic spring bean file %s is invalid", beanfile.getAbsolutePath());
		}
	}

	/**
	 * Takes an arbitrary Java object and converts it (using purely reflective techniques) into a DynamicSpringBean.
	 *
	 * @param name
	 * @param bean
	 * @return the dynamic bean holding every readable and writable property of the given object
	 * @throws BradatoException
	 */
	public static DynamicSpringBean createDynamicSpringBean(final String name, final Object bean) throws BradatoException {
		final DynamicSpringBean dbean = new DynamicSpringBean();
		dbean.setName(name);
		dbean.setClassName(bean.getClass().getName());

		// now get every property!
		try {
			final BaseTypesMap<String, Object> pmap = new BaseTypesMap<>();
			// Only properties with both a getter and a setter are captured, because only those can
			// be set again when the bean is re-registered.
			for (final PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean)) {
				// If we do not have a write method, don't even bother.
				if ((pd.getWriteMethod() != null) && (pd.getReadMethod() != null)) {
					pmap.put(pd.getName(), PropertyUtils.getProperty(bean, pd.getName()));
				}
			}
			dbean.setProperties(pmap);
			return dbean;
		} catch (final Exception e) {
			throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not auto-convert bean %s", name);
		}
	}

	public static boolean saveBean(final String name, final Object bean, final File beandir, final DefaultListableBeanFactory factory) throws BradatoException {
		final DynamicSpringBean db = DynamicBeanUtils.createDynamicSpringBean(name, bean);
		return DynamicBeanUtils.add(db, beandir, factory);
	}
}
