/*
 * Stand-in of the host platform's TypesContainer: creates a plug-in by its class name through
 * its public no-argument constructor.
 */
package kd.bos.dataentity;

public class TypesContainer {

    public static Object createInstance(String typeName) {
        try {
            return Class.forName(typeName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + typeName, e);
        }
    }
}
