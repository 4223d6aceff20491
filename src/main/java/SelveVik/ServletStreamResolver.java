/*
 * Opens the body stream of a servlet request passed as a plain Object, picking the javax or
 * jakarta helper by comparing the names of the request's supertypes, without referring to either
 * servlet type directly; any other object gives null.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ServletStreamResolver {

    public static InputStream openRequestStream(Object request)
            throws IOException {
        if (implementsType(request, "javax.servlet.http.HttpServletRequest")) {
            return ServletRequestStreams.getRequestInputStream(request);
        } else if (implementsType(request,
                "jakarta.servlet.http.HttpServletRequest")) {
            return RequestStreams.getRequestStream(request);
        }
        return null;
    }

    private static boolean implementsType(Object instance, String type) {
        Class[] list = getAllTypes(instance);
        for (Class clazz : list) {
            if (type.equals(clazz.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Class[] getAllTypes(Object instance) {
        ArrayList typeList = new ArrayList();
        collectSupertypes(instance.getClass(), typeList);
        return (Class[]) typeList.toArray(new Class[typeList.size()]);
    }

    /**
     * Walks interfaces depth first, including their superinterfaces, then the superclass chain;
     * the starting class itself is never added, and an interface reached twice is listed twice.
     */
    private static void collectSupertypes(Class clazz, ArrayList typeList) {
        Class[] list = clazz.getInterfaces();
        for (int k = 0; k < list.length; k++) {
            typeList.add(list[k]);
            collectSupertypes(list[k], typeList);
        }
        Class superClass = clazz.getSuperclass();
        if (superClass != null) {
            collectSupertypes(superClass, typeList);
        }
    }

}
