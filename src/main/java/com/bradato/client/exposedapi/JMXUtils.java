/*
 * Publishes objects to the platform MBean server and remembers every name it registered, so that
 * shutdown can find and remove MBeans that were left behind. registerMBean first drops whatever is
 * already under the name. It then tries the object as a compliant MBean, and falls back to
 * wrapping it in ReflectiveMBean when the server refuses it or authentication is asked for. The
 * wrapper scans the object's public methods once, at construction, into attribute and operation
 * maps and a fixed MBeanInfo. Later getAttribute and invoke calls only look up those maps and call
 * the method reflectively on the target.
 */
package com.bradato.client.exposedapi;

import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.client.exposedapi.jmx.JmxReadable;
import com.bradato.util.BradatoLogger;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.security.auth.Subject;

/**
 * Registers objects as MBeans of the platform MBean server and keeps track of them.
 *
 * <p>An object that is a compliant MBean (a standard MBean or MXBean) is registered as it is.
 * Any other object is published as a dynamic MBean: its getters marked {@link JmxReadable} (or,
 * if none is marked, all its public getters) are read-only attributes, and the methods of its
 * types marked {@link JmxManageable} are operations.</p>
 */
public final class JMXUtils {

    private static final BradatoLogger log = BradatoLogger.getLogger(JMXUtils.class);

    /**
     * Names registered through this class, in registration order. The synchronized wrapper makes
     * add and remove safe from any thread, but iterating needs the set's own lock, which
     * confirmDeregistration takes.
     */
    private static final Set<ObjectName> registered = Collections.synchronizedSet(new LinkedHashSet<ObjectName>());

    private JMXUtils() {
    }

    /** Registers an object, replacing what is registered under the name. */
    public static void registerMBean(Object bean, ObjectName name) throws JMException {
        registerMBean(bean, name, false);
    }

    /**
     * Registers an object, replacing what is registered under the name.
     *
     * @param authenticated true to refuse operations and attributes to callers that are not an
     *        authenticated (remote JMX) subject; the object is then always published as a
     *        dynamic MBean
     */
    public static void registerMBean(Object bean, ObjectName name, boolean authenticated) throws JMException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Unregistering first lets the new object take the name; registering over a taken name
        // would otherwise throw InstanceAlreadyExistsException.
        if (server.isRegistered(name)) {
            server.unregisterMBean(name);
        }
        // When authentication is asked for, plain registration is skipped, because only the
        // ReflectiveMBean wrapper runs checkCaller.
        if (!authenticated) {
            try {
                server.registerMBean(bean, name);
                // The name is recorded only after the server accepted the object.
                registered.add(name);
                return;
            } catch (NotCompliantMBeanException e) {
                // published as a dynamic MBean below
            }
        }
        // If this registration fails too, the exception propagates and the name is not recorded.
        server.registerMBean(new ReflectiveMBean(bean, authenticated), name);
        registered.add(name);
    }

    /** Unregisters an MBean; a name not registered is ignored. */
    public static void unregisterMBean(ObjectName name) throws JMException {
        // The name is forgotten first, so it leaves the set even when the server call then throws
        // something other than InstanceNotFoundException.
        registered.remove(name);
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        } catch (InstanceNotFoundException e) {
            // already gone
        }
    }

    /**
     * Called at shutdown: unregisters, with a warning, every MBean registered here that is still
     * registered.
     *
     * @return the number of MBeans that were left
     */
    public static int confirmDeregistration() {
        List<ObjectName> left;
        // Copying and clearing under the lock takes a snapshot; names registered after this point
        // stay in the set, and the server calls below run outside the lock.
        synchronized (registered) {
            left = new ArrayList<ObjectName>(registered);
            registered.clear();
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        int count = 0;
        for (ObjectName name : left) {
            // Names already unregistered elsewhere are not counted: with three names left and one
            // already removed by its owner, the result is 2.
            if (server.isRegistered(name)) {
                count++;
                log.debug("MBean %s was still registered at shutdown, unregistering it", name);
                try {
                    server.unregisterMBean(name);
                } catch (JMException e) {
                    // A failure on one name does not stop the rest, and that name still counts as
                    // left.
                    log.ignoreException(e);
                }
            }
        }
        return count;
    }

    /** A dynamic MBean over the getters and managed methods of an object. */
    static final class ReflectiveMBean implements DynamicMBean {
        private final Object target;
        private final boolean authenticated;
        private final Map<String, Method> attributes = new LinkedHashMap<String, Method>();
        private final Map<String, Method> operations = new LinkedHashMap<String, Method>();
        private final MBeanInfo info;

        ReflectiveMBean(Object target, boolean authenticated) {
            this.target = target;
            this.authenticated = authenticated;
            Class<?> type = target.getClass();
            List<Method> getters = new ArrayList<Method>();
            boolean marked = false;
            // getMethods yields only public methods, including inherited ones.
            for (Method m : type.getMethods()) {
                // Static methods and Object's own methods are skipped, so toString or hashCode
                // never become attributes or operations.
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                if (isGetter(m)) {
                    getters.add(m);
                    // marked is settled over all getters before any is kept, which is why
                    // attributes are chosen in a second pass.
                    marked |= isReadable(type, m);
                } else if (isManaged(type, m)) {
                    // Operations are keyed by name plus parameter count, for example "reset" with
                    // two parameters becomes "reset2", so invoke matches on name and number of
                    // arguments, not on types. A getter never reaches this branch.
                    operations.put(m.getName() + Integer.toString(m.getParameterTypes().length), m);
                }
            }
            for (Method m : getters) {
                if (!marked || isReadable(type, m)) {
                    // The prefix is dropped for the attribute name: getQueueSize gives "QueueSize"
                    // and isRunning gives "Running".
                    String n = m.getName().startsWith("is") ? m.getName().substring(2) : m.getName().substring(3);
                    attributes.put(n, m);
                }
            }
            List<MBeanAttributeInfo> attrInfo = new ArrayList<MBeanAttributeInfo>();
            for (Map.Entry<String, Method> e : attributes.entrySet()) {
                Method m = e.getValue();
                // Each attribute is readable, not writable, and flagged as an is-getter when its
                // method starts with "is".
                attrInfo.add(new MBeanAttributeInfo(e.getKey(), m.getReturnType().getName(), e.getKey(), true, false, m.getName().startsWith("is")));
            }
            List<MBeanOperationInfo> opInfo = new ArrayList<MBeanOperationInfo>();
            for (Method m : operations.values()) {
                Class<?>[] params = m.getParameterTypes();
                MBeanParameterInfo[] p = new MBeanParameterInfo[params.length];
                for (int i = 0; i < params.length; i++) {
                    p[i] = new MBeanParameterInfo("p" + i, params[i].getName(), "");
                }
                opInfo.add(new MBeanOperationInfo(m.getName(), m.getName(), p, m.getReturnType().getName(), MBeanOperationInfo.UNKNOWN));
            }
            // No constructors or notifications are described; the null arrays are taken as empty.
            this.info = new MBeanInfo(type.getName(), "Bradato " + type.getSimpleName(), attrInfo.toArray(new MBeanAttributeInfo[0]), null,
                    opInfo.toArray(new MBeanOperationInfo[0]), null);
        }

        private static boolean isGetter(Method m) {
            // A getter takes no parameters and returns a value.
            if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class) {
                return false;
            }
            String n = m.getName();
            // A get-method may return any type, but an is-method counts only with a boolean or
            // Boolean result.
            return (n.startsWith("get") && n.length() > 3 && !n.equals("getClass"))
                    || (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class));
        }

        /** @return true if the method, or the method it implements, is marked readable */
        private static boolean isReadable(Class<?> type, Method m) {
            // Annotations on interface or superclass methods are not inherited by the overriding
            // method, so the type hierarchy is searched as well.
            if (m.isAnnotationPresent(JmxReadable.class)) {
                return true;
            }
            for (Class<?> c : allTypes(type)) {
                try {
                    // getMethod finds only public methods, declared or inherited, of that type.
                    if (c.getMethod(m.getName(), m.getParameterTypes()).isAnnotationPresent(JmxReadable.class)) {
                        return true;
                    }
                } catch (NoSuchMethodException e) {
                    // not declared there
                }
            }
            return false;
        }

        /** @return true if the method is declared by a type marked manageable */
        private static boolean isManaged(Class<?> type, Method m) {
            for (Class<?> c : allTypes(type)) {
                // A method is an operation when a type marked manageable declares a public method
                // with the same name and parameter types.
                if (c.isAnnotationPresent(JmxManageable.class)) {
                    for (Method d : c.getDeclaredMethods()) {
                        if (Modifier.isPublic(d.getModifiers()) && d.getName().equals(m.getName())
                                && java.util.Arrays.equals(d.getParameterTypes(), m.getParameterTypes())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private static Set<Class<?>> allTypes(Class<?> type) {
            Set<Class<?>> types = new LinkedHashSet<Class<?>>();
            // Walks the superclasses up to, but not including, Object, adding each one's
            // interfaces and their superinterfaces.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                types.add(c);
                addInterfaces(c, types);
            }
            return types;
        }

        private static void addInterfaces(Class<?> c, Set<Class<?>> types) {
            for (Class<?> i : c.getInterfaces()) {
                // add returns false for an interface already seen, so a shared superinterface is
                // walked only once.
                if (types.add(i)) {
                    addInterfaces(i, types);
                }
            }
        }

        private void checkCaller() {
            // With authentication asked for, a call is refused when the current access-control
            // context holds no Subject.
            if (authenticated && Subject.getSubject(AccessController.getContext()) == null) {
                throw new SecurityException("Access to " + info.getClassName() + " requires an authenticated JMX connection");
            }
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
            checkCaller();
            Method m = attributes.get(attribute);
            if (m == null) {
                throw new AttributeNotFoundException(attribute);
            }
            return call(m, new Object[0]);
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            // Every attribute is read-only, so any write is refused.
            throw new AttributeNotFoundException("Attribute " + attribute.getName() + " is read-only");
        }

        @Override
        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String n : names) {
                try {
                    // A name that fails to read is left out of the list rather than failing the
                    // whole call.
                    list.add(new Attribute(n, getAttribute(n)));
                } catch (JMException e) {
                    // left out, as the DynamicMBean contract asks
                }
            }
            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            // Returning an empty list reports that no attribute was set.
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
            checkCaller();
            // Null params count as no arguments, so "reset" with null looks up "reset0"; the
            // signature is not used.
            Object[] args = params == null ? new Object[0] : params;
            Method m = operations.get(actionName + Integer.toString(args.length));
            if (m == null) {
                throw new ReflectionException(new NoSuchMethodException(actionName), "No operation " + actionName);
            }
            return call(m, args);
        }

        private Object call(Method m, Object[] args) throws MBeanException, ReflectionException {
            try {
                // A public method declared on a non-public class cannot be called reflectively
                // from here unless it is made accessible.
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                    m.setAccessible(true);
                }
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // An exception thrown by the target is wrapped in MBeanException. An Error or
                // other Throwable is first put in a RuntimeException, since MBeanException takes
                // only an Exception.
                throw new MBeanException(cause instanceof Exception ? (Exception) cause : new RuntimeException(cause), m.getName() + " failed");
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // Wrong argument types or a refused access end up here and are reported as a
                // ReflectionException.
                throw new ReflectionException(e, "Cannot call " + m.getName());
            }
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            return info;
        }
    }
}
