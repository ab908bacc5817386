/*
 * Exposes a fixed version string through one static accessor.
 */
package oracle.aurora.vm;

public class CurrentJDK  {

 /**
  * Constant; callers cannot change it at runtime.
  */
 private static final String ver = "1.8.0_451";

 public static String version() {
   return ver;
 }

}
