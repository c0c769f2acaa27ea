/*
 * Records calls on dynamic proxies for unit tests. of builds a proxy of any interface that routes
 * to this handler, invoke appends the interface's simple name with the method name to names and
 * the arguments to args, and last and lastName read the newest entries.
 */
package libtest;

import android.os.Bundle;

import app.measurement.internal.IResultCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Records every call made on the interfaces it stands for; answers result callbacks with {@link #answer}. */
public final class Calls implements InvocationHandler {
    public final List<String> names = new ArrayList<>();
    public final List<Object[]> args = new ArrayList<>();
    public Bundle answer;
    public Exception failure;

    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) throws Exception {
        // equals, hashCode and toString run on the handler itself and are not recorded.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, a);
        }
        // A set failure is thrown before recording, so failing calls leave names and args
        // unchanged.
        if (failure != null) {
            throw failure;
        }
        names.add(method.getDeclaringClass().getSimpleName() + "." + method.getName());
        args.add(a == null ? new Object[0] : a);
        // Each IResultCallback argument receives answer at once, inside the call, and every
        // recorded call returns null.
        for (Object arg : a == null ? new Object[0] : a) {
            if (arg instanceof IResultCallback) {
                ((IResultCallback) arg).setResult(answer);
            }
        }
        return null;
    }

    public Object[] last() {
        return args.get(args.size() - 1);
    }

    public String lastName() {
        return names.get(names.size() - 1);
    }
}
