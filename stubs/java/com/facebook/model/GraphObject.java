// Stand-in for Facebook SDK 3's GraphObject: typed views over a JSONObject, made by Factory as
// proxies. A getter getXyz() reads property "xyz" (a List return reads an array of objects).
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public interface GraphObject {
    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    <T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass);

    final class Factory {
        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                new Class<?>[] { graphObjectClass }, new InvocationHandler() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        String name = method.getName();
                        if (method.getDeclaringClass() == Object.class) {
                            if (name.equals("equals")) {
                                return proxy == args[0];
                            }
                            return name.equals("hashCode") ? System.identityHashCode(proxy) : json.toString();
                        }
                        if (name.equals("getProperty")) {
                            return json.opt((String) args[0]);
                        }
                        if (name.equals("setProperty")) {
                            json.put((String) args[0], args[1]);
                            return null;
                        }
                        if (name.equals("getPropertyAsList") || List.class.equals(method.getReturnType())) {
                            String property = args == null ? property(name) : (String) args[0];
                            Class<? extends GraphObject> type = args == null ? GraphObject.class : (Class<? extends GraphObject>) args[1];
                            List<GraphObject> list = new ArrayList<GraphObject>();
                            JSONArray array = json.optJSONArray(property);
                            for (int i = 0; array != null && i < array.length(); i++) {
                                list.add(create(array.getJSONObject(i), type));
                            }
                            return list;
                        }
                        // Every other getter gives the property as a String, or null, whatever its
                        // declared return type, unlike the SDK's proxies, which convert the value
                        // to that type; a setXyz call also ends here and only reads the property,
                        // storing nothing.
                        Object value = json.opt(property(name));
                        return value == null ? null : String.valueOf(value);
                    }
                }));
        }

        private static String property(String getter) {
            return Character.toLowerCase(getter.charAt(3)) + getter.substring(4);
        }
    }
}
