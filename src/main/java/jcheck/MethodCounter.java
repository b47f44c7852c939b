/*
 * Exposes shake, which does nothing, and getAllMethods, which returns null.
 */
package jcheck;

public class MethodCounter {
    public void shake(ClassData data){
    }
    public ClassMethod[] getAllMethods(){
        return null;
    }
}
