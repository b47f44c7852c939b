package jcheck;

/**
 * Returns no methods, and MatchingMachine given null methods reports 0.
 */
public class MethodCounter {
    public void shake(jcheck.ClassData data){
    }
    public ClassMethod[] getAllMethods(){
        return null;
    }
}
