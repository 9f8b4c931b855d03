/*
 * Stand-in of the host platform's sign-in: the current user is the one whose id the host set in
 * the system property kd.bos.currentUserId when it signed the user in; 0 when nobody is.
 */
package kd.bos.servicehelper.user;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.getLong("kd.bos.currentUserId", 0L);
    }
}
