// Stand-in for ZombieBuddy's Patch annotation (ZombieBuddy is the Java agent that loads the mod in
// the game). Written from the mod's patch classes; Loader turns these into ByteBuddy Advice.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose enter and exit methods are applied to every method named methodName. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    String className();

    String methodName();

    /** Runs before the method; with skipOn, a true return skips the method's body. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
        boolean skipOn() default false;
    }

    /** Runs after the method; with onThrowable, also after it throws. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
        Class<? extends Throwable> onThrowable() default NoThrowable.class;
    }

    /** The default of OnExit.onThrowable: the exit does not run when the method throws. */
    final class NoThrowable extends Throwable {
        private NoThrowable() {}
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();

        boolean readOnly() default true;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface AllArguments {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Return {
        boolean readOnly() default true;
    }

    /** A local variable shared by the enter and the exit of one call. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Local {
        String value();
    }
}
