/*
 * Stand-in for the host platform's language resources: the given text is the text; arguments fill
 * {0}, {1}, ... and without arguments the placeholders stay.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
