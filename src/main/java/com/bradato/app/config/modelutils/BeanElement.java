/*
 * Converts between dom4j configuration elements and Spring bean definitions in both directions,
 * and compares two contexts bean by bean. For serialization, getConfigurationAsElement first looks
 * for a registered SpringMapper by bean class name. Otherwise it builds a bean element from the
 * definition's attributes, constructor arguments and properties through makeElementOrValue, which
 * dispatches on each value's type and recurses into collections, maps and inner beans. For
 * parsing, getElementAsBeanDefinitions lifts the override and depends-on attributes off a copy of
 * the element, parses the rest with Spring's XML reader, and reapplies them to the named
 * definition; updateContext then registers the results. The static mappers map is shared by all
 * these paths.
 */
package com.bradato.app.config.modelutils;

import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.spring.CustomElementHolder;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.PsbBeanDefinitionDocumentReader;
import com.bradato.app.config.spring.PsbResourceLoader;
import com.bradato.app.config.spring.TypedPropertyValue;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.ListFactoryBean;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.security.util.InMemoryResource;

/**
 * Converts between &lt;bean&gt; elements in a configuration file and Spring bean definitions. Allows sub-elements which are
 * specialized by bean for things like CustomElements.
 */
public class BeanElement {
	/**
	 * Configuration attribute telling updateContext to replace an existing bean of the same name;
	 * it is taken off the element before Spring parses it.
	 */
	private static final String OVERRIDE_ATTR = "override";
	/**
	 * Definition attribute that records the override flag, so serialization can write it back as
	 * f:override.
	 */
	public static final String OVERRIDE_BEAN_ATTR = "aie-override";
	/**
	 * depends-on in the Spring beans namespace with an empty prefix; it is lifted off before
	 * parsing and applied afterwards through setDependsOn.
	 */
	private static final QName DEPENDS_ON_ATTR_QNAME = new QName("depends-on", new Namespace("", "http://www.springframework.org/schema/beans"));
	/**
	 * Keyed by fully qualified class name and looked up by a definition's bean class name or by a
	 * value's runtime class.
	 */
	private static Map<String, SpringMapper<?>> mappers = new HashMap<String, SpringMapper<?>>();
	static {
		registerMapper(ListFactoryBean.class, new UtilListMapper());
		registerMapper(CustomElementHolder.class, new CustomElementHolder.CustomElementMapper());
	}
	
	/**
	 * A later registration for the same class replaces the earlier mapper.
	 */
	public static void registerMapper(Class<?> clazz, SpringMapper<?> mapper) {
		mappers.put(clazz.getName(), mapper);
	}
	
	/**
	 * The first pass pairs every bean of ctx1 with ctx2's definition of that name, or null. The
	 * second pass reports beans found only in ctx2 as (null, new) pairs. Either context may be
	 * null.
	 */
	public static Collection<ConfigurationChangeSet<AbstractBeanDefinition>> diff(PsbApplicationContext ctx1, PsbApplicationContext ctx2) {
		ArrayList<ConfigurationChangeSet<AbstractBeanDefinition>> res = new ArrayList<ConfigurationChangeSet<AbstractBeanDefinition>>();
		
		if (ctx1 != null) {
			for (String nm1: ctx1.getBeanDefinitionNames()) {
				AbstractBeanDefinition bd1 = (AbstractBeanDefinition) ctx1.getBeanDefinition(nm1);
				AbstractBeanDefinition bd2 = null;
				if (ctx2 != null) {
					try {
						bd2 = (AbstractBeanDefinition) ctx2.getBeanDefinition(nm1);
					} catch (NoSuchBeanDefinitionException e) {
						// ok, this is expected
					}
				}
				try {
					// Names are excluded from equals for the duration of the comparison; the
					// finally block resets the flag even if equals throws.
					AieBeanDefinitionHolder.setIgnoreName(true);
					// A missing bd2 makes equals false, so a bean removed in ctx2 yields a change
					// set with a null second side.
					if (!bd1.equals(bd2)) {
						ConfigurationChangeSet<AbstractBeanDefinition> ccs = new ConfigurationChangeSet<AbstractBeanDefinition>(bd1, bd2);
						ccs.setId(nm1);
						res.add(ccs);
					}
				} finally {
					AieBeanDefinitionHolder.setIgnoreName(false);
				}
			}
		}
		
		if (ctx2 != null) {
			for (String nm2: ctx2.getBeanDefinitionNames()) {
				AbstractBeanDefinition bd2 = null;
				AbstractBeanDefinition bd1 = null;
				if (ctx1 != null) {
					try {
						bd1 = (AbstractBeanDefinition) ctx1.getBeanDefinition(nm2);
						// Names already present in ctx1 were handled in the first pass; root
						// definitions are skipped here before ctx2 is read.
						if (bd1 instanceof RootBeanDefinition) {
							continue;
						}
					} catch (NoSuchBeanDefinitionException e) {
						// ok, this is expected
					}
				}
				bd2 = (AbstractBeanDefinition) ctx2.getBeanDefinition(nm2);
				// Only names absent from ctx1 reach here with bd1 null, and RootBeanDefinitions in
				// ctx2 are never reported as additions.
				if (bd1 == null && !(bd2 instanceof RootBeanDefinition)) {
					ConfigurationChangeSet<AbstractBeanDefinition> ccs = new ConfigurationChangeSet<AbstractBeanDefinition>(null, bd2);
					ccs.setId(nm2);
					res.add(ccs);					
				}
			}			
		}
		
		return res;
	}
	
	/**
	 * A mapper whose mappedClass is BeanDefinition receives the definition; any other mapper
	 * receives the live value. For example, a ListFactoryBean definition goes to UtilListMapper
	 * and becomes a util:list.
	 */
	public static Element getConfigurationAsElement(String nm, BeanDefinition bd, Object value) {
		if (mappers.containsKey(bd.getBeanClassName())) {
			SpringMapper<?> mapper = mappers.get(bd.getBeanClassName());
			if (mapper.mappedClass() == BeanDefinition.class) {
				return ((SpringMapper) mapper).mapValue(null, nm, bd);
			} else {
				return ((SpringMapper) mapper).mapValue(null, nm, value);
			}
		}
		
		Namespace beansNs = new Namespace("", "http://www.springframework.org/schema/beans");
		Element el = new DefaultElement("bean", beansNs);
		if (nm != null) {
			el.addAttribute("name", nm);
		}
		el.addAttribute("class", bd.getBeanClassName());
		addBeanDefinitionAttributes(el, bd);
		makeElement(el, bd.getConstructorArgumentValues());
		try {
			for (PropertyValue pv: bd.getPropertyValues().getPropertyValueList()) {
				makeElement(el, pv);
			}
			return el;
		} catch (CannotSerializeRuntimeException ex) {
			if (nm != null) {
				ex.setBeanName(nm);
			}
			throw ex;
		}
	}

	/**
	 * Only non-default settings are written: autowire-candidate only when false, scope only when
	 * it is set and not singleton, lazy-init only when true. depends-on {"a","b"} is written as
	 * "a,b".
	 */
	private static void addBeanDefinitionAttributes(Element el, BeanDefinition bd) {
		if (!bd.isAutowireCandidate()) {
			el.addAttribute("autowire-candidate", "" + bd.isAutowireCandidate());
		}
		if (!StringUtils.isEmpty(bd.getScope()) && !BeanDefinition.SCOPE_SINGLETON.equals(bd.getScope())) {
			el.addAttribute("scope", bd.getScope());
		}
		if (bd.isLazyInit()) {
			el.addAttribute("lazy-init", "true");
		}
		if (bd.hasAttribute(OVERRIDE_BEAN_ATTR)) {
			el.addAttribute(new QName("override", new Namespace("f", "http://www.bradato.com/configuration/features/core")), "true");
		}
		if (bd.getDependsOn() != null && bd.getDependsOn().length > 0) {
			el.addAttribute(DEPENDS_ON_ATTR_QNAME, StringUtils.join(bd.getDependsOn(), ","));
		}
	}

	/**
	 * Generic arguments come first, then indexed ones with an index attribute. Values are always
	 * written as child elements (partOfElement false).
	 */
	private static void makeElement(Element parent, ConstructorArgumentValues args) {
		if (args.isEmpty()) {
			return;
		}
		for (ConstructorArgumentValues.ValueHolder vh: args.getGenericArgumentValues()) {
			Element el = parent.addElement("constructor-arg");
			makeElementOrValue(el, vh.getValue(), false);
		}
		for (Map.Entry<Integer, ConstructorArgumentValues.ValueHolder> entry : args.getIndexedArgumentValues().entrySet()) {
			Element el = parent.addElement("constructor-arg");
			el.addAttribute("index", "" + entry.getKey());
			makeElementOrValue(el, entry.getValue().getValue(), false);			
		}
	}
	
	/**
	 * Passing true lets a simple value or reference become a value or ref attribute on the
	 * property element.
	 */
	private static void makeElement(Element el, PropertyValue pv) {
		Object v = pv.getValue();
		Element sub = el.addElement("property");
		sub.addAttribute("name", pv.getName());
		makeElementOrValue(sub, v, true);
	}

	/**
	 * Checks run in order: null, then a mapper registered for the runtime class, then the built-in
	 * types. A registered class is therefore mapped by its mapper even if it is also a Map or
	 * List. Booleans, Integers, Longs and enums become their toString text, and a String[] becomes
	 * a list. Any other type throws CannotSerializeRuntimeException.
	 */
	private static void makeElementOrValue(Element sub, Object v, boolean partOfElement) {
		if (v == null) {
			sub.addElement("null");
		} else if (mappers.containsKey(v.getClass().getName())) {
			((SpringMapper) mappers.get(v.getClass().getName())).mapValue(sub, null, v);
		} else if (v instanceof Set || v instanceof List) {
			makeValue(sub, (Collection<?>) v);
		} else if (v instanceof RuntimeBeanReference) {
			makeValue(sub, (RuntimeBeanReference) v, partOfElement);
		} else if (v instanceof TypedPropertyValue) {
			makeValue(sub, (TypedPropertyValue) v, partOfElement);
		} else if (v instanceof TypedStringValue) {
			makeValue(sub, (TypedStringValue) v, partOfElement);
		} else if (v instanceof BeanDefinitionHolder) {
			makeValue(sub, (BeanDefinitionHolder) v);
		} else if (v instanceof String) {
			makeValue(sub, (String) v, partOfElement);
		} else if (v instanceof Map ) {
			makeValue(sub, (Map) v);
		} else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v.getClass().isEnum()) {
			makeValue(sub, v.toString(), partOfElement);			
		} else if (v instanceof String[]) {
			makeValue(sub, Arrays.asList((String[]) v));
		} else if (v instanceof RootBeanDefinition) {
			makeValue(sub, (RootBeanDefinition) v, partOfElement);
		} else {
			throw new CannotSerializeRuntimeException(v.getClass().getName());
		}
	}
	
	/**
	 * key-type is written only for ManagedMap. A TypedStringValue key contributes its raw value,
	 * and any other key its toString. Entry values are always written as child elements.
	 */
	private static void makeValue(Element sub, Map<?,?> v) {
		Element sel = sub.addElement("map");
		if (v instanceof ManagedMap) {
			sel.addAttribute("key-type", ((ManagedMap) v).getKeyTypeName());
		}
		for (Map.Entry<?, ?> entry: v.entrySet()) {
			Element entryEl = sel.addElement("entry");
			String kv = entry.getKey().toString();
			if (entry.getKey() instanceof TypedStringValue)
				kv = ((TypedStringValue)entry.getKey()).getValue();
			entryEl.addAttribute("key", kv);
			makeElementOrValue(entryEl, entry.getValue(), false);
		}
	}
	
	/**
	 * With asAttribute true, "x" becomes value="x"; otherwise it becomes a child value element
	 * holding x.
	 */
	private static void makeValue(Element sub, String v, boolean asAttribute) {
		if (asAttribute) {
			sub.addAttribute("value", v);
		} else {
			Element tvel = sub.addElement("value");
			tvel.setText(v);
		}		
	}

	/**
	 * A null unresolved value becomes a null element even when an attribute was requested.
	 */
	private static void makeValue(Element sub, TypedPropertyValue v, boolean asAttribute) {
		if (v.getUnresolvedValue() == null) {
			sub.addElement("null");
		} else {
			makeValue(sub, v.getUnresolvedValue(), asAttribute);
		}
	}

	/**
	 * As above, a null string value produces a null child element rather than an empty attribute.
	 */
	private static void makeValue(Element sub, TypedStringValue v, boolean asAttribute) {
		if (v.getValue() == null) {
			sub.addElement("null");
		} else {
			makeValue(sub, v.getValue(), asAttribute);
		}
	}

	private static void makeValue(Element sub, RootBeanDefinition v, boolean asAttribute) {
		System.err.println(sub);
		System.err.println(v);
	}

	/**
	 * The attribute form is ref="name". The element form is a ref child in the beans namespace
	 * with a bean attribute.
	 */
	private static void makeValue(Element sub, RuntimeBeanReference v, boolean asAttribute) {
		if (asAttribute) {
			sub.addAttribute("ref", v.getBeanName());
		} else {
			Element rel = sub.addElement("ref", "http://www.springframework.org/schema/beans");
			rel.addAttribute("bean", v.getBeanName());			
		}
	}

	/**
	 * A Set becomes a set element and any other collection a list element; every item is written
	 * as a child element.
	 */
	private static void makeValue(Element sub, Collection<?> list) {
		Element sel = sub.addElement(list instanceof Set ? "set" : "list");
		for (Object v: list) {
			makeElementOrValue(sel, v, false);
		}
	}	 
	
	/**
	 * The inner bean is serialized without a name and nested as a child of the given element.
	 */
	private static void makeValue(Element sel, BeanDefinitionHolder v) {
		sel.add(getConfigurationAsElement(null, v.getBeanDefinition(), null));
	}
	
	/**
	 * Carries the unsupported value type. getConfigurationAsElement adds the bean name later, and
	 * until then the message shows an empty name.
	 */
	public static class CannotSerializeRuntimeException extends RuntimeException {
		private String beanName = null;
		private final String type;
		
		public CannotSerializeRuntimeException(String type) {
			this.type = type;
		}
		
		@Override
		public String getMessage() {
			return String.format("Cannot serialize bean %s, unsupported value type: %s", beanName != null ? beanName : "", type );
		}

		public String getBeanName() {
			return beanName;
		}

		public void setBeanName(String beanName) {
			this.beanName = beanName;
		}
	}
	
	/**
	 * Same lookup that getConfigurationAsElement uses to decide whether a registered mapper
	 * handles a bean class.
	 */
	public static boolean hasMapper(String beanClassName) {
		return mappers.containsKey(beanClassName);
	}
	
	/**
	 * Every depends-on target must already be defined in ctx, or a BradatoException is thrown, so
	 * dependencies have to be registered first. lazyInit is applied to every definition parsed
	 * from the element.
	 */
	public static void updateContext(PsbApplicationContext ctx, Element el, boolean lazyInit) throws BradatoException  {
		boolean override = Boolean.parseBoolean(el.attributeValue(OVERRIDE_ATTR, "false"));		
		// Only a plain bean element that has neither name nor id gets a generated name below.
		boolean noName = el.getName().equals("bean") && el.attribute("name") == null && el.attribute("id") == null;
		
		for (Map.Entry<String, BeanDefinition> entry : getElementAsBeanDefinitions(el).entrySet()) {
			BeanDefinition bd = entry.getValue();
			if (bd.getDependsOn() != null && bd.getDependsOn().length > 0) {
				for (String depends : bd.getDependsOn()) {
					BeanDefinition dependsBd = null;
					try {
						dependsBd = ctx.getBeanDefinition(depends);
					} catch (NoSuchBeanDefinitionException e) {
						// reported below
					}
					if (dependsBd == null) {
						throw new BradatoException(ConfigurationError.INVALID_BEAN_NAME, "Bean %s depends on bean %s which has not bean defined" , entry.getKey(), depends);
					}
				}
			}
			// With override set, an existing bean of the same name is removed, so the
			// registration below replaces it.
			if (override && ctx.containsBean(entry.getKey())) {
				ctx.removeBeanDefinition(entry.getKey());
			}
			String beanName = entry.getKey();
			if (noName) {
				try {
					// The name is the class name plus the count of existing beans of that type.
					// For example, with two com.x.Foo beans already present the new one is
					// com.x.Foo#2. If the class cannot be loaded, the name Spring assigned during
					// parsing is kept.
					int cur = ctx.getBeanFactory().getBeanNamesForType(Class.forName(bd.getBeanClassName())).length;			
					beanName = bd.getBeanClassName() + "#" + cur;
				} catch (ClassNotFoundException e) {
				}			
			}
			bd.setLazyInit(lazyInit);
			ctx.registerBeanDefinition(beanName, bd);
		}		
	}
	
	/**
	 * Works only for objects whose class has a registered mapper; the mapper receives no parent
	 * and no name.
	 */
	public static Element getConfigurationAsElement(Object obj) {
		return ((SpringMapper) mappers.get(obj.getClass().getName())).mapValue(null, null, obj);
	}
	
	public static Map<String, BeanDefinition> getElementAsBeanDefinitions(Element el) {
		// The clone keeps the caller's element unchanged when attributes are removed and re-added.
		el = (Element) el.clone();
		
		String nm = el.attributeValue("id");
		if (nm == null) {
			nm = el.attributeValue("name");
		}
		
		Attribute overrideAttr = el.attribute(OVERRIDE_ATTR);
		if (overrideAttr != null) {
			el.remove(overrideAttr);
		}
		Attribute dependsOnAttr = el.attribute(DEPENDS_ON_ATTR_QNAME);
		if (dependsOnAttr != null) {
			el.remove(dependsOnAttr);
		}
		// The element is wrapped in a Spring beans document and handed to the parser as text.
		Map<String, BeanDefinition> res = getXmlAsBeanDefinitions(XMLUtils.prettyPrint(XmlDocHelper.createSpringBeansDocument(el)));
		
		for (Map.Entry<String, BeanDefinition> entry: res.entrySet()) {
			// When parsing yields several definitions, only the one whose name matches the
			// element's id or name gets override and depends-on. A single result always gets them.
			if (!entry.getKey().equals(nm) && res.size() > 1) {
				continue;
			}
			if (overrideAttr != null) {
				el.addAttribute(overrideAttr.getQName(), overrideAttr.getValue());
				entry.getValue().setAttribute(OVERRIDE_BEAN_ATTR, "true");
			}
			if (dependsOnAttr != null) {
				el.addAttribute(dependsOnAttr.getQName(), dependsOnAttr.getValue());
				// Splits on a comma, semicolon or whitespace with optional surrounding spaces, so
				// "a, b;c" gives [a, b, c].
				entry.getValue().setDependsOn(dependsOnAttr.getValue().split("\\s*[,;\\s]{1}\\s*"));
			}
		}
		
		return res;
	}
	
	/**
	 * Parses into a fresh throwaway factory with namespace awareness, automatic validation mode
	 * and the custom document reader. Read or encoding failures are rethrown as RuntimeException.
	 */
	public static Map<String, BeanDefinition> getXmlAsBeanDefinitions(String xml) {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader( factory );
		xmlReader.setResourceLoader(new PsbResourceLoader());
		xmlReader.setNamespaceAware(true);
		xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_AUTO);
		xmlReader.setDocumentReaderClass(PsbBeanDefinitionDocumentReader.class);
		try {
			xmlReader.loadBeanDefinitions(new InMemoryResource(xml.getBytes("UTF-8")));
		} catch (BeanDefinitionStoreException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		HashMap<String, BeanDefinition> map = new HashMap<String, BeanDefinition>();
		for (String nm: factory.getBeanDefinitionNames()) {
			map.put(nm, factory.getBeanDefinition(nm));
		}
		return map;
	}
	
	/**
	 * Returns the whole map, not a single definition, and throws unless exactly one bean was
	 * parsed.
	 */
	public static Map<String, BeanDefinition> getXmlAsBeanDefinition(String xml) {
		Map<String, BeanDefinition> map = getXmlAsBeanDefinitions(xml);
		if (map.size() != 1) {
			throw new IllegalArgumentException("Bean xml defines 0 or more than 1 bean");
		}
		return map;
	}
	
	/**
	 * Writes a ListFactoryBean definition as a util:list. It appends to the given element when one
	 * is passed, writes each sourceList item as a child, and writes targetListClass as list-class
	 * when present.
	 */
	private static class UtilListMapper implements SpringMapper<BeanDefinition> {
		@Override
		@SuppressWarnings("unchecked")
		public Element mapValue(Element el, String beanName, BeanDefinition bd) {
			QName qname = new QName("list", XmlDocHelper.UTIL_NS);
			Element res = el != null ? el.addElement(qname) : new DefaultElement(qname);
			res.addAttribute("id", beanName);			
			addBeanDefinitionAttributes(res, bd);
			PropertyValue pv = bd.getPropertyValues().getPropertyValue("sourceList");
			List<Object> list = (List<Object>) pv.getValue();
			for (Object obj: list) {
				makeElementOrValue(res, obj, false);
			}
			pv = bd.getPropertyValues().getPropertyValue("targetListClass");
			if (pv != null) {
				res.addAttribute("list-class", pv.getValue().toString());
			}
			
			return res;
		}

		@Override
		public Class<BeanDefinition> mappedClass() {
			return BeanDefinition.class;
		}		
	}
}
