// Stand-in for the application server's JNDI naming and EJB container: a lookup of
// java:global/ec-app/revn/<SimpleName> or java:app/revn/<SimpleName> creates the bean that
// jndi.properties names for bean.<SimpleName>, as the container would.
package com.ec.standin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The initial context: lookup(name) creates a new bean of the class that the environment
 * (jndi.properties) names for "bean." + the name's last part, and fills its @Resource
 * SessionContext fields with a stand-in session context whose methods do nothing.
 */
public class BeanContextFactory implements InitialContextFactory {
    public Context getInitialContext(final Hashtable<?, ?> env) throws NamingException {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("lookup")) {
                            return lookup(env, String.valueOf(args[0]));
                        }
                        throw new OperationNotSupportedException(m.getName());
                    }
                });
    }

    static Object lookup(Hashtable<?, ?> env, String name) throws NamingException {
        Object className = env.get("bean." + name.substring(name.lastIndexOf('/') + 1));
        if (!name.startsWith("java:global/ec-app/revn/") && !name.startsWith("java:app/revn/") || className == null) {
            throw new NameNotFoundException(name);
        }
        try {
            Object bean = Class.forName(className.toString()).newInstance();
            for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Resource.class) && field.getType() == SessionContext.class) {
                        field.setAccessible(true);
                        field.set(bean, sessionContext());
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            NamingException ne = new NamingException("Cannot create " + className);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static SessionContext sessionContext() {
        return (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
                new Class<?>[] {SessionContext.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return null;
                    }
                });
    }
}
