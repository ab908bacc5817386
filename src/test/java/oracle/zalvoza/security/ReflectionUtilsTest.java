/*
 * Checks the VM-host guard both ways. checkWcuUser must return in the test's own loader, while a
 * second copy of ReflectionUtils, loaded where the host classes can't be seen, must throw
 * SecurityException.
 */
package oracle.zalvoza.security;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class ReflectionUtilsTest {

    @Test
    public void refusesToRunOutsideTheVmHost() throws Exception {
        ReflectionUtils.checkWcuUser();

        // The same classes, loaded without the host's oracle.aurora.vm.CurrentJDK.
        URL classes = ReflectionUtils.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above this one, and findClass rejects
        // every oracle.aurora. name, so Class.forName in the copy fails.
        try (URLClassLoader withoutHost = new URLClassLoader(new URL[] {classes}, null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("oracle.aurora.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.findClass(name);
            }
        }) {
            withoutHost.loadClass(ReflectionUtils.class.getName()).getMethod("checkWcuUser").invoke(null);
            throw new AssertionError("the guard let a call through without the VM host");
        } catch (InvocationTargetException e) {
            // Method.invoke wraps what the method throws, so the SecurityException arrives as the
            // cause.
            assertEquals(SecurityException.class, e.getCause().getClass());
        }
    }
}
