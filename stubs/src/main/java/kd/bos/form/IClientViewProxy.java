/*
 * Stand-in of the client proxy a view offers: calls to a client control's methods.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object[] args);
}
