package oracle.zalvoza.security;

/**
 * Guard that the library runs inside its VM host. The host's oracle.aurora.vm.CurrentJDK is found
 * by reflection, as the library is not compiled against the host.
 */
public class ReflectionUtils {

    /**
     * Returns when the host's CurrentJDK is there and reports a version; otherwise throws
     * SecurityException.
     */
    public static void checkWcuUser() {
        Object version;
        try {
            version = Class.forName("oracle.aurora.vm.CurrentJDK").getMethod("version").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new SecurityException("Not running inside the VM host", e);
        }
        if (version == null) {
            throw new SecurityException("The VM host reports no Java version");
        }
    }
}
